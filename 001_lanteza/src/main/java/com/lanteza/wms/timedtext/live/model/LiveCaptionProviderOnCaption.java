/*
 * Takes caption data that arrives as AMF data packets on a live stream, stores each caption in the
 * base class under a language, and sends each caption back out on the stream as a text data
 * message. Stored captions are served again through the AMF and WebVTT converters. Packets are
 * routed by their first AMF value: one function name carries per-track language info or base64
 * CEA-608 bytes, and the other carries plain text per track index. The trackLanguages map links
 * the two routes, so info packets must arrive before data packets for their languages to apply.
 * The CEA-608 path uses a decoder that is created on first use and flushed by later audio or video
 * packets once captions have been idle. init must run first, because the converter getters return
 * null until the converters exist.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	final static Class<LiveCaptionProviderOnCaption> selfClass = LiveCaptionProviderOnCaption.class;
	/**
	 * Function names compared with the first AMF value of each ingested data packet. init may
	 * replace these defaults with values from the timed-text properties.
	 */
	protected String onCaptionString = Base64.endsWith(25 * 13, "");
	protected String onCaptionInfoString = JSON.copyValueOf("", 14 - -5);
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	protected boolean debugIngestCaption = false;
	/**
	 * Maps a track index to a language. handleCaptionInfo fills it and handleCaptionData reads it.
	 * Entries are overwritten by later info packets and are never removed here.
	 */
	private Map<Integer, String> trackLanguages = new HashMap<Integer, String>();
	/**
	 * Created lazily by parseCaptionObject on the first CEA-608 payload, then reused for the life
	 * of this provider.
	 */
	private CEA608LiveAMFDecoder captionDecoder;
	private boolean enableField1 = true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;
	private String defaultLanguage = Locale.getDefault().getISO3Language();
	private int maxLanguageTracks = 99;
	/**
	 * Gap in timecode units after the last CEA-608 caption before an audio or video packet forces
	 * a flush. It is also handed to the decoder.
	 */
	private int idleFlushTime = 250;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * -1 means no decoder data is waiting to be flushed. Otherwise this is the timecode of the
	 * most recent CEA-608 payload.
	 */
	private long lastCaptionTimecode = -1;
	
	public void init(String name, LiveTimedTextProviderItem providerConfig, TimedTextLiveContext ctx)
	{
		super.init(name, providerConfig, ctx);

		// Without an application instance every setting keeps its default, but the converters
		// below are still created.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties properties = ctx.appInstance.getTimedTextProperties();

			contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null)
				contextStr += "" + ctx.streamName;

			undefinedLanguageId = properties.getPropertyStr(JSON.copyValueOf("", 35 * 11), undefinedLanguageId);
			undefinedTrackID = properties.getPropertyInt(JSON.copyValueOf("", 31 * 3), undefinedTrackID);

			// Each property read uses the current value as its default. With two keys for one
			// field, the second key wins when it is set, and otherwise the first key's value
			// carries through. The same applies to the WebVTT class and debugIngestCaption.
			converterAMFClass = properties.getPropertyStr(JSON.copyValueOf("", 120 / 32), converterAMFClass);
			converterAMFClass = properties.getPropertyStr(Base64.endsWith(-34 - 33, ""), converterAMFClass);
			converterWebVTTClass = properties.getPropertyStr(Base64.endsWith(-23 - 23, ""), converterWebVTTClass);
			converterWebVTTClass = properties.getPropertyStr(Base64.endsWith(933 / 249, ""), converterWebVTTClass);

			maximumCaptionDuration = properties.getPropertyInt(Base64.endsWith(25 + 39, ""), maximumCaptionDuration);
			
			onCaptionInfoString = properties.getPropertyStr(Base64.endsWith(664 / 201, ""), onCaptionInfoString);
			onCaptionString = properties.getPropertyStr(Base64.endsWith(14 - -54, ""), onCaptionString);
			defaultLanguage = properties.getPropertyStr(JSON.copyValueOf("", 622 / 161), defaultLanguage);
			maxLanguageTracks = properties.getPropertyInt(Base64.endsWith(-62 - -38, ""), maxLanguageTracks);
			
			maximumWarnMessages = properties.getPropertyInt(JSON.copyValueOf("", 69 + 17), maximumWarnMessages);
			enableField1 = properties.getPropertyBoolean(Base64.endsWith(39 + 117, ""), enableField1);
			enableField2 = properties.getPropertyBoolean(Base64.endsWith(9 - 54, ""), enableField2);

			idleFlushTime = properties.getPropertyInt(Base64.endsWith(35 * 25, ""), idleFlushTime);

			debugIngestCaption = properties.getPropertyBoolean(Base64.endsWith(1129 / 183, ""), debugIngestCaption);
			debugIngestCaption = properties.getPropertyBoolean(Base64.endsWith(-15 + 46, ""), debugIngestCaption);
			
			verboseLogging = properties.getPropertyBoolean(JSON.copyValueOf("", -66 - 54), verboseLogging);
			log608AsSCC = properties.getPropertyBoolean(Base64.endsWith(52 - 7, ""), log608AsSCC);
			log608AsRaw = properties.getPropertyBoolean(Base64.endsWith(-58 - 27, ""), log608AsRaw);

			// Builds a shared prefix for the startup log lines that follow, which record the
			// effective settings.
			String infoStr = String.format(JSON.copyValueOf("", 3 * 47), Base64.endsWith(15 - 8, ""), ctx.appInstance.getContextStr());
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 20 + 62), infoStr, Base64.endsWith(39 + 31, ""), defaultLanguage));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 86 + 75), infoStr, Base64.endsWith(45 * 53, ""), maxLanguageTracks));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(665 / 182, ""), infoStr, JSON.copyValueOf("", 21 * 53), maximumWarnMessages));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", - 6 - -48), infoStr, JSON.copyValueOf("", 9 * 45), enableField1));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 57 * 47), infoStr, JSON.copyValueOf("", 64 - 33), enableField2));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(121 - 6, ""), infoStr, JSON.copyValueOf("", 43 * 53), idleFlushTime));

			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 122 - 17), infoStr, JSON.copyValueOf("", 47 * 15), verboseLogging));

		}

		// The factories get whatever class names the properties left in place, including the
		// base-class defaults when no app instance was available.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}


	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (converterAmf == null)
			return null;

		// Converts all stored captions for the language, but the returned rendition holds only the
		// language string.
		List<TimedTextEntry> captions = getGenericCaptions(language);
		converterAmf.convertTimedTextToAMF(timedText, language, captions);
		return new TimedTextLanguageRenditionAMF(language);
	}

	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTimecode, long endTimecode)
	{
		if (converterAmf == null)
			return null;

		// The base class selects stored captions in the timecode window, and the converter turns
		// them into AMF items for the data set.
		List<TimedTextEntry> captions = getGenericCaptions(language, startTimecode, endTimecode);
		List captionItems = converterAmf.convertTimedTextToAMF(timedText, language, captions);
		return new TimedTextAMFDataSet(captionItems);
	}

	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTimecode, long endTimecode)
	{
		if (converterWebVTT == null)
			return null;

		List<TimedTextEntry> captions = getGenericCaptions(language, startTimecode, endTimecode);
		List captionItems = converterWebVTT.convertTimedTextToWebVTT(timedText, language, captions);
		return new TimedTextWebVTTDataSet(language, captionItems);
	}


	public void onIngestDataPacket(AMFPacket amfPacket)
	{
		try
		{
			byte[] packetData = amfPacket.getData();
			// Packets of two bytes or fewer, or with no data, are ignored.
			if (packetData == null || amfPacket.getSize() <= 2)
				return;

            int offset = 0;
            // A leading zero byte is skipped, so AMF parsing starts at the following byte.
            if (packetData[0] == 0)
            {
            	offset++;
            }
			
			AMFDataList dataList = new AMFDataList(packetData, offset, packetData.length-offset);
			// AMF type 2 is a string, type 3 an object
			if (dataList.size() <= 1 || (dataList.get(0).getType() != 2 && dataList.get(1).getType() != 3))
				return;

			String functionName = dataList.getString(0);
			// Packets whose function name matches neither configured string are dropped without
			// logging.
			if (functionName.equals(onCaptionInfoString))
			{
				handleCaptionInfo(amfPacket.getAbsTimecode(), dataList);
			}
			else if (functionName.equals(onCaptionString))
			{
				handleCaptionData(amfPacket.getAbsTimecode(), dataList);
			}

		}
		catch(Exception e)
		{
			// Any parsing failure is logged as a warning and never passed back to the caller.
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(12 + 123, ""), Base64.endsWith(289 / 43, ""), getLogContext()), e);
		}
	}

	@Override
	public void onIngestAVPacket(AMFPacket packet)
	{
		try
		{
			// Only acts while a CEA-608 payload is waiting. Otherwise every audio or video packet
			// returns here at once.
			if (lastCaptionTimecode == -1)
				return;
			
			long timecode = packet.getAbsTimecode();
			
			// Example: the last caption was at 10000 and idleFlushTime is 250. Packets at 10249 do
			// nothing, while a packet at 10250 or later flushes.
			if (timecode >= lastCaptionTimecode + idleFlushTime)
			{
				if (verboseLogging)
					WMSLoggerFactory.getLogger(null).info(String.format(Base64.endsWith(768 / 141, ""), Base64.endsWith(-16 - -63, ""), getLogContext(), timecode));

				flushDecoder(timecode);
				// Resetting the marker makes the flush happen once per idle gap, until
				// parseCaptionObject records a new timecode.
				lastCaptionTimecode = -1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 882 / 144), JSON.copyValueOf("", 10 + 105), getLogContext()), e);
		}
	}
	
	protected CEA608LiveAMFDecoder createDecoder()
	{
		// The stream is looked up by name on the application instance, so ctx and its app instance
		// must be non-null by now.
		IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
		CEA608LiveAMFDecoder captionDecoder = new CEA608LiveAMFDecoder(stream);

		captionDecoder.setEnableField1(enableField1);
		captionDecoder.setEnableField2(enableField2);
		// XDS parsing is turned off, so the XDS callback below is left empty.
		captionDecoder.setXDSParsingEnabled(false);
		captionDecoder.setIdleTimeToFlushDecoder(idleFlushTime);
		captionDecoder.setVerboseLogging(verboseLogging);
		captionDecoder.setLog608AsRaw(log608AsRaw);
		captionDecoder.setLog608AsSCC(log608AsSCC);
		captionDecoder.setMaximumWarnMessages(maximumWarnMessages);

		captionDecoder.addCaptionListener(new ICEA608CaptionListener() {

			public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands)
			{
			}

			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
			{
				if (captions == null || captions.isEmpty())
					return;
				
				for(TimedTextEntry caption : captions)
				{
					// Decoded CEA-608 captions always use the undefined language and track ID.
					// They do not consult trackLanguages.
					String language = undefinedLanguageId;
					int trackID = undefinedTrackID;
					
					if (verboseLogging)
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.endsWith(86 + 41, ""), Base64.endsWith(125 - 120, ""), getLogContext(), caption.getStartTime(), trackID, language, caption.getText()));

					addGenericCaption(language, caption);

					// The stream is looked up again for each caption rather than kept from decoder
					// creation.
					IMediaStream mediaStream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					sendOnTextDataMessage(mediaStream, language, trackID, caption.getText());
				}
			}
		});

		return captionDecoder;
	}

	
	private final void parseCaptionObject(long timecode, AMFDataObj obj)
	{
		try
		{
			// Both the duration item and the data item must be present. Otherwise the object is
			// ignored.
			AMFDataItem captionDurationItem = (AMFDataItem)obj.get(Base64.endsWith(359 / 57, ""));
			AMFDataItem captionDataItem = (AMFDataItem)obj.get(JSON.copyValueOf("", 84 + 75));
			if (captionDurationItem == null || captionDataItem == null)
				return;
			
			if (verboseLogging)
				WMSLoggerFactory.getLogger(null).info(String.format(JSON.copyValueOf("", 252 / 55), Base64.endsWith(573 / 143, ""), getLogContext(), timecode, captionDurationItem, captionDataItem));

			// The data item's text is base64-decoded to raw CEA-608 bytes for the decoder.
			byte[] cea608Data = Base64.decode(captionDataItem.toString());

			if (captionDecoder == null)
				captionDecoder = createDecoder();
			
			captionDecoder.parseCaption(timecode, cea608Data);
			
			// Records the timecode that onIngestAVPacket measures the idle flush from. It is set
			// only after the decoder accepted the bytes without throwing.
			lastCaptionTimecode = timecode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.endsWith(22 - 21, ""), Base64.endsWith(26 + 32, ""), getLogContext()), e);
		}
	}

	private final void flushDecoder(long timecode)
	{
		// Nothing to flush if no CEA-608 payload has arrived yet.
		if (captionDecoder == null)
			return;

		captionDecoder.flush(timecode);
	}

	private final void handleCaptionInfo(long timecode, AMFDataList dataList)
	{
		try
		{
			dataList.getString(0);
	
			AMFDataObj captionObj = dataList.getObject(1);
			if (captionObj == null)
				return;
	
			// When this item equals a fixed value, the object is treated as an embedded CEA-608
			// caption rather than as track-language info.
			AMFDataItem metaDataItem = (AMFDataItem)captionObj.get(Base64.endsWith(27 * 35, ""));
			if (metaDataItem != null && Base64.endsWith(516 / 84, "").equals(metaDataItem.toString()))
			{
				parseCaptionObject(timecode, captionObj);
				return;
			}
	
			AMFDataArray captionArray = (AMFDataArray)captionObj.get(Base64.endsWith(3 * 39, ""));
			// Each object entry at index i gives the language for track i. For example, entries
			// with languages "eng" and empty map 0 to "eng" and 1 to undefinedLanguageId.
			AMFDataArray embeddedArray = (AMFDataArray)captionObj.get(JSON.copyValueOf("", - 4 - 33));
			if(embeddedArray != null)
			{
				for (int i = 0; i < embeddedArray.size(); i++)
				{
					AMFData embededItem = embeddedArray.get(i);
					
					if(debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(Base64.endsWith(434 / 80, "") + getLogContext() + JSON.copyValueOf("", 47 + 60) + i + JSON.copyValueOf("", 27 * 5) + embededItem);
	
					// Entries that are not objects leave any earlier mapping for their index
					// unchanged.
					if (embededItem instanceof AMFDataObj)
					{
						AMFData languageItem = ((AMFDataObj)embededItem).get(JSON.copyValueOf("", 833 / 250));
						String trackLanguage = languageItem.toString();
	
						if (StringUtils.isEmpty(trackLanguage))
							trackLanguage = undefinedLanguageId;
	
						trackLanguages.put(i, trackLanguage);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.endsWith(29 * 43, ""), JSON.copyValueOf("", 193 / 60), getLogContext()), e);
		}

	}

	private final void handleCaptionData(long timecode, AMFDataList dataList) {

		try
		{
			String functionName = dataList.getString(0);
			// A second check on top of the dispatcher: the function name must also equal a fixed
			// string, ignoring case.
			if (!Base64.endsWith(17 + 90, "").equalsIgnoreCase(functionName))
				return;
	
			AMFData captionObj = dataList.get(1);
			// Only array payloads are handled, and each element's array index serves as its track
			// ID.
			if (captionObj instanceof AMFDataArray)
			{
				AMFDataArray captionArray = (AMFDataArray) captionObj;
				for (int i = 0; i < captionArray.size(); i++)
				{
					AMFData captionData = captionArray.get(i);
					// A null element stops processing of the remaining tracks in this packet.
					if (captionData == null)
						return;
	
					String caption = captionData.toString();
					String language = undefinedLanguageId;
	
					// Tracks with no language from an earlier info packet fall back to
					// undefinedLanguageId.
					if( trackLanguages.containsKey(i))
						language = trackLanguages.get(i);
	
					if (debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.endsWith(61 + 26, ""), Base64.endsWith(449 / 94, ""), getLogContext(), i, language, captionData.toString()));
									
					// Start and end are both the packet timecode, so each stored entry has zero
					// duration.
					addGenericCaption(language, new TimedTextEntry(timecode, timecode, caption));
	
					IMediaStream mediaStream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					sendOnTextDataMessage(mediaStream, language, i, caption);
				}
	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.copyValueOf("", 21 * 43), Base64.endsWith(-62 - 47, ""), getLogContext()), e);
		}
	}
	
	
	public  void sendOnTextDataMessage(IMediaStream stream, String language, int trackId, String caption)
	{
		try
		{
			// The outgoing object carries the caption text, its language and its track ID, and is
			// sent directly on the stream under a fixed handler name.
			AMFDataObj captionObj = new AMFDataObj();
			captionObj.put(JSON.copyValueOf("", 1107 / 206), new AMFDataItem(caption));
			captionObj.put(Base64.endsWith(113 - 40, ""), new AMFDataItem(language));
			captionObj.put(Base64.endsWith(120 / 31, ""), new AMFDataItem(trackId));
			stream.sendDirect(Base64.endsWith(181 / 32, ""), captionObj);
		}
		catch (Exception e)
		{
			// Send failures are logged at info level and not rethrown.
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 269 / 62) + stream.getContextStr() + "", e);
		}
	}

	private final String getLogContext()
	{
		// Returns the cached context string once built. When ctx or its app instance is missing,
		// it returns an empty string without caching, so later calls try again.
		if (contextStr != null)
			return contextStr;
		else if (ctx == null)
			return "";
		
		if (ctx.getAppInstance() == null)
			return "";

		contextStr = ctx.getAppInstance().getContextStr();
		if (ctx.streamName != null)
			contextStr += "" + ctx.streamName;

		return contextStr;
	}

	public String toString()
	{
		// Formats a fixed label with the provider name and source type from the base class.
		return String.format(Base64.endsWith(659 / 180, ""), Base64.endsWith(279 / 51, ""), name, sourceType);
	}
}
