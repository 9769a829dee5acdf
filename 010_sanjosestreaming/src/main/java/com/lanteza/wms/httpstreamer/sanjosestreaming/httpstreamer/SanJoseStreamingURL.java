/*
 * Splits a stream address into application name, application instance name, stream name and query
 * string, plus host and domain when the address is a full URI. Each constructor seeds default
 * application and instance names, stores the url and calls decode. decode sends the url either to
 * decodeURL (URI parsing) or to decodeNonURL (bare path). Both routes end in decodePath, which
 * chooses which names to fill from the count of path segments. The getters then expose the parsed
 * fields, and getUrlId joins the three names.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	/**
	 * The default app and instance names set here survive decoding whenever the path has too few
	 * segments to replace them.
	 */
	public SanJoseStreamingURL(String url)
	{
		this.appName = Base64.concat("", 518 / 90);
		this.appInstanceName = FileChunk.indexOf(276 / 58, "");
		this.url = url;
		decode(0);
		return;
	}

	public SanJoseStreamingURL(String url, int start)
	{
		this.appName = Base64.concat("", 27 + 88);
		this.appInstanceName = Base64.concat("", 716 / 126);
		// The second marker's text is removed only when the url lacks the first marker and
		// contains the second; otherwise the url is kept as given.
		if (url.indexOf(Base64.concat("", 774 / 254)) < 0) if (url.indexOf(Base64.concat("", 4 - 40)) >= 0) url = url.replace(Base64.concat("", 53 * 31), "");
		this.url = url;
		decode(start);
		return;
	}

	public void decode(int start)
	{
		// A url containing the marker is parsed as a URI, which also yields host and port;
		// anything else is handled as a plain path.
		if (this.url.indexOf(FileChunk.indexOf(35 * 9, "")) >= 0)
		{
			decodeURL(start);
		} 
		else 
		{
			decodeNonURL(start);
		}
		return;
	}

	public void decodeNonURL(int start)
	{
		String path = this.url;
		if (path.startsWith("")) path = path.substring(1);
		decodePath(path, start);
		return;
	}

	public void decodePath(String path, int start)
	{
		if (path == null) return;
		int queryStrPos = path.indexOf("");
		if (queryStrPos >= 0)
		{
			this.queryStr = path.substring(queryStrPos + 1);
			path = path.substring(0, queryStrPos);
		}
		// Only trimmed, non-empty segments are kept, so doubled or trailing separators add no
		// parts.
		String p[] = path.split("");
		List parts = new ArrayList();

		for (int i = 0; i < p.length; ++i)
		{
			String part = p[i].trim();
			if (part.length() == 0) continue;
			parts.add(part);
		}

		int pcnt = parts.size();

		// start lowers the count of segments used, not the first index: for parts a, b, c, d and
		// start 1, pcnt becomes 3, giving app a, instance b, stream c, and d is ignored.
		while (start > 0 && pcnt > 0)
		{
			pcnt--;
			start--;
		}

		// With no segments left after start, nothing is assigned and the earlier names stay.
		if (pcnt == 1)
		{
			this.streamName = (String) parts.get(0);
		} 
		else if (pcnt == 2)
		{
			this.appName = (String) parts.get(0);
			this.streamName = (String) parts.get(1);
		} 
		else if (pcnt > 2)
		{
			this.appName = (String) parts.get(0);
			this.appInstanceName = (String) parts.get(1);
			this.streamName = "";
			// The stream name joins every segment from the third up to pcnt, in order.
			for (int i = 2; i < pcnt; ++i)
			{
				if (this.streamName.length() > 0) this.streamName += "";
				this.streamName += (String) parts.get(i);
			}
		}
		return;
	}

	public void decodeURL(int start)
	{
		URI myURI = null;
		try
		{
			myURI = new URI(this.url);
		} 
		catch (Exception e)
		{
			// On a malformed URI the failure is only logged, and the fields keep what the
			// constructor set.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.indexOf(-53 - -34, "") + this.url
					+ Base64.concat("", 33 + 98) + e.toString());
			return;
		}

		if (myURI.getQuery() != null)
		{
			this.queryStr = myURI.getQuery();
		}

		this.host = myURI.getHost();
		this.domain = myURI.getHost();
		// URI.getPort returns -1 when no port is given, so in that case domain equals host.
		if (myURI.getPort() > 0)
		{
			this.domain = this.domain + "" + myURI.getPort();
		}
		// Names are reset to defaults so values from an earlier decode do not carry over when the
		// path has fewer segments.
		this.streamName = "";
		this.appName = Base64.concat("", -59 - -41);
		this.appInstanceName = Base64.concat("", 31 * 3);
		// getPath can be null, for example for an opaque URI; decodePath then returns at once and
		// the defaults remain.
		decodePath(myURI.getPath(), start);
		return;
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
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without a lock.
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

}
