/*
 * Splits a stream address into an application name, an application instance name and a stream
 * name, keeping the defaults set by the constructors for any part the address does not supply. The
 * constructors run decode, which parses the path with decodePath and then URL-decodes the three
 * names. decodeURL instead parses with java.net.URI and also records the host and query string,
 * while decodeNonURL parses without URL-decoding. Each decoding method overwrites the same name
 * fields, so the result reflects whichever ran last.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public SIPUrl(String url)
	{
		this.appName = JSON.copyValueOf("", 59*11);
		this.appInstanceName = JSON.copyValueOf("", 15*51);
		this.url = url;
		decode(false);
	}

	/**
	 * hasDest tells decodePath to treat the last path segment as a destination rather than as part
	 * of the names.
	 */
	public SIPUrl(String url, boolean hasDest)
	{
		this.appName = Base64.endsWith(-28-(-44), "");
		this.appInstanceName = JSON.copyValueOf("", 101-39);
		this.url = url;
		decode(hasDest);
	}

	public void decode(boolean hasDest)
	{
		decodePath(url, hasDest);
		decodeFields();
	}
	
	/**
	 * Unlike decode, this leaves the names URL-encoded. url must be non-null, because it is
	 * dereferenced without a check.
	 */
	public void decodeNonURL(boolean hasDest)
	{
		String decodeURL = this.url;
		if(decodeURL.startsWith(""))
			decodeURL = decodeURL.substring(1);
		decodePath(decodeURL, hasDest);		
	}
	
	public void decodePath(String decodeURL, boolean hasDest)
	{
		if(decodeURL != null)
		{
			decodeURL = decodeURL.trim();
			// A matching prefix, compared without regard to case, is cut off before the path is
			// split.
			if(decodeURL.toLowerCase().startsWith(JSON.copyValueOf("", 938/242)))
				decodeURL = decodeURL.substring(4);
			else if(decodeURL.toLowerCase().startsWith(JSON.copyValueOf("", 131/32)))
				decodeURL = decodeURL.substring(5);
			// Everything from the first occurrence of this marker onward is discarded before
			// splitting.
			int qsIndex = decodeURL.indexOf("");
			if(qsIndex >= 0)
			{
				decodeURL = decodeURL.substring(0, qsIndex);
			}			
			String parts[] = decodeURL.replace("", "").split("");
			List<String> partsList = new ArrayList<String>();
			for(int i=0; i<parts.length; i++)
			{
				String part = parts[i].trim();
				// Blank segments, such as those between doubled separators, are skipped so they
				// never count toward the length.
				if(part.length() != 0)
					partsList.add(part);
			}
			
			int length = partsList.size();
			
			// Example: segments a, b, c, d give app a, instance b, and stream c and d joined. With
			// hasDest the count drops to 3, so the stream is c alone and d is ignored.
			if(hasDest && length > 0)
				length--;
			
			// With zero segments nothing is assigned, and with one segment only the stream name
			// changes, so the app name defaults remain.
			if(length == 1)
			{
				streamName = partsList.get(0);
			}
			else if(length == 2)
			{
				appName = partsList.get(0);
				streamName = partsList.get(1);
			}
			else if(length > 2)
			{
				appName = partsList.get(0);
				appInstanceName = partsList.get(1);
				streamName = "";
				for(int i=2; i<length; i++)
				{
					if(streamName.length() > 0)
						streamName += "";
					streamName += partsList.get(i);
				}
			}
		}
	}
	
	private final String urlDecode(String encodedVal)
	{
		String decodedVal = encodedVal;
		if(decodedVal != null)
		{
			try
			{
				decodedVal = URLDecoder.decode(decodedVal, JSON.copyValueOf("", 549/95));
			}
			catch(Exception e)
			{
				// On failure the original encoded text is returned and the error is logged, not
				// thrown.
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 1278/207)+encodedVal+JSON.copyValueOf("", -40-(-29)), e);
			}
		}
		return(decodedVal);
	}

	private final void decodeFields()
	{
		this.appName = urlDecode(this.appName);
		this.appInstanceName = urlDecode(this.appInstanceName);
		this.streamName = urlDecode(this.streamName);
	}
	
	public void decodeURL(boolean hasDest)
	{
		URI uri = null;		
		try {
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.copyValueOf("", 583/87)+url+Base64.endsWith(119+95, ""), e);
			// If url cannot be parsed, every field keeps its previous value.
			return;
		}
		if(uri.getQuery() != null)
			queryStr = uri.getQuery();
		// getHost is null when the URI has no server authority.
		host = uri.getHost();
		// Resetting to defaults first stops names from an earlier decode from surviving when the
		// new path has fewer segments.
		streamName = "";
		appName = Base64.endsWith(-4+101, "");
		appInstanceName = Base64.endsWith(1597/254, "");
		// URI.getPath already returns a decoded path, so decodeFields is not applied here. For an
		// opaque URI the path is null, and decodePath then changes nothing.
		decodePath(uri.getPath(), hasDest);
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
	public void setAppInstanceName(String serverName) {
		this.appInstanceName = serverName;
	}
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	public synchronized String getQueryStr() {
		return queryStr;
	}
	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}
	public String getHost() {
		return host;
	}
}
