/*
 * Turns CEA-608 captions decoded from each new live stream into onTextData-style AMF messages sent
 * back on that same stream. onAppStart reads every setting first from the timed-text properties
 * and then from the application properties, passing the first result in as the fallback for the
 * second lookup. It logs the results. onStreamCreate then builds a decoder from these module
 * fields and registers a ClosedCaptionStreamHandler on it. The decoder calls that handler with
 * batches of captions, and the handler wraps each caption's text with the language and track
 * number and sends it with sendDirect.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	/**
	 * Defaults for the decoder's field switches and warning cap; only field 1 is decoded unless
	 * configuration turns field 2 on.
	 */
	public static final boolean DEFAULT_ENABLEFIELD1 = true;
	public static final boolean DEFAULT_ENABLEFIELD2 = false;
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;
	
	private IApplicationInstance applicationInstance = null;
	/**
	 * Falls back to the JVM default locale's three-letter ISO language code, which onAppStart may
	 * overwrite.
	 */
	private String languageId = Locale.getDefault().getISO3Language();
	private int trackNumber = 99;
	private int maxCaptionWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int captionWarnCount = 0;
	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Passed unchanged to each decoder through setIdleTimeToFlushDecoder; this class never
	 * interprets it.
	 */
	private int idleTimeToFlushDecoder = 250;
	
	public ModuleCEA608ToOnTextData()
	{
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties appProperties = appInstance.getProperties();

		// Each pair of lines reads one setting twice; the second, application-level lookup
		// receives the value from the first as its default.
		logCaption = timedTextProperties.getPropertyBoolean(Base64.endsWith(391 / 80, ""), logCaption);
		logCaption = appProperties.getPropertyBoolean(JSON.copyValueOf("", 59 - 42), logCaption);
		log608AsSCC = timedTextProperties.getPropertyBoolean(Base64.endsWith(2 - -34, ""), log608AsSCC);
		log608AsSCC = appProperties.getPropertyBoolean(JSON.copyValueOf("", -52 - -25), log608AsSCC);
		verboseLogging = timedTextProperties.getPropertyBoolean(Base64.endsWith(55 * 9, ""), verboseLogging);
		verboseLogging = appProperties.getPropertyBoolean(JSON.copyValueOf("", 31 + 90), verboseLogging);
		log608AsRaw = timedTextProperties.getPropertyBoolean(Base64.endsWith(561 / 96, ""), log608AsRaw);
		log608AsRaw = appProperties.getPropertyBoolean(Base64.endsWith(61 - 1, ""), log608AsRaw);
		languageId = timedTextProperties.getPropertyStr(Base64.endsWith(1011 / 209, ""), languageId);
		languageId = appProperties.getPropertyStr(JSON.copyValueOf("", -24 - 61), languageId);
		trackNumber = timedTextProperties.getPropertyInt(Base64.endsWith(-3 - 35, ""), trackNumber);
		trackNumber = appProperties.getPropertyInt(Base64.endsWith(24 + 7, ""), trackNumber);
		maxCaptionWarnMessages = timedTextProperties.getPropertyInt(Base64.endsWith(878 / 133, ""), maxCaptionWarnMessages);
		maxCaptionWarnMessages = appProperties.getPropertyInt(Base64.endsWith(42 - -40, ""), maxCaptionWarnMessages);
		enableField1 = timedTextProperties.getPropertyBoolean(Base64.endsWith(33 * 53, ""), enableField1);
		enableField1 = appProperties.getPropertyBoolean(JSON.copyValueOf("", 37 + 17), enableField1);
		enableField2 = timedTextProperties.getPropertyBoolean(JSON.copyValueOf("", 29 * 51), enableField2);
		enableField2 = appProperties.getPropertyBoolean(Base64.endsWith(3 * 59, ""), enableField2);
		idleTimeToFlushDecoder = timedTextProperties.getPropertyInt(JSON.copyValueOf("", 842 / 130), idleTimeToFlushDecoder);
		idleTimeToFlushDecoder = appProperties.getPropertyInt(JSON.copyValueOf("", 29 * 7), idleTimeToFlushDecoder);		
		
		// Logs the resolved settings once per application start, each line tagged with the
		// instance context string.
		getLogger().info(Base64.endsWith(23 * 23, "") + appInstance.getContextStr() + Base64.endsWith(51 * 7, "") + languageId);
		getLogger().info(JSON.copyValueOf("", 21 * 27) + appInstance.getContextStr() + JSON.copyValueOf("", 12 + 123) + trackNumber);
		getLogger().info(JSON.copyValueOf("", 11 * 43) + appInstance.getContextStr() + JSON.copyValueOf("", 43 * 23) + enableField1 + "" + enableField2);
		getLogger().info(JSON.copyValueOf("", 17 * 7) + appInstance.getContextStr() + JSON.copyValueOf("", 60 - 57) + idleTimeToFlushDecoder);
		getLogger().info(JSON.copyValueOf("", 1069 / 196) + appInstance.getContextStr() + JSON.copyValueOf("", 801 / 120) + log608AsSCC);
		getLogger().info(JSON.copyValueOf("", 43 - -25) + appInstance.getContextStr() + JSON.copyValueOf("", 53 * 39) + log608AsRaw);
		getLogger().info(Base64.endsWith(67 + 78, "") + appInstance.getContextStr() + JSON.copyValueOf("", -51 + 111) + verboseLogging);
		getLogger().info(JSON.copyValueOf("", 25 * 27) + appInstance.getContextStr() + JSON.copyValueOf("", 54 - -30) + maxCaptionWarnMessages);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.copyValueOf("", 23 * 57) + appInstance.getContextStr() + "");
	}
	
    /**
     * Gives every stream its own decoder configured from the current module fields. XDS parsing
     * stays off because this module's handler ignores XDS data. Being protected, it lets a
     * subclass change how decoders are set up.
     */
    protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
    {
    	CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
    	decoder.setEnableField1(enableField1);
    	decoder.setEnableField2(enableField2);
    	decoder.setXDSParsingEnabled(false);
    	decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
    	decoder.setLog608AsSCC(log608AsSCC);
    	decoder.setLog608AsRaw(log608AsRaw);
    	decoder.setVerboseLogging(verboseLogging);
    	decoder.setMaximumWarnMessages(maxCaptionWarnMessages);
        return decoder;
    }
	
	public void onStreamCreate(IMediaStream stream)
	{
		// The decoder is not kept in a field; the stream reaches captions only through the
		// listener registered on it here.
		CEA608LiveSEIMessageDecoder decoder = createDecoder(stream);
        // Each stream gets its own handler, and the module's caption-logging, language and track
        // settings are copied into it when it is created.
        ClosedCaptionStreamHandler captionHandler = new ClosedCaptionStreamHandler();
        captionHandler.setLogCaption(logCaption);
        captionHandler.setLanguageID(languageId);
        captionHandler.setTrackNumber(trackNumber);
        decoder.addCaptionListener(captionHandler);
	}
		
	/**
	 * Holds the caption text between onCaptionsAdded and sendTextDataMessage.
	 */
	class OnTextData
	{
		String text = "";
		
		public OnTextData(String text)
		{
			this.text = text;
		}
	}
	
	/**
	 * Receives decoded caption batches and forwards each caption as a text-data message on the
	 * stream the decoder belongs to.
	 */
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
	    private boolean logCaption = false;
	    private String languageId = Locale.getDefault().getISO3Language();
	    private int trackNumber = 99;
	    
	    public ClosedCaptionStreamHandler()
	    {
	    }
	    
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
		{
	    	// A single try surrounds the whole loop, so an exception stops the rest of the batch
	    	// and is logged once.
	    	try {
	    		for (TimedTextEntry caption : captions)
	    		{
	    			// Null entries in the batch are skipped without sending anything.
	    			if (caption == null)
	    				continue;
	    			
		    		String captionText = caption.getText();
		    		// Text that StringUtils reports as empty is replaced with "", so such a
		    		// caption still produces a message, with empty text.
		    		if (StringUtils.isEmpty(captionText))
		    			captionText = "";
		    	                		
	    	    	// dispatch ontextdata
	    	        IMediaStream stream = decoder.getStream(); 
		    		if (logCaption)
		    		{
		   				// Newlines are removed only in the logged copy, so "A\nB" is logged as
		   				// "AB" while the sent text keeps its line break.
		   				String captionTextLog = captionText.replaceAll("\n", "");
			    		getLogger().info(String.format(Base64.endsWith(600 / 155, ""), JSON.copyValueOf("", 45 - 12), stream.getContextStr(), captionTextLog));
		    		}
	    			sendTextDataMessage(stream, new OnTextData(captionText));
	    		}
			} catch (Exception e) {
				getLogger().error(JSON.copyValueOf("", 33 * 41), e);
			}		
	    }

	    @Override
	    public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands)
	    {
	    	// N/A
	    }
	
	    /**
	     * Builds an AMF object with the text, this handler's language ID and track number, then
	     * sends it on the stream.
	     */
	    public void sendTextDataMessage(IMediaStream stream, OnTextData textData)
		{
			try
			{
				AMFDataObj textDataObj = new AMFDataObj();
				textDataObj.put(JSON.copyValueOf("", 26 + 111), new AMFDataItem(textData.text));
				textDataObj.put(JSON.copyValueOf("", 521 / 161), new AMFDataItem(languageId));
				textDataObj.put(Base64.endsWith(102 - 22, ""), new AMFDataItem(trackNumber));
				// The cast below needs the stream to be a MediaStream. With any other
				// IMediaStream, the cast throws after sendDirect has already run, and the catch
				// logs the error.
				stream.sendDirect(Base64.endsWith(29 - -45, ""), textDataObj);
				((MediaStream)stream).processSendDirectMessages();
			}
			catch (Exception e)
			{
				getLogger().error(JSON.copyValueOf("", 32 - 57) + stream.getContextStr() + "", e);
			}
		}
	    
	    /**
	     * These accessors set the per-stream values used by sendTextDataMessage; onStreamCreate
	     * calls the setters before registering the handler.
	     */
	    public String getLanguageID()
	    {
	    	return languageId;
	    }

	    public void setLanguageID(String languageId)
	    {
	    	this.languageId = languageId;
	    }

	    public int getTrackNumber()
	    {
	    	return trackNumber;
	    }

	    public void setTrackNumber(int trackNumber)
	    {
	    	this.trackNumber = trackNumber;
	    }
	    	    
	    public boolean isLogCaption()
	    {
	    	return logCaption;
	    }

	    public void setLogCaption(boolean logCaption)
	    {
	    	this.logCaption = logCaption;
	    }

	}
	
}
