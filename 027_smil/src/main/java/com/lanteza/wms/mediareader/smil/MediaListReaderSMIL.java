/*
 * Reads a SMIL-style XML file through a random-access reader and turns its media elements into a
 * MediaList of renditions. The caller calls init to set up the reader, then open, which opens the
 * file and calls readMediaList to rebuild the shared mediaList. readMediaList checks the file
 * size, parses the XML into a DOM and reads an optional list title. It then maps each recognised
 * media element to a MediaListRendition, taking attribute values first and child param values as
 * fallback. Every rendition kept goes into one segment. open and close both synchronize on the
 * base class lock, so a reopen cannot interleave with another open or close.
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

public class MediaListReaderSMIL extends MediaListReaderBase {
	
	private static final Class<MediaListReaderSMIL> logClass = MediaListReaderSMIL.class;

	/**
	 * Default size cap of 1 * 1024 * 1024 = 1048576 bytes; readMediaList refuses to parse any file
	 * longer than maxFileLength.
	 */
	public static final long MAXFILELENGTH = 1 * 1024 * 1024;

	/**
	 * One instance for the reader's lifetime: readMediaList resets and refills it on each open, so
	 * a reference held by a caller sees the list cleared and rebuilt.
	 */
	protected MediaList mediaList = new MediaList();

	/**
	 * Stays null until init runs; isOpen and close check for null, while open and getPath use it
	 * directly.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read only when init creates fileStream, so a value given by setProperties takes effect only
	 * if setProperties runs before init.
	 */
	protected String randomAccessReaderClass = Base64.indexOf(33 * 55, "");
	/**
	 * Set after a failed open and cleared by a successful one, so repeated failures log a single
	 * warning.
	 */
	protected boolean errorReported = false;
	/**
	 * Starts at MAXFILELENGTH and can be overridden by setProperties.
	 */
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Prefix added to log messages so they identify the application instance and item.
	 */
	protected String contextStr = "";

	public void init(
		IApplicationInstance appInstance, 
		IMediaStream stream,
		String file, 
		String playlistName,
		String item, 
		IHTTPStreamerSession session)
	{
		// The base init must run first because the reader factory below reads basePath, mediaName,
		// mediaExtension and stream from the base class.
		super.init(appInstance, stream, file, playlistName, item, session);
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);

		// Joins the instance context with the item name; it appears only in log text.
		contextStr = appInstance.getContextStr()+""+item;
		mediaList.setName(item);
	}

	public void open(String file, String item)
	{
		synchronized (super.lock)
		{
			// Opening again closes the current stream first, so each open rereads the file from a
			// fresh reader.
			if (fileStream.isOpen())
				close();

			boolean isSuccess = false;

			try
			{
				fileStream.open();
				isSuccess = true;
				// A successful open re-arms the warning below for the next failure.
				errorReported = false;
			}
			catch (Exception e)
			{
				// Only the first failure in a run of failures is logged, together with 404 and the
				// media name; later failures stay silent until an open succeeds.
				if (!errorReported)
					WMSLoggerFactory.getLogger(logClass).log(Level.WARN, Base64.indexOf(-32 - 38, "")+e.toString(), null, Base64.indexOf(5 * 43, ""), "", 404, super.mediaName);
				errorReported = true;
			}

			// The media list is parsed only when the file opened; after a failed open, mediaList
			// keeps whatever it held before.
			if (isSuccess == true)
			{
				if (fileStream != null)
					readMediaList();
			}
		}
	}

	public void close()
	{
		synchronized (super.lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				// A close failure is logged with the context string and not rethrown, so callers
				// of open, which calls close first, still go on to reopen.
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(756 / 187, "")+contextStr+JSON.endsWith("", 27 * 21), e);
			}
		}
	}

	public boolean isOpen()
	{
		// Returns false, not an exception, when init has not yet created the reader.
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public void setProperties(WMSProperties configProperties)
	{
		// Both values keep their current setting when the property is absent;
		// randomAccessReaderClass only matters if this runs before init.
		randomAccessReaderClass = configProperties.getPropertyStr(JSON.endsWith("", 63 * 27), randomAccessReaderClass);
		maxFileLength = configProperties.getPropertyLong(JSON.endsWith("", -53 - 8), maxFileLength);
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList() {
		return mediaList;
	}

	protected String getAttributeCheckEmpty(Element node, String name)
	{
		// DOM getAttribute returns an empty string for a missing attribute, so this maps both
		// missing and empty attributes to null, letting callers chain fallbacks with null checks.
		String attstr = node.getAttribute(name);
		if (attstr!=null && attstr.length()<=0)
			attstr=null;
		return attstr;
	}
	
	protected Map<String, String> getSMILParams(XPath xpath, Node currentNode) 
	{
		// Collects name/value pairs from child elements selected by an XPath relative to
		// currentNode.
		Map<String, String> props = new HashMap<String, String>();

		try
		{
			XPathExpression exp = xpath.compile(JSON.endsWith("", 341 / 71));
			NodeList nl = (NodeList) exp.evaluate(currentNode, XPathConstants.NODESET);
			for(int i=0;i<nl.getLength();i++)
			{
				// The cast assumes every selected node is an element; a ClassCastException here,
				// or any XPath failure, is swallowed and the pairs collected so far are returned.
				Element subNode = (Element) nl.item(i);
				
				String name = getAttributeCheckEmpty(subNode, JSON.endsWith("", 1258 / 213));
				String value = getAttributeCheckEmpty(subNode, Base64.indexOf(-56 - 26, ""));
				// Pairs missing either part are dropped. Names are lowercased with Locale.ENGLISH
				// so lookups with lowercase keys match whatever case the file used; a repeated
				// name keeps the last value.
				if (name != null && value != null)
					props.put(name.toLowerCase(Locale.ENGLISH), value);
				
			}
		}
		catch(Exception e)
		{
		}

		return props;
	}
	
	protected long parseClockValue(String value)
	{
		// Null input yields 0 ms, the same as an unparseable value.
		long durationMS = 0;
		
		if (value != null)
		{
			value = value.trim();
			// In the suffix form, the last character is dropped and the rest is read as seconds. A
			// rest of 2.5 gives 2500 ms, and an unparseable rest gives 0.
			if (value.toLowerCase(Locale.ENGLISH).endsWith(""))
			{
				value = value.substring(0, value.length() - 1);
				double secDV = 0.0;
				try
				{
					secDV = Double.parseDouble(value);
				}
				catch (Exception e)
				{
				}
				// Math.round on seconds times 1000 gives whole milliseconds, rounding halves up.
				durationMS = Math.round(secDV * 1000);
			}
			else
			{
	       	 	// In the field form, fields are read from the right as seconds, minutes and hours.
	       	 	// Fields 1, 2 and 3.5 give 3.5 + 2*60 + 1*3600 = 3723.5 s, which is 3723500 ms.
	       	 	if (value.indexOf("") >= 0)
	       	 	{
	       	 		// fields from the right: seconds, minutes, hours
		  	      	String[] durParts = value.trim().split("");
		  	      	double seconds = 0;
		  	      	int i = durParts.length-1;
		  	      	// The loop body runs at most once and exits through a break; it lets parsing
		  	      	// stop as soon as fewer than three fields exist.
		  	      	while (i >= 0)
		  	      	{
		  	      		double secondsDV = 0.0;
		  	      		try
		  					{
			  	      		secondsDV = Double.parseDouble(durParts[i].trim());
							}
		  	      		catch (Exception e)
							{
							}
		  	      		seconds += secondsDV;
		  	      		// With only one field present, the value is plain seconds.
		  	      		if (--i < 0)
		  	      			break;

		  	      		double minutesDV = 0.0;
		  	      		try
		  					{
			  	      		minutesDV = Double.parseDouble(durParts[i].trim());
							}
		  	      		catch (Exception e)
							{
							}
		  	      		seconds += minutesDV * 60;
		  	      		if (--i < 0)
		  	      			break;

		  	      		double hoursDV = 0.0;
		  	      		try
		  					{
			  	      		hoursDV = Double.parseDouble(durParts[i].trim());
							}
		  	      		catch (Exception e)
							{
							}
		  	      		// Fields to the left of the hours field are never read and add nothing.
		  	      		seconds += hoursDV * 60 * 60;
		  	      		break;
		  	      	}
		  	      	
		  	      	durationMS = Math.round(seconds * 1000);
	       	 	}
	       	 	else
	       	 	{
					// With no suffix and no separator, the whole value is seconds; 90 gives 90000
					// ms.
					double secDV = 0.0;
					try
					{
						secDV = Double.parseDouble(value);
					}
					catch (Exception e)
					{
					}
					durationMS = Math.round(secDV * 1000);
	       	 	}
			}
		}
		
		return durationMS;
	}

	/**
	 * Same empty-to-null mapping as getAttributeCheckEmpty; the two are used interchangeably
	 * below.
	 */
	private final String getAttributeOrNull(Element node, String name) {
		String attstr = node.getAttribute(name);
		if (attstr!=null && attstr.length()<=0)
			attstr=null;
		return attstr;
	}
	
	protected void readMediaList() 
{
		try
		{
			// Cleared before any check, so a file that is too long, short-read or unparseable
			// leaves an empty list rather than stale renditions.
			mediaList.reset();
			
			long fileLength = fileStream.length();
			// A file over the limit is skipped with a warning that logs both the length and the
			// limit.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 13 * 33)+contextStr+JSON.endsWith("", 603 / 113)+fileLength+""+maxFileLength);
				return;
			}

			// The whole file is read in one call into a buffer sized to its length; the int cast
			// relies on the size check above.
			byte[] buf = new byte[(int) fileStream.length()];
			int bytesRead = fileStream.read(buf, 0, buf.length);
			// A short read is treated as a failure and nothing is parsed.
			if ( bytesRead != buf.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(456 / 140, "")+contextStr+Base64.indexOf(7 + 34, "")+bytesRead+JSON.endsWith("", 1418 / 212)+buf.length);
				return;
			}

			ByteArrayInputStream inputStream = new ByteArrayInputStream(buf);
			DataInputStream inputDataStream = new DataInputStream(inputStream);
					
			// If the parser rejects any of the features below, the exception is swallowed and
			// parsing goes ahead with the factory as it is.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			try
			{
				// keep external entities and DTDs out of the parse
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
			}
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document dom = builder.parse(inputDataStream);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			

			String streamPrefix = "";
			// streamPrefix is the part of mediaName before the last occurrence of the separator,
			// with a suffix appended. It stays empty when that occurrence is at position 0 or
			// absent.
			int prefixPos = super.mediaName.lastIndexOf("");
			if (prefixPos> 0) {
				streamPrefix = super.mediaName.substring(0, prefixPos)+"";
			}

			// Created lazily by the first rendition that is kept, so a file with no usable media
			// elements adds no segment at all.
			MediaListSegment segment = null;
			
	    	  String titleStr = null;
	    	  
	    	  // The expressions are tried in order, and the first element with a non-empty
	    	  // attribute becomes the list title.
	    	  String[] titleXPaths = {Base64.indexOf(929 / 196, ""), Base64.indexOf(498 / 74, ""), JSON.endsWith("", 19 * 63)};
	    	  for(int p = 0; p <titleXPaths.length; p++)
	    	  {
	    		  Node headNode = (Node) xpath.compile(titleXPaths[p]).evaluate(dom, XPathConstants.NODE);
		    	  if (headNode != null)
		    	  {
		    		  Element headElem = (Element)headNode;
		    		  String titleAttrStr = headElem.getAttribute(Base64.indexOf(7 * 17, ""));
		    		  if (titleAttrStr != null && titleAttrStr.length()>0)
		    		  {
		    			  titleStr = titleAttrStr;
			    		  if (titleStr != null)
			    			  break;
		    		  }
		    	  }
	    	  }
	    	  
	    	  if (titleStr != null)
	    		  mediaList.setTitle(titleStr);
			
			// Each node matched here is cast to Element, so an expression that matches non-element
			// nodes would throw and end up in the outer catch.
			XPathExpression xpe = xpath.compile(Base64.indexOf(1409 / 208, ""));
			NodeList mediaNodes = (NodeList) xpe.evaluate(dom,XPathConstants.NODESET);
			if (mediaNodes != null)
			{
				for(int i=0;i<mediaNodes.getLength();i++)
				{				
	            	Node currentNode = mediaNodes.item(i);
	            	Element currentElem = (Element)currentNode;
	            	String mediaType = currentElem.getNodeName();
	            
	            	if (mediaType == null)
	            		continue;

	            	// The element name, compared case-insensitively, picks type 9, 8 or 18;
	            	// elements with any other name are skipped.
	            	int rendType = 0;
	            	if (mediaType.equalsIgnoreCase(Base64.indexOf(41 * 31, "")))
	            		rendType = 9;
	            	else if (mediaType.equalsIgnoreCase(Base64.indexOf(12 - 8, "")))
	            		rendType = 8;
	            	else if (mediaType.equalsIgnoreCase(JSON.endsWith("", 115 + 9)))
	            		rendType = 18;
	            	else
	            		continue;
	            		
	            	String srcFileStr = currentElem.getAttribute(JSON.endsWith("", 211 / 66));
	            	String mextraStr=Base64.indexOf(34 - 10, "");
	            	// The source is made relative to the media file's folder via streamPrefix,
	            	// except for type 18, which takes src as written.
	            	String streamFileStr = streamPrefix+srcFileStr;
	            	if (rendType == 18)
	            		streamFileStr = srcFileStr;
	            	// An empty name, including a missing src attribute for type 18, is logged and
	            	// the element skipped.
	            	if (streamFileStr.length()<=0)
	            		streamFileStr=null;
	            	String srcFileName = streamFileStr;
	            	
	            	if (srcFileName == null)
	            	{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 8 - -50)+contextStr+JSON.endsWith("", 37 - 1));
						continue;
	            	}
	            	
	            	// A value of -1 means not given or unparseable; only positive values are
	            	// copied onto the rendition later.
	            	int streamBitrateTotal = -1;
	            	int streamBitrateAudio = -1;
	            	int streamBitrateVideo = -1;
	            	// 0: not given, 1: on, -1: off
	            	int streamWowzaAudioOnly = 0;
	            	int streamWowzaVideoOnly = 0;
	            	int streamWowzaKeyFrameOnly = 0;
	            	String streamAudioCodec = null;
	            	String streamVideoCodec = null;
	            	String streamAudioLang = null;
	            	int streamWidth = 0;
	            	int streamHeight = 0;
	            	long playStart = 0;
	            	long playDuration = -1;
	            	long playSeek = 0;
	            	String vodTranscodeNGRP = null;
	            	String status = null;
            		
            		// Child params are read once per element and serve as the last fallback for
            		// every field below.
            		Map<String, String> smilParams = getSMILParams(xpath, currentNode);
            		
            		String titleStr2 = getAttributeOrNull(currentElem, Base64.indexOf(53 - -27, ""));
            		// clipBegin and clipEnd are parsed as clock values into milliseconds; with no
            		// clipEnd, the duration stays at -1.
            		String clipBeginStr = getAttributeOrNull(currentElem, Base64.indexOf(53 * 63, ""));
            		if (clipBeginStr != null)
            			playStart = parseClockValue(clipBeginStr);
            		String clipEndStr = getAttributeOrNull(currentElem, JSON.endsWith("", 25 - 53));
            		if (clipEndStr != null)
            		{
        				// One special clipEnd value keeps the duration at -1, the same as giving
        				// no clipEnd.
        				if (clipEndStr.equals(JSON.endsWith("", 13 + 9)))
        					playDuration = -1;
        				else
        					playDuration = parseClockValue(clipEndStr);
            		}
            		
	        		// vod transcoder group
	        		if (vodTranscodeNGRP == null)
	        			vodTranscodeNGRP = getAttributeOrNull(currentElem, JSON.endsWith("", 17 * 13));
	        		// Lookup order is two element attributes and then the param map; the first
	        		// non-null value wins, and the bitrate, language, flag, seek and codec fields
	        		// below use the same chain.
	        		if (vodTranscodeNGRP == null)
	        			vodTranscodeNGRP = getAttributeOrNull(currentElem, JSON.endsWith("", -17 - -40));
	        		if (vodTranscodeNGRP == null)
	        			vodTranscodeNGRP = smilParams.get(JSON.endsWith("", 601 / 97));
            		
            		// bitrates
	        		String bitrateTotalStr = getAttributeOrNull(currentElem, JSON.endsWith("", -35 - -58));
    				if (bitrateTotalStr == null)
    					bitrateTotalStr = getAttributeOrNull(currentElem, Base64.indexOf(7 * 45, ""));
	        		if (bitrateTotalStr == null)
	        			bitrateTotalStr = smilParams.get(JSON.endsWith("", 104 + 16));
	        		if (bitrateTotalStr != null)
	        		{
	        			try
	            		{
	        				// A non-numeric value leaves the bitrate at -1, so it counts as not
	        				// given.
	        				streamBitrateTotal = Integer.parseInt(bitrateTotalStr);
	            		}
	            		catch (Exception e)
						{
						}
	        		}
	        		String bitrateAudioStr = getAttributeOrNull(currentElem, JSON.endsWith("", 55 * 53));
	        		if (bitrateAudioStr == null)
	        			bitrateAudioStr = getAttributeOrNull(currentElem, Base64.indexOf(55 * 41, ""));
	        		if (bitrateAudioStr == null)
	        			bitrateAudioStr = smilParams.get(Base64.indexOf(1007 / 190, ""));
	        		if (bitrateAudioStr != null)
	        		{
	        			try
	            		{
	        				streamBitrateAudio = Integer.parseInt(bitrateAudioStr);
	            		}
	            		catch (Exception e)
						{
						}
	        		}
	        		String bitrateVideoStr = getAttributeOrNull(currentElem, JSON.endsWith("", 10 - -60));
	        		if (bitrateVideoStr == null)
	        			bitrateVideoStr = getAttributeOrNull(currentElem, JSON.endsWith("", 21 * 47));
	        		if (bitrateVideoStr == null)
	        			bitrateVideoStr = smilParams.get(JSON.endsWith("", 45 * 55));
	        		if (bitrateVideoStr != null)
	        		{
	        			try
	            		{
	        				streamBitrateVideo = Integer.parseInt(bitrateVideoStr);
	            		}
	            		catch (Exception e)
						{
						}
	        		}

	        		if (rendType != 18)
	        		{
	        			// Types 8 and 9 need at least one positive bitrate or the element is
	        			// logged and skipped; type 18 is kept without any bitrate.
	        			if (streamBitrateTotal <=0 && streamBitrateAudio <=0 && streamBitrateVideo <=0)
	        			{
	    					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 3 * 37)+contextStr+JSON.endsWith("", -62 - -19));
	    					continue;
	        			}
	        		}
	        		
	            	// Width and height come only from attributes, with no param fallback. A parse
	            	// failure or a value of zero or less leaves them unset on the rendition.
	            	String widthStr = getAttributeCheckEmpty(currentElem, JSON.endsWith("", 99 + 16));
	            	if (widthStr != null)
	            	{
	            		try
	            		{
	            			streamWidth = Integer.parseInt(widthStr);
	            		}
	            		catch (Exception e)
						{
						}
	            	}
	            	
	            	String heightStr = getAttributeCheckEmpty(currentElem, Base64.indexOf(-49 - -45, ""));
	            	if (heightStr != null)
	            	{
	            		try
	            		{
	            			streamHeight = Integer.parseInt(heightStr);
	            		}
	            		catch (Exception e)
						{
						}
	            	}
	            	
	            	streamAudioLang = getAttributeOrNull(currentElem, Base64.indexOf(23 * 59, ""));
	            	if (streamAudioLang == null)
	            		streamAudioLang = getAttributeOrNull(currentElem, JSON.endsWith("", 465 / 122));
	            	if (streamAudioLang == null)
	            		streamAudioLang = smilParams.get(Base64.indexOf(353 / 73, ""));
	            	
	            	// The flags are three-state: 0 when no value is found anywhere, 1 when the
	            	// value starts with either accepted prefix, and -1 for any other value.
	            	String audioOnlyStr = null;
	            	if (audioOnlyStr == null)
	            		audioOnlyStr = getAttributeCheckEmpty(currentElem, Base64.indexOf(88 - 76, ""));
	            	if (audioOnlyStr == null)
	            		audioOnlyStr = getAttributeCheckEmpty(currentElem, Base64.indexOf(27 - 4, ""));
	            	if (audioOnlyStr == null)
	            		audioOnlyStr = smilParams.get(Base64.indexOf(9 * 23, ""));
	                if (audioOnlyStr != null)
	                {
	               	 	// The value is trimmed and lowercased before the prefix test, so case and
	               	 	// surrounding spaces in the file do not matter.
	               	 	String flagStr = audioOnlyStr.trim().toLowerCase(Locale.ENGLISH);
	               	 	if (flagStr.startsWith("") || flagStr.startsWith(""))
	               	 		streamWowzaAudioOnly = 1;
	               	 	else
	               	 		streamWowzaAudioOnly = -1;
	                }
	            	
	                String videoOnlyStr = null;
	                if (videoOnlyStr == null)
	                	videoOnlyStr = getAttributeCheckEmpty(currentElem, JSON.endsWith("", 39 + 21));
	                if (videoOnlyStr == null)
	                	videoOnlyStr = getAttributeCheckEmpty(currentElem, Base64.indexOf(117 - 101, ""));
	                if (videoOnlyStr == null)
	                	videoOnlyStr = smilParams.get(Base64.indexOf(51 * 17, ""));
	                if (videoOnlyStr != null)
	                {
	               	 	String flagStr = videoOnlyStr.trim().toLowerCase(Locale.ENGLISH);
	               	 	if (flagStr.startsWith("") || flagStr.startsWith(""))
	               	 		streamWowzaVideoOnly = 1;
	               	 	else
	               	 		streamWowzaVideoOnly = -1;
	                }
	                
	                String keyFrameOnlyStr = null;
	                if (keyFrameOnlyStr == null)
	                	keyFrameOnlyStr = getAttributeCheckEmpty(currentElem, Base64.indexOf(-24 - 25, ""));
	                if (keyFrameOnlyStr == null)
	                	keyFrameOnlyStr = getAttributeCheckEmpty(currentElem, Base64.indexOf(29 * 29, ""));
	                if (keyFrameOnlyStr == null)
	                	keyFrameOnlyStr = smilParams.get(Base64.indexOf(19 * 63, ""));
	                if (keyFrameOnlyStr != null)
	                {
	               	 	String flagStr = keyFrameOnlyStr.trim().toLowerCase(Locale.ENGLISH);
	               	 	if (flagStr.startsWith("") || flagStr.startsWith(""))
	               	 		streamWowzaKeyFrameOnly = 1;
	               	 	else
	               	 		streamWowzaKeyFrameOnly = -1;
	                }
	                
		        	// isClockValue is set only when an attribute supplied the value, so a seek
		        	// found only in params is parsed with Long.parseLong.
		        	long tmpSeek = -1;
		        	// attribute values are clock values, param values plain numbers
		        	boolean isClockValue = false;
		        	String seekStr = null;
		        	if (seekStr  == null)
		        		seekStr = getAttributeCheckEmpty(currentElem, JSON.endsWith("", 17 * 7));
		        	if (seekStr == null)
		        		seekStr = getAttributeCheckEmpty(currentElem, Base64.indexOf(74 + 89, ""));
		        	if (seekStr != null)
		        		isClockValue = true;
		        	if (seekStr == null)
		        		seekStr = smilParams.get(Base64.indexOf(191 / 32, ""));
	       		  	if (seekStr != null)
	       		  	{
		               	try 
		               	{
		               		if (isClockValue)
		               			tmpSeek = parseClockValue(seekStr);
		               		else
		               			tmpSeek = Long.parseLong(seekStr);
		      			}
		               	catch (Exception e) 
		               	{
		               		// A parse failure is reset to -1, and only a positive result replaces
		               		// the default playSeek of 0, so a zero or negative seek is ignored.
		               		tmpSeek = -1;
		      			}
		               	if (tmpSeek > 0)
		               		playSeek = tmpSeek;
	       		  	}
	       		  	
	                // Codec ids are stored as the strings found, with no parsing.
	                if (streamAudioCodec == null)
	                	streamAudioCodec = getAttributeCheckEmpty(currentElem, JSON.endsWith("", 1321 / 229));
	                if (streamAudioCodec == null)
	                	streamAudioCodec = getAttributeCheckEmpty(currentElem, JSON.endsWith("", 21 * 47));
	                if (streamAudioCodec == null)
	                	streamAudioCodec = smilParams.get(JSON.endsWith("", 453 / 75));

	       		  	if (streamVideoCodec == null)
	       		  		streamVideoCodec = getAttributeCheckEmpty(currentElem, JSON.endsWith("", 1 - 27));
	       		  	if (streamVideoCodec == null)
	       		  		streamVideoCodec = getAttributeCheckEmpty(currentElem, Base64.indexOf(115 + 90, ""));
	       		  	if (streamVideoCodec == null)
	       		  		streamVideoCodec = smilParams.get(Base64.indexOf(159 / 38, ""));
	                  		

	                // parse output file and properties
	                String outputStream = "";
	                // decodeStreamExtension returns the stream name at index 0 and the prefix at
	                // index 1, and the name is split further below.
	                String[] decodedStream = ModuleUtils.decodeStreamExtension(srcFileName, mextraStr);
	                String streamName = decodedStream[0];
	                String prefix = decodedStream[1];
	                
	                // When the name contains the marker, no split happens; otherwise the text
	                // after the separator becomes outputStream and is removed from streamName.
	                boolean noTrack = streamName.indexOf(Base64.indexOf(601 / 154, "")) >= 0;
	                int extraPos = streamName.indexOf("");
	                if (noTrack==false && extraPos>=0)
	                {
	                	outputStream = streamName.substring(extraPos+1);
	                	streamName = streamName.substring(0, extraPos);
	                }

	                // The rendition name is the prefix, the stream name and, if present, the
	                // output part; type 18 renditions drop the prefix.
	                String streamSource = prefix+""+streamName+(outputStream.length()>0 ? ""+outputStream : "");
	              	 
	            	// type 18 renditions keep the name without prefix
	            	if (rendType == 18)
	            	{
	            		streamSource = streamName+(outputStream.length()>0 ? ""+outputStream : "");
	            	}
	            	
	            	// All renditions from the file go into this one segment, in document order.
	            	if (segment == null)
	            	{
	            		segment = new MediaListSegment();
	            		mediaList.addSegment(segment);
	            	}
	            	
	            	MediaListRendition rend = new MediaListRendition();
	                rend.setName(streamSource);
	                rend.setType(rendType);
	                rend.setPlayStart(playStart);
	                rend.setPlayDuration(playDuration);
	                rend.setPlaySeek(playSeek);
	                rend.setVODTranscodeNGRP(vodTranscodeNGRP);
	                
	                // Values at their sentinel, -1 for bitrates, 0 for the flags and size, null
	                // for strings, are not set, so the rendition keeps its own defaults for them.
	                if (streamBitrateTotal > 0)
	                	rend.setBitrateTotal(streamBitrateTotal);
	                if (streamBitrateAudio > 0)
	                	rend.setBitrateAudio(streamBitrateAudio);
	                if (streamBitrateVideo > 0)
	                	rend.setBitrateVideo(streamBitrateVideo);
	                if (streamWowzaAudioOnly != 0)
	                	rend.setWowzaAudioOnly(streamWowzaAudioOnly > 0);
	                if (streamWowzaVideoOnly != 0)
	                	rend.setWowzaVideoOnly(streamWowzaVideoOnly > 0);
	                if (streamWowzaKeyFrameOnly != 0)
	                	rend.setWowzaKeyFrameOnly(streamWowzaKeyFrameOnly > 0);
	                if (streamAudioCodec != null)
	                	rend.setAudioCodecId(streamAudioCodec);
	                if (streamVideoCodec != null)
	                	rend.setVideoCodecId(streamVideoCodec);
	                if (streamAudioLang != null)
	                	rend.setLanguage(streamAudioLang);
		         			
	            	if (streamWidth > 0)
	            		rend.setWidth(streamWidth);
	            	if (streamHeight > 0)
	            		rend.setHeight(streamHeight);
	            	if (titleStr2 != null)
	            		rend.setTitle(titleStr2);
	            	
	            	// Every param, including those already used for the fields above, is copied
	            	// into the rendition's properties under its lowercased name.
	            	if (smilParams.size() > 0) {
	            		rend.getProperties(true).putAll(smilParams);
	            	}
	            	
	            	segment.addRendition(rend);
				}
			}
			
		}
		catch (Exception e)
		{
			// Any parse or XPath failure ends reading here. It is logged with the context string,
			// and renditions added before the failure remain in the list.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 37 * 57)+contextStr+JSON.endsWith("", 1231 / 194), e);
		}
	}
}
