/*
 * Rewrites a requested stream name into one or more relay URLs taken from the client's repeater
 * origin URL. Names already holding an rtmp-family URL, and clients with no origin URL, keep their
 * name. Otherwise the origin URL's placeholders for the client's tcUrl domain and referrer domain
 * are expanded, the result is decoded into URL items, and each item gets the client's application
 * and instance where it lacks them, plus the original stream name; the items are joined with '|'.
 * The result, with the other arguments copied unchanged, is returned in a new
 * MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.SystemUtils;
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
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream currentStream, String streamName, String ext, String queryStr, double start, double len, int reset)
	{
		try
		{
				// Lowercased so the scheme test is case-insensitive; a null name throws here and
				// ends in the catch below, so the name comes back as given.
				String lcname = streamName.toLowerCase();
				if (lcname.indexOf("rtmp://") >= 0 ||
						lcname.indexOf("rtmps://") >= 0 ||
						lcname.indexOf("rtmpt://") >= 0 ||
						lcname.indexOf("rtmpe://") >= 0 ||
						lcname.indexOf("rtmpte://") >= 0)
				{
					// this is already formatted for rtmp
				}
				else
				{
					// this is a wowza liverelay 'rewrite' which may need to be translated
					IClient inClient = currentStream.getClient();
					String liveRelayURL = inClient.getRepeaterOriginUrl();
					if(liveRelayURL != null)
					{
						String netConnectionUrl = "unknown";
						WMSProperties connectProps = inClient.getProperties();
						String connectUrl = connectProps.getPropertyStr("connecttcUrl");
						if(connectUrl != null)
						{
							URI u = null;
							try
							{
								u = new URI(connectUrl);
								netConnectionUrl = u.getHost();
								if (u.getPort() >= 0)
									netConnectionUrl = netConnectionUrl + ":"+u.getPort();
							}
							catch (Exception e)
							{
							}
						}
						String referrerUrl = "unknown";
						String referrer = inClient.getReferrer();
						if(referrer != null)
						{
							URI u = null;
							try
							{
								u = new URI(referrer);
								referrerUrl = u.getHost();
								if (u.getPort() >= 0)
									referrerUrl = referrerUrl + ":"+u.getPort();
							}
							catch (Exception e)
							{
							}
						}
						
						Map<String, String> liveRelayEnv = new HashMap<String,String>();
						liveRelayEnv.put("com.lanteza.wms.context.Client.tcUrlDomain", netConnectionUrl);
						liveRelayEnv.put("com.lanteza.wms.context.Client.referrerDomain", referrerUrl);
						
						// Substitutes these two values into the origin URL; domains that could not
						// be read stay as unknown.
						liveRelayURL = SystemUtils.expandEnvironmentVariables(liveRelayURL, liveRelayEnv);
						
						LiveMediaStreamURL[] rtmpURLItems = LiveMediaStreamURL.decodeURL(liveRelayURL, false);
						
						// use the existing stream name for the rtmp URL
						String rtmpStreamName = streamName;
						String application = null;
						String appinstance = null;
						if(inClient.getApplication() != null)
							application = inClient.getApplication().getName();
						if(inClient.getAppInstance() != null)
							appinstance = inClient.getAppInstance().getName();
						if(rtmpURLItems != null)
						{
							if (rtmpURLItems.length > 0)
							{
								// From here the name is rebuilt, e.g. two decoded items give item1
								// + '|' + item2, each item carrying the original name kept in
								// rtmpStreamName.
								streamName = "";
								
								for (int i = 0; i < rtmpURLItems.length; i++)
								{
									LiveMediaStreamURL item = rtmpURLItems[i];
									// Only empty application or instance fields are filled from
									// the client; values set in the origin URL are kept.
									if (item.getApplication().length() <= 0 && application != null)
										item.setApplication(application);
									if (item.getAppInstance().length() <= 0 && appinstance != null)
										item.setAppInstance(appinstance);
									
									item.setStreamName(rtmpStreamName);
									if (streamName.length() > 0)
										streamName = streamName + "|";
									streamName = streamName + item.toString();
								}
								WMSLoggerFactory.getLogger(MediaStreamMediaCaster.class).debug("MediaStreamMediaCaster.setName: streamName:" + rtmpStreamName +" originURL:" + liveRelayURL + " result:" + streamName);	
							}
							else
								WMSLoggerFactory.getLogger(MediaStreamMediaCaster.class).error("MediaStreamMediaCaster.setName: Invalid Repeater/OriginURL: " + liveRelayURL);	
						}
						else
							WMSLoggerFactory.getLogger(MediaStreamMediaCaster.class).error("MediaStreamMediaCaster.setName: Invalid Repeater/OriginURL: " + liveRelayURL);	
					}
				}
		}
		catch(Exception e)
		{
			// Failures are only logged; the name as it stands at that point, possibly partly
			// rebuilt, is still returned.
			WMSLoggerFactory.getLogger(MediaStreamMediaCaster.class).error("MediaStreamMediaCaster.setName: " + e.toString());	
		}
		
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = streamName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = start;
		mappedName.playLen = len;
		mappedName.playTransition = reset;
		
		return mappedName;
	}
}
