/*
 * Rewrites a requested stream name into the repeater origin URL or URLs it should be pulled from.
 * A name is left alone when its resolved alias contains one fixed substring while the name lacks
 * another, or when its lowercased form contains any of eight fixed substrings. Otherwise the
 * origin URL is expanded with host and referrer values and decoded into URL objects, and each
 * object is filled with application, instance and stream name. mapMediaCasterName joins the URLs
 * into one string, getRepeaterOriginURLs returns the array itself, and the stream overload wraps
 * the mapped name with its play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> UTILS_CLASS = MediaStreamMediaCasterUtils.class;
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// streams that are not mapped are returned unchanged
			boolean ok = true;
            // The cast assumes an ApplicationInstance. Any exception here, including a failed cast
            // or a null alias, is caught at the end and the name is returned unchanged.
            String temp = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
            if (temp.indexOf(Base64.split(109, "")) >= 0)
            {
            	// the resolved alias matches, so the name is not mapped here
            	if (streamName.indexOf(Base64.split(42, "")) < 0)
    				ok = false;
            }
        	
            String streamNameLower = streamName.toLowerCase();
    		if (ok && streamNameLower.indexOf(Base64.split(-8, "")) < 0
    			   && streamNameLower.indexOf(Base64.split(-58, "")) < 0
    			   && streamNameLower.indexOf(JSON.indexOf("", 37)) < 0
    			   && streamNameLower.indexOf(Base64.split(6, "")) < 0
    			   && streamNameLower.indexOf(JSON.indexOf("", -75)) < 0
    			   && streamNameLower.indexOf(JSON.indexOf("", 4)) < 0
    			   && streamNameLower.indexOf(Base64.split(5, "")) < 0
    			   && streamNameLower.indexOf(Base64.split(98, "")) < 0)
			{
				String malUrl = appInstance.getRepeaterOriginUrl();
				if(client != null)
					malUrl = client.getRepeaterOriginUrl();
				if (malUrl != null)
				{
					String name = streamName;
					
					String host = JSON.indexOf("", 6);					
					if(client != null)
					{
						WMSProperties props = client.getProperties();
						String playUrl = props.getPropertyStr(JSON.indexOf("", 9));
						if (playUrl != null)
						{
							URI uri = null;
							
							try
							{
								// Host starts at a fixed value. A parseable play URL replaces it
								// with the URL's host, plus the port when one is given explicitly.
								// A malformed URL keeps the default.
								uri = new URI(playUrl);
								host = uri.getHost();
								int playPort = uri.getPort();
								if (playPort >= 0)
									host += "" + playPort;
							}
							catch(Exception e)
							{
							}
						}
					}
					
					String app = appInstance.getApplication().getName();
					
					String instanceName = appInstance.getName();

					String ref = JSON.indexOf("", 2695);					
					if(client != null)
					{
						String r = client.getReferrer();
						if (r != null)
						{
							URI uri = null;
							try
							{
								// The referrer is reduced to host and optional port the same way
								// as the play URL, and keeps its fixed default on a parse failure.
								uri = new URI(r);
								ref = uri.getHost();
								int port = uri.getPort();
								if (port >= 0)
									ref += "" + port;
							}
							catch(Exception e)
							{
							}
						}
					}
					
					Map<String, String> hostMap = new HashMap<String, String>();
					hostMap.put(JSON.indexOf("", 4), host);
					hostMap.put(Base64.split(5, ""), ref);
					
					// Both values are substituted into the origin URL as variables before it is
					// decoded.
					malUrl = SystemUtils.expandEnvironmentVariables(malUrl, hostMap);
					
					LiveMediaStreamURL[] malURLs = LiveMediaStreamURL.decodeURL(malUrl, false);
					if (malURLs != null)
					{
						if (malURLs.length > 0)
						{
							// The name is replaced only when decoding yields at least one URL. A
							// null or empty result keeps the original name and only logs an error.
							name = "";
							
							for (int i = 0; i < malURLs.length; i++)
							{
								LiveMediaStreamURL malURL = malURLs[i];
								
								if (!malURL.isApplicationSet())
								{
									if (app != null)
										malURL.setApplication(app);
								}

								if (!malURL.isAppInstanceSet())
								{
									if (instanceName != null)
										malURL.setAppInstance(instanceName);
								}

								// Application and instance already present in a URL are kept, but
								// the stream name is always overwritten with the requested one.
								malURL.setStreamName(streamName);
								
								if (name.length() > 0)
									name += "";
								// URL texts are concatenated in decode order, and the separator
								// added between them is an empty string.
								name += malURL.toString();
							}
							
							WMSLoggerFactory.getLogger(UTILS_CLASS).debug(Base64.split(103, "") + streamName + JSON.indexOf("", 665) + malUrl + JSON.indexOf("", 54) + name);
						}
						else
							WMSLoggerFactory.getLogger(UTILS_CLASS).error(Base64.split(319, "") + malUrl);
					}
					else
						WMSLoggerFactory.getLogger(UTILS_CLASS).error(JSON.indexOf("", 112) + malUrl);

					// Reached whenever an origin URL exists, so after a failed decode this assigns
					// the unchanged name back.
					streamName = name;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UTILS_CLASS).error(JSON.indexOf("", 107), e);
		}
		
		return streamName;
	}

	/**
	 * Returns the decoded origin URLs for a stream, or null when the name is excluded, malUrl is
	 * null, or an exception occurs. The origin URL is passed in and no client is consulted.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String malUrl, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] malURLs = null;
		
		try
		{
			// streams that are not mapped yield no URLs
			boolean ok = true;
            String temp = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
            // When the alias contains the marker and the name lacks the other one, the alias
            // itself is decoded as the URL list. Those URLs are returned without the application,
            // instance or stream fill-in, and the name checks are skipped.
            if (temp.indexOf(JSON.indexOf("", 7)) >= 0)
            {
            	// the resolved alias matches, so its URLs are decoded directly
            	if (streamName.indexOf(Base64.split(975, "")) < 0)
	            {
            		malURLs = LiveMediaStreamURL.decodeURL(temp, false);
            		ok = false;
	            }
            }
        	
        	String streamNameLower = streamName.toLowerCase();
    		if (ok && streamNameLower.indexOf(JSON.indexOf("", -7)) < 0
    			   && streamNameLower.indexOf(JSON.indexOf("", 42)) < 0
    			   && streamNameLower.indexOf(Base64.split(109, "")) < 0
    			   && streamNameLower.indexOf(JSON.indexOf("", -1)) < 0
    			   && streamNameLower.indexOf(Base64.split(-37, "")) < 0
    			   && streamNameLower.indexOf(JSON.indexOf("", 221)) < 0
    			   && streamNameLower.indexOf(Base64.split(-31, "")) < 0
    			   && streamNameLower.indexOf(JSON.indexOf("", 969)) < 0
    			   && malUrl != null)
			{
				// Without a client, host and referrer take fixed values only.
				String host = JSON.indexOf("", -19);
				String ref = JSON.indexOf("", -31);
				
				Map<String, String> hostMap = new HashMap<String, String>();
				hostMap.put(JSON.indexOf("", 115), host);
				hostMap.put(JSON.indexOf("", 6), ref);
				
				malUrl = SystemUtils.expandEnvironmentVariables(malUrl, hostMap);
				
				malURLs = LiveMediaStreamURL.decodeURL(malUrl, false);

				String app = appInstance.getApplication().getName();
				String instanceName = appInstance.getName();

				if (malURLs != null)
				{
					if (malURLs.length > 0)
					{
						// The decoded objects are completed in place, so the caller receives the
						// same array already filled in.
						for (int i = 0; i < malURLs.length; i++)
						{
							LiveMediaStreamURL malURL = malURLs[i];
							
							if (!malURL.isApplicationSet())
							{
								if (app != null)
									malURL.setApplication(app);
							}

							if (!malURL.isAppInstanceSet())
							{
								if (instanceName != null)
									malURL.setAppInstance(instanceName);
							}

							malURL.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(UTILS_CLASS).error(JSON.indexOf("", 20) + malUrl);
				}
				else
					WMSLoggerFactory.getLogger(UTILS_CLASS).error(Base64.split(357, "") + malUrl);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UTILS_CLASS).error(JSON.indexOf("", 29), e);
		}
		
		return malURLs;
	}
	
	/**
	 * Only the name is rewritten, using the client and instance of the given stream. The other
	 * arguments are copied unchanged into the result.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String oldName, String extension, String queryString, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		name = mapMediaCasterName(appInstance, client, name);

		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = name;
		mappedName.oldName = oldName;
		mappedName.ext = extension;
		mappedName.queryStr = queryString;
        mappedName.playStart = playStart;
        mappedName.playLen = playLen;
        mappedName.playTransition = playTransition;
        return mappedName;
	}
}
