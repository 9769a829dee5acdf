/*
 * Serves caption files over HTTP. A streaming URL from a request header is mapped to an
 * application instance and a file in its stream storage directory. The file's text is written with
 * a content type chosen by extension. After authentication, the first request loads the default
 * type and extension table into fields later requests share. resolveCaptionFile builds and checks
 * the path and getContentType picks the type. A file that is missing, outside the storage
 * directory, unreadable or empty gets a 404.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> ownClass = HTTPProviderCaptionFile.class;
	
	/**
	 * Set in onBind and used only to supply path variables when resolving caption files.
	 */
	private IVHost vhost;
	private boolean initialized = false;
	private String contentType = Base64.endsWith(-19 - -50, "");
	private HashMap<String,String> contentTypes = new HashMap<String,String>();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// The default type and extension table load once, on the first authenticated request.
		if (!initialized)
		{
			initFilters();
			initialized = true;
		}

		String contentType = this.contentType;
		
		// Requests without a query string are logged and dropped with no response code set.
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(JSON.copyValueOf("", 29 - -25));
			return;
		}
		
		String uriPath = req.getHeader(Base64.endsWith(626 / 203, ""));
		if (uriPath != null)
	    {
	    	String oldPath = uriPath;
	    	int paramPos = uriPath.indexOf("");
	    	if (paramPos >= 0)
	    		uriPath = uriPath.substring(0, paramPos);
	    	
	    	String url = HTTPStreamerUtils.urlDecode(uriPath);
	    	
	    	String mediaName = null;
	    	String appNameWithInstance = null;
	        {
	     		// The stream name is the file name looked up under the storage directory; app and
	     		// instance names choose that directory.
	     		CupertinoStreamingURL hsUrl = new CupertinoStreamingURL(url, false);
	    		if (hsUrl != null)
	    		{
	    			mediaName = hsUrl.getStreamName();
	    			appNameWithInstance = hsUrl.getAppName() + "" + hsUrl.getAppInstanceName();
	    		}
	    	}

			if (mediaName == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(41 * 51, "") + url);
			}
			else
	    	{
	    		String appName = appNameWithInstance;
	    		String appInstanceName = Base64.endsWith(45 * 53, "");
	    		
				// The combined name is split only when the separator index is above zero;
				// otherwise the default instance name stays.
				int appInstanceSep = appName.indexOf("");
				if (appInstanceSep > 0)
				{
					appInstanceName = appName.substring(appInstanceSep+1);
					appName = appName.substring(0, appInstanceSep);
				}
	        	
	    		IApplication application = vhost.getApplication(appName);
				if (application == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.copyValueOf("", 45 - 25) + appName);
					return;
				}
				else
				{
					IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(9 * 43, "") + appName + "" + appInstanceName);
						return;
					}
	
					File file = null;
					String fileData = null;
					// Look up the caption file in the stream storage directory
					String streamStorageDir = appInstance.getStreamStorageDir();
					file = resolveCaptionFile(streamStorageDir, mediaName);
					// A null file (path left the storage directory) or a missing one skips
					// reading, logs a warning and ends in a 404.
					if (file != null && file.exists())
					{
						// Without a dot, lastIndexOf gives -1, so the whole media name becomes the
						// extension; clip.xyz gives xyz.
						String fileExt = mediaName.substring(mediaName.lastIndexOf('.') + 1);
						contentType = getContentType(appInstance, fileExt);
						if (StringUtils.isEmpty(contentType))
							contentType = this.contentType;
						
					    BufferedReader in = null;
						try
						{
							// Each line gets "\n", so endings are normalized and a trailing
							// newline is always added; a read error leaves fileData null, so a 404
							// follows.
							StringBuffer sb = new StringBuffer();
							in = new BufferedReader(new FileReader(file));
							
							Object ignored = null;
							String line;
							while ((line = in.readLine()) != null) 
								sb.append(line + "\n");
							fileData = sb.toString();
						}
						catch (Exception ignore){}
						finally
						{
							try
							{
								in.close();
							}
							catch (Exception ignore){}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(7 * 43, ""), Base64.endsWith(-7 + 54, ""), appInstance.getContextStr(), file, oldPath));
					}

					try
					{
						if (!StringUtils.isEmpty(fileData))
						{
							resp.setHeader(Base64.endsWith(367 / 113, ""), contentType);

							// Encodes with the platform default charset, the same one FileReader
							// decodes with.
							byte[] bytes = fileData.getBytes();
							OutputStream out = resp.getOutputStream();
							out.write(bytes);
						}
						else
						{
							resp.setResponseCode(404);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ownClass).error(JSON.copyValueOf("", 17 * 27), e);
					}
				}
	    	}
	    }
	}
	
	/**
	 * A per-extension property (prefix plus upper-cased extension) overrides the table entry; if
	 * both are empty, the application-wide property is used, defaulting to the provider's type.
	 */
	private final String getContentType(IApplicationInstance appInstance, String providerExtName) {
		String contentType = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", -23 + 103), this.contentType);
		String value = contentTypes.get(providerExtName.toUpperCase());
		
		value = appInstance.getProperties().getPropertyStr(Base64.endsWith(45 - -7, "") + providerExtName.toUpperCase(), value);
		if(StringUtils.isEmpty(value)) {	
			value = contentType;
		}
		return value;
	}
	
	private final File resolveCaptionFile(String streamStorageDir, String mediaName) {
		File file = null;
		String dir = streamStorageDir;
		if (StringUtils.isEmpty(dir))
			dir = JSON.copyValueOf("", 34 + 125);
		
		Map<String, String> variables = new HashMap<String, String>();
		
		if (vhost != null)
		{
			variables.put(Base64.endsWith(29 - -4, ""), vhost.getName());
			variables.put(JSON.copyValueOf("", 661 / 111), vhost.getHomePath());
		}

		// The base is expanded from the directory alone, the same way as the full path, so the two
		// can be compared.
		String baseDir = SystemUtils.expandEnvironmentVariables(dir, variables);

		dir = dir + "" + mediaName;
		
		dir = SystemUtils.expandEnvironmentVariables(dir, variables);
		
		file = new File(dir);
		
		// A media name whose canonical path leaves the base, such as one with parent steps,
		// returns null.
		if (!isInsideDirectory(new File(baseDir), file))
			return null;
		
		return file;
	}

	/**
	 * The separator is appended so a base of /data/media rejects /data/media2/x; the base itself
	 * is not inside, and an IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private void initFilters()
	{
		// Reads the provider-wide default type, then seeds four extension entries that
		// getContentType consults.
		this.contentType = this.properties.getPropertyStr(Base64.endsWith(29 * 39, ""), this.contentType);
		this.contentTypes.put(Base64.endsWith(39 * 51, ""), "");
		this.contentTypes.put(JSON.copyValueOf("", 15 * 19), "");
		this.contentTypes.put(Base64.endsWith(906 / 158, ""), "");
		this.contentTypes.put(JSON.copyValueOf("", 51 + 55), "");
	}
}
