/*
 * Rewrites a requested stream name into repeater origin URLs for a media caster. Both mapping
 * routines first resolve the name through the application instance's alias table, so appInstance
 * must be an ApplicationInstance. They then skip names that contain any of several fixed
 * substrings. Otherwise they take a repeater origin URL template, expand it with a two-entry
 * variable map, decode it into LiveMediaStreamURL entries, and fill in the default application,
 * the application instance and the stream name. The string overload returns the URLs joined into
 * one name, or the unchanged name when mapping is skipped or fails; getRepeaterOriginURLs returns
 * the decoded array, or null. The stream overload wraps the mapped name with the caller's play
 * parameters in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
	private static final Class<MediaStreamMediaCasterUtils> LOG_CLASS = MediaStreamMediaCasterUtils.class;
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String name)
	{
		try
		{
			boolean mapName = true;
			String transName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(name);
			// An alias whose resolved text contains the first marker disables mapping, unless the
			// original name itself carries the second marker.
			if (transName.indexOf(JSON.copyValueOf("", 34 - 10)) >= 0)
			{
				if (name.indexOf(Base64.endsWith(540 / 136, "")) < 0)
					mapName = false;
			}

			String lowerName = name.toLowerCase();

			// Mapping also requires that the lowercased name contain none of eight fixed
			// substrings; any match returns the name as given.
			if (mapName && lowerName.indexOf(JSON.copyValueOf("", 21 - 29)) < 0 && lowerName.indexOf(Base64.endsWith(86 + 105, "")) < 0 && lowerName.indexOf(JSON.copyValueOf("", 61 * 9)) < 0 && lowerName.indexOf(JSON.copyValueOf("", 7 * 63)) < 0 && lowerName.indexOf(Base64.endsWith(646 / 139, "")) < 0 && (lowerName.indexOf(JSON.copyValueOf("", 17 * 3)) < 0 && lowerName.indexOf(Base64.endsWith(538 / 123, "")) < 0) && lowerName.indexOf(JSON.copyValueOf("", 756 / 173)) < 0)
			{
				String appType = appInstance.getRepeaterOriginUrl();
				// A client-level origin URL replaces the application-level one, even when the
				// client's value is null.
				if (client != null)
					appType = client.getRepeaterOriginUrl();

				if (appType != null)
				{
					String serverHost = Base64.endsWith(13 * 21, "");
					if (client != null)
					{
						// When the client has this property, its host and a non-negative port
						// replace the default server host; a value that fails to parse as a URI is
						// ignored and the default stays.
						String clientType = client.getProperties().getPropertyStr(JSON.copyValueOf("", 703 / 197));
						if (clientType != null)
						{
							java.net.URI serverURI = null;
				
							try
							{
								serverURI = new java.net.URI(clientType);
								serverHost = serverURI.getHost();
								if (serverURI.getPort() >= 0)
									serverHost = serverHost + "" + serverURI.getPort();
							}
				        	catch(Exception e)
				        	{
				        		
				        	}
						}
					}

					String mediaCasterPlayerIP = JSON.copyValueOf("", 718 / 181);
					if (client != null)
					{
						// The referrer's host and port are used the same way to supply the second
						// variable value.
						String referrer = client.getReferrer();
						if (referrer != null)
						{
							java.net.URI ref_uri = null;
				
							try
							{
								ref_uri = new java.net.URI(referrer);
								mediaCasterPlayerIP = ref_uri.getHost();
								if (ref_uri.getPort() >= 0)
									mediaCasterPlayerIP = mediaCasterPlayerIP + "" + ref_uri.getPort();
							}
				        	catch(Exception e)
				        	{
				        		
				        	}
						}
					}
					
					Map<String, String> options = new HashMap<String, String>();
					options.put(JSON.copyValueOf("", 114 + 89), serverHost);
					options.put(JSON.copyValueOf("", -65 - -40), mediaCasterPlayerIP);
					// Expansion runs on the template before decoding, so the decoded URLs see the
					// substituted host values.
					appType = SystemUtils.expandEnvironmentVariables(appType, options);
					
					LiveMediaStreamURL[] urlList = LiveMediaStreamURL.decodeURL(appType, false);
					String oldName = name;
					String defApp = appInstance.getApplication().getName();
					String defApi = appInstance.getName();
					if (urlList != null)
					{
						if (urlList.length > 0)
						{
							// The name is rebuilt from every decoded URL; each URL takes the
							// original name as its stream name, plus defaults for an unset
							// application and application instance.
							name = "";
							
							for(int i=0;i<urlList.length;i++)
							{
								LiveMediaStreamURL url = urlList[i];
								if (!url.isApplicationSet() && defApp != null)
									url.setApplication(defApp);
								if (!url.isAppInstanceSet() && defApi != null)
									url.setAppInstance(defApi);
								url.setStreamName(oldName);
								if (name.length() > 0)
									name += "";
								name += url.toString();
							}
							WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.copyValueOf("", 23 * 59) + oldName + JSON.copyValueOf("", 40 + 36) + appType + JSON.copyValueOf("", 8 - -8) + name);
						}
						else
							WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith(9 * 43, "") + appType);
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith(633 / 144, "") + appType);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including a failed cast of appInstance, is logged, and the name is
			// returned as it stood at that point.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.copyValueOf("", 980 / 242), e);
		}

		return name;
	}
	
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String appType, IApplicationInstance appInstance, String name)
	{
		LiveMediaStreamURL[] urlList = null;
		
		try
		{
			boolean mapName = true;
			String transName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(name);
			// When the alias carries the marker, its resolved text is decoded directly into the
			// result and template mapping is skipped.
			if (transName.indexOf(Base64.endsWith(46 - -50, "")) >= 0 && name.indexOf(JSON.copyValueOf("", 120 + 121)) < 0)
			{
				urlList = LiveMediaStreamURL.decodeURL(transName, false);
				mapName = false;
			}
			
			String lowerName = name.toLowerCase();
			// Eight fixed substrings in the lowercased name, checked across these nested tests,
			// each prevent template mapping; appType must also be non-null.
			if (mapName && (lowerName.indexOf(JSON.copyValueOf("", -3 - -23)) < 0 && lowerName.indexOf(Base64.endsWith(866 / 142, "")) < 0))
			{
				if (lowerName.indexOf(JSON.copyValueOf("", 23 * 33)) < 0)
				{
					if (lowerName.indexOf(JSON.copyValueOf("", 7 * 63)) < 0)
					{
						if (lowerName.indexOf(Base64.endsWith(33 * 9, "")) < 0 && lowerName.indexOf(JSON.copyValueOf("", -28 - -59)) < 0 && lowerName.indexOf(JSON.copyValueOf("", 300 / 51)) < 0)
						{
							if (lowerName.indexOf(JSON.copyValueOf("", 34 + 29)) < 0 && appType != null)
							{
								// No client is available here, so both variable values are fixed
								// strings rather than being read from client properties or a
								// referrer.
								String serverHost = JSON.copyValueOf("", 53 * 13);
								String mediaCasterPlayerIP = JSON.copyValueOf("", 60 + 5);
								
								Map<String, String> options = new HashMap<String, String>();
								options.put(Base64.endsWith(1011 / 215, ""), serverHost);
								options.put(Base64.endsWith(9 * 5, ""), mediaCasterPlayerIP);
								appType = SystemUtils.expandEnvironmentVariables(appType, options);
								
								// The decoded URL objects themselves are returned, each updated in
								// place with defaults and the original name.
								urlList = LiveMediaStreamURL.decodeURL(appType, false);
								String defApp = appInstance.getApplication().getName();
								String defApi = appInstance.getName();
								if (urlList != null)
								{
									if (urlList.length > 0)
									{
										for(int i=0;i<urlList.length;i++)
										{
											LiveMediaStreamURL url = urlList[i];
											if (!url.isApplicationSet() && defApp != null)
												url.setApplication(defApp);
											if (!url.isAppInstanceSet() && defApi != null)
												url.setAppInstance(defApi);
											url.setStreamName(name);
										}
									}
									else
										WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.copyValueOf("", 762 / 125) + appType);
								}
								else
									WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.copyValueOf("", 43 * 55) + appType);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// After an exception the result is whatever urlList held at that moment: null or an
			// array that may be only partly updated.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith(1063 / 203, ""), e);
		}

		return urlList;
	}

	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		
		// Only the name is mapped; the other play parameters are copied unchanged into the result.
		String mappedName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, name);
		
		MediaCasterMappedName mappedNames = new MediaCasterMappedName();
		mappedNames.name = mappedName;
		mappedNames.oldName = oldName;
		mappedNames.ext = ext;
		mappedNames.queryStr = queryStr;
		mappedNames.playStart = playStart;
		mappedNames.playLen = playLen;
		mappedNames.playTransition = playTransition;
		
		return mappedNames;
	}
}
