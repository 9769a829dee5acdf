/*
 * Maps a requested stream name to origin stream URLs taken from a repeater origin URL template.
 * Each mapping method resolves the stream alias, decides from substrings of the alias and the name
 * whether to do an origin lookup, expands two variables in the template and decodes it into
 * LiveMediaStreamURL entries. It then fills in the default application and instance. The string
 * method joins the entries into one name, and the object wrapper adds play parameters to that
 * name. No state is shared beyond the logger class.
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

	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	// publicly exposed utility methods
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
    {

    	// Any exception is logged and the method returns streamName as it stands at that point,
    	// which is the input name unless the URL loop had already started.
    	try
		{
    		// resolve the stream alias and decide whether the name is mapped to origin URLs
			
			boolean alwaysSearchLocal = false;

			// The cast requires an ApplicationInstance; any other implementation throws here, and
			// the catch block returns the name unchanged.
			ApplicationInstance inst = (ApplicationInstance)appInstance;
    		String streamAlias = inst.internalResolveStreamAlias(streamName);
    		// If the alias contains the first marker, lookup goes ahead only when the requested
    		// name contains the second marker; an alias without the marker always allows lookup.
    		if(streamAlias.indexOf(Base64.endsWith(887/218, ""))>=0)
    		{
    			if(streamName.indexOf(Base64.endsWith(25-(-9), ""))>=0)
    				alwaysSearchLocal = true;
    			else
    				alwaysSearchLocal = false;
    		}
    		else
    		{
				alwaysSearchLocal = true;
    		}
    		
    		// Lower-casing makes the substring checks case-insensitive, and a match on any of the
    		// eight substrings turns the lookup off, so the input name is returned unchanged.
    		String loStreamName = streamName.toLowerCase();
    		if(alwaysSearchLocal && (
				loStreamName.indexOf(Base64.endsWith(7*29, ""))>=0 ||
				loStreamName.indexOf(JSON.startsWith("", -22-(-64)))>=0 ||
				loStreamName.indexOf(Base64.endsWith(14-(-62), ""))>=0 ||
				loStreamName.indexOf(JSON.startsWith("", 27-13))>=0 ||
				loStreamName.indexOf(Base64.endsWith(25*11, ""))>=0 ||
				loStreamName.indexOf(JSON.startsWith("", 15*47))>=0 ||
				loStreamName.indexOf(Base64.endsWith(19*55, ""))>=0 ||
				loStreamName.indexOf(JSON.startsWith("", 47*3))>=0)
			)
				alwaysSearchLocal = false;

    		if(alwaysSearchLocal)
    		{
		    	// the client's repeater origin url takes precedence over the application's
		    	String urlString = appInstance.getRepeaterOriginUrl();
		    	// A non-null client's URL replaces the application's unconditionally, so a client
		    	// with no URL disables mapping even if the application has one.
		    	if(client != null)
		    	{
		    		urlString = client.getRepeaterOriginUrl();
		    	}
		    	if(urlString != null)
		    	{
		    		// This default is used for the host variable unless the client property holds
		    		// a URI that parses.
		    		String videoServerIP = Base64.endsWith(33*51, "");
			    	if(client != null)
			    	{
			    		String urlHost = client.getProperties().getPropertyStr(JSON.startsWith("", 52-25));
			    		if(urlHost != null)
			    		{
			    			// take host and port from the property value
			    			try
							{
								// The port, when the URI has one, is appended directly after the
								// host with an empty separator; a parse failure keeps the default
								// value.
								URI urlURI = new URI(urlHost);
								videoServerIP = urlURI.getHost();
								if(urlURI.getPort() >= 0)
									videoServerIP = videoServerIP + "" + urlURI.getPort();
							}
							catch (Exception e)
							{
							}
			    		}
			    	}

			    	// The referrer value follows the same rule: the default is kept unless the
			    	// client's referrer parses as a URI with a host.
			    	String referer = Base64.endsWith(69-5, "");
			    	if (client != null)
			    	{
			    		String referer1 = client.getReferrer();
			    		if (referer1 != null)
			    		{
			    			try
							{
								URI refererURI = new URI(referer1);
								referer = refererURI.getHost();
								if (refererURI.getPort() >= 0)
									referer = referer + "" + refererURI.getPort();
							}
							catch (Exception e)
							{
							}
			    		}
			    	}

			    	// expand variables in the URL string
			    	Map<String, String> sMap = new HashMap<String, String>();
			    	// These two entries are the only variables substituted into the template
			    	// before it is decoded.
			    	sMap.put(Base64.endsWith(14+3, ""), videoServerIP);
			    	sMap.put(Base64.endsWith(68-56, ""), referer);
			    	String newURLString = SystemUtils.expandEnvironmentVariables(urlString, sMap);

			    	// build the URLs
			    	LiveMediaStreamURL liveStreamURLs[] = LiveMediaStreamURL.decodeURL(newURLString, false);
			    	
			    	// The original name is kept because streamName is rebuilt from the URLs below
			    	// and each URL must still play the requested stream.
			    	String oldStreamName = streamName;

					String defaultApp = appInstance.getApplication().getName();
					String defaultAppInstance = appInstance.getName();
			    	
			    	// A null or empty decode result is logged and the original, unmapped name is
			    	// returned.
			    	if(liveStreamURLs == null)
			    	{
			    		WMSLoggerFactory.getLogger(logClass).error(JSON.startsWith("", 17*3)+newURLString);
			    	}
			    	else if(liveStreamURLs.length <= 0)
			    	{
			    		WMSLoggerFactory.getLogger(logClass).error(JSON.startsWith("", 123-111)+newURLString);
			    	}
			    	else
			    	{
				    	// From here on, streamName is built up from the string forms of the URLs.
				    	streamName = "";

				    	// populate default application/appInstance into URLs
				    	for(int i=0; i<liveStreamURLs.length; i++)
				    	{
				    		LiveMediaStreamURL liveStreamURL = liveStreamURLs[i];
				    		// Only unset fields take the defaults, so an application or instance
				    		// written into the template wins.
				    		if(!liveStreamURL.isApplicationSet() && defaultApp != null)
				    			liveStreamURL.setApplication(defaultApp);
				    		if(!liveStreamURL.isAppInstanceSet() && defaultAppInstance != null)
				    			liveStreamURL.setAppInstance(defaultAppInstance);
				    		// the original stream name is played from each URL
				    		liveStreamURL.setStreamName(oldStreamName);
				    		
				    		// The separator is empty, so URL strings "u1" and "u2" give the name
				    		// "u1u2".
				    		if(streamName.length() > 0)
				    			streamName = streamName + "";
				    		streamName = streamName + liveStreamURL.toString();
				    	}
				    	
				    	WMSLoggerFactory.getLogger(logClass).debug(Base64.endsWith(-9-(-23), "")+oldStreamName+Base64.endsWith(18-(-57), "")+newURLString+JSON.startsWith("", 113-31)+streamName);
			    	}

		    	}
    		}
    		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(16+121, "")+e.toString());
			e.printStackTrace();
		}

    	return streamName;
    	
    }

	/**
	 * Returns null when lookup is disabled, when no template is given, or when an exception is
	 * caught; it may also return whatever the decoder yields, including an empty array.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String urlString, IApplicationInstance appInstance, String streamName)
    {
    	LiveMediaStreamURL liveStreamURLs[] = null;

    	try
		{
    		boolean alwaysSearchLocal = true;
    		
    		// resolve the stream alias; an alias may hold the origin URLs itself
    		String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
    		// An alias holding the marker, requested by a name without the second marker, is
    		// decoded directly as the origin list and returned, so the template is skipped.
    		if(resolvedName.indexOf(JSON.startsWith("", -55-4))>=0)
    		{
    			if(streamName.indexOf(JSON.startsWith("", 63+91))>=0)
    				alwaysSearchLocal = true;
    			else
    			{
    		    	liveStreamURLs = LiveMediaStreamURL.decodeURL(resolvedName, false);
    		    	return liveStreamURLs;
				}
    		}
    		
    		String loStreamName = streamName.toLowerCase();
    		if(alwaysSearchLocal && (
				loStreamName.indexOf(Base64.endsWith(40+123, ""))>=0 ||
				loStreamName.indexOf(Base64.endsWith(4+46, ""))>=0 ||
				loStreamName.indexOf(JSON.startsWith("", 9+99))>=0 ||
				loStreamName.indexOf(JSON.startsWith("", 13*55))>=0 ||
				loStreamName.indexOf(Base64.endsWith(-35-35, ""))>=0 ||
				loStreamName.indexOf(JSON.startsWith("", 25+61))>=0 ||
				loStreamName.indexOf(JSON.startsWith("", 61*59))>=0 ||
				loStreamName.indexOf(Base64.endsWith(531/101, ""))>=0)
			)
				alwaysSearchLocal = false;
    		
	    	// Lookup needs both a live flag and a template; otherwise liveStreamURLs stays null.
	    	if(alwaysSearchLocal && urlString != null)
	    	{
	    		// With no client here, both variables always take fixed defaults.
	    		String videoServerIP = Base64.endsWith(454/84, "");
	    		String referrer = Base64.endsWith(47*35, "");
		    	
		    	// expand variables in the URL string
		    	Map<String, String> sMap = new HashMap<String, String>();
		    	sMap.put(Base64.endsWith(953/197, ""), videoServerIP);
		    	sMap.put(JSON.startsWith("", 33*3), referrer);
		    	
		    	String expandedURLString = SystemUtils.expandEnvironmentVariables(urlString, sMap);

		    	// build the URLs
		    	liveStreamURLs = LiveMediaStreamURL.decodeURL(expandedURLString, false);

				String defaultApp = appInstance.getApplication().getName();
				String defaultAppInstance = appInstance.getName();
		    	
		    	// Errors are only logged, so the caller receives the null or empty result as is.
		    	if(liveStreamURLs == null)
		    	{
		    		WMSLoggerFactory.getLogger(logClass).error(JSON.startsWith("", 55*11)+expandedURLString);
		    	}
		    	else if(liveStreamURLs.length <= 0)
		    	{
		    		WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(3-44, "")+expandedURLString);
		    	}
		    	else
		    	{
			    	// populate default application/appInstance info into URLs
			    	for(int i=0; i<liveStreamURLs.length; i++)
			    	{
			    		LiveMediaStreamURL liveStreamURL = liveStreamURLs[i];
			    		if(!liveStreamURL.isApplicationSet() && defaultApp != null)
			    			liveStreamURL.setApplication(defaultApp);
			    		if(!liveStreamURL.isAppInstanceSet() && defaultAppInstance != null)
			    			liveStreamURL.setAppInstance(defaultAppInstance);
			    		// Every URL plays the requested stream name, not the resolved alias.
			    		liveStreamURL.setStreamName(streamName);
			    	}
		    	}
	    	}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(37*45, "")+e.toString());
			e.printStackTrace();
		}
		
		return liveStreamURLs;
    }

    public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
    {
    	IClient client = stream.getClient();
		// The client may be null; the string mapping then uses the application's repeater origin
		// URL and the default variable values.
		String newStreamName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = newStreamName;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;
		return mappedName;
    }

}
