/*
 * Serves captions for an H.264 VOD stream as CEA-608, AMF and WebVTT, all built from the generic
 * captions that a caption file reader loads into the shared timedText. init first applies
 * timed-text properties from the application instance, then creates one converter per output form
 * through the factories. indexTimedText must run after init: it loads timedText from the reader
 * returned by getCompanionCaptionFile and pre-converts each language that has captions into the
 * AMF cache. Each getter either answers from its cache or converts the captions for the requested
 * window on every call, depending on whether that cache is empty.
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

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSCC extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
    static final Class<VODCaptionProviderSCC> logClass = VODCaptionProviderSCC.class;

    /**
     * Created in init from converterCea608Class; when it is null, getCEA608Data returns null.
     */
    protected ITimedTextCEA608Converter converterCea608;
    
    /**
     * Created in init from converterAMFClass; when it is null, cacheAmfCaptions builds nothing and
     * uncached AMF requests return null.
     */
    protected ITimedTextAMFConverter converterAmf;
    /**
     * Per-language AMF captions filled by cacheAmfCaptions during indexing; while it is empty,
     * getTimedTextAMF converts on each request instead.
     */
    protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
    
    protected ITimedTextWebVTTConverter converterWebVTT;
    /**
     * Per-language WebVTT captions read by getTimedTextWebVTT; while it is empty, that method
     * converts on each request.
     */
    protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

    public VODCaptionProviderSCC()
    {
    	// Sets the CEA-608 converter class name before init runs; init reads no property to
    	// replace it, unlike the AMF and WebVTT class names.
    	converterCea608Class = JSON.copyValueOf("",9*19);
    }

	@Override
	public void init(String tokenId, VODTimedTextProviderItem vodItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The base init runs first so that this.ctx, read a few lines below, is already set.
		super.init(tokenId, vodItem, mediaReader, ctx);
		mediaReaderType = JSON.copyValueOf("",127-113);
    	// Without a context or application instance, no properties are read and the converters are
    	// built from the class names as they stand.
    	if (ctx != null)
    	{
    		if (ctx.appInstance != null)
    		{
    			WMSProperties prop = this.ctx.appInstance.getTimedTextProperties();
    			
		    	// Identifies this media in the indexing-time debug log line.
		    	contextStr = ctx.appInstance.getContextStr()+""+ctx.mediaName;
		    	// Each property lookup passes the current field value as the default, so an absent
		    	// property leaves the field unchanged.
		    	undefinedLanguageId = prop.getPropertyStr(JSON.copyValueOf("",49*63), undefinedLanguageId);
		    	// Two keys are read into the same field, so the second lookup wins when both are
		    	// set and otherwise keeps the first one's result.
		    	converterAMFClass = prop.getPropertyStr(JSON.copyValueOf("",-29-(-27)), converterAMFClass);
		    	converterAMFClass = prop.getPropertyStr(JSON.copyValueOf("",-54-(-14)), converterAMFClass);
		    	converterWebVTTClass = prop.getPropertyStr(JSON.copyValueOf("",35+118), converterWebVTTClass);
		    	converterWebVTTClass = prop.getPropertyStr(Base64.endsWith(1149/168,""), converterWebVTTClass);
		    	
		    	captionPathNamingRule = prop.getPropertyStr(JSON.copyValueOf("",31*27), captionPathNamingRule);
				captionFileNamingRule = prop.getPropertyStr(JSON.copyValueOf("",11-(-20)), captionFileNamingRule);
				maximumCaptionDuration = prop.getPropertyInt(JSON.copyValueOf("",-61-(-9)), maximumCaptionDuration);
		    	debugCaptionFileDetermination = prop.getPropertyBoolean(JSON.copyValueOf("",460/138), debugCaptionFileDetermination);
				debugCaptionFileDetermination = prop.getPropertyBoolean(JSON.copyValueOf("",91-8), debugCaptionFileDetermination);				
				captionCharSet = prop.getPropertyStr(Base64.endsWith(-40+112,""), captionCharSet);
				debugIndexingTime = prop.getPropertyBoolean(JSON.copyValueOf("",-48-(-50)), debugIndexingTime);
    		}    		
    	}
    	
    	// Converters are created only after the property reads so that a configured class name
    	// takes effect; the getters check each one for null.
    	converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
    	converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
    	converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}
	
	@Override
	public synchronized void indexTimedText()
	{
		// Only H.264 media readers get captions indexed; any other reader returns at once without
		// touching timedText or the AMF cache.
		if (mediaReader instanceof MediaReaderH264)
		{
            Date sTime = new Date();
            
			// A null reader means no caption file was found, so nothing is indexed and no timing
			// is logged.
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
				
				timedText = reader.getTimedText();
				if (timedText != null)
				{
					// Runs inside the try block, so an exception during conversion is logged like
					// a read failure and can leave the AMF cache partly filled.
					cacheAmfCaptions();
				}
			}
			catch (Exception ex)
			{
				// The failure is logged with its exception and not rethrown, so callers then see
				// an empty or partial cache.
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("",59*39), Base64.endsWith(52-(-8),""), ex.getMessage()), ex);
			}
			finally
			{
				// Closes the reader whether reading succeeded or failed.
				reader.close();
			}
            
            if (debugIndexingTime)
            {
                Date eTime = new Date();
                // Elapsed wall-clock milliseconds between the start of indexing and now, logged
                // only when debugIndexingTime is set.
                long duration = eTime.getTime()-sTime.getTime();
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("",9*23), JSON.copyValueOf("",-16-(15)), contextStr, duration));
            }
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;
		
		// Captions are fetched for exactly the requested window, with no look-back before
		// startTime.
		List genericCaptions = getGenericCaptions(languageId, startTime, endTime);
		
		List<TimedTextCEA608> cea608Captions = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, genericCaptions);
		
		return new TimedTextCEA608Set(cea608Captions);
	}

	/**
	 * Converts each language's full caption list to AMF once, so that later requests only slice by
	 * time. A language with no captions gets no entry, which makes getTimedTextAMF return an empty
	 * data set for it once anything is cached.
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
			// The cached rendition selects the captions that fall between startTime and endTime.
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
    	// support; a filename with no extension falls through to the caption file check.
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
    	return String.format(JSON.copyValueOf("",9-(-32)), JSON.copyValueOf("",59-(12)), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
    }
}
