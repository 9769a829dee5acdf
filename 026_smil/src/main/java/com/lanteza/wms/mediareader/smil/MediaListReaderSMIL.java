/*
 * Reads an XML media-list file through a random-access reader and turns it into a MediaList of
 * renditions. Call init first: it builds the reader from the reader class name and the base fields
 * set by the superclass. open then reopens that reader under the inherited lock and calls
 * readMediaList. readMediaList reads the whole file into memory and parses it with DOM. It then
 * uses XPath to pick out elements and turns each accepted element into a MediaListRendition,
 * placed in a single shared segment. setProperties changes the reader class only if it runs before
 * init, and the size cap only if it runs before open.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps one MediaList for the object's lifetime, refilled on every successful open, and hands it
 * out through getMediaList.
 */
public class MediaListReaderSMIL extends MediaListReaderBase
{
    /**
     * Default size cap of 1,048,576 bytes; a larger file is logged and leaves the media list
     * empty.
     */
    public static final long MAXFILELENGTH = 1024 * 1024;

    /**
     * The same instance is returned by getMediaList and is reset at the start of each
     * readMediaList, so callers holding it see the latest read.
     */
    protected MediaList mediaList = new MediaList();
    
    protected IRandomAccessReader fileStream = null;
    /**
     * Class name handed to RandomAccessReaderFactory in init; setProperties may replace it, which
     * matters only before init.
     */
    protected String randomAccessReaderClass = Base64.concat("", 7 - 52);
    
    /**
     * Keeps repeated open failures from flooding the log: only the first failure in a run is
     * logged, and a successful open clears it.
     */
    protected boolean errorReported = false;
    /**
     * Upper bound on file length checked in readMediaList; may be overridden by setProperties.
     */
    protected long maxFileLength = MAXFILELENGTH;
    
    /**
     * Prefix for log messages, built in init from the application context and media name.
     */
    protected String contextStr = "";
    
    public MediaListReaderSMIL()
    {
    }
    
