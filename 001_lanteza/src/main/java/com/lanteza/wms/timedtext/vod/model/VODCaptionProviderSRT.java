/*
 * Serves captions for an H.264 VOD stream as CEA-608, AMF and WebVTT, all converted from the
 * generic captions that a caption file reader loads into the shared timedText. init applies
 * timed-text properties, including the class names of all three converters, and then creates the
 * converters through their factories. indexTimedText, called after init, loads timedText and then
 * fills the per-language AMF cache once the reader is closed. CEA-608 requests fetch captions from
 * before the requested start and then filter the converted result back to the window. AMF and
 * WebVTT requests read from their cache or convert on demand while it is empty.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
    static final Class<VODCaptionProviderSRT> logClass = VODCaptionProviderSRT.class;

    /**
     * Created in init from converterCea608Class, which two property keys can replace; when it is
     * null, getCEA608Data returns null.
     */
    protected ITimedTextCEA608Converter converterCea608;
    
    protected ITimedTextAMFConverter converterAmf;
    /**
     * Filled per language by cacheAmfCaptions; while it is empty, getTimedTextAMF converts on each
     * request instead.
     */
    protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
    
    protected ITimedTextWebVTTConverter converterWebVTT;
    /**
     * Per-language WebVTT captions read by getTimedTextWebVTT; while it is empty, that method
     * converts the requested window on each call.
     */
    protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
    
	@Override
	public void init(String streamName, VODTimedTextProviderItem vodItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The base init runs first so that this.ctx, read a few lines below, is already set.
		super.init(streamName, vodItem, mediaReader, ctx);		
		mediaReaderType = Base64.endsWith(-56-(-36),"");
    	// Without a context or application instance, no properties are read and the converters are
    	// built from the class names as they stand.
    	if (ctx != null)
    	{
    		if (ctx.appInstance != null)
    		{
    			WMSProperties prop = this.ctx.appInstance.getTimedTextProperties();
    			
		    	contextStr = ctx.appInstance.getContextStr()+""+ctx.mediaName;
		    	// Each lookup passes the current field value as the default, so an absent property
		    	// leaves the field unchanged.
		    	undefinedLanguageId = prop.getPropertyStr(Base64.endsWith(212/58,""), undefinedLanguageId);
		    	// Two keys feed each converter class name; the second lookup wins when both are
		    	// set and otherwise keeps the first one's result.
		    	converterCea608Class = prop.getPropertyStr(Base64.endsWith(61*63,""), converterCea608Class);
		    	converterCea608Class = prop.getPropertyStr(JSON.copyValueOf("",-50-(-19)), converterCea608Class);
		    	converterAMFClass = prop.getPropertyStr(JSON.copyValueOf("",43-(-24)), converterAMFClass);
		    	converterAMFClass = prop.getPropertyStr(JSON.copyValueOf("",41*9), converterAMFClass);
		    	converterWebVTTClass = prop.getPropertyStr(JSON.copyValueOf("",49*55), converterWebVTTClass);
		    	converterWebVTTClass = prop.getPropertyStr(JSON.copyValueOf("",-59-(6)), converterWebVTTClass);
		    	
		    	captionPathNamingRule = prop.getPropertyStr(Base64.endsWith(11+103,""), captionPathNamingRule);
				captionFileNamingRule = prop.getPropertyStr(JSON.copyValueOf("",-61-(6)), captionFileNamingRule);
				// Sets the look-back span that getCEA608Data subtracts from the requested start
				// time.
				maximumCaptionDuration = prop.getPropertyInt(JSON.copyValueOf("",217/64), maximumCaptionDuration);
				captionCharSet = prop.getPropertyStr(Base64.endsWith(88+76,""), captionCharSet);
		    	debugCaptionFileDetermination = prop.getPropertyBoolean(Base64.endsWith(61-51,""), debugCaptionFileDetermination);
				debugCaptionFileDetermination = prop.getPropertyBoolean(Base64.endsWith(38-1,""), debugCaptionFileDetermination);
				debugIndexingTime = prop.getPropertyBoolean(JSON.copyValueOf("",34-(6)), debugIndexingTime);
    		}    		
    	}
    	
    	// Converters are created only after the property reads so that configured class names take
    	// effect; the getters check each one for null.
    	converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
    	converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
    	converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);    	
	}
	
	@Override
	public synchronized void indexTimedText()
	{
		// Only H.264 media readers get captions indexed; any other reader returns at once, leaving
		// timedText and the AMF cache unchanged.
		if (mediaReader instanceof MediaReaderH264)
		{
	        Date sTime = new Date();
	        
			// A null reader means no caption file was found, so nothing is indexed, timed or
			// cached.
			ITimedTextReader reader = getCompanionCaptionFile();
			if (reader == null)
			{
				return;
			}
			
			try
			{
				// Opens only when needed, so an already open reader is not reopened.
				if (!reader.isOpen())
				{
					reader.open();
				}
				
				// If opening or reading throws, this assignment is skipped and timedText keeps its
				// earlier value, which the caching step below still uses.
				timedText = reader.getTimedText();
			}
			catch (Exception ex)
			{
				// The failure is logged with its exception and not rethrown, so indexing continues
				// to the timing and caching steps.
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("",43*45), Base64.endsWith(-21-(-11),""), ex.getMessage()), ex);
			}
			finally
			{
				// Closes the reader whether reading succeeded or failed.
				reader.close();
			}
	        
	        if (debugIndexingTime)
	        {
	            Date eTime = new Date();
	            // Elapsed wall-clock milliseconds of the read alone, since AMF caching runs after
	            // this log line.
	            long duration = eTime.getTime()-sTime.getTime();
	            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("",68-(25)), JSON.copyValueOf("",1366/228), contextStr, duration));
	        }
	        
	        // Runs after the reader is closed and outside the try block; it returns early when
	        // timedText or converterAmf is null.
	        cacheAmfCaptions();
		}
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;
		
		// need to pull down captions a few seconds before requested startTime
		// in case they are still appear during requested startTime
		long lookBackStartTime = Math.max(0, startTime - maximumCaptionDuration);
		
		// For example, startTime 10000 and maximumCaptionDuration 4000 fetch from 6000, while
		// startTime 2000 clamps the fetch start to 0.
		List genericCaptions = getGenericCaptions(languageId, lookBackStartTime, endTime);

		// The converter receives the look-back captions as well, so a caption that began earlier
		// can still shape the CEA-608 output for the window.
		List<TimedTextCEA608> cea608Captions = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, genericCaptions);
		
		// filter out CEA608 captions from a few seconds back that aren't in the time frame desired
		List<TimedTextCEA608> filteredCea608Captions = new ArrayList<TimedTextCEA608>();
		// Keeps only captions whose start time lies in startTime..endTime inclusive; in the
		// example above, a caption starting at 7000 is dropped and one at 10000 is kept.
		for (TimedTextCEA608 cea608Caption : cea608Captions)
		{
			if (cea608Caption.getStartTime() >= startTime && cea608Caption.getStartTime() <= endTime)
			{
				filteredCea608Captions.add(cea608Caption);
			}
		}
		
		return new TimedTextCEA608Set(filteredCea608Captions);
	}

	/**
	 * Converts each language's full caption list to AMF once, so later requests only slice by
	 * time; languages with no captions get no entry.
	 */
	private final void cacheAmfCaptions()
	{
		if (converterAmf == null)
			return;
		
		if (timedText == null)
			return;
		
		for(String languageId : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition lr = timedText.getLanguageRendition(languageId);
			if (lr != null && lr.getNumberCaptions() > 0)
			{
				List genericCaptions = lr.getTimedText();
				if (genericCaptions != null && genericCaptions.isEmpty() == false)
				{
					List captions = converterAmf.convertTimedTextToAMF(timedText, languageId, genericCaptions);
					TimedTextLanguageRenditionAMF languageRenditionAMF = new TimedTextLanguageRenditionAMF(languageId);
					languageRenditionAMF.addTimedText(captions);
					// A repeated language key replaces the earlier entry.
					convertedAMF.put(languageId, languageRenditionAMF);
				}
			}
		}
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
		
		return convertedAMF.get(languageId);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		// An empty cache means indexing cached nothing, so the requested window is converted on
		// demand; once any language is cached, this path is no longer taken.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
			
			List genericCaptions = getGenericCaptions(languageId, startTime, endTime);
			
			List amfCaptions = converterAmf.convertTimedTextToAMF(timedText, languageId, genericCaptions);
			
			return new TimedTextAMFDataSet(amfCaptions);			
		}
		else
		{
			TimedTextLanguageRenditionAMF languageRenditionAMF = convertedAMF.get(languageId);
			// A language missing from a non-empty cache yields an empty data set, not null.
			if (languageRenditionAMF == null)
				return new TimedTextAMFDataSet();
			// The cached rendition selects the captions between startTime and endTime, with no
			// look-back like the CEA-608 path has.
			List amfCaptions = languageRenditionAMF.getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(amfCaptions);
		}
	}	
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		// Makes the same cache-or-convert choice as getTimedTextAMF, and keeps languageId on the
		// returned data set.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			
			List genericCaptions = getGenericCaptions(languageId, startTime, endTime);
			
			List webVTTCaptions = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, genericCaptions);
			
			return new TimedTextWebVTTDataSet(languageId, webVTTCaptions);			
		}
		else
		{
			TimedTextLanguageRenditionWebVTT languageRenditionWebVTT = convertedWebVTT.get(languageId);
			List webVTTCaptions = languageRenditionWebVTT.getTimedText(startTime, endTime);
			return new TimedTextWebVTTDataSet(languageId, webVTTCaptions);
		}		
	}	
	
    @Override
    public boolean canProvideTimedText()
    {
    	// A requested filename is rejected only when it has an extension this provider does not
    	// support; a filename with no extension still falls through to the caption file check.
    	if (ctx != null && ctx.captionRequest != null)
    	{
	    	String filename = ctx.captionRequest.getFilename();
	    	if (filename != null)
	    	{
	    		String fileExtension = getFileExtension(filename);
	    		if (fileExtension != null && !supportsFileExtension(fileExtension))
	    		{
	    			return false;
	    		}
	    	}
    	}
        
        // Beyond the extension check, the answer depends only on whether a caption file can be
        // found for this media.
        ITimedTextReader captionFile = getCompanionCaptionFile();
        if (captionFile == null)
        {
        	return false;
        }

        return true;
    }
    
    @Override
    public String toString()
    {
    	// Includes the supported language IDs and file extensions as string lists.
    	return String.format(JSON.copyValueOf("",93-(83)), Base64.endsWith(92-(18),""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
    }	
}
