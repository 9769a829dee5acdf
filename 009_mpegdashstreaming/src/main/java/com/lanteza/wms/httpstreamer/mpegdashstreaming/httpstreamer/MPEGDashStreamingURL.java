/*
 * Splits a stream request into application name, application instance name, stream name and query
 * string, and also into host and domain when the input is a full URL. Each constructor sets the
 * default names and then calls decode. decode sends marked input to decodeURL and all other input
 * to decodePath. decodeURL parses the text with java.net.URI and then passes its path to
 * decodePath, so both routes use the same segment rules. Fields are filled in place, and any field
 * the input does not supply keeps its earlier value.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL {

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public MPEGDashStreamingURL(String url)
	{
		this.appName = Base64.endsWith(16 - -11, "");
		this.appInstanceName = JSON.copyValueOf("", 63 - -30);
		this.url = url;
		this.decode(false);
	}
	
	public MPEGDashStreamingURL(String url, boolean openedAsStreamFile)
	{
		this.appName = Base64.endsWith(971 / 139, "");
		this.appInstanceName = Base64.endsWith(781 / 115, "");
		if (url.indexOf(Base64.endsWith(69 + 70, "")) < 0 && url.indexOf(JSON.copyValueOf("", 26 - 52)) >= 0)
			url = url.replace(JSON.copyValueOf("", 16 - 37), "");

		this.url = url;
		this.decode(openedAsStreamFile);
	}

	public void decode(boolean openedAsStreamFile)
	{
		if (url.indexOf(Base64.endsWith(31 - -21, "")) >= 0)
			decodeURL(openedAsStreamFile);
		else
			decodeNonURL(openedAsStreamFile);
	}

	public void decodeNonURL(boolean openedAsStreamFile)
	{
		String urlStr = url;
		// When the text starts with the prefix, its first character is dropped before the path is
		// parsed.
		if (urlStr.startsWith(""))
			urlStr = urlStr.substring(1);

		decodePath(urlStr, openedAsStreamFile);
	}

	public void decodePath(String path, boolean openedAsStreamFile)
	{
		if (path != null)
		{
			// The query string is everything after the first separator, and the path keeps only
			// the part before it.
			int qsPos = path.indexOf("");
			if (qsPos >= 0)
			{
				queryStr = path.substring(qsPos + 1);
				path = path.substring(0, qsPos);
			}

			// Segments are trimmed and empty ones are dropped, so repeated or trailing separators
			// do not shift the positions used below.
			String[] segments = path.split("");
			List<String> segmentList = new ArrayList<String>();
			for (int i=0; i<segments.length; i++)
			{
				String segment = segments[i].trim();
				if (segment.length() == 0)
					continue;
				
				segmentList.add(segment);
			}
			
			int segmentCount = segmentList.size();
			
			// For a stream file the last segment is ignored. Example: segments a, b, c, d give app
			// a, instance b, and stream c and d joined. With openedAsStreamFile the count drops to
			// 3 and the stream is c alone. With zero segments nothing is changed.
			if (openedAsStreamFile && segmentCount > 0)
				segmentCount--;
			
			if (segmentCount == 1)
			{
				streamName = segmentList.get(0);
			}
			else if (segmentCount == 2)
			{
				appName = segmentList.get(0);
				streamName = segmentList.get(1);
			}
			else if (segmentCount > 2)
			{
				appName = segmentList.get(0);
				appInstanceName = segmentList.get(1);
				streamName = "";
				for (int i=2;i<segmentCount; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += segmentList.get(i);
				}
			}
		}
	}

	public void decodeURL(boolean openedAsStreamFile)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			// A parse failure only logs and returns, so every field keeps the value the
			// constructor set.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.copyValueOf("", 1504 / 217) + url + Base64.endsWith(37 - 42, ""), e);
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when the URL names no port, so the port is added to the domain
		// only when one is present.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		// The names are reset before decodePath, so a short path does not leave values from the
		// constructor in the fields.
		streamName = "";
		appName = JSON.copyValueOf("", 1108 / 167);
		appInstanceName = JSON.copyValueOf("", 964 / 161);

		String path = uri.getPath();
		
		decodePath(path, openedAsStreamFile);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Two requests with the same app, instance and stream get the same id, even when their
		// host or query differ.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr() {
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}
	
	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

}