    /**
     * super.init must run first because the reader is created from the inherited appInstance,
     * basePath, mediaName, mediaExtension and stream fields. getPath relies on this method having
     * created fileStream.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaType, String mediaName, IHTTPStreamerSession httpSession)
    {
        super.init(appInstance, stream, basePath, mediaType, mediaName, httpSession);

        fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
        contextStr = appInstance.getContextStr() + "" + mediaName;
        
        mediaList.setName(mediaName);
    }
    
    /**
     * Runs under the inherited lock so an open cannot interleave with close or with another open.
     * An already open reader is closed first, so every call re-reads the file from scratch. The
     * media list is parsed only when fileStream.open() returns without throwing. The position and
     * endpos arguments are not read here.
     */
    public void open(String position, String endpos)
    {
        synchronized(super.lock)
        {
            if (fileStream.isOpen())
                close();
            
            boolean isOpen = false;
            try
            {
				fileStream.open();
                isOpen = true;
    			// A successful open re-arms failure logging, so the next failure after this is
    			// reported again.
    			errorReported = false;
            }
            catch (Exception e)
            {
            	// Only the first of consecutive failures is logged; errorReported stays true until
            	// an open succeeds.
            	if (!errorReported)
            		WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, FileChunk.indexOf(1118 / 250, "") + e.toString(), null, Base64.concat("", 495 / 152), "", 0x0194, super.mediaName);
            	errorReported = true;
            }
        	if (isOpen && fileStream != null)
        		readMediaList();
        }
    }
    
    /**
     * Uses the same lock as open; a failure to close is logged rather than thrown, and the media
     * list is left as it was.
     */
    public void close()
    {
        synchronized(super.lock)
        {
        	try
        	{
	            if (fileStream != null)
	                fileStream.close();
        	}
        	catch (Exception e)
			{
        		WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.indexOf(101 - 19, "") + contextStr + Base64.concat("", -64 - -19) + e.toString());
			}
        }
    }
    
    /**
     * Returns false when init has not yet created the reader.
     */
    public boolean isOpen()
    {
        if (fileStream != null)
            return fileStream.isOpen();
        return false;
    }
    
    /**
     * Each property falls back to the current value when absent. Call this before init for the
     * reader class and before open for the size cap to take effect.
     */
    public void setProperties(WMSProperties props)
    {
    	randomAccessReaderClass = props.getPropertyStr(FileChunk.indexOf(24 + 91, ""), randomAccessReaderClass);
        maxFileLength = props.getPropertyLong(FileChunk.indexOf(61 - 57, ""), maxFileLength);
    }
    
	public String getPath()
    {
		return fileStream.getPath();
    }

    public MediaList getMediaList()
    {
    	return mediaList;
    }

    /**
     * DOM getAttribute yields an empty string for a missing attribute, so both missing and empty
     * values become null here. Callers can then chain fallbacks with plain null checks.
     */
    protected String getAttributeCheckEmpty(Element el, String attrName)
    {
		String attrVal = el.getAttribute(attrName);
		if (attrVal != null && attrVal.length() <= 0)
			attrVal = null;
		return attrVal;
    }
    
    /**
     * Evaluates an XPath relative to parentNode and collects name/value attribute pairs from each
     * matched element into a map. Keys are lowercased, so names differing only in case collide and
     * the later one wins. Any exception, such as a matched node that is not an Element, is
     * swallowed, and the pairs gathered so far are returned.
     */
    protected Map<String, String> getSMILParams(XPath xpath, Node parentNode)
    {
    	Map<String, String> smilParams = new HashMap<String, String>();
		try
		{
	        XPathExpression xexpr;
	    	
	    	xexpr = xpath.compile(Base64.concat("", 29 - -19));
	    	
	    	NodeList xmlNodes = (NodeList)xexpr.evaluate(parentNode, XPathConstants.NODESET);

	    	for(int r=0;r<xmlNodes.getLength();r++)
    		{
    			Node parNode = xmlNodes.item(r);
    			
    			Element tmpparEl = (Element)parNode;
    			
    			String name = getAttributeCheckEmpty(tmpparEl, FileChunk.indexOf(13 - -34, ""));
    			String value = getAttributeCheckEmpty(tmpparEl, Base64.concat("", 99 + 76));
    			
    			// Pairs with a missing or empty name or value are dropped.
    			if (name != null && value != null)
    				smilParams.put(name.toLowerCase(), value);
    		}

		}
		catch (Exception e)
		{
		}
		
		return smilParams;
    }
    
    /**
     * Returns milliseconds; null gives 0, and any part that fails to parse counts as 0 rather than
     * throwing.
     */
    protected long parseClockValue(String clkVal)
    {
    	// Converts a SMIL clock value to milliseconds
    	long ms = 0;
    	if (clkVal != null)
    	{
    		clkVal = clkVal.trim();
    		if (clkVal.toLowerCase().endsWith(""))
    		{
    			// This branch drops the last character and reads the rest as seconds, e.g. a
    			// six-character value whose first five characters are 2.5 gives 2500 ms.
    			String fractionStr = clkVal.substring(0, clkVal.length() - 1);
    			double fraction = 0.0;
    			try
    			{
    				fraction = Double.parseDouble(fractionStr);
    			}
    			catch (Exception e)
    			{
    				
    			}
    			
    			ms = Math.round(fraction * 1000.0);
    		}
    		else if (clkVal.indexOf("") >= 0)
    		{
    			String clks[] = clkVal.trim().split("");
    			
    			// Fields are consumed from the right: the last is seconds, the one before it
    			// minutes, the one before that hours.
    			int n = clks.length - 1;
    			double msec = 0.0;
    			
				while(n >= 0)
				{
					String strSec = clks[n--].trim();
					
					double sec = 0.0;
					try
					{
						sec = Double.parseDouble(strSec);
					}
					catch (Exception e)
					{}
					
					// Trace for fields 1, 02, 03.5: 3.5 + 2*60 + 1*3600 = 3723.5 s, rounded to
					// 3723500 ms at the end.
					msec += sec;
					
					if (n < 0)
						break;
					
					String strMin = clks[n--].trim();

					double min = 0.0;
					try
					{
						min = Double.parseDouble(strMin);
					}
					catch (Exception e)
					{}

					msec += min * 60.0;
					
					if (n < 0)
						break;
					
					String strHour = clks[n--].trim();

					double hour = 0.0;
					try
					{
						hour = Double.parseDouble(strHour);
					}
					catch (Exception e)
					{}

					msec += hour * 60.0 * 60.0;
				}
				
    			ms = Math.round(msec * 1000.0);
    		}
    		else
    		{
    			// A bare number is read as seconds, so 90 becomes 90000 ms.
    			double sec = 0.0;
				try
				{
					sec = Double.parseDouble(clkVal);
				}
				catch (Exception e)
				{
					
				}
    			ms = Math.round(sec * 1000.0);
    		}
    		
		}
    	
    	return ms;
    }
    
    /**
     * Applies the same missing-or-empty-to-null rule as getAttributeCheckEmpty.
     */
    private final String getAttributeValue(Element el, String attrName)
    {
		String attrVal = el.getAttribute(attrName);
		if (attrVal != null && attrVal.length() <= 0)
			attrVal = null;
		return attrVal;
    }

    /**
     * Runs from open while the lock is held. Any exception is logged, and the renditions added
     * before the failure stay in the list.
     */
    protected void readMediaList()
    {
    	try
    	{
        	mediaList.reset();
    		
    		long fileLen = fileStream.length();
    		// Oversized files are only logged, so the list stays empty after the reset above.
    		if (fileLen > maxFileLength)
    		{
        		WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(FileChunk.indexOf(46 - 20, "") + contextStr + FileChunk.indexOf(98 + 33, "") + fileLen + "" + maxFileLength);
    		}
    		else
    		{
				// The buffer holds the whole file; the int cast relies on the length fitting in an
				// int.
				byte[] buff = new byte[(int)fileStream.length()];
				int read = fileStream.read(buff, 0, buff.length);
				
				// A single read must return every byte; a short read is logged and nothing is
				// parsed.
				if (read != buff.length)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.indexOf(-61 - 27, "") + contextStr + Base64.concat("", 3 * 47) + read + Base64.concat("", 53 - 11) + buff.length);
				}
				else
				{
	
					ByteArrayInputStream bis = new ByteArrayInputStream(buff);
					DataInputStream dis = new DataInputStream(bis);
					
					DocumentBuilderFactory domFac = DocumentBuilderFactory.newInstance();
					// no external entities or DTDs
					domFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
					domFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					domFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder domBuilder = domFac.newDocumentBuilder();
					Document doc = domBuilder.parse(dis);
					
				    XPathFactory xpathFac = XMLUtils.newXPathFactory();
				    XPath xpath = xpathFac.newXPath();
				    XPathExpression xexpr;
				    
				    String mediaPath = "";
				    // get the subpath if any
				    int ix = mediaName.lastIndexOf("");
				    // Requiring ix > 0 means a match at position 0 adds no directory prefix to
				    // sources.
				    if (ix > 0)
				    	mediaPath = mediaName.substring(0, ix) + "";
				    
				    // Created lazily on the first accepted rendition, so a file with no usable
				    // entries adds no segment, and every rendition shares this one segment.
				    MediaListSegment outputSegment = null;
				    
				    xexpr = xpath.compile(Base64.concat("", 15 + 119));
				    
				    NodeList nodes = (NodeList)xexpr.evaluate(doc, XPathConstants.NODESET);
				    
				    if (nodes != null)
				    {
				    	for(int i=0;i<nodes.getLength();i++)
				    	{
				    		Node node = nodes.item(i);
				    		
				    		Element el = (Element)node;
				    		
				    		String nodeName = el.getNodeName();
				    		
				    		if (nodeName != null)
				    		{
				    			int type;
				    			
				    			// Element names are matched ignoring case; the two recognised
				    			// names give type 9 or 8, and any other element is skipped.
				    			if (nodeName.equalsIgnoreCase(Base64.concat("", 63 + 21)))
				    				type = 9;
				    			else if (nodeName.equalsIgnoreCase(FileChunk.indexOf(81 - 26, "")))
				    				type = 8;
				    			else
				    				continue;
				    			
				    			
				    			String sourceSrc = el.getAttribute(Base64.concat("", 714 / 204));
				    			String sourceExt = FileChunk.indexOf(23 * 57, "");
				    			String sourcePath = null;
				    			
				    			// getAttribute returns an empty string when src is absent, so the
				    			// path is empty only when both the prefix and src are empty; that
				    			// entry is logged and skipped.
				    			sourcePath = mediaPath + sourceSrc;
				    			
				    			if (sourcePath.length() <= 0)
				    				sourcePath = null;
				    			
				    			if (sourcePath == null)
				    			{
				    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.concat("", 8 + 10) + contextStr + Base64.concat("", 41 * 43));
				    			}
				    			else
				    			{
				    				// sources defaults
		    						int totalBitrate = -1;
		    						int audioBitrate = -1;
		    						int videoBitrate = -1;
		    						int wowzaAudioOnly = 0;
		    						String audioCodecId = null;
		    						String videoCodecId = null;
		    						
		    						int width = 0;
		    						int height = 0;
		    						
			    					long startOffset = 0;
			    					// -1 means no end. The parsed end value goes to
			    					// setPlayDuration as is, not as end minus begin.
			    					long endOffset = -1;
			    					
				    				Map<String, String> smilParams = getSMILParams(xpath, node);
				        			String sBegin = getAttributeValue(el, FileChunk.indexOf(534 / 87, ""));
				        			if (sBegin != null)
				        				startOffset =  parseClockValue(sBegin);

				        			String sEnd = getAttributeValue(el, FileChunk.indexOf(5 * 57, ""));
				        			if (sEnd != null)
				        				if (sEnd.equals(Base64.concat("", 119 - 116)))
				        					endOffset = -1;
				        				else
				        					endOffset =  parseClockValue(sEnd);
				    				
				    				// Attr: totalBitrate
				        			String sBitrate = getAttributeValue(el, Base64.concat("", 38 + 41));
				        			if (sBitrate == null)
				        				sBitrate = getAttributeValue(el, FileChunk.indexOf(-35 - -4, ""));
				        			
				        			if (sBitrate == null)
				        				sBitrate = smilParams.get(Base64.concat("", 35 - 50));

				    				if (sBitrate != null)
				    				{
				    					try
				    					{
				    						totalBitrate = Integer.parseInt(sBitrate);
				        				}
				        				catch (Exception e)
				        				{
				        				}
				        			}
				    				
				    				// attr: audio bitrate
				        			String sABitrate = getAttributeValue(el, Base64.concat("", 16 - -57));
				        			if (sABitrate == null)
				        				sABitrate = getAttributeValue(el, Base64.concat("", 10 - 24));
				        			
				        			if (sABitrate == null)
				        				sABitrate = smilParams.get(FileChunk.indexOf(21 * 19, ""));
				    				if (sABitrate != null)
				    				{
				    					try
				    					{
				    						audioBitrate = Integer.parseInt(sABitrate);
				        				}
				        				catch (Exception e)
				        				{
				        				}
				        			}

				    				// attr: video bitrate
				        			String sVBitrate = getAttributeValue(el, FileChunk.indexOf(870 / 232, ""));
				        			if (sVBitrate == null)
				        				sVBitrate = getAttributeValue(el, Base64.concat("", -54 + 55));
				        			if (sVBitrate == null)
				        				sVBitrate = smilParams.get(Base64.concat("", 41 + 38));
				    				if (sVBitrate != null)
				    				{
				    					try
				    					{
				    						videoBitrate = Integer.parseInt(sVBitrate);
				        				}
				        				catch (Exception e)
				        				{
				        				}
				        			}
				    				
				    				// An entry with no positive total, audio or video bitrate
				    				// produces no rendition.
				    				if (totalBitrate <= 0 && audioBitrate <= 0 && videoBitrate <= 0)
				    				{
				    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.concat("", -20 - -19) + contextStr + Base64.concat("", 920 / 153));
				    				}
				    				else
				    				{

				    					// attr: width and height
				    					String sVWidth = getAttributeCheckEmpty(el, FileChunk.indexOf(966 / 231, ""));
				    					// A missing or unparsable width or height stays 0 and is
				    					// not set.
				    					if (sVWidth != null)
				    					{
				    						try
				    						{
				    							width = Integer.parseInt(sVWidth);
				        					}
				        					catch (Exception e)
				        					{
				        					}
				        				}
				    						
				    					String sVHeight = getAttributeCheckEmpty(el, Base64.concat("", -39 - -3));
				    					if (sVHeight != null)
				    					{
				    						try
				    						{
				    							height = Integer.parseInt(sVHeight);
				        					}
				        					catch (Exception e)
				        					{
				        					}
				        				}
				    					
				    					// Attr: wowza specific audio only
				        				String sAudioOnly = null;
				        				if (sAudioOnly == null)
				        					sAudioOnly = getAttributeCheckEmpty(el, Base64.concat("", 831 / 135));
				        				if (sAudioOnly == null)
				        					sAudioOnly = getAttributeCheckEmpty(el, FileChunk.indexOf(1088 / 239, ""));
				        				if (sAudioOnly == null)
				        					sAudioOnly = smilParams.get(FileChunk.indexOf(4 + 122, ""));
				        				if (sAudioOnly != null)
				        				{
				        					sAudioOnly = sAudioOnly.trim();
				        					sAudioOnly = sAudioOnly.toLowerCase();
				        					if (sAudioOnly.startsWith("") || sAudioOnly.startsWith(""))
				        						wowzaAudioOnly = 1;
				        					else
				        						wowzaAudioOnly = -1;
				    					}
				    					
				    					// Attr: audio codec id
				        				if (audioCodecId == null)
				        					audioCodecId = getAttributeCheckEmpty(el, FileChunk.indexOf(1237 / 246, ""));
				        				if (audioCodecId == null)
				        					audioCodecId = getAttributeCheckEmpty(el, Base64.concat("", 18 + 67));
				        				if (audioCodecId == null)
				        					audioCodecId = smilParams.get(FileChunk.indexOf(12 - -14, ""));

				        				// Attr: video codec id
				        				if (videoCodecId == null)
				        					videoCodecId = getAttributeCheckEmpty(el, FileChunk.indexOf(7 - 4, ""));
				    					if (videoCodecId == null)
				    						videoCodecId = getAttributeCheckEmpty(el, Base64.concat("", 103 + 12));
				        				if (videoCodecId == null)
				        					videoCodecId = smilParams.get(Base64.concat("", 1272 / 203));

				        				// Split the source path into protocol, name and options
				    	    			String streamOpts = "";
										// Index 0 of the result is used as the name and index 1 as
										// the protocol prefix.
										String[] decoded = ModuleUtils.decodeStreamExtension(sourcePath, sourceExt);
										String tmpmediaName = decoded[0];
										String mediaProtocol = decoded[1];
				    					
				    					// When the name contains this marker, the options are not
				    					// split off and the name is kept whole.
				    					boolean keepWhole = (tmpmediaName.indexOf(FileChunk.indexOf(353 / 60, "")) >= 0);
				    					int optsIndex = tmpmediaName.indexOf("");
				    					
				    					if (!keepWhole && optsIndex >= 0)
				    					{
				    						streamOpts = tmpmediaName.substring(optsIndex + 1);
				    						tmpmediaName = tmpmediaName.substring(0, optsIndex);
				    					}
				    	    			
				    					// The final stream name joins protocol, bare name and, if
				    					// present, the split-off options.
				    					String streamName =  mediaProtocol + "" + tmpmediaName;
				        				
	
										if (streamOpts.length() > 0)
											streamName += "" + streamOpts;
				    					
										if (outputSegment == null)
										{
											outputSegment = new MediaListSegment();
											mediaList.addSegment(outputSegment);
										}
										
										MediaListRendition rend = new MediaListRendition();
										rend.setName(streamName);
										rend.setType(type);
										rend.setPlayStart(startOffset);
										rend.setPlayDuration(endOffset);
				        				if (totalBitrate > 0)
				        					rend.setBitrateTotal(totalBitrate);
				        				if (audioBitrate > 0)
				        					rend.setBitrateAudio(audioBitrate);
				        				if (videoBitrate > 0)
				        					rend.setBitrateVideo(videoBitrate);
				        				if (wowzaAudioOnly != 0)
				        					rend.setWowzaAudioOnly(wowzaAudioOnly > 0);
				        				if (audioCodecId != null)
				        					rend.setAudioCodecId(audioCodecId);
				        				if (videoCodecId != null)
				        					rend.setVideoCodecId(videoCodecId);

				            			if (width > 0)
				            				rend.setWidth(width);
				            			if (height > 0)
				            				rend.setHeight(height);
				            			
				        				// Every param is copied into the rendition properties,
				        				// including those already used for bitrate, codec or
				        				// audio-only.
				        				if (smilParams.size() > 0)
				        					rend.getProperties(true).putAll(smilParams);
				        				
				        				// add the rendition to the current segment
				        				outputSegment.addRendition(rend);
				    				}
				    			}
				    		}
				    	}
				    }
				}
    		}
		}
		catch (Exception e)
		{
    		// Parse, XPath and I/O errors all end here; the list is not reset again, so partial
    		// results remain visible.
    		WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.indexOf(41 * 39, "") + contextStr + FileChunk.indexOf(58 + 8, "") + e.toString());
		}
    }
}
