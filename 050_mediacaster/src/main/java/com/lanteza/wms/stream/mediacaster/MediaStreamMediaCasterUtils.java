/*
 * Rewrites a requested stream name into origin source URLs when an application repeats streams
 * from an origin. The name-based mapper resolves aliases and skips names that contain any of
 * several fixed markers. It then takes the repeater origin URL from the client when one is
 * present, otherwise from the application instance. It expands host and referrer macros in that
 * URL, decodes the result into URL entries, fills in default application and instance names plus
 * the stream name, and joins the entries into the new name. getRepeaterOriginURLs screens names
 * the same way against a longer marker list, but it decodes a given template with fixed macro
 * values and returns the entries. The stream overload maps the name and packs it with the play
 * arguments.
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
	private static final Class<MediaStreamMediaCasterUtils> thisClass = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String name)
	{
		try
		{
			// skip the origin lookup when the stream alias already resolves the name
			boolean lookupProducerURL = true;
			// The cast needs an ApplicationInstance; any other type throws, the catch below logs
			// the error, and the name comes back unchanged.
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(name);
			if (resolvedName.indexOf(Base64.indexOf(53 + 65, "")) >= 0)
			{
				if (name.indexOf(JSON.subSequence("", 63 + 113)) < 0)
					lookupProducerURL = false;
			}
			
			String nameLC = name.toLowerCase();
			
			// Together with the two nested checks, a lowercased name containing any of the seven
			// markers is returned as given.
			if (lookupProducerURL && nameLC.indexOf(JSON.subSequence("", 3 * 63)) < 0 && nameLC.indexOf(JSON.subSequence("", 65 + 80)) < 0 && nameLC.indexOf(Base64.indexOf(12 - 30, "")) < 0)
			{
				if (nameLC.indexOf(JSON.subSequence("", 23 * 59)) < 0 && nameLC.indexOf(Base64.indexOf(1401 / 247, "")) < 0 && nameLC.indexOf(JSON.subSequence("", 690 / 160)) < 0)
				{
					if (nameLC.indexOf(Base64.indexOf(1682 / 244, "")) < 0 && nameLC.indexOf(JSON.subSequence("", 776 / 229)) < 0)
					{
						String repeaterOriginURL = appInstance.getRepeaterOriginUrl();

						// A present client always overrides the instance value, even when the
						// client's URL is null, which then skips the rewrite.
						if (client != null)
							repeaterOriginURL = client.getRepeaterOriginUrl();

						if (repeaterOriginURL != null)
						{
							// Default host macro value, kept when there is no client, no session
							// property, or the property does not parse as a URI.
							String targetHost = Base64.indexOf(176 / 33, "");
							if (client != null)
							{
								String targetSession = client.getProperties().getPropertyStr(JSON.subSequence("", 12 + 15));
								if (targetSession != null)
								{
									URI uri = null;
									try
									{
										uri = new URI(targetSession);
										targetHost = uri.getHost();
										if (uri.getPort() >= 0)
											targetHost += "" + uri.getPort();
									}
									catch (Exception e)
									{
									}
								}
							}

							String referrerHost = Base64.indexOf(-51 - -45, "");
							if (client != null)
							{
								// The referrer is parsed like the session property, and parse
								// failures leave the default referrer host in place.
								String referrer = client.getReferrer();
								if (referrer != null)
								{
									URI uri = null;
									try
									{
										uri = new URI(referrer);
										referrerHost = uri.getHost();
										if (uri.getPort() >= 0)
											referrerHost += "" + uri.getPort();
									}
									catch (Exception e)
									{
									}
								}
							}

							Map<String, String> macroMap = new HashMap<String, String>();
							macroMap.put(Base64.indexOf(-14 - 59, ""), targetHost);
							macroMap.put(JSON.subSequence("", 10 + 38), referrerHost);
							
							// Both macros are substituted into the origin URL template before
							// decoding, so one template can point at a different host for each
							// client.
							String repeaterOriginURLExt = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, macroMap);

							LiveMediaStreamURL[] mediaStreamURLs = LiveMediaStreamURL.decodeURL(repeaterOriginURLExt, false);

							String publishedName = name; 
							String newPublishedName = "";

							String defaultApplicationName = appInstance.getApplication().getName();
							String defaultApplicationInstanceName = appInstance.getName();

							// A null decode result and an empty array are each only logged, and
							// the requested name is then returned unchanged.
							if (mediaStreamURLs == null)
								WMSLoggerFactory.getLogger(thisClass).error(JSON.subSequence("", 17 * 31) + repeaterOriginURLExt);
							else if (mediaStreamURLs.length > 0)
							{
								for (int i = 0; i < mediaStreamURLs.length; i++)
								{
									LiveMediaStreamURL mediaStreamURL = mediaStreamURLs[i];
									if (!mediaStreamURL.isApplicationSet() && defaultApplicationName != null)
										mediaStreamURL.setApplication(defaultApplicationName);
									if (!mediaStreamURL.isAppInstanceSet() && defaultApplicationInstanceName != null)
										mediaStreamURL.setAppInstance(defaultApplicationInstanceName);

									// Every entry gets the requested name, not the alias-resolved
									// one.
									mediaStreamURL.setStreamName(publishedName);

									// With several origins, the entries' string forms are appended
									// in decode order to build the replacement name.
									if (newPublishedName.length() > 0)
										newPublishedName += "";

									newPublishedName += mediaStreamURL.toString();
								}

								WMSLoggerFactory.getLogger(thisClass).debug(Base64.indexOf(918 / 163, "") + publishedName + Base64.indexOf(-65 - -13, "") + repeaterOriginURLExt + Base64.indexOf(57 * 35, "") + newPublishedName);
								// The only place the name is replaced; every other path returns
								// the original argument.
								name = newPublishedName;
							}
							else
							{
								WMSLoggerFactory.getLogger(thisClass).error(Base64.indexOf(-8 - 13, "") + repeaterOriginURLExt);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.subSequence("", 1356 / 247), e);
		}
		
		return name;
	}

	/**
	 * Returns null when the name is screened out, when propSDP is null, or when decoding fails. In
	 * the alias case it returns the decoded resolved name without filling in defaults.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String propSDP, IApplicationInstance appInstance, String name)
	{
		LiveMediaStreamURL[] mediaStreamURLs = null;
		try
		{
			// use the alias-resolved name directly when it already holds the source
			boolean lookupProducerURL = true;
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(name);
			if (resolvedName.indexOf(Base64.indexOf(711 / 106, "")) >= 0)
			{
				if (name.indexOf(JSON.subSequence("", 18 - 13)) < 0)
				{
					lookupProducerURL = false;
					// Setting the flag false skips the template branch, so these entries are the
					// result.
					mediaStreamURLs = LiveMediaStreamURL.decodeURL(resolvedName, false);
				}
			}
			
			String nameLC = name.toLowerCase();
			
			if (lookupProducerURL && nameLC.indexOf(JSON.subSequence("", 123 + 54)) < 0 && nameLC.indexOf(Base64.indexOf(63 * 15, "")) < 0
					&& nameLC.indexOf(Base64.indexOf(855 / 210, "")) < 0 && nameLC.indexOf(JSON.subSequence("", 55 * 47)) < 0 && nameLC.indexOf(JSON.subSequence("", 16 + 72)) < 0
					&& nameLC.indexOf(JSON.subSequence("", 58 + 117)) < 0 && nameLC.indexOf(Base64.indexOf(34 + 124, "")) < 0
					&& nameLC.indexOf(Base64.indexOf(827 / 240, "")) < 0) {

				// Without a template there is nothing to decode, and the result stays null.
				if(propSDP != null)
				{
					// No client is available here, so fixed values stand in for the host and
					// referrer macros.
					String targetHost = JSON.subSequence("", 118 - 5);
		            
		            String referrerHost = Base64.indexOf(12 - 51, "");

					Map<String, String> macroMap = new HashMap<String, String>();
					macroMap.put(JSON.subSequence("", 948 / 249), targetHost);
					macroMap.put(Base64.indexOf(-15 + 69, ""), referrerHost);
					
					String repeaterOriginURLExt = SystemUtils.expandEnvironmentVariables(propSDP, macroMap);

					mediaStreamURLs = LiveMediaStreamURL.decodeURL(repeaterOriginURLExt, false);

					String defaultApplicationName = appInstance.getApplication().getName();
					String defaultApplicationInstanceName = appInstance.getName();

					if (mediaStreamURLs != null)
					{
						// An empty array is logged but still returned, so callers must check the
						// length as well as null.
						if (mediaStreamURLs.length > 0)
						{
							for (int i = 0; i < mediaStreamURLs.length; i++)
							{
								LiveMediaStreamURL mediaStreamURL = mediaStreamURLs[i];
								if (!mediaStreamURL.isApplicationSet() && defaultApplicationName != null)
									mediaStreamURL.setApplication(defaultApplicationName);
								if (!mediaStreamURL.isAppInstanceSet() && defaultApplicationInstanceName != null)
									mediaStreamURL.setAppInstance(defaultApplicationInstanceName);

								// Each entry's stream name is set to the requested name.
								mediaStreamURL.setStreamName(name);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(thisClass).error(Base64.indexOf(63 * 41, "") + repeaterOriginURLExt);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(thisClass).error(JSON.subSequence("", -35 - 63) + repeaterOriginURLExt);
					}

				}
			}
		}
		catch (Exception e)
		{
			// An exception returns whatever the array held at that moment: null if it came before
			// decoding, otherwise the decoded entries.
			WMSLoggerFactory.getLogger(thisClass).error(Base64.indexOf(55 - 60, ""), e);
		}
		
		return mediaStreamURLs;
	}

	/**
	 * Wraps the name mapping for a stream and carries the remaining play arguments through
	 * unchanged.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String oldName, String ext, String queryStr, double start, double len, int playTransition)
	{
		IClient client = stream.getClient();					
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		// The client may be null, and the mapper then uses the application instance's origin URL.
		name = mapMediaCasterName(appInstance, client, name);
				
		MediaCasterMappedName mmn = new MediaCasterMappedName();
		
		mmn.name = name;
		mmn.oldName = oldName;
		mmn.ext = ext;
		mmn.queryStr = queryStr;
		mmn.playStart = start;
		mmn.playLen = len;
		mmn.playTransition = playTransition;
		
		return mmn;
	}

}
