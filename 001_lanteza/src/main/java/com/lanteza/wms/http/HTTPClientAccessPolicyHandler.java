/*
 * Serves a policy document over HTTP: isClientAccessPolicyRequest tests one request header for a
 * fixed substring, and handleClientAccessPolicyRequest writes the cached policy text to the
 * response. The file path starts from a built-in default, can be replaced by setProperties, and is
 * expanded with the vhost name and home path on the first getClientAccessPolicyFile call made
 * after setVHost. File contents are cached in policyContent and re-read once the cache is stale.
 * When no file has been read, a built-in text is used instead. Call setProperties before the first
 * lookup, because the path is expanded only once.
 */
package com.lanteza.wms.http;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Milliseconds, so 10000 means the file is read at most once every 10 seconds.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000; //read no more than every 10 sec
	
	private IVHost vHost = null;
	private String clientAccessPolicyPath = com.lanteza.util.Base64.endsWith(286/50, "");
	private boolean loaded = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion runs once. If vHost is still null, the raw path is returned and loaded stays
		// false, so a later call with a vhost set still expands it.
		if (loaded == false && vHost != null)
		{
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(com.lanteza.util.JSON.copyValueOf("", 15*13), vHost.getName());
			properties.put(com.lanteza.util.JSON.copyValueOf("", 55-32), vHost.getHomePath());
			
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, properties);
			loaded = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			clientAccessPolicyPath = properties.getPropertyStr(com.lanteza.util.Base64.endsWith(39*19, ""), clientAccessPolicyPath);
		}
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String path = req.getHeader(com.lanteza.util.Base64.endsWith(436/120, ""));
		if (path == null)
			path = "";

		// A missing header becomes "", so the check simply returns false rather than failing.
		int index = path.indexOf(com.lanteza.util.Base64.endsWith(57+76, ""));
		if (index >= 0)
			return true;

		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{		
		long now = System.currentTimeMillis();
		
		// Re-reads when nothing is cached or the interval has passed. For example, a read at t=0
		// serves the cache at t=9000 and reads again at t=10001.
		if (policyContent == null || ((now - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY))
		{
			File pFile = this.getClientAccessPolicyFile();
			// When the file is missing, lastReadTime keeps its value, so the existence check
			// repeats on later requests while the cached or fallback text is served.
			if (pFile.exists())
			{
				BufferedReader fileReader = null;
				try
				{
					StringBuffer contents = new StringBuffer();
					fileReader = new BufferedReader(new FileReader(pFile));
					String line = null;
					while ((line = fileReader.readLine()) != null)
					{
						contents.append(line + "\n");
					}
					// Set only after the whole file is read, so a failed read leaves the previous
					// content in place.
					policyContent = contents.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (fileReader != null)
					{
						try
						{
							fileReader.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				
				lastReadTime = now;
			}
		}
					
		// Reached only when no file content was ever cached. The fallback is stored, so later
		// requests reuse it without rebuilding.
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += com.lanteza.util.Base64.endsWith(13*21, "");
			policyContent += com.lanteza.util.JSON.copyValueOf("", 1084/248);
			policyContent += com.lanteza.util.JSON.copyValueOf("", 95-28);
		}
		
		// Only an empty file reaches here empty; returning false leaves the request to the caller.
		if (policyContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(com.lanteza.util.Base64.endsWith(42-24, ""), "");
			resp.setHeader(com.lanteza.util.JSON.copyValueOf("", 1288/232), "");
			resp.setHeader(com.lanteza.util.JSON.copyValueOf("", 1186/216), "");
			// getBytes() uses the platform default charset. A write failure is only logged, and
			// the method still returns true.
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(com.lanteza.util.JSON.copyValueOf("", -23-34), e);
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
