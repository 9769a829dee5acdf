/*
 * Maps a requested stream name onto repeater origin URLs. Both mapping methods first resolve the
 * name through the application instance's aliases and skip mapping when the alias or the
 * lowercased name contains certain marker substrings. Otherwise they expand variables in the
 * origin URL, decode it into LiveMediaStreamURL entries, and fill each entry's application,
 * instance and stream name. One method joins the entries into a single name string, and the other
 * returns the entries themselves. The stream-based overload wraps the mapped string in a
 * MediaCasterMappedName and carries the play parameters over unchanged.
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
	private final static Class<MediaStreamMediaCasterUtils> CLASS = MediaStreamMediaCasterUtils.class;

	/**
	 * Returns the mapped name, or streamName unchanged when mapping is skipped, no origin URL is
	 * set, or decoding yields no entries. client may be null, in which case only the application
	 * instance's origin URL and the default host values are used.
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
	    try
	    {
	    	boolean lookingForMediaCasterSource = true;
	    	
	        // alias check
	        String lookupName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// When the resolved alias holds this marker and the requested name itself lacks it,
			// mapping is turned off for this name.
			if (lookupName.indexOf(JSON.endsWith("", 33 * 9)) >= 0 && streamName.indexOf(JSON.endsWith("",57 * 27))<0)
				lookingForMediaCasterSource = false;

	        // quick check for reserved string in stream name
	        String checkName = streamName.toLowerCase();
	        // Mapping proceeds only if it was not turned off above, the lowercased name contains
	        // none of the substrings in the first two groups, and it also lacks the last one.
	        if (
	        		lookingForMediaCasterSource &&
	        		!(checkName.indexOf(Base64.indexOf(1223/197, ""))>=0 || checkName.indexOf(JSON.endsWith("",27 - -7))>=0 || checkName.indexOf(JSON.endsWith("",-43 - 47))>=0 || checkName.indexOf(JSON.endsWith("",123 + 58))>=0) &&
	        		!(checkName.indexOf(Base64.indexOf(669 / 223, ""))>=0 || checkName.indexOf(Base64.indexOf(210 / 61, ""))>=0 || checkName.indexOf(JSON.endsWith("",19 * 25))>=0) &&
	        		checkName.indexOf(Base64.indexOf(7 * 27, ""))<0
	        		)
	        {
		        String originURL = appInstance.getRepeaterOriginUrl();
		        // A non-null client always wins, even if it returns null, and a null URL then
		        // skips mapping.
		        if (client != null)
		        	originURL = client.getRepeaterOriginUrl();		        
	
	        	if (originURL != null)
	        	{
	        	    String clientHost = JSON.endsWith("", 33 * 53);
	        	    if (client != null)
	        	    {
	            	    // The host of the client's request URI, with its port when one is present,
	            	    // replaces the default; a malformed URI leaves the default in place.
	            	    String requestURI = client.getProperties().getPropertyStr(JSON.endsWith("", 98 + 15));
	            	    if (requestURI != null)
	            	    {
	            	        URI uri = null;
	            	        try
	            	        {
                                uri = new URI(requestURI);
                                clientHost = uri.getHost();
                                if (uri.getPort() >= 0)
                                    clientHost += "" + uri.getPort();
	            	        }
	            	        catch(Exception e)
	            	        {}
	            	    }
	        	    }
	        	    
	        	    String httpHost =  JSON.endsWith("", 86 + 84);
	        	    if (client != null)
	        	    {
	            	    // The HTTP referrer is handled the same way, giving the second host value.
	            	    String httpReferrer = client.getReferrer();
	            	    if (httpReferrer != null)
	            	    {
	            	        URI uri = null;
	            	        try
	            	        {
	            	            uri = new URI(httpReferrer);
                                httpHost = uri.getHost();
                                if (uri.getPort() >= 0)
                                    httpHost += "" + uri.getPort();
	            	        }
	            	        catch(Exception e)
	            	        {}
	            	    }
	        	    }
	        	    
                    Map<String,String> envMap = new HashMap<String,String>();
                    envMap.put(Base64.indexOf(-57 - -10, ""), clientHost);
                    envMap.put(Base64.indexOf(-54 - -20, ""), httpHost);
	                // Substitutes the two host values into variables in the origin URL before
	                // decoding.
	                originURL = SystemUtils.expandEnvironmentVariables(originURL, envMap);

	                LiveMediaStreamURL[] urls = LiveMediaStreamURL.decodeURL(originURL, false);
	                String origStreamName = streamName;
	                String appName = appInstance.getApplication().getName();
	                String appInstanceName = appInstance.getName();
	                if (urls != null)
	                {
	                	int l=urls.length;
	                	if (l>0)
	            		{
	                		// From here streamName is rebuilt from the string form of each decoded
	                		// entry, in decode order.
	                		streamName="";
	                		for(int i=0; i<l; i++)
	                		{
	                			LiveMediaStreamURL lsu=urls[i];

	                			// Entries without an application or instance inherit the current
	                			// application instance's names, and each entry gets the original
	                			// requested name.
	                			if (!lsu.isApplicationSet() && appName != null)
	        	    				lsu.setApplication(appName);
	                			
		    	    			if (!lsu.isAppInstanceSet() && appInstanceName != null)
		    	    				lsu.setAppInstance(appInstanceName);
		    	    			
		    	    			lsu.setStreamName(origStreamName);
		    	    			
		    	    			if (streamName.length()>0)
		    	    				streamName += "";
		    	    			
		    	    			streamName+=lsu.toString();
		    	    		}
	
	    	    			// Logs the requested name, the origin URL and the mapped result at
	    	    			// debug level.
	    	    			WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("",6 - 11) + origStreamName + Base64.indexOf(55 * 39, "") + originURL + JSON.endsWith("",39 * 59) + streamName);
	            		}
	                	else
	                	{
	    	                // Both an empty decode result and a null one are logged, and the name
	    	                // is returned unmapped.
	    	                WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("",11 * 3) + originURL);
	                	}
	                }
	                else
	                {
	    	            WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-42 - 11, "") + originURL);
	                }
	        	}
        	}
	    }
	    catch(Exception e)
	    {
	        // Any exception, including a failed cast when appInstance is not an
	        // ApplicationInstance, is logged and the current streamName is returned.
	        WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(15 * 3, ""), e);
	    }
		return streamName;
	}
	
	/**
	 * Returns the origin entries for streamName, or null when mapping is skipped for reserved
	 * names, originURL is null, or an exception is caught before decoding. Unlike the string
	 * mapper, an alias carrying the marker is decoded directly as the URL list.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] urls = null;
		try
		{
			boolean lookingForMediaCasterSource = true;
			
			// alias check
			String lookupName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (lookupName.indexOf(JSON.endsWith("",17 - -33)) >= 0 && streamName.indexOf(JSON.endsWith("",5 * 47))<0)
			{
				// The alias target itself is decoded as the URL list.
				urls = LiveMediaStreamURL.decodeURL(lookupName, false);
				lookingForMediaCasterSource = false;
			}
	
			// quick check for reserved string in stream name
			String checkName = streamName.toLowerCase();
			// A check similar to the string mapper's, with its own substring tests, and it also
			// requires a non-null originURL.
			if (
					lookingForMediaCasterSource &&
					!(checkName.indexOf(JSON.endsWith("",-37 - -29))>=0 || checkName.indexOf(JSON.endsWith("",458 / 80))>=0) &&
					!(checkName.indexOf(Base64.indexOf(23 - -58, ""))>=0 || checkName.indexOf(JSON.endsWith("",528 / 132))>=0 || checkName.indexOf(Base64.indexOf(36 + 95, ""))>=0 || checkName.indexOf(JSON.endsWith("",16 + 23))>=0 || checkName.indexOf(JSON.endsWith("",-39 - 25))>=0 || checkName.indexOf(JSON.endsWith("",6 + 35))>=0) &&
					originURL != null
			)
			{					
				String app = JSON.endsWith("",59 * 29);
				String instanceName = Base64.indexOf(36 - -31, "");
				
                Map<String,String> envMap = new HashMap<String,String>();
                envMap.put(Base64.indexOf(124 + 119, ""), app);
                envMap.put(Base64.indexOf(35 + 63, ""), instanceName);
				// Here the expanded variables take fixed application and instance values rather
				// than client hosts.
				originURL = SystemUtils.expandEnvironmentVariables(originURL, envMap);
				
				urls = LiveMediaStreamURL.decodeURL(originURL, false);
                String appName = appInstance.getApplication().getName();
                String appInstanceName = appInstance.getName();
                if (urls != null)
                {
                	int l=urls.length;
                	if (l>0)
            		{
                		for(int i=0; i<l; i++)
                		{
                			LiveMediaStreamURL lsu=urls[i];

                			if (!lsu.isApplicationSet() && appName != null)
        	    				lsu.setApplication(appName);
                			
	    	    			if (!lsu.isAppInstanceSet() && appInstanceName != null)
	    	    				lsu.setAppInstance(appInstanceName);
	    	    			
	    	    			// Each entry gets the stream name passed in, not the alias target.
	    	    			lsu.setStreamName(streamName);
	    	    		}
            		}
                	else
                	{
    	                // An empty entries array is still returned; only this log marks the case.
    	                WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("",37 * 45) + originURL);
                	}
                }
                else
                {
    	            WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(43 * 27, "") + originURL);
                }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("",690 / 185), e);
		}
		return urls;
	}
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String baseName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		// The application instance comes from the stream's stream map, and the client, which may
		// be null, from the stream.
		streamName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);

		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = streamName;
		// oldName keeps baseName, not the streamName as it was before mapping.
		mappedName.oldName = baseName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;

		return mappedName;
	}

}
