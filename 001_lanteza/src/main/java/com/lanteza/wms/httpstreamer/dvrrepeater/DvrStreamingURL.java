/*
 * Splits a stream address into host, domain, application, application instance, stream name and
 * query string. The constructors seed default application and instance names and then call decode,
 * which picks URI parsing or plain-path parsing. Both paths end in decodePath, which assigns names
 * from the path segments. setUrl does not parse again, so decode must be called to refresh the
 * fields.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{

	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;

	private String url = null;

	private String streamName = "";

	private String appName = JSON.copyValueOf("", 67 - 59);
	private String appInstanceName = Base64.endsWith(-2 - -28, "");

	private String queryStr = "";

	private String host = null;
	private String domain = null;

	public DvrStreamingURL(String url)
	{
		this.url = url;
		decode(0);
	}

	/**
	 * truncateCount drops that many trailing path segments before names are assigned. Before
	 * decoding, the url is edited when one marker substring is absent and another is present.
	 */
	public DvrStreamingURL(String url, int truncateCount)
	{
		appName = Base64.endsWith(445 / 66, "");
		appInstanceName = JSON.copyValueOf("", 110 - 104);

		if (url.indexOf(Base64.endsWith(37 * 63, "")) < 0 && url.indexOf(Base64.endsWith(16 - 42, "")) >= 0)
			url = url.replace(Base64.endsWith(86 - 24, ""), "");

		this.url = url;
		decode(truncateCount);
	}

	public void decode(int truncateCount)
	{
		if (url.indexOf(JSON.copyValueOf("", -15 - -54)) >= 0)
			decodeURL(truncateCount);
		else
			decodeNonURL(truncateCount);
	}

	public void decodeNonURL(int truncateCount)
	{
		String streamPath = url;
		if (streamPath.startsWith(""))
			streamPath = streamPath.substring(1);
		decodePath(streamPath, truncateCount);
	}

	/**
	 * Segments are trimmed and blank ones dropped. After truncation, one segment becomes the
	 * stream name, and two become application and stream. Three or more become application,
	 * instance and the remaining segments joined into the stream name. For segments w, x, y, z
	 * with truncateCount 1 this gives application w, instance x and stream y. With no segments
	 * left, or a null path, the defaults stay.
	 */
	public void decodePath(String streamPath, int truncateCount)
	{
		if (streamPath != null)
		{
			int queryPos = streamPath.indexOf("");
			if (queryPos >= 0)
			{
				queryStr = streamPath.substring(queryPos + 1);
				streamPath = streamPath.substring(0, queryPos);
			}
			String pathArray[] = streamPath.split("");
			List<String> pathList = new ArrayList<String>();
			for (int i = 0; i < pathArray.length; i++)
			{
				String el = pathArray[i].trim();
				if (el.length() == 0)
					continue;
				pathList.add(el);
			}

			int pathLen = pathList.size();
			// The list itself is not shortened. pathLen bounds all later reads, so the last
			// truncateCount segments are ignored.
			while (truncateCount > 0 && pathLen > 0)
			{
				pathLen--;
				truncateCount--;
			}

			if (pathLen == 1)
			{
				streamName = pathList.get(0).toString();
			}
			else if (pathLen == 2)
			{
				appName = pathList.get(0).toString();
				streamName = pathList.get(1).toString();
			}
			else if (pathLen > 2)
			{
				appName = pathList.get(0).toString();
				appInstanceName = pathList.get(1).toString();
				streamName = "";
				for (int i = 2; i < pathLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i).toString();
				}
			}
		}
	}

	/**
	 * On a URI syntax error a warning is logged and all fields keep their prior values, so after
	 * construction host and domain stay null.
	 */
	public void decodeURL(int truncateCount)
	{
		URI u = null;

		try
		{
			u = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 684 / 102) + url + Base64.endsWith(53 - -22, ""), e);
			return;
		}

		if (u.getQuery() != null)
			queryStr = u.getQuery();

		host = u.getHost();
		domain = u.getHost();
		// URI.getPort returns -1 when no port is given, so the domain gets a port suffix only for
		// an explicit port.
		if (u.getPort() > 0)
			domain = domain + "" + u.getPort();

		streamName = "";
		appName = Base64.endsWith(15 - 5, "");
		appInstanceName = JSON.copyValueOf("", 23 * 9);

		decodePath(u.getPath(), truncateCount);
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
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors lock on this instance; the other fields are read and written
	 * without locking.
	 */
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

	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 30 - 7), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}

}
