/*
 * Serves a cross-domain response body from a cached copy of a file. The file's path may come from
 * properties and is expanded once against the bound virtual host's name and home path, so
 * setProperties and setVHost should both run before the first request. The file is read again only
 * after more than CROSSDOMAIN_READ_FREQUENCY ms have passed. A built-in body stands in when no
 * read has succeeded, and the stored headers are copied onto each response ahead of the body.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vhost = null;
	private String crossdomainPath = Base64.endsWith(44-9,""); 	
	private boolean pathResolved = false;
	/**
	 * Stays -1 until an existing file is read, so while the file is missing the elapsed-time test
	 * always passes and its existence is checked on every request.
	 */
	private long lastReadTime = -1l;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	private Map<String, String> headers = new HashMap<String, String>();
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vhost)
	{
		// The three default headers are put after the host is stored, so they replace any headers
		// of the same names set earlier, using empty values.
		this.vhost = vhost;
		this.setHeader(Base64.endsWith(781/184,""), "");
		this.setHeader(Base64.endsWith(724/145,""), "");
		this.setHeader(JSON.copyValueOf("",385/128), "");
	}	
	
	public void setHeader(String headerName, String headerValue)
	{
		this.headers.put(headerName, headerValue);
	}
	
	public void removeHeader(String headerName)
	{
		this.headers.remove(headerName);
	}
	
	public File getCrossdomainFile()
	{
		// Expansion happens once; if no host is bound yet, the raw path is returned and the flag
		// stays false, so a later call can still expand it.
		if (!this.pathResolved && this.vhost != null)
		{
			Map<String, String> propMap = new HashMap<String, String>();
			propMap.put(Base64.endsWith(47*53, ""), vhost.getName());
			propMap.put(Base64.endsWith(32-16, ""), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, propMap);
			pathResolved = true;
		}
		return new File(crossdomainPath);
		
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			crossdomainPath = properties.getPropertyStr(Base64.endsWith(-61-46, ""), crossdomainPath);
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		boolean result = false;
		// A missing header counts as empty, so the request is then not treated as cross-domain;
		// the vhost argument is not used.
		String pathStr = req.getHeader(Base64.endsWith(59-54, ""));
		if (pathStr == null)
			pathStr = "";
		if (pathStr.indexOf(Base64.endsWith(53 - -39, "")) >= 0)
			result = true;
		return result;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now = System.currentTimeMillis();
		
		if (crossdomainContent == null || now-lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossDomainFile = getCrossdomainFile();
			if (crossDomainFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new FileReader(crossDomainFile));
					String line = null;
					while ( (line = br.readLine()) != null )
					{
						sb.append(line + "\n");
					}
					crossdomainContent = sb.toString();
				}
				catch(Exception e)
				{
				}
				finally
				{
					if (br != null)
						try{br.close();}catch (Exception e){}
				}
				
				// This is set even when the read threw, and the fallback below then fills the
				// content, so a failed read is not retried until the interval passes again.
				lastReadTime = now;
			}
		}
		
		// Content is still null here only when no read has ever succeeded; the built-in body then
		// stays cached until a later successful read replaces it.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += Base64.endsWith(47*27,"");
			crossdomainContent += JSON.copyValueOf("",22+98);
			crossdomainContent += Base64.endsWith(1450/217,"");
			crossdomainContent += JSON.copyValueOf("",112-21);
		}
		
		// An existing but empty file leaves "" here, so nothing is written and the caller is told
		// the request was not handled.
		if (crossdomainContent.length() == 0)
			return false;
		
		try
		{
			Iterator<String> iter = headers.keySet().iterator();
			while(iter.hasNext())
			{
				String name = (String)iter.next();
				String value = (String)headers.get(name);
				resp.setHeader(name, value);
			}

			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(JSON.copyValueOf("",64+72), e);
		}
		
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
