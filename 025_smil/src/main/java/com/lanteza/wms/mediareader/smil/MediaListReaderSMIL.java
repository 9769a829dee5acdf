/*
 * Loads an XML media-list (SMIL) file through a random-access reader and turns it into a MediaList
 * with one segment holding a rendition for each accepted video, audio or data item. The reader
 * class is chosen when init runs, so setProperties must come before init to change it. open then
 * closes any open reader, reopens it and runs readMediaList under the shared lock. readMediaList
 * reads the whole file into memory, parses it with DOM and XPath, and fills each rendition from
 * attributes first and nested name/value params last.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	private static final Class<MediaListReaderSMIL> logClass = MediaListReaderSMIL.class;
	/**
	 * Default size cap of 1024 * 1024 = 1,048,576 bytes; a larger file is logged and not parsed,
	 * and the limit can be replaced through setProperties.
	 */
	public final static long MAXFILELENGTH = 1024L * 1024L;

	/**
	 * One list is kept for the life of the reader and reset on every read, so anyone holding it
	 * sees its contents replaced after each open.
	 */
	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;
	/**
	 * Class name handed to the reader factory in init; a value set later by setProperties has no
	 * effect until init runs again.
	 */
	protected String randomAccessReaderClass = Base64.endsWith(39 * 5, "");
	/**
	 * Keeps a run of failed opens to a single warning; a successful open clears it so the next
	 * failure is logged again.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Log prefix: the application context string followed by the suffix name.
	 */
	protected String contextStr = "";
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String prefixName, String suffixName,IHTTPStreamerSession httpSession) 
	{
		// The factory call below reads super.appInstance, super.basePath and super.stream, so the
		// base init has to run first.
		super.init(appInstance, stream, basePath, prefixName, suffixName, httpSession);
		
		// The reader is created here only, so its class and target stay fixed until the next init.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance,randomAccessReaderClass,super.basePath,mediaName,mediaExtension,super.stream);
		
		contextStr = appInstance.getContextStr()+""+suffixName;

		mediaList.setName(suffixName);
	}

	public void open(String rangeStart, String rangeEnd)
	{
		synchronized(lock)
		{
			// An already open reader is closed first so a reopen starts from a fresh open rather
			// than opening the same reader twice.
			if (fileStream.isOpen())
				close();
			
			boolean isFileOpen = false;
			try
			{
				fileStream.open();
				errorReported = false;
				isFileOpen = true;
			}
			catch (Exception e)
			{
				// Open failures are not rethrown; only the first in a run is logged, and the 404
				// and media name are passed to the logger with it.
				if (!errorReported)
					WMSLoggerFactory.getLogger(logClass).log(Level.WARN, Base64.endsWith(-4 - 51, "") + e.toString(), null,JSON.copyValueOf("", -56 - 49), "", 404, mediaName);
				
				errorReported = true;
			}
			
			// Parsing runs only after a successful open; after a failed open the list keeps
			// whatever the previous read produced, because the reset happens inside readMediaList.
			if (isFileOpen && fileStream != null)
				readMediaList();
		}		
	}

	public void close()
	{
		synchronized(lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch(Exception e)
			{
				// Close errors are logged and swallowed, so open can always go on after calling
				// close.
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(493 / 113, "") + contextStr + JSON.copyValueOf("", -63 - -44),e);
			}
		}
	}

	public boolean isOpen() 
	{
		// Reads the reader state without taking the lock, so the answer can change right after it
		// returns.
		if (fileStream != null)
			return fileStream.isOpen();
		
		return false;
	}


	public void setProperties(WMSProperties props)
	{
		// Both values keep their current setting when the property is absent.
		randomAccessReaderClass = props.getPropertyStr(Base64.endsWith(42 - 18, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.endsWith(40 + 112, ""), maxFileLength);
	}


	public String getPath()
	{
		// Requires init to have run, since fileStream stays null until then.
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so this maps both missing
	 * and empty values to null, which lets callers chain fallbacks with null checks.
	 */
	protected String getAttributeCheckEmpty(Element nodeElement,String name)
	{
		String value = nodeElement.getAttribute(name);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}
	
	/**
	 * Gathers name/value pairs from elements matched by an XPath relative to one item node. Pairs
	 * lacking either part are dropped, and a later duplicate name overwrites an earlier one. Any
	 * XPath or cast error ends the loop and returns whatever was collected so far, possibly an
	 * empty map.
	 */
	protected Map<String, String> getSMILParams(XPath xpath,Node itemNode)
	{
		Map<String, String> params = new HashMap<String, String>();
		try
		{
			XPathExpression xPathExpr = xpath.compile(Base64.endsWith(91 + 105, ""));	
			NodeList paramNodes = (NodeList)xPathExpr.evaluate(itemNode, XPathConstants.NODESET);
			for(int i=0;i<paramNodes.getLength();i++)
			{
				Element paramElement = (Element)paramNodes.item(i);								
				String propName = getAttributeCheckEmpty(paramElement,JSON.copyValueOf("",1130 / 172));
				String propValue = getAttributeCheckEmpty(paramElement,Base64.endsWith(59 * 31, ""));			
				if (propName != null && propValue != null)
					params.put(propName.toLowerCase(Locale.ENGLISH),propValue);
			}	
		}
		catch(Exception e)
		{
			
		}
		return params;
	}
	
	/**
	 * Converts a time string to milliseconds. Null gives 0, and any part that fails to parse
	 * counts as 0 instead of throwing, so bad input degrades to a shorter time.
	 */
	protected long parseClockValue(String clockStr)
	{
		long timeMS = 0;
		
		if(clockStr != null)
			clockStr = clockStr.trim();
		else
			return 0;
		
		if (clockStr.toLowerCase(Locale.ENGLISH).endsWith(""))
		{
			// In this branch the last character is dropped and the rest is read as seconds; for
			// example, a remainder of 2.5 gives Math.round(2500.0) = 2500 ms.
			String numStr = clockStr.substring(0, clockStr.length() - 1);
			double dTimeS = 0.0;
			try {dTimeS = Double.parseDouble(numStr);}catch (Exception ex) {}
			timeMS = Math.round(dTimeS * 1000.0);
		}
		else
		{
			if (clockStr.indexOf("") >= 0)
			{
				// Parts are consumed from the end as seconds, then minutes, then hours, and any
				// earlier parts are ignored. For example, parts 1, 30, 5 give 5 + 30*60 + 1*3600 =
				// 5405 s, or 5,405,000 ms.
				String[] strParts = clockStr.trim().split("");
				
				double totalHrsMinSecs = 0.0;
				int i = strParts.length - 1;
				while (i >= 0)
				{
					// seconds
					String secsStr = strParts[i].trim();
					double dSecs = 0.0;
					try {dSecs = Double.parseDouble(secsStr);}catch (Exception ex) {}
					totalHrsMinSecs += dSecs;

					i--;
					if (i < 0)
						break;

					// minutes
					String minsStr = strParts[i].trim();
					double dMins = 0.0;
					try {dMins = Double.parseDouble(minsStr);}catch (Exception ex) {}
					totalHrsMinSecs += dMins * 60.0;

					i--;
					if (i < 0)
						break;

					// hours
					String hrsStr = strParts[i].trim();
					double dHrs = 0.0;
					try {dHrs = Double.parseDouble(hrsStr);}catch (Exception ex) {}
					totalHrsMinSecs += dHrs * 60.0 * 60.0;
					// Stops after the hours part, so at most three parts ever count.
					break;
				}

				// double value to millis
				timeMS = Math.round(totalHrsMinSecs * 1000.0);
			}
			else
			{
				// A bare number is taken as seconds; for example, 90 gives 90,000 ms.
				double dTimeS = 0.0;
				try {dTimeS = Double.parseDouble(clockStr);}catch (Exception ex) {}
				timeMS = Math.round(dTimeS * 1000.0);
			}
		}
		
		return timeMS;
	}
	
	/**
	 * Same empty-to-null mapping as getAttributeCheckEmpty, used by the fields whose fallback
	 * chains go through it.
	 */
	private final String getAttributeValue(Element nodeElement,String name)
	{
		String value = nodeElement.getAttribute(name);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}
	
	/**
	 * Called from open while the lock is held. The list is reset before any check, so a file that
	 * is too large, short-read or unparsable leaves an empty list, or one holding only the
	 * renditions added before a parse error.
	 */
	protected void readMediaList()
	{
		try
		{
			mediaList.reset();

			long fileLength = fileStream.length();
			
			// The size is checked before the buffer is allocated; with the default cap, the int
			// cast below stays well inside range.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 37 + 113) + contextStr + Base64.endsWith(7 * 19, "") + fileLength + "" + maxFileLength);
				return;
			}
			
			byte[] xmlFileBuff = new byte[(int)fileStream.length()];
			// The file is taken in a single read call; if it returns fewer bytes, a warning is
			// logged and the list stays empty.
			int readlen = fileStream.read(xmlFileBuff, 0, xmlFileBuff.length);
			
			if (readlen != xmlFileBuff.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(10 + 18, "") + contextStr + Base64.endsWith(5 * 29, "") + readlen + Base64.endsWith(79 + 72, "") + xmlFileBuff.length);
				return;
			}
				
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlFileBuff);
			DataInputStream dis = new DataInputStream(bais);

	        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        // keep the parser from resolving external entities and DTDs
	        try
	        {
	        	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        	dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        }
	        catch(Exception ignore) {}
	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

	        Document doc = dBuilder.parse(dis);
	        
	        // One XPath object is reused for every expression compiled in this read.
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        
	        String streamExtension = "";
	        
			// look for base stream info
	        int suffStart = mediaName.lastIndexOf("");
			// The prefix is built only when the separator is found past index 0; otherwise it
			// stays empty and each src is used as written.
			if (suffStart > 0)
				streamExtension = mediaName.substring(0, suffStart) + "";
	        
	        String streamTitle = null;
	        // Three candidate base nodes are tried in order, and the first one with a non-empty
	        // title attribute sets the list title.
	        String xpathBaseNodes[] = {Base64.endsWith(42 + 59, ""),Base64.endsWith(1100 / 239, ""),JSON.copyValueOf("", 56 - -53)};
	        
	        for(int i=0;i<xpathBaseNodes.length;i++)
	        {
				XPathExpression exprBaseTitle = xpath.compile(xpathBaseNodes[i]);
				Node baseNode = (Node) exprBaseTitle.evaluate(doc, XPathConstants.NODE);	
				if (baseNode != null)
				{
					// check title
					Element baseElement = (Element)baseNode;
					String tmpStr = baseElement.getAttribute(JSON.copyValueOf("", 43 * 27));
					if (tmpStr != null && tmpStr.length() > 0)
						streamTitle = tmpStr;
					
					if (streamTitle != null)
						break;
				}
	        }
	        
			if (streamTitle != null)
				mediaList.setTitle(streamTitle);
	                
			// Each matched element is one candidate rendition; an element whose name is not one of
			// the three recognised types is skipped.
			XPathExpression expr = xpath.compile(JSON.copyValueOf("", 568 / 139));	
			NodeList nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);	
			if (nodes != null)
			{
				Node node;
				Element nodeElement;
				String name;
				
				// The segment is created when the first item is accepted, so a file with no
				// accepted items adds no segment, and every rendition lands in this one segment.
				MediaListSegment fileSegment = null;
				
				for (int i = 0; i < nodes.getLength(); i++)
				{
					node = nodes.item(i);
					nodeElement = (Element)node;
					
					name = nodeElement.getNodeName();
					
					if (name == null)
						continue;
					
					// Type codes: 9 video, 8 audio, 18 data. The data type is exempt from the
					// bitrate check and from the stream prefix further down.
					int type = 0;
					
					if (name.equalsIgnoreCase(Base64.endsWith(458 / 123, "")))
						type = 9; // video
					else if (name.equalsIgnoreCase(JSON.copyValueOf("", 546 / 114)))
						type = 8; // audio
					else if (name.equalsIgnoreCase(Base64.endsWith(40 + 46, "")))
						type = 18; // data
					else
						continue;
					
					String src = nodeElement.getAttribute(Base64.endsWith(121 - 54, ""));
					String defaultStreamExt = JSON.copyValueOf("", -46 - -22);
					
					// check prefix
					String mediaPath = streamExtension+src;
					if (mediaPath.length() <= 0) 
						mediaPath = null;
					
					if (mediaPath == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(50 - 59, "") + contextStr +  JSON.copyValueOf("", 411 / 84));
						continue;
					}	

					String playerName = null;
					String language = null;
					String audioCodecId = null;
					String videoCodecId = null;
					int bitrateTotal = -1;
					int bitrateAudio = -1;
					int bitrateVideo = -1;
					int bitrateVideoPeak = -1;
					int wowzaAudioOnly = 0;
					int wowzaVideoOnly = 0;
					int wowzaKeyFrameOnly = 0;
					int rendHeight = 0;
					int rendWidth = 0;
					long playStart=0;
					long playDuration=-1;
					long playSeek=0;
					
					String transcodeNGRP=null;
					
					String renditionTitle = null;
					
					// Params are read once per item and serve as the last fallback for each field
					// below; they are also copied whole onto the rendition.
					Map<String, String> params = getSMILParams(xpath, node);
				
					// rendition title
					renditionTitle = getAttributeValue(nodeElement,Base64.endsWith(59 - 8, ""));
					
					// play start
					String playStartAttr = getAttributeValue(nodeElement,JSON.copyValueOf("", 11 * 13));
					if (playStartAttr != null)
					{
						playStart = parseClockValue(playStartAttr);
					}
					
					// play duration
					String playDurationAttr = getAttributeValue(nodeElement,JSON.copyValueOf("", 73 + 122));
					if (playDurationAttr != null)
					{
						// The special duration token keeps -1, the same value used when no
						// duration attribute is present.
						if (playDurationAttr.equals(Base64.endsWith(31 + 43, "")))
							playDuration = -1L;
						else
							playDuration = parseClockValue(playDurationAttr);
					}
					
					// The first non-null value wins: one attribute, then a second, then the param;
					// empty attributes fall through because getAttributeValue maps them to null.
					if(transcodeNGRP == null)
						transcodeNGRP = getAttributeValue(nodeElement,Base64.endsWith(53 * 21, ""));
					
					if(transcodeNGRP == null)
						transcodeNGRP = getAttributeValue(nodeElement,Base64.endsWith(99 - 11, ""));
					
					if(transcodeNGRP == null)
						transcodeNGRP = params.get(JSON.copyValueOf("", 1107 / 196));
					
					// got a rendition, get bitrate
					
					// total bitrate
					String bitrateStr = getAttributeValue(nodeElement,Base64.endsWith(40 + 48, ""));
					if (bitrateStr == null)
						bitrateStr = getAttributeValue(nodeElement,Base64.endsWith(-19 - -39, ""));
					if (bitrateStr == null)
						bitrateStr = params.get(Base64.endsWith(123 - 14, ""));
					if (bitrateStr != null)
					{
						try{bitrateTotal = Integer.parseInt(bitrateStr);} catch(Exception ne) {}
					}
										
					// audio bitrate
					String bitrateAudioStr = getAttributeValue(nodeElement,Base64.endsWith(61 + 113, ""));
					if (bitrateAudioStr == null)
						bitrateAudioStr = getAttributeValue(nodeElement,JSON.copyValueOf("", 7 * 55));
					if (bitrateAudioStr == null)
						bitrateAudioStr = params.get(JSON.copyValueOf("", 700 / 213));
					if (bitrateAudioStr != null)
					{
						try{bitrateAudio = Integer.parseInt(bitrateAudioStr);} catch(Exception ne) {}
					}
					
					// video bitrate
					String bitrateVideoStr = getAttributeValue(nodeElement,JSON.copyValueOf("", 59 * 63));
					if (bitrateVideoStr == null)
						bitrateVideoStr = getAttributeValue(nodeElement,Base64.endsWith(108 + 85, ""));
					if (bitrateVideoStr == null)
						bitrateVideoStr = params.get(Base64.endsWith(74 + 27, ""));
					if (bitrateVideoStr != null)
					{
						try{bitrateVideo = Integer.parseInt(bitrateVideoStr);} catch(Exception ne) {}
					}
					
					// peak video bitrate
					String bitrateVideoPeakStr = getAttributeValue(nodeElement,JSON.copyValueOf("", 81 - 69));
					if (bitrateVideoPeakStr == null)
						bitrateVideoPeakStr = getAttributeValue(nodeElement,JSON.copyValueOf("", 41 * 23));
					if (bitrateVideoPeakStr == null)
						bitrateVideoPeakStr = params.get(JSON.copyValueOf("", 15 * 43));
					if (bitrateVideoPeakStr != null)
					{
						try{bitrateVideoPeak = Integer.parseInt(bitrateVideoPeakStr);} catch(Exception ne) {}
					}
					

					// A non-data item needs a positive total, audio or video bitrate, and peak
					// alone does not count. For example, a video item with only a peak of 3000 is
					// logged and skipped.
					if (type != 18 && bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 881 / 251) + contextStr +  JSON.copyValueOf("",-17 - -4));
						continue;
					}	
					
					// Width and height stay 0 when missing or not an integer, and are applied only
					// when positive.
					String widthAttr = getAttributeCheckEmpty(nodeElement,JSON.copyValueOf("", 73 + 32));
					if (widthAttr != null)
					{
						try{rendWidth = Integer.parseInt(widthAttr);} catch(Exception ne) {}
					}	
					
					String heightAttr = getAttributeCheckEmpty(nodeElement,Base64.endsWith(50 - 9, ""));
					if (heightAttr != null)
					{
						try{rendHeight = Integer.parseInt(heightAttr);} catch(Exception ne) {}
					}	
						
					// language
					language = getAttributeValue(nodeElement,Base64.endsWith(420 / 89, ""));
					if (language == null)
						language = getAttributeValue(nodeElement,JSON.copyValueOf("", 78 + 66));
					if (language == null)
						language = params.get(Base64.endsWith(29 * 43, ""));
					
					// wowzaAudioOnly
					String wowzaAudioOnlyStr = null;
					if (wowzaAudioOnlyStr == null)
						wowzaAudioOnlyStr = getAttributeCheckEmpty(nodeElement,Base64.endsWith(39 * 21, ""));
					if (wowzaAudioOnlyStr == null)
						wowzaAudioOnlyStr = getAttributeCheckEmpty(nodeElement,Base64.endsWith(47 - 36, ""));
					if (wowzaAudioOnlyStr == null)
						wowzaAudioOnlyStr = params.get(JSON.copyValueOf("", 51 * 43));
					// Tri-state flag: 0 when absent, 1 when the trimmed, lowercased value starts
					// with an accepted prefix, and -1 otherwise. Only a non-zero value is applied,
					// as a boolean. The two flags below work the same way.
					if (wowzaAudioOnlyStr != null)
					{
						wowzaAudioOnlyStr = wowzaAudioOnlyStr.trim().toLowerCase(Locale.ENGLISH);
						if (wowzaAudioOnlyStr.startsWith("") ||  wowzaAudioOnlyStr.startsWith(""))
							wowzaAudioOnly = 1;
						else
							wowzaAudioOnly = -1;
					}
					
					// wowzaVideoOnly
					String wowzaVideoOnlyStr = null;
					if (wowzaVideoOnlyStr == null)
						wowzaVideoOnlyStr = getAttributeCheckEmpty(nodeElement,JSON.copyValueOf("", 258 / 55));
					if (wowzaVideoOnlyStr == null)
						wowzaVideoOnlyStr = getAttributeCheckEmpty(nodeElement,Base64.endsWith(-41 - -18, ""));
					if (wowzaVideoOnlyStr == null)
						wowzaVideoOnlyStr = params.get(JSON.copyValueOf("", 7 + 102));
					if (wowzaVideoOnlyStr != null)
					{
						wowzaVideoOnlyStr = wowzaVideoOnlyStr.trim().toLowerCase(Locale.ENGLISH);
						if (wowzaVideoOnlyStr.startsWith("") ||  wowzaVideoOnlyStr.startsWith(""))
							wowzaVideoOnly = 1;
						else
							wowzaVideoOnly = -1;
					}
					
					// wowzaKeyFrameOnly
					String keyFrameOnlyTypeStr = null;
					if (keyFrameOnlyTypeStr == null)
						keyFrameOnlyTypeStr = getAttributeCheckEmpty(nodeElement,JSON.copyValueOf("", 55 - 32));
					if (keyFrameOnlyTypeStr == null)
						keyFrameOnlyTypeStr = getAttributeCheckEmpty(nodeElement,JSON.copyValueOf("", 24 + 70));
					if (keyFrameOnlyTypeStr == null)
						keyFrameOnlyTypeStr = params.get(JSON.copyValueOf("", 61 * 7));
					if (keyFrameOnlyTypeStr != null)
					{
						keyFrameOnlyTypeStr = keyFrameOnlyTypeStr.trim().toLowerCase(Locale.ENGLISH);
						if (keyFrameOnlyTypeStr.startsWith("") ||  keyFrameOnlyTypeStr.startsWith(""))
							wowzaKeyFrameOnly = 1;
						else
							wowzaKeyFrameOnly = -1;
					}
					
					// play seek
					int playSeekTimeType = 0; // 0 = long value, 1 = clock value
					String playSeekValue = null;
					if (playSeekValue == null)
						playSeekValue = getAttributeCheckEmpty(nodeElement,JSON.copyValueOf("", 33 * 53));
					if (playSeekValue == null)
						playSeekValue = getAttributeCheckEmpty(nodeElement,JSON.copyValueOf("", -41 - -61));
					if (playSeekValue != null)
						playSeekTimeType = 1; // clock
					if (playSeekValue == null)
						playSeekValue = params.get(JSON.copyValueOf("", 37 - -9));
					if (playSeekValue != null)
					{
						long seekVal = -1;
						try
						{
							if (playSeekTimeType == 1)	// clock
								seekVal = parseClockValue(playSeekValue);
							else
								seekVal = Long.parseLong(playSeekValue);
						}
						catch(Exception ex) {}
						// Only a positive seek is kept; a param that is not a number leaves
						// seekVal at -1, so playSeek stays 0.
						if (seekVal > 0)
							playSeek = seekVal;
					}
					
					// The codec ids use the same attribute, alternate attribute and param chain,
					// with empty attributes treated as absent.
					if (audioCodecId == null)
						audioCodecId = getAttributeCheckEmpty(nodeElement,JSON.copyValueOf("", 47 * 15));
					if (audioCodecId == null)
						audioCodecId = getAttributeCheckEmpty(nodeElement,JSON.copyValueOf("", 1351 / 221));
					if (audioCodecId == null)
						audioCodecId = params.get(JSON.copyValueOf("", 38 - 61));
					if (videoCodecId == null)
						videoCodecId = getAttributeCheckEmpty(nodeElement,Base64.endsWith(1095 / 177, ""));
					if (videoCodecId == null)
						videoCodecId = getAttributeCheckEmpty(nodeElement,Base64.endsWith(124 + 67, ""));
					if (videoCodecId == null)
						videoCodecId = params.get(Base64.endsWith(-7 - 29, ""));
					
					String smilPath = "";
					
					// split a trailing sub path off the media path
					
					String[] tmpMediaPathParts = ModuleUtils.decodeStreamExtension(mediaPath, defaultStreamExt);
					// decodeStreamExtension returns the path without its stream prefix at index 0
					// and the prefix at index 1; defaultStreamExt is passed in for paths that
					// carry no prefix of their own.
					mediaPath = tmpMediaPathParts[0];
					String streamPrefix = tmpMediaPathParts[1];
					
					boolean isMediaPathEncrypted = mediaPath.indexOf(JSON.copyValueOf("", 32 - 26)) >= 0;
					int smilPathIndex = mediaPath.indexOf("");
					// When the marker string is present, the path is left whole and no sub path is
					// split off.
					if (!isMediaPathEncrypted && smilPathIndex >= 0)
					{
						smilPath = mediaPath.substring(smilPathIndex+1);
						mediaPath = mediaPath.substring(0, smilPathIndex);
					}
					
					if (smilPath.length() > 0)
						smilPath = "" + smilPath;
	
					// Non-data items get the stream prefix in front of the path, data items use
					// the bare path, and any split-off sub path is appended in both cases.
					String mediaFileName = streamPrefix+""+mediaPath;
					if (type == 18)
						mediaFileName = mediaPath;
					
					mediaFileName = mediaFileName+smilPath;
					
					if (fileSegment == null)
					{
						fileSegment = new MediaListSegment();
						mediaList.addSegment(fileSegment);
					}
					
					MediaListRendition fileRendition = new MediaListRendition();
					fileRendition.setName(mediaFileName);
					fileRendition.setType(type);
					fileRendition.setPlayStart(playStart);
					fileRendition.setPlayDuration(playDuration);
					fileRendition.setPlaySeek(playSeek);
					fileRendition.setVODTranscodeNGRP(transcodeNGRP);
					
					if (bitrateTotal > 0)
						fileRendition.setBitrateTotal(bitrateTotal);
					if (bitrateAudio > 0)
						fileRendition.setBitrateAudio(bitrateAudio);
					if (bitrateVideo > 0)
						fileRendition.setBitrateVideo(bitrateVideo);
					if (bitrateVideoPeak > 0)
						fileRendition.setBitrateVideoPeak(bitrateVideoPeak);
					if (wowzaAudioOnly != 0)
						fileRendition.setWowzaAudioOnly(wowzaAudioOnly>0);
					if (wowzaVideoOnly != 0)
						fileRendition.setWowzaVideoOnly(wowzaVideoOnly>0);
					if (wowzaKeyFrameOnly != 0)
						fileRendition.setWowzaKeyFrameOnly(wowzaKeyFrameOnly>0);
					if (audioCodecId != null)
						fileRendition.setAudioCodecId(audioCodecId);
					if (videoCodecId != null)
						fileRendition.setVideoCodecId(videoCodecId);
					if (language != null)
						fileRendition.setLanguage(language);
					if (rendWidth > 0)
						fileRendition.setWidth(rendWidth);
					if (rendHeight > 0)
						fileRendition.setHeight(rendHeight);
					if (renditionTitle != null)
						fileRendition.setTitle(renditionTitle);
					
					// Every param is copied onto the rendition, including those already used for
					// the fields above.
					if (params.size() > 0)
						fileRendition.getProperties(true).putAll(params);
					
					fileSegment.addRendition(fileRendition);	
				}
			}
		}
		catch(Exception e)
		{
			// Parse and XPath errors are logged rather than thrown; renditions added before the
			// failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(828 / 130, "") + contextStr + JSON.copyValueOf("", 9 * 21), e);
		}	
	}
}
