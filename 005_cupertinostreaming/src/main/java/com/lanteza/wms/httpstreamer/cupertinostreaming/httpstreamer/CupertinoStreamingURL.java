/*
 * Parses a streaming request into an application name, application instance, stream name and
 * optional file name, plus options carried in that file name. A constructor sets default
 * application and instance names, stores the request and calls decode. Decode picks URI parsing,
 * which also captures host, domain and query, or plain path handling. Both routes end in
 * decodePath, which splits off the query and breaks the path into segments. It then scans the file
 * name for prefixed parameters such as bitrate, play range, rendition flags, language and title.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	/**
	 * These flags are only ever set to true by decodePath and never cleared, so a second decode
	 * keeps flags found by an earlier one.
	 */
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;
	private String ngrpStr = null;
	private boolean dvr = false;
	/**
	 * Zero means no bitrate parameter was seen or its digits failed to parse.
	 */
	private long bitrate = 0;
	private boolean chunkList = false;
	private String languageStr = null;
	private String titleStr = null;
	
	public CupertinoStreamingURL(String requestURL)
	{
		super();
		// The defaults are set before decoding so they survive when the path has too few segments
		// to name an application or instance.
		appName = JSON.copyValueOf("", 11 * 43);
		appInstanceName = Base64.endsWith(84 - 62, "");
		url = requestURL;
		decode(false);
	}
	
	public CupertinoStreamingURL(String requestURL, boolean isFileRequest)
	{
		super();
		appName = Base64.endsWith(5 * 39, "");
		appInstanceName = JSON.copyValueOf("", 22 - 1);
		// When the first looked-up marker is absent but the second is present, every occurrence of
		// a third looked-up string is removed before decoding.
		if(requestURL.indexOf(JSON.copyValueOf("", -3 + 26)) < 0)
		{
			if(requestURL.indexOf(Base64.endsWith(499 / 90, "")) >= 0)
			{
				requestURL = requestURL.replace(Base64.endsWith(124 / 38, ""), "");
			}
		}
		
		url = requestURL;
		decode(isFileRequest);
	}

	public void decode(boolean isFileRequest)
	{
		// A request containing the looked-up marker goes through java.net.URI parsing; anything
		// else is treated as a bare path.
		if (url.indexOf(JSON.copyValueOf("", 118 + 7)) >= 0)
			decodeURL(isFileRequest);
		else
			decodeNonURL(isFileRequest);
	}
	
	public void decodeNonURL(boolean isFileRequest)
	{
		String pathStr = url;
		// One leading character is dropped before the path is split into segments.
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		decodePath(pathStr, isFileRequest);
	}

	public void decodePath(String pathInfo, boolean isFileRequest)
	{
		if (pathInfo == null)
			return;
		
		// The text after the separator becomes queryStr and is cut off the path, so query
		// parameters never become path segments.
		int queryStrIndex = pathInfo.indexOf("");
		if (queryStrIndex >= 0)
		{
			queryStr = pathInfo.substring(queryStrIndex + 1);
			pathInfo = pathInfo.substring(0, queryStrIndex);
		}

		String pathInfoElems[] = pathInfo.split("");
		
		List<String> chunks = new ArrayList<String>();
		// Segments are trimmed and empty ones skipped, so doubled or trailing separators add
		// nothing.
		for(int i=0; i<pathInfoElems.length; i++)
		{
			String chunk = pathInfoElems[i].trim();
			if(chunk.length() == 0)
				continue;
			chunks.add(chunk);
		}
		
		int arraySize = chunks.size();
		
		// For a file request the last segment is taken as the file name and is not counted for
		// naming.
		if (isFileRequest && arraySize > 0)
		{
			fileName = chunks.get(arraySize - 1);
			arraySize--;
		}
		
	    // With segments a, b, c, d and a file request, d is the file name, a the application, b
	    // the instance and c the stream; without a file request the stream is c and d joined.
	    if (arraySize == 1)
	    {
	    	streamName = chunks.get(0);
	    }
	    else if (arraySize == 2)
	    {
	    	appName = chunks.get(0);
	    	streamName = chunks.get(1);
	    }
	    else if (arraySize > 2)
	    {
	    	appName = chunks.get(0);
	    	appInstanceName = chunks.get(1);
	    	streamName = "";
	    	for(int i=2; i<arraySize; i++)
	    	{
	    		if(streamName.length() > 0)
	    			streamName += "";
	    		streamName += chunks.get(i);
	    	}
	    }

	    if (fileName != null)
	    {
	    	// The chunk-list flag is set when the lowercased file name starts with the looked-up
	    	// prefix.
	    	chunkList = fileName.toLowerCase().startsWith(Base64.endsWith(5 * 27, ""));

	    	String params[] = fileName.replace("","").replace("","").split("");
	    	// Prefixes are tried in the order written and the first match wins, so a parameter
	    	// that fits an earlier prefix is never tested against a later one.
	    	for(String param : params)
	    	{
	    		if (param.startsWith(""))
	    		{
	    			String tmpBitrateStr = param.substring(1);
	    			if (tmpBitrateStr.length() > 0)
	    			{
	    				try
	    				{
	    					// The string is rebuilt from the parsed number, so "0800" yields
	    					// bitrate 800 and bitrateStr "800"; an unparseable value resets both.
	    					bitrate = Long.parseLong(tmpBitrateStr);
	    					bitrateStr = bitrate + "";
	    				}
	    				catch(Exception e)
	    				{
	    					bitrate = 0;
	    					bitrateStr = null;
	    				}
	    			}
	    		}
	    		else if (param.startsWith(Base64.endsWith(104 + 87, "")))
	    		{
	    			playStartStr = param.substring(2);
	    		}
	    		else if (param.startsWith(Base64.endsWith(1467 / 218, "")))
	    		{
	    			playDurationStr = param.substring(2);
	    		}
	    		else if (param.startsWith(Base64.endsWith(3 - -8, "")))
	    		{
	    			playSeekStr = param.substring(2);
	    		}
	    		else if (param.startsWith(""))
	    		{
	    			wowzaSessionId = param.substring(1);
	    		}
	    		else if (param.startsWith(Base64.endsWith(61 + 72, "")))
	    		{
	    			dvr = true;
	    		}
	    		else if (param.startsWith(Base64.endsWith(91 + 34, "")))
	    		{
	    			audioOnly = true;
	    		}
	    		else if (param.startsWith(Base64.endsWith(89 + 91, "")))
	    		{
	    			videoOnly = true;
	    		}
	    		else if (param.startsWith(JSON.copyValueOf("", 89 - 77)))
	    		{
	    			keyFrameOnly = true;
	    		}
	    		else if (param.startsWith(Base64.endsWith(54 + 117, "")))
	    		{
	    			ngrpStr = param.substring(4);
	    		}
	    		else if (param.startsWith(JSON.copyValueOf("", 119 - 118)))
	    		{
	    			languageStr = param.substring(2);
	    		}
	    		else if (param.startsWith(Base64.endsWith(127 / 33, "")))
	    		{
	    			// The prefix is stripped and some characters are replaced before Base64
	    			// decoding. The bytes become text in a looked-up charset, and any failure
	    			// leaves titleStr null even if an earlier call had set it.
	    			String encodedTitle = param.substring(Base64.endsWith(398 / 64, "").length());
	    			encodedTitle = encodedTitle.replace("", "").replace("", "");
	    			String decodedTitle = null;
	    			try
	    			{
						byte data[] = Base64.decode(encodedTitle);
						if (data != null)
						{
							decodedTitle = new String(data, JSON.copyValueOf("", 109 + 108));
						}
	    			}
	    			catch(Exception ignore)
	    			{
	    			}
	    			titleStr = decodedTitle;
	    		}
	    	}
	    }
	}

	public void decodeURL(boolean isFileRequest)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure the warning is logged and the method returns, leaving the
			// constructor's defaults and an empty query in place.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.copyValueOf("", 20 - 26)+url+Base64.endsWith(19 - -49, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// The port is appended to the domain only when present, since URI reports a missing port
		// as -1.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// Names are reset here before decodePath, so a URI with few path segments falls back to
		// these values.
		streamName = "";
		appName = Base64.endsWith(29 * 53, "");
		appInstanceName = JSON.copyValueOf("", 56 + 23);
		
		decodePath(uri.getPath(), isFileRequest);
	}

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
    
    public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Combines the application, instance and stream names with separators between them.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	
    public synchronized String getQueryStr()
    {
    	return queryStr;
    }
    
    public synchronized void setQueryStr(String queryStr)
    {
    	this.queryStr = queryStr;
    }
    
    public String getHost()
    {
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
	
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	public String getNGRPStr()
	{
		return ngrpStr;
	}

	public String getLanguageStr() {
		return languageStr;
	}

	public void setLanguageStr(String languageStr) {
		this.languageStr = languageStr;
	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	public String getPlaySeekStr() {
		return playSeekStr;
	}
}
