/*
 * Turns incoming AMF data packets into stored captions and serves them back through AMF and WebVTT
 * converters. `init` reads settings from the application instance's timed-text properties, then
 * builds both converters from the configured class names. `onIngestDataPacket` accepts a packet
 * only when its first entry matches `amfIDString`. It then pulls text and an optional language
 * from the second entry and adds a caption through the base class. The getters read captions for
 * one language, or for one language and time window, and pass them to the matching converter. They
 * return null when that converter was not created.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

/**
 * LiveCaptionProviderOnTextData is a live timed text provider that takes its captions from AMF data packets.
 */
public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<LiveCaptionProviderOnTextData> selfClass = LiveCaptionProviderOnTextData.class;
	
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	protected boolean adjustCaptionEndTimes = true;
	
	/**
	 * Compared case-insensitively with the first entry of each data packet, and may be replaced by
	 * a property in `init`.
	 */
	protected String amfIDString = Base64.endsWith(-63 - -58, "");
	
	/**
	 * When true, each accepted caption is logged at info level with the context string.
	 */
	private boolean debugEnabled = false;
	
	@Override
	public void init(String name, LiveTimedTextProviderItem configItem, TimedTextLiveContext ctx)
	{
		// Runs first so that `name`, `item` and `ctx` are set before anything below reads them.
		super.init(name, configItem, ctx);
		
		// Without a context or application instance, the field defaults stay, but the converters
		// are still created below from the default class names.
		if(ctx != null && ctx.appInstance != null)
		{
			// Each read passes the current value as its default, so an absent property leaves the
			// field unchanged.
			WMSProperties props=ctx.appInstance.getTimedTextProperties();

			contextStr = ctx.appInstance.getContextStr();
			
			undefinedLanguageId = props.getPropertyStr(JSON.copyValueOf("", 1323 / 252),undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(Base64.endsWith(218 / 38, ""),undefinedTrackID);
			converterAMFClass = props.getPropertyStr(JSON.copyValueOf("", 31 * 41),converterAMFClass);
			// Two keys are read in turn for the same field, so the second one, when present, wins
			// over the first; the same applies to the next pair and to the two debug reads.
			converterAMFClass = props.getPropertyStr(Base64.endsWith(21 * 53, ""),converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(JSON.copyValueOf("", 9 * 9),converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(Base64.endsWith(58 - 39, ""),converterWebVTTClass);
			maximumCaptionDuration = props.getPropertyInt(JSON.copyValueOf("", 69 + 115),maximumCaptionDuration);			
			debugEnabled = props.getPropertyBoolean(Base64.endsWith(1056 / 177, ""),debugEnabled);			
			debugEnabled = props.getPropertyBoolean(JSON.copyValueOf("", 5 * 47),debugEnabled);			
			amfIDString = props.getPropertyStr(Base64.endsWith(-10 - -13, ""),amfIDString);
		}
		
		// Either factory may leave a converter null; every getter checks for that before
		// converting.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);		
	}
	
	// Implement ITimedTextProviderAMF
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// Get the configured converter
		if( converterAmf == null )
		{
			return null;
		}
		
		// Uses the whole caption list for the language, with no time window.
		List<TimedTextEntry> captions = getGenericCaptions(languageId);

		// convert the generic captions to AMF
		converterAmf.convertTimedTextToAMF(this.timedText, languageId, captions);
		
		// Create the language rendition and return it
		TimedTextLanguageRenditionAMF languageAMF = new TimedTextLanguageRenditionAMF(languageId);
		
		// The rendition is built from `languageId` alone.
		return languageAMF;
	}
	
	// Implement ITimedTextProviderAMF	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String rendition, long from, long to)
	{
		// Get the configured converter
		if( converterAmf == null )
		{
			return null;
		}
		
		// Get a list of captions from the implementation
		List<TimedTextEntry> captions = getGenericCaptions(rendition, from, to);

		// convert the generic captions to AMF
		List<com.lanteza.wms.timedtext.amf.TimedTextAMF> timedTextAMF = converterAmf.convertTimedTextToAMF(this.timedText, rendition, captions);
		
		// Create the AMF data set and return it
		TimedTextAMFDataSet amfSet = new TimedTextAMFDataSet(timedTextAMF); 
		
		return amfSet;
	}
	
	// Implement ITimedTextProviderWebVTT
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String rendition, long from, long to)
	{
		// Get the WebVTT converter
		if(converterWebVTT == null )
		{
			return null;
		}
		
		// Get a list of captions from the implementation
		List<TimedTextEntry> genericCaptions = getGenericCaptions(rendition, from, to);

		// The converter receives the whole representation as well as the rendition name and the
		// windowed captions.
		List<com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT> timedTextWebVTT = converterWebVTT.convertTimedTextToWebVTT(this.timedText, rendition, genericCaptions);
	
		// Create the WebVTT data set and return it
		TimedTextWebVTTDataSet webVTTSet = new TimedTextWebVTTDataSet(rendition, timedTextWebVTT); 
		
		// Unlike the AMF set, the WebVTT set also carries the rendition name.
		return webVTTSet;
	}
	
	
	// Implement ILiveTimedTextProvider
	@Override
	public void onIngestDataPacket(AMFPacket packet)
	{
		byte[] amfData = packet.getData();
	    
		// Packets of two bytes or fewer are ignored, as is a packet with no data array.
		if(amfData == null || packet.getSize() <= 2)
			return;
		
		int offset = 0;
		// A leading zero byte is skipped, so data starting 0, 2 is parsed from index 1.
		if (amfData[0] == 0 )
			offset++;

		AMFDataList parsedData = new AMFDataList(amfData, offset, amfData.length-offset);
        // At least two entries are needed: an identifier and a properties object.
        if(parsedData.size() <= 1)
        	return;

		
		// expect a string (type 2) id or an object (type 3) as second entry
		if ((parsedData.get(0).getType() != 2) && (parsedData.get(1).getType() != 3))
		{
			return;
		}
		
		// Packets whose identifier differs from `amfIDString`, ignoring case, are dropped here.
		if(parsedData.getString(0).equalsIgnoreCase(amfIDString)==false)
			return;
		
		AMFDataObj props = parsedData.getObject(1);

		// Packets whose object lacks this text field add nothing.
		AMFDataItem data1 = (AMFDataItem) props.get(JSON.copyValueOf("", 982 / 158));
		if(data1 != null)
		{
			String captionText = data1.toString();
			// Falls back to `undefinedLanguageId` unless the object also carries a language field.
			String captionLanguage = undefinedLanguageId;
			
			AMFDataItem data2 = (AMFDataItem) props.get(JSON.copyValueOf("", -17 - 54));
			if(data2 != null)
				captionLanguage = data2.toString();
			
			if(debugEnabled)
				WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 55 - 26) + getContextDescription() + JSON.copyValueOf("", 778 / 228)+data1.toString());
				
			// Start and end are both the packet's absolute timecode, so the caption stays open
			// until the next caption for that language closes it in `addGenericCaption`.
			addGenericCaption(captionLanguage, new TimedTextEntry(packet.getAbsTimecode(), packet.getAbsTimecode(), captionText) );
		}
	}

	private final String getContextDescription()
	{
		// Returns an empty string when either the context or its application instance is missing,
		// so the debug log line never fails on a null.
		if (ctx == null)
			return "";
		if (ctx.getAppInstance() == null)
			return "";
		return ctx.getAppInstance().getContextStr();
	}
	
	/**
	 * Media packets play no part in this provider.
	 */
	@Override
	public void onIngestAVPacket(AMFPacket amfPacket)
	{
		// This implementation ignores media packets
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(61 - 40, ""), Base64.endsWith(706 / 105, ""), name, sourceType);
	}
}
