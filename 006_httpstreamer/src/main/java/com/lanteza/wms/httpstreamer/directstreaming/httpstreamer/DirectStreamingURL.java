/*
 * Splits a request string into application name, application instance name, stream name and query
 * string, and for absolute URIs it also records the host and the domain. Each constructor first
 * sets default application and instance names, stores the url, then calls decode. Decode chooses
 * URI parsing or plain path parsing depending on whether the url contains a marker substring. Both
 * routes end in decodePath, which assigns the fields from the path segments. The fields stay
 * mutable through the setters afterwards, and only the query string accessors are synchronized.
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
	
	public DirectStreamingURL(String url)
	{
		this.appName = Base64.indexOf(767 / 209, "");
		this.appInstanceName = Base64.indexOf(-13 - 9, "");
		this.url = url;
		// Passing false means every path segment counts when names are assigned.
		decode(false);
	}

	public DirectStreamingURL(String url,boolean dropLast)
	{
		this.appName = JSON.subSequence("", 5 - 26);
		this.appInstanceName = Base64.indexOf(107 + 59, "");
		// A substring is removed before decoding only when the url lacks one marker but contains
		// another.
		if (url.indexOf(JSON.subSequence("", 34 - 63)) < 0 && url.indexOf(Base64.indexOf(42 + 49, "")) >= 0)
			url = url.replace(Base64.indexOf(55 * 5, ""),"");
		
		this.url = url;
		decode(dropLast);
	}
	
	public void decode(boolean dropLast)
	{
		if (url.indexOf(JSON.subSequence("", 45 + 2)) >= 0)
			decodeURL(dropLast);
		else
			decodeNonURL(dropLast);
	}
	
	public void decodeNonURL(boolean dropLast)
	{		
		String fullPath = url;
	
		if (fullPath.startsWith(""))			
			fullPath = fullPath.substring(1);
		
		decodePath(fullPath, dropLast);
	}
	
	/**
	 * A null path leaves every field unchanged.
	 */
	public void decodePath(String fullPath, boolean dropLast)
	{
		if (fullPath != null)
		{
			int separatorIndex = fullPath.indexOf("");
	        if (separatorIndex >= 0)
	        {
	        	queryStr = fullPath.substring(separatorIndex+1);
	            fullPath = fullPath.substring(0, separatorIndex);	           
	        }
			
			// Parts are trimmed and empty ones are skipped, so repeated separators never produce
			// blank names.
			String[] pathparts = fullPath.split("");
			
	        List<String> parts = new ArrayList<String>();
	        for(int i=0; i<pathparts.length;i++)
	        {
	        	String part = pathparts[i].trim();
	        	if (part.length()!=0)
	        		parts.add(part);
	        }
	        
	        int reqParts = parts.size();
	        // The check for more than zero keeps an empty path at zero parts instead of going
	        // negative. Example: parts a, b, c, d with dropLast true give 3 parts, so app is a,
	        // instance is b, stream is c, and d is ignored.
	        if (dropLast && reqParts > 0)
	        	reqParts--;        
			
	        // With a single part, only the stream name is set, and the app and instance keep their
	        // defaults.
	        if (reqParts == 1)
			{
	        	streamName = parts.get(0);
			}
			else if (reqParts == 2)
			{
				this.appName = parts.get(0);
				streamName = parts.get(1);
			}
			else if (reqParts > 2)
			{
				this.appName = parts.get(0);
				this.appInstanceName = parts.get(1);
				streamName = "";
				// Every part from the third one up to reqParts is joined into the stream name.
				for(int i=2;i<reqParts;i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += parts.get(i);
				}
			}		
		}		
	}

	public void decodeURL(boolean dropLast)
	{
		URI uri = null;
		try 
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			// If parsing fails, the method returns here, and the fields keep the values the
			// constructor gave them.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.indexOf(49 * 29, "") + this.url + JSON.subSequence("", 42 - 6), e);
			return;
		}
		
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		this.host = uri.getHost();
		this.domain = uri.getHost();
		// getPort returns -1 when the URI has no port, so the domain is then just the host.
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();
		
		// The names are reset before decodePath, so a short path cannot keep values from an
		// earlier decode.
		streamName = "";
		appName = JSON.subSequence("", 29 * 23);
		appInstanceName = JSON.subSequence("", 397 / 107);
		
		decodePath(uri.getPath(), dropLast);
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

	public void setAppName(String applicationName) 
	{
		this.appName = applicationName;
	}

	public String getAppInstanceName() 
	{
		return appInstanceName;
	}

	public void setAppInstanceName( String applicationInstance) {
		this.appInstanceName = applicationInstance;
	}
	/**
	 * The stream name is read from the field directly, while the other two names go through the
	 * getters.
	 */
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

	public String getDomain() {
		return domain;
	}
}
