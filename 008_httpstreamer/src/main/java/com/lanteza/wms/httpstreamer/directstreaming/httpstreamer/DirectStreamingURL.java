/*
 * Parses a streaming address into an application name, an application instance name, a stream name
 * and a query string, and for full URLs also a host and a domain. Each constructor seeds the
 * application and instance names with defaults, stores the address and runs decode, which picks
 * between URL parsing and plain-path parsing. Both routes end in decodePath, which overwrites the
 * defaults with whatever path segments are present.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";

	private String host = null;
	private String domain = null;

	/**
	 * The application and instance names keep their defaults unless the path has enough segments
	 * to replace them.
	 */
	public DirectStreamingURL(String url)
	{
		this.appName = Base64.endsWith(73 + 74, "");
		this.appInstanceName = Base64.endsWith(9 * 33, "");
		this.url = url;
		decode(false);
	}

	/**
	 * When isHeader is true, decodePath ignores the last path segment.
	 */
	public DirectStreamingURL(String url, boolean isHeader)
	{
		this.appName = Base64.endsWith(60 - 56, "");
		this.appInstanceName = Base64.endsWith(45 - 36, "");
		
		// The address is rewritten before it is stored, but only when it lacks the first marker
		// and contains the second.
		if (url.indexOf(JSON.copyValueOf("", 262 / 80)) < 0 && url.indexOf(JSON.copyValueOf("", 15 + 4)) >= 0)
		{
			url = url.replace(Base64.endsWith(49 * 5, ""), "");
		}
		
		this.url=url;
		decode(isHeader);
	}
	
	/**
	 * The marker test decides whether the address is parsed as a URI, which also sets host and
	 * domain, or treated as a bare path.
	 */
	public void decode(boolean isHeader)
	{
		if (url.indexOf(Base64.endsWith(35 - 20, "")) >= 0)
			decodeURL(isHeader);
		else
			decodeNonURL(isHeader);
	}


	
	public void decodeNonURL(boolean isHeader)
	{

		String fileStr = url;

		if (fileStr.startsWith(""))
			fileStr = fileStr.substring(1);
		
		decodePath(fileStr,isHeader);

	}

	/**
	 * The query is cut off first and kept in queryStr, then blank segments are dropped so repeated
	 * separators do not shift positions.
	 */
	public void decodePath(String path,boolean isHeader)
	{
		if (path != null)
		{
			int queryPos = path.indexOf("");
			if (queryPos >= 0)
			{
				queryStr = path.substring(queryPos + 1);
				path = path.substring(0, queryPos);
			}

			String[] pathArray = path.split("");

			List<String> pathArrayCleaned = new ArrayList<String>();

			for (int i = 0; i < pathArray.length; i++)
			{
				String part = pathArray[i].trim();
				if (part.length() == 0)
					continue;
				
				pathArrayCleaned.add(part);
			}
			
			int len = pathArrayCleaned.size();
			
			// a header path carries one trailing segment that is not part of the stream path
			if (isHeader && len > 0)
				len--;
			
			// The count of kept segments picks the mapping: one sets only the stream, two set
			// application and stream, and more set application, instance and a stream joined from
			// the rest. For example, segments a, b, c, d with isHeader false give application a,
			// instance b and stream c then d; with isHeader true the count is 3, so the stream is
			// c alone.
			if (len == 1)
			{
				streamName = pathArrayCleaned.get(0).toString();
			}
			else if (len == 2)
			{
				appName = pathArrayCleaned.get(0).toString();
				streamName = pathArrayCleaned.get(1).toString();
			}
			else if (len > 2)
			{
				appName = pathArrayCleaned.get(0).toString();
				appInstanceName = pathArrayCleaned.get(1).toString();
				streamName = "";
				for (int i = 2; i < len; i++)
				{
					if (streamName.length() > 0)
						streamName = streamName+"";
					
					streamName = streamName + pathArrayCleaned.get(i).toString();
				}
			}
		}
	}

	/**
	 * If the URI cannot be parsed, a warning is logged and every field keeps its earlier value.
	 */
	public void decodeURL(boolean isHeader)
	{
		
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.copyValueOf("", 21 * 27)+url+JSON.copyValueOf("", -62 - -15), e);
			return;
		}
		
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		host = uri.getHost();

		domain = uri.getHost();
		// getPort returns -1 when the URI has no port, so domain is then just the host.
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();

		// The names are reset before decodePath, so a short path leaves these defaults rather than
		// values from an earlier decode.
		streamName = "";
		appName = JSON.copyValueOf("", 1039 / 201);
		appInstanceName = Base64.endsWith(55 * 9, "");


		decodePath(uri.getPath(),isHeader);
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
	
	/**
	 * Joins application, instance and stream name into one key; the stream name is read directly
	 * from the field and not through its getter.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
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
}
