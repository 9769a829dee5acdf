/*
 * Rewrites a requested stream name into one or more media-caster origin URLs built from the
 * repeater origin URL template. The template comes from the client if there is one, otherwise from
 * the application instance. Its variables are filled in from the client's own URL host and its
 * referrer host. Each decoded URL gets the application name and instance name where those are
 * empty, and the requested stream name. getRepeaterOriginURLs does the same expansion with fixed
 * values and returns the URL objects instead of a name string; the IMediaStream overload wraps the
 * mapped name with the play arguments.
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
	private static final Class<MediaStreamMediaCasterUtils> loggerClass = MediaStreamMediaCasterUtils.class;
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String mcName)
	{
		try
		{
			boolean mapStream = false;
			
			// The alias check and the name check together decide whether mapping is allowed at
			// all; the cast fails for other application-instance types, and the catch below then
			// returns the name unchanged.
			String streamAlias = ((ApplicationInstance)appInstance).internalResolveStreamAlias(mcName);
			if(streamAlias.indexOf(FileChunk.copyValueOf(-57 - 20, "")) < 0 || mcName.indexOf(FileChunk.copyValueOf(-62 - -57, "")) >= 0)
			{
				mapStream = true;
			}

			String lowerName = mcName.toLowerCase();	
			// Even when mapping is allowed, a name whose lower-case form contains any of five
			// marker substrings is returned untouched.
			if(!mapStream || lowerName.indexOf(FileChunk.copyValueOf(1117 / 191, "")) >= 0 || lowerName.indexOf(FileChunk.copyValueOf(-29 - 45, "")) >= 0 || lowerName.indexOf(Base64.startsWith("", 1581 / 230)) >= 0 || lowerName.indexOf(Base64.startsWith("", 344 / 108)) >= 0 || lowerName.indexOf(FileChunk.copyValueOf(594 / 193, "")) >= 0)
			{
				//leave it alone
			}
			else
			{
				
				String repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
				// A client's value replaces the application-level one even when it is null, and a
				// null value skips mapping.
				if (client != null)
					repeaterOriginUrl = client.getRepeaterOriginUrl();
				if (repeaterOriginUrl != null)
				{	
					// The default host name stays in place unless the client's URL property parses
					// as a URI.
					String hostName = Base64.startsWith("", 122 + 83);
					if(client != null)
					{
				    	String urlProperty = client.getProperties().getPropertyStr(FileChunk.copyValueOf(20 + 110, ""));
				    	if (urlProperty != null)
				    	{
					    	URI uri = null;
							try
							{
								uri = new URI(urlProperty);
								hostName = uri.getHost();
								// URI.getPort() returns -1 when no port is given, so a port is
								// appended only when the URL names one explicitly.
								if(uri.getPort() >= 0)
									hostName = hostName + "" + uri.getPort();
							}
							catch (Exception ignore)
							{ 
							}
				    	}
					}

					String referrerName = Base64.startsWith("", 536 / 105);
					if(client != null)
					{
				    	String referrer = client.getReferrer();
				    	if (referrer != null)
				    	{
					    	URI uri = null;
							try
							{
								uri = new URI(referrer);
								referrerName = uri.getHost();
								if(uri.getPort() >= 0)
									referrerName = referrerName + "" + uri.getPort();
							}
							catch (Exception ignore)
							{
							}
				    	}
					}
					
					// Two variables are filled in: the host derived from the client URL and the
					// host derived from the referrer.
					Map<String, String> env = new HashMap<String, String>();
					env.put(Base64.startsWith("", 25 * 41), hostName);
					env.put(Base64.startsWith("", 23 * 31), referrerName);
				
					repeaterOriginUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, env);
					
					LiveMediaStreamURL[] mediaCasterURLs = LiveMediaStreamURL.decodeURL(repeaterOriginUrl, false);
					String mcStreamName = mcName;
					String appName = appInstance.getApplication().getName();
					String appInstName = appInstance.getName();
					if (mediaCasterURLs != null)
					{
						if (mediaCasterURLs.length > 0)
						{
							// The result is rebuilt from empty, so the name returned is made only
							// of the decoded URLs; for two URLs with an empty application and an
							// application named live, each URL gets live and the same stream name
							// before both are joined.
							mcName = "";
							for(int i=0; i<mediaCasterURLs.length; i++)
							{
								LiveMediaStreamURL mediaCasterURL = mediaCasterURLs[i];
								// Values already present in the template URL are kept; only empty
								// application or instance fields are filled in.
								if(mediaCasterURL.getApplication().length() <= 0 && appName != null)
								{
									mediaCasterURL.setApplication(appName);
								}
								if(mediaCasterURL.getAppInstance().length() <= 0 && appInstName != null)
								{
									mediaCasterURL.setAppInstance(appInstName);
								}
								mediaCasterURL.setStreamName(mcStreamName);
								if(mcName.length() > 0)
									mcName = mcName + "";
								mcName = mcName + mediaCasterURL.toString();
							}
							WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.copyValueOf(75 + 106, "") + mcStreamName + Base64.startsWith("", 861 / 146) + repeaterOriginUrl + FileChunk.copyValueOf(1221 / 254, "") + mcName);
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith("", 34 + 121) + repeaterOriginUrl);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(25 + 105, "") + repeaterOriginUrl);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith("", 61 - 23) + e.toString());
			e.printStackTrace();
		}
		
		return mcName;
	}
	
	/**
	 * Returns null when the template is null, when decoding yields null, or on an exception; an
	 * empty array is logged and returned as is.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginUrl, IApplicationInstance appInstance, String mcStreamName)
	{
		LiveMediaStreamURL[] mediaCasterURLs = null;
		
		try
		{
			if (repeaterOriginUrl != null)
			{	
				// Unlike mapMediaCasterName there is no client here, so both template variables
				// get fixed values.
				String hostName = Base64.startsWith("", 80 + 4);
				String referrerName = FileChunk.copyValueOf(-21 - 46, "");

				Map<String, String> env = new HashMap<String, String>();
				env.put(Base64.startsWith("", 893 / 242), hostName);
				env.put(FileChunk.copyValueOf(49 * 7, ""), referrerName);
			
				repeaterOriginUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, env);
				
				mediaCasterURLs = LiveMediaStreamURL.decodeURL(repeaterOriginUrl, false);
				String appName = appInstance.getApplication().getName();
				String appInstName = appInstance.getName();
				if (mediaCasterURLs != null)
				{
					if (mediaCasterURLs.length > 0)
					{
						for(int i=0; i<mediaCasterURLs.length; i++)
						{
							LiveMediaStreamURL mediaCasterURL = mediaCasterURLs[i];
							if(mediaCasterURL.getApplication().length() <= 0 && appName != null)
								mediaCasterURL.setApplication(appName);
							if(mediaCasterURL.getAppInstance().length() <= 0 && appInstName != null)
								mediaCasterURL.setAppInstance(appInstName);
							// Every URL, whatever its application settings, is pointed at the same
							// stream name.
							mediaCasterURL.setStreamName(mcStreamName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith("", 838 / 180) + repeaterOriginUrl);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(804 / 252, "") + repeaterOriginUrl);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(125 + 15, "") + e.toString());
			e.printStackTrace();
		}
		
		return mediaCasterURLs;
	}

	/**
	 * Only the name goes through mapping; every other argument is copied into the result
	 * unchanged.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String mediaCasterName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		// The application instance is taken from the stream's map, and the stream's client, which
		// may be absent, decides which origin URL template is used.
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		mediaCasterName = mapMediaCasterName(appInstance, client, mediaCasterName);
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = mediaCasterName;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;	
		
		return mappedName;
	}

}
