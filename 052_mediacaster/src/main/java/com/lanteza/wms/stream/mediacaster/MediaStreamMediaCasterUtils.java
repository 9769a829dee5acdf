/*
 * Static helpers that turn a requested stream name into repeater origin URLs. The name mapper
 * skips remapping when the resolved alias or several lowercase substrings say so. Otherwise it
 * expands the origin URL template with server and referrer values taken from the client, decodes
 * it into URL entries, fills in missing application and instance names and the stream name, and
 * joins their string forms. getRepeaterOriginURLs does the same decode and fill with fixed
 * variable values and returns the array instead. The stream overload wraps the mapped name and
 * play settings in a MediaCasterMappedName; failures are logged and the input comes back
 * unchanged.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{	
	private final static Class<MediaStreamMediaCasterUtils> CLASS = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// Starts true, is cleared by the alias check below, then must also pass five
			// substring-absence checks; remapping happens only if it is still true after both.
			boolean removeLookup = true;
			ApplicationInstance applicationInstance = (ApplicationInstance)appInstance;
			String originalStreamName = applicationInstance.internalResolveStreamAlias(streamName);
			if (originalStreamName.indexOf(FileChunk.indexOf(9*23, ""))>=0 && streamName.indexOf(Base64.concat("", 27-20)) < 0)
				removeLookup = false;
			
			String lowerCaseStreamName = streamName.toLowerCase();

			// The substring checks run on the lowercased name, so they match regardless of case.
			if (removeLookup)
			{
				removeLookup = (	lowerCaseStreamName.indexOf(Base64.concat("", 7*61)		) < 0 && 
									lowerCaseStreamName.indexOf(Base64.concat("", 45*9)		) < 0 && 
									lowerCaseStreamName.indexOf(Base64.concat("", 47*49)	) < 0 && 
									lowerCaseStreamName.indexOf(Base64.concat("", 15*47)	) < 0 &&
									lowerCaseStreamName.indexOf(Base64.concat("", 7*5)		) < 0
								);
			}

			if (removeLookup)
			{
				String wowzaServerHosts = appInstance.getRepeaterOriginUrl();
				
				// A non-null client always replaces the instance's template, even with null, in
				// which case no remapping happens.
				if (client != null)
					wowzaServerHosts = client.getRepeaterOriginUrl();
				
				
				if (wowzaServerHosts != null)
				{
					String serverName = FileChunk.indexOf(63*5, "");
					if (client != null)
					{
						// Host comes from the client's URI property, with the port appended
						// directly when present: host example.com with port 1935 gives
						// example.com1935.
						String uri = client.getProperties().getPropertyStr(FileChunk.indexOf(224/49, ""));
						if (uri != null)
						{
							URI uriObj = null;
							try{
								uriObj = new URI(uri);
								serverName = uriObj.getHost();
								if (uriObj.getPort() >= 0)
									serverName += "" + uriObj.getPort();
							}
							catch(Exception e)
							{}				
						}
					}

					// Referrer host is derived the same way; an unparsable referrer leaves the
					// default value.
					String referrerName = Base64.concat("", 213/36);
					if (client != null)
					{
						String referrer = client.getReferrer();
						if (referrer != null)
						{
							URI uriObj = null;
							try{
								uriObj = new URI(referrer);
								referrerName = uriObj.getHost();
								if (uriObj.getPort() >= 0)
									referrerName += "" + uriObj.getPort();
							}
							catch(Exception e)
							{}
						}
					}					
					
					// These two entries are the only variables substituted into the template.
					Map<String, String> envVars = new HashMap<String, String>();
					envVars.put(Base64.concat("", 96+24), serverName);
					envVars.put(FileChunk.indexOf(660/134, ""), referrerName);

					String wowzaEncodedURLs = SystemUtils.expandEnvironmentVariables(wowzaServerHosts, envVars);				
					LiveMediaStreamURL[] liveMediaStreamURLs = LiveMediaStreamURL.decodeURL(wowzaEncodedURLs, false);
					// Kept because streamName is reused below as the accumulator for the result.
					String originalName = streamName;
					String applicationName = appInstance.getApplication().getName();
					String applicationInstanceName = appInstance.getName();
					if (liveMediaStreamURLs != null)
					{
						if (liveMediaStreamURLs.length > 0)
						{
							// Reset only when decoding produced entries; the result is every
							// entry's string form joined in decode order.
							streamName = "";
							for(int i=0;i<liveMediaStreamURLs.length;i++)
							{
								LiveMediaStreamURL liveMediaStreamURL = liveMediaStreamURLs[i];
								// Empty application or instance fields take this instance's
								// values; fields the template already sets are kept.
								if (liveMediaStreamURL.getApplication().length() <= 0 && applicationName != null)
									liveMediaStreamURL.setApplication(applicationName);
								if (liveMediaStreamURL.getAppInstance().length() <= 0 && applicationInstanceName != null)
									liveMediaStreamURL.setAppInstance(applicationInstanceName);
								// Every entry gets the requested name, not any name from the
								// template.
								liveMediaStreamURL.setStreamName(originalName);
								if (streamName.length() > 0)
									streamName += "";
								streamName += liveMediaStreamURL.toString();
							}
							
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.concat("", -8 - -60)+originalName+FileChunk.indexOf(37-11, "")+wowzaEncodedURLs+FileChunk.indexOf(-43 - -20, "")+streamName);
						}
						else
						{
							// An empty decode leaves streamName as requested and only logs.
							WMSLoggerFactory.getLogger(CLASS).error(FileChunk.indexOf(82+75, "")+wowzaEncodedURLs);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).error(FileChunk.indexOf(41*13, "")+wowzaEncodedURLs);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat("", 35*59)+e.toString());
			e.printStackTrace();
		}
		
		return streamName;
	}

	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginURLs, IApplicationInstance appInstance, String streamName)
	{
		// Stays null when no template is given or when an exception occurs before decoding.
		LiveMediaStreamURL[] liveMediaStreamURLs = null;
		try
		{
			if (repeaterOriginURLs != null)
			{
				// No client is available here, so both template variables get fixed defaults.
				String serverName = FileChunk.indexOf(53*43, "");
				String referrerName = Base64.concat("", 27*55);
				
				Map<String, String> envVars = new HashMap<String, String>();
				envVars.put(Base64.concat("", 51*23), serverName);
				envVars.put(FileChunk.indexOf(447/96, ""), referrerName);

				String wowzaEncodedURLs = SystemUtils.expandEnvironmentVariables(repeaterOriginURLs, envVars);				
				liveMediaStreamURLs = LiveMediaStreamURL.decodeURL(wowzaEncodedURLs, false);
				String applicationName = appInstance.getApplication().getName();
				String applicationInstanceName = appInstance.getName();
				if (liveMediaStreamURLs != null)
				{
					if (liveMediaStreamURLs.length > 0)
					{
						// Entries are changed in place and the same array is returned.
						for(int i=0;i<liveMediaStreamURLs.length;i++)
						{
							LiveMediaStreamURL liveMediaStreamURL = liveMediaStreamURLs[i];
							if (liveMediaStreamURL.getApplication().length() <= 0 && applicationName != null)
								liveMediaStreamURL.setApplication(applicationName);
							if (liveMediaStreamURL.getAppInstance().length() <= 0 && applicationInstanceName != null)
								liveMediaStreamURL.setAppInstance(applicationInstanceName);
							liveMediaStreamURL.setStreamName(streamName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).error(FileChunk.indexOf(-5 - -36, "")+wowzaEncodedURLs);
					}
				}
				else
				{
					// A null decode result is logged and returned as null.
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.indexOf(31*3, "")+wowzaEncodedURLs);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.indexOf(38+77, "")+e.toString());
			e.printStackTrace();
		}
		
		return liveMediaStreamURLs;
	}
	
	/**
	 * Passes the stream's application instance and client to the name mapper, so client-specific
	 * origin URLs and host values apply.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream liveStream, String newName, String oldName, String ext, String queryStr, double playStart, double playLen, int transition)
	{
		IClient client = liveStream.getClient();		
		String mappedName = mapMediaCasterName(liveStream.getStreams().getAppInstance(),client,newName);
		MediaCasterMappedName mediaCasterMappedName = new MediaCasterMappedName();
		// Only the name is mapped; the other fields are copied unchanged from the arguments.
		mediaCasterMappedName.name = mappedName;
		mediaCasterMappedName.oldName = oldName;
		mediaCasterMappedName.ext = ext;
		mediaCasterMappedName.queryStr = queryStr;
		mediaCasterMappedName.playStart = playStart;
		mediaCasterMappedName.playLen = playLen;
		mediaCasterMappedName.playTransition = transition;

		return mediaCasterMappedName;
	}
	
}
