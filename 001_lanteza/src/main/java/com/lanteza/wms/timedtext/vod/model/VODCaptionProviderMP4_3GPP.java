/*
 * Reads caption text from the QuickTime-style text tracks of a media file and serves it as AMF,
 * CEA-608 or WebVTT data, per language. init applies property overrides and creates the three
 * converters. canProvideTimedText probes the tracks without building anything. indexTimedText is
 * synchronized: it opens the file, builds one language rendition per track language, with a style
 * and region taken from the track's text sample description, and then calls buildAmfRenditions to
 * pre-convert every language to AMF. The getters read the shared timedText and convertedAMF state,
 * so their results depend on indexing having run first.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT {

	/**
	 * Class token handed to the logger factory, so every log line from this provider is tagged
	 * with this class.
	 */
	static final Class<VODCaptionProviderMP4_3GPP> ownerClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * The three converters are created at the end of init, whichever class names were chosen; a
	 * factory that returns null makes the matching getter return null.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Language key to pre-built AMF rendition, filled only by buildAmfRenditions. While it is
	 * empty, getTimedTextAMF converts on each call.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Language key to pre-built WebVTT rendition. No method here fills it, so getTimedTextWebVTT
	 * takes its on-demand branch.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

    @Override
	public void init(String instanceId, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {
    	
        // The base init runs first so that the fields read below as defaults are in place before
        // properties override them.
        super.init(instanceId, providerItem, mediaReader, ctx);
    	
    	// With no context or application instance, all settings keep their current values, but the
    	// converters below are still created.
    	if(ctx != null)
    	{
    		if(ctx.appInstance != null)
    		{
    			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
    			// Joins the application context string and the media name. getContextStr returns
    			// this value to prefix the log messages.
    			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
    			
    			this.undefinedLanguageId = props.getPropertyStr(JSON.copyValueOf("", 33 - 32), this.undefinedLanguageId);
    			// Each converter class is looked up under two property keys in turn. The second
    			// lookup uses the first result as its default, so the second key wins when both
    			// are set.
    			this.converterCea608Class = props.getPropertyStr(Base64.endsWith(-23 - 28, ""),this.converterCea608Class);
    			this.converterCea608Class = props.getPropertyStr(JSON.copyValueOf("", -66 - 17),this.converterCea608Class);

    			this.converterAMFClass = props.getPropertyStr(Base64.endsWith(1019 / 211, ""),this.converterAMFClass);
    			this.converterAMFClass = props.getPropertyStr(Base64.endsWith(3 * 37, ""),this.converterAMFClass);

    			this.converterWebVTTClass = props.getPropertyStr(Base64.endsWith(-37 + 98, ""),this.converterWebVTTClass);
    			this.converterWebVTTClass = props.getPropertyStr(Base64.endsWith(730 / 159, ""),this.converterWebVTTClass);

    			// Caps how long the last caption of a track lasts in indexTimedText. It also
    			// widens the CEA-608 query window in getCEA608Data.
    			this.maximumCaptionDuration = props.getPropertyInt(JSON.copyValueOf("", -32 - 18),this.maximumCaptionDuration);    			
				// Charset name used to decode sample text. An unknown name makes the String
				// constructor throw, and the per-sample catch in indexTimedText logs it.
				this.captionCharSet = props.getPropertyStr(Base64.endsWith(45 * 41, ""),this.captionCharSet);
    			this.debugParsing = props.getPropertyBoolean(Base64.endsWith(-25 - -44, ""),this.debugParsing);
    			this.debugIndexingTime = props.getPropertyBoolean(Base64.endsWith(22 + 16, ""),this.debugIndexingTime);
    		}
    	}
    	
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
    	this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
    	this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);

    }

	/**
	 * Returns true only when the reader is a MediaReaderH264, the file exists and opens, and a
	 * track with the matched data type has at least one sample. Any other reader type gives false.
	 */
	@Override
	public boolean canProvideTimedText()
	{
		
		boolean foundTX3G = false;
		boolean foundSample = false;
		
		if(mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mdReader = (MediaReaderH264)mediaReader;
	        // A separate random-access reader is created for the same media. It is closed in the
	        // finally block whether or not the scan succeeds.
	        IRandomAccessReader fileReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
	        if(fileReader == null || fileReader.exists() == false)
	        	return false;
	        
	        try 
	        {
            	// An open failure is logged and ends the probe with false. The finally block still
            	// runs, and its isOpen check skips the close.
            	try{fileReader.open();}
            	catch (IOException e) 
            	{
            		WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(19 * 27, ""),JSON.copyValueOf("", 59 * 59),ctx.basePath,ctx.mediaName,e.getMessage()));
            		return false;
            	}

		        int trackCount = mdReader.getTrackCountData();
		        for (int i = 0; i < trackCount; i++) 
		        {
		        	QTAtomtrak qtTrack = mdReader.getTrackDataAtom(i);
		        	
		        	List<String> minfScripts = qtTrack.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					// A track counts as text when any data type in its sample table equals the
					// fixed string compared here.
					for(String script : minfScripts)
					{
						if(script.equals(Base64.endsWith(13 + 55, "")))
						{
							foundTX3G = true;
						}
					}
					
					if(foundTX3G)
		        	{
		            	QTMediaCursor qtCursor = new QTMediaCursor(qtTrack);
		            	long sampleCount = qtCursor.getSampleCount();
		            	// A text track with zero samples does not count. The loop breaks at the
		            	// first track with samples, so later tracks are not examined.
		            	if(sampleCount > 0)
		            	{
		            		foundSample = true;
		            		break;
		            	}
		        	}
		        }
	        }
	        finally
	        {
	        	try{if(fileReader.isOpen())fileReader.close();}catch(IOException ioe){WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(-7 - 52, ""),JSON.copyValueOf("", 12 - 6), ctx.basePath, ctx.mediaName),ioe);}
	        }
		}
		return foundTX3G && foundSample;
		
	}
  
	@Override
	public synchronized void indexTimedText()  
	{
		// Readers other than MediaReaderH264 index nothing, and the AMF build at the end is
		// skipped as well.
		if(mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mdReader = (MediaReaderH264)mediaReader;
	        IRandomAccessReader fileReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
	        Date dateStart = new Date();
	        
	        try 
	        {
		        // A missing file returns from inside the try, so the finally still closes the
		        // reader. The timing log and the AMF build are skipped.
		        if(fileReader == null || fileReader.exists() == false)
		        	return;

            	try{fileReader.open();}
            	catch (IOException e) 
            	{
            		// Unlike the probe, an open failure is only logged here and the loop goes on.
            		// Reads on the unopened reader then throw inside the per-sample try.
            		WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(17 * 63, ""),JSON.copyValueOf("", 920 / 241),ctx.basePath,ctx.mediaName),e);
            	}

	    		int trackCount = mdReader.getTrackCountData();
	    		for (int i = 0; i < trackCount; i++) {
	    			
	    			
	    			String trackLanguage = mdReader.getTrackLanguageData(i);
	    			String lang = null;
	    			
	    			// resolve ISO language to 3 character
	    			if(StringUtils.isEmpty(trackLanguage) || trackLanguage.equals(Base64.endsWith(232 / 64, "")) || trackLanguage.equals(Base64.endsWith(57 * 63, "")))
	    				lang = this.undefinedLanguageId;
	    			else
	    				lang = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(trackLanguage);
	    			
	    			// record captions for track
					TimedTextLanguageRendition langRend = (TimedTextLanguageRendition)this.timedText.getLanguageRendition(lang);
					// Only one rendition exists per language: a later track that resolves to a
					// language already present is skipped whole. For example, two tracks both
					// resolving to the same code leave only the first track's captions.
					if(langRend != null)
					{
						if(debugParsing)
							WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.copyValueOf("", 625 / 203), Base64.endsWith(53 + 3, ""), this.getContextStr(),lang, trackLanguage));
						continue;
					}
					
					langRend = new TimedTextLanguageRendition(lang);
					
					this.timedText.addLanguageRendition(lang, langRend);
 
    	        	
	    			mdReader.getTrackDataTrackId(i);
	            	QTAtomtrak qtTrack = mdReader.getTrackDataAtom(i);
	        		long trackTimescale = qtTrack.getMdiaAtom().getTimescale();
	        		long trackSampleDuration = qtTrack.getMdiaAtom().getDuration(); 
	        		int trackIndex = qtTrack.getTrackIndex();
	        		
	        		// The track index, media timescale and media duration are stored on the
	        		// rendition's properties under three fixed keys, for use outside this method.
	        		langRend.getProperties().put(JSON.copyValueOf("", -5 - 26), trackIndex);
	        		langRend.getProperties().put(Base64.endsWith(493 / 160, ""), trackTimescale);
	        		langRend.getProperties().put(JSON.copyValueOf("", 56 + 64), trackSampleDuration);
	    			
		        	List<String> minfScripts = qtTrack.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for(String script : minfScripts)
					{
						// Style and region are built only for a data type equal to this fixed
						// string, and only when the sample table has text sample data.
						if(script.equals(JSON.copyValueOf("", 3 * 5)))
						{
							QTTX3GData tx3gData = qtTrack.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
							if(tx3gData!=null)
							{
								String tx3gDataStyleName = JSON.copyValueOf("", 581 / 85);
								// Copies each display, justification, color, character range, font
								// and face field of the text sample description into a style
								// property under its own key.
								TimedTextStyle tx3gDataStyle = new TimedTextStyle(tx3gDataStyleName);
								WMSProperties tx3gDataStyleProps = tx3gDataStyle.getProperties();
								tx3gDataStyleProps.setProperty(JSON.copyValueOf("", 18 - 52), tx3gData.displayFlags);    // flags controlling text display in movie
								tx3gDataStyleProps.setProperty(JSON.copyValueOf("", 864 / 170), tx3gData.justificationHoriz);   // horizontal placement
								tx3gDataStyleProps.setProperty(JSON.copyValueOf("", 936 / 152), tx3gData.justificationVert);   // vertical placement
								tx3gDataStyleProps.setProperty(JSON.copyValueOf("", 215 / 55), tx3gData.backgroundColor);    // background color
								tx3gDataStyleProps.setProperty(JSON.copyValueOf("", -25 - 11), tx3gData.startChar);      // first char modified (style record)
								tx3gDataStyleProps.setProperty(JSON.copyValueOf("", 91 + 104), tx3gData.endChar);
								tx3gDataStyleProps.setProperty(JSON.copyValueOf("", 911 / 252), tx3gData.fontId);        // id of a font record in font table
								tx3gDataStyleProps.setProperty(Base64.endsWith(3 * 39, ""), tx3gData.faceStyleFlags); // bold, italic, underline and extra face flags
								tx3gDataStyleProps.setProperty(JSON.copyValueOf("", 7 * 7), tx3gData.fontSize);
								tx3gDataStyleProps.setProperty(JSON.copyValueOf("", 790 / 119), tx3gData.textColor);

								String tx3gDataRegionName = JSON.copyValueOf("", 123 + 101);
								TimedTextRegion tx3gDataRegion = new TimedTextRegion(tx3gDataRegionName);
								WMSProperties tx3gRegionStyleProps = tx3gDataRegion.getProperties();
								// The four textBox values are stored under four region keys, taken
								// in index order 0, 3, 1, 2.
								tx3gRegionStyleProps.setProperty(JSON.copyValueOf("", 45 * 49), tx3gData.textBox[0]);
								tx3gRegionStyleProps.setProperty(JSON.copyValueOf("", 15 * 55), tx3gData.textBox[3]);
								tx3gRegionStyleProps.setProperty(JSON.copyValueOf("", 1643 / 242), tx3gData.textBox[1]);
								tx3gRegionStyleProps.setProperty(Base64.endsWith(38 + 8, ""), tx3gData.textBox[2]);

								if(tx3gData.fonts.size()>0)
								{
									Set<Integer> tx3gFontsSet = tx3gData.fonts.keySet();
									for(Integer tx3gFontKey : tx3gFontsSet)
									{
										QTTX3GFont tx3gFont = (QTTX3GFont)tx3gData.fonts.get(tx3gFontKey);
									}
								}
								// create style
								this.timedText.addStyle(tx3gDataStyleName, tx3gDataStyle);

								// create region
								this.timedText.addRegion(tx3gDataRegionName, tx3gDataRegion);
								
							}
						}
					}

	            	QTMediaCursor qtCursor = new QTMediaCursor(qtTrack);
	            	long sampleCount = qtCursor.getSampleCount();
	            	
        			if(debugParsing)
        				WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.copyValueOf("", 1087 / 235),Base64.endsWith(357 / 110, ""),this.getContextStr(),sampleCount,lang, trackLanguage));

	            	if(sampleCount > 0)
	            	{
		            	// A TreeMap keyed by start time gives ascending order, and an entry put
		            	// again under the same start replaces the earlier one.
		            	TreeMap<Long, TimedTextEntry> ttEntries  = new TreeMap<>(); 
		            	
		        		// -1 means no sample has been decoded yet on this track, so the first
		        		// iteration emits no entry.
		        		long lastStartCtnTime = -1; 
		        		String lastText = null;
		        		
		            	for (int c=0; c<sampleCount; c++)
		            	{
		            		long ttStart = qtCursor.getTimeMillis();
		            		
		            		try
		            		{
			        			// Each entry is closed when the next sample's time is reached: it
			        			// runs from the last decoded start to this sample's start. With
			        			// samples at 0, 2000 and 5000 ms, entries [0,2000] and [2000,5000]
			        			// are emitted here, and the last one is emitted after the loop.
			        			if(lastStartCtnTime != -1)
			        			{
			        				TimedTextEntry timedTextEntry = new TimedTextEntry(lastStartCtnTime, ttStart, lastText);
			        				// If a sample cannot be read, lastStartCtnTime stays put. On
			        				// the next pass the same key is re-put with a later end, so
			        				// the previous caption stretches over the unreadable sample.
			        				// With a bad sample at 2000, the entry becomes [0,5000].
			        				ttEntries.put(lastStartCtnTime,timedTextEntry);
						    		
						    		if(debugParsing)
						    			WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.copyValueOf("", 33 * 43),Base64.endsWith(20 - -22, ""),this.getContextStr(),(c-1),timedTextEntry));
			        			}

			        			long posInFile = qtCursor.getFileLoc();
			        			long sampleSizeInBytes = qtCursor.getSize();
		    					// The sample is read only if it has a positive size, a
		    					// non-negative offset and fits inside the file. With a file length
		    					// of 1000, an offset of 990 and a size of 20, the sample is
		    					// skipped.
		    					if(sampleSizeInBytes>0 && posInFile>=0 && sampleSizeInBytes<=(fileReader.length()-posInFile)) 
		    					{
		    						byte[] sampleChunkBytes = new byte[(int)sampleSizeInBytes];		    						                                     

		    						int sampleChunkLength = 0;
		    	                    
	    	                        fileReader.seek(posInFile);
		    						sampleChunkLength = fileReader.read(sampleChunkBytes,0,(int)sampleSizeInBytes);
		    						
		        					// A short read is ignored, which keeps the previous text and
		        					// start time, as with an out-of-range sample.
		        					if(sampleChunkLength==sampleSizeInBytes)
		        					{
		        						// skip the 2-byte text length prefix
		        						byte[] textBufferBytes = new byte[sampleChunkLength-2];
		        						System.arraycopy(sampleChunkBytes, 2, textBufferBytes, 0, sampleChunkLength-2);

		        						// Text and start are updated together, so an entry always
		        						// pairs a start time with the text decoded at that time.
		        						lastText = new String(textBufferBytes,captionCharSet);
		        				    	lastStartCtnTime=ttStart;
		        					}
		    					}
		    					
		            		}
		            		catch (Exception e) {
		        				// A failure on one sample is logged with the track index and
		        				// sample number. The cursor still advances below, so indexing
		        				// continues.
		        				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(11 * 55, ""),JSON.copyValueOf("", -39 - 24),this.getContextStr(),trackIndex,c,e.getMessage()),e);
		    				}
		            		
		            		// Advancing outside the try keeps the loop in step with sampleCount
		            		// even when a sample fails.
		            		qtCursor.moveNextSample();
		            	}
		            	if(lastStartCtnTime!=-1)
		            	{
		            		// The last caption lasts maximumCaptionDuration, capped by the track
		            		// duration only when that duration is beyond its start. If the last
		            		// start is 5000, the maximum 4000 and the duration 7000, the end is
		            		// 7000. With a duration of 3000, the end stays 9000.
		            		long endCaptionMs = lastStartCtnTime+this.maximumCaptionDuration;
		            		if(trackSampleDuration > lastStartCtnTime) 
		            			endCaptionMs = Math.min(endCaptionMs, trackSampleDuration);
		            		
	    					TimedTextEntry timedTextEntry = new TimedTextEntry(lastStartCtnTime, endCaptionMs, lastText);
	    					ttEntries.put(lastStartCtnTime, timedTextEntry);

					    	if(debugParsing)
					    		WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.endsWith(67 - 14, ""),JSON.copyValueOf("", 76 + 79),this.getContextStr(),(sampleCount-1),timedTextEntry));
		            	}

		            	Collection<TimedTextEntry> valueValues = ttEntries.values();
		            	for(TimedTextEntry value : valueValues)
		            	{
		            		// Entries are added to the rendition in ascending start order because
		            		// TreeMap.values iterates by key.
		            		langRend.addTimedText(value);
		            	}
	            	}

				}
	        }
	        catch(Exception e)
	        {
				// An exception outside the per-sample try stops indexing of the remaining tracks.
				// Renditions already added stay in timedText.
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(-21 - 24, ""),JSON.copyValueOf("", 45 * 19), this.getContextStr(),e.getMessage()),e);
	        }
	        finally
	        {
	        	try{if(fileReader.isOpen())fileReader.close();}catch(IOException ioe){WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.copyValueOf("", 21 * 13),JSON.copyValueOf("", 3 * 19), ctx.basePath, ctx.mediaName),ioe);}
	        }
	        
        	if(debugIndexingTime)
        	{
        		Date dateEnd = new Date();
        		long lUpdateTime = dateEnd.getTime() - dateStart.getTime();
        		// Logs the elapsed wall-clock milliseconds of indexing, measured from before the
        		// file was opened.
        		WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.copyValueOf("", 47 * 5),JSON.copyValueOf("", 83 + 123),this.getContextStr(),lUpdateTime));
        	}

        	// build AMF renditions 
        	buildAmfRenditions();
		}
	}
	/**
	 * Resolves a language to three letters, falling back to undefinedLanguageId when the resolver
	 * returns null. With debugParsing on, it logs which case happened.
	 */
	protected String resolveLanguage(String language) 
	{
		String resolvedLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if(resolvedLanguage == null)
		{
			if(debugParsing)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.endsWith(32 + 73, ""),Base64.endsWith(408 / 71, ""),this.getContextStr(),undefinedLanguageId));
					
			return undefinedLanguageId;
		}
		else
		{
			if(debugParsing)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.copyValueOf("", 1238 / 208),JSON.copyValueOf("", 684 / 138),this.getContextStr(),language,resolvedLanguage));
		}
		return resolvedLanguage;
	}


	// **** Timed-text providers
	private final void buildAmfRenditions()  
	{
		// Without an AMF converter nothing is pre-built, so getTimedTextAMF stays on its on-demand
		// branch, which itself returns null in that case.
		if(this.converterAmf == null)
			return;
		
		if(this.timedText == null)
			return;
		
		// Iterates over a copy of the language keys rather than the live key collection that
		// timedText returns.
		Set<String> langsKeys = new java.util.HashSet<String>(this.timedText.getLanguageKeys());		
		for(String s : langsKeys)
		{
			TimedTextLanguageRendition r = (TimedTextLanguageRendition) this.timedText.getLanguageRendition(s);
			
			// Languages without captions get no AMF entry, so getTimedTextAMF answers them with an
			// empty data set once any other language was converted.
			if(r == null || r.getNumberCaptions() <= 0)
				continue;
				
			List ttList = r.getTimedText();
			if(ttList == null || ttList.isEmpty())
				continue;
			
			// Each language's whole caption list is converted once. Later queries then slice the
			// result by time.
			List ttAMFList = this.converterAmf.convertTimedTextToAMF(this.timedText, s, ttList);
			TimedTextLanguageRenditionAMF timedTextRenditionAmf = new TimedTextLanguageRenditionAMF(s);
			timedTextRenditionAmf.addTimedText(ttAMFList);
			this.convertedAMF.put(s, timedTextRenditionAmf);
		}        	
    }

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String lang)
	{
		if(this.convertedAMF == null)
			return null;
		
		return this.convertedAMF.get(lang);
	}
	
	/**
	 * Chooses by state rather than by language: an empty convertedAMF means convert the requested
	 * range now, and any pre-built entry means serve only from the pre-built renditions.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String lang, long start, long end) 
	{
		if(this.convertedAMF.isEmpty())
		{
			if(this.converterAmf == null)
				return null;

			List ttEntries = this.getGenericCaptions(lang, start, end); 
			List convertedAMFCaptions = this.converterAmf.convertTimedTextToAMF(this.timedText, lang, ttEntries);
			
			return new TimedTextAMFDataSet(convertedAMFCaptions);				
		}
		
		// use preconverted renditions.
		TimedTextLanguageRenditionAMF rendition = this.convertedAMF.get(lang);
		// A language with no pre-built rendition gets an empty data set, not null.
		if(rendition == null)
			return new TimedTextAMFDataSet();
		List amfData = rendition.getTimedText(start, end);
		return new TimedTextAMFDataSet(amfData);
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String lang, long start, long end) 
	{
		if(this.converterCea608 == null)
			return null;
		
		// The query start is pulled back by maximumCaptionDuration, not going below 0, so captions
		// that began shortly before the window are still fetched. With a start of 10000 and a
		// maximum of 4000, captions from 6000 on are converted.
		long adjStart = Math.max(0, start - this.maximumCaptionDuration);
		
		List ttEntries = this.getGenericCaptions(lang, adjStart, end); 
		List<TimedTextCEA608> cea608Data = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, lang, ttEntries);

		// filter start/end
		List<TimedTextCEA608> filteredData = new ArrayList<>();
		for (TimedTextCEA608 timedTextCEA608 : cea608Data) 
		{
			// After conversion, only items whose start time lies in [start, end], both ends
			// inclusive, are kept. The widened fetch above only supplies context to the converter.
			if(timedTextCEA608.getStartTime()>=start && timedTextCEA608.getStartTime()<=end)
				filteredData.add(timedTextCEA608);
		}
		
		return new TimedTextCEA608Set(filteredData);
	}


	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String lang, long start, long end) 
	{
		// As with AMF, an empty pre-converted map sends the call through the on-demand conversion
		// of the requested range.
		if(this.convertedWebVTT.isEmpty())
		{
			if(this.converterWebVTT == null)
				return null;

			List ttEntries = this.getGenericCaptions(lang, start, end); 
			List convertedWebVTTCaptions = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, lang, ttEntries);
			
			return new TimedTextWebVTTDataSet(lang,convertedWebVTTCaptions);				
		}
		
		// use preconverted renditions.
		List webVTTData = this.convertedWebVTT.get(lang).getTimedText(start, end);
		return new TimedTextWebVTTDataSet(lang,webVTTData);
	}

	protected String getContextStr() 
	{
		if(this.contextStr!=null)
			return this.contextStr;
		// Fixed fallback used in log messages when init has not set a context string.
		return Base64.endsWith(49 - -39, "");
	}

	@Override
	public String toString() 
	{
		StringBuilder buffer = new StringBuilder();
		// Formats a fixed label with the list of file extensions that this provider reports.
		buffer.append(String.format(JSON.copyValueOf("", 31 + 24),Base64.endsWith(16 - 51, ""), StringUtils.toStringList(this.getFileExtensions())));
		
		return buffer.toString();
	}

}
