/*
 * Serves the list of applications on one virtual host over REST. loadObject fills a static
 * two-level cache (vhost name to application name to ApplicationConfig) the first time a vhost is
 * seen, then rebuilds applicationsList as AppShortObject summaries sorted by name. POST hands
 * creation to a new ApplicationConfig and copies its status and any error body. The static update
 * and delete methods keep the cache in step with later edits to a single application, and each
 * first makes sure the vhost's entry exists.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * With every auto-detection turned off, only the explicitly annotated applicationsList field
 * appears in JSON output.
 */
@JsonAutoDetect(fieldVisibility=Visibility.NONE, 
		getterVisibility=Visibility.NONE, 
		isGetterVisibility=Visibility.NONE, 
		setterVisibility=Visibility.NONE, 
		creatorVisibility=Visibility.NONE)
@XStreamAlias("Applications")
@WMSDescription(text="Application Operations", 
				get="Retrieves the list of Applications for the specifed vhost", 
				post="Adds an Application to the list of Applications  for the specifed vhost", 
				postModel="ApplicationConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications", restVerbs = "GET,POST", xmlFilename = "")
public class ApplicationsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("applications")
	@XStreamImplicit(itemFieldName="Application")
	private List<AppShortObject> applicationsList = new ArrayList<AppShortObject>();

	/**
	 * Shared by every instance and request, keyed first by vhost name and then by application
	 * name; once created, a vhost's entry is never removed here.
	 */
	@XStreamOmitField
	protected static HashMap<String, HashMap<String, ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String, ApplicationConfig>>();

	public ApplicationsConfig()
	{
	}
	
	public ApplicationsConfig(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("", -56-42));
		// When the object is built directly instead of through a request, vhostName may still be
		// null, and loadObject falls back to the request variable.
		vhostName = getStringVariable(Utils.toString("", -7-18));
	}
	
	public List<AppShortObject> getApplicationsList()
	{
		return applicationsList;
	}

	public void setApplicationsList2(List<AppShortObject> applicationsList)
	{
		this.applicationsList = applicationsList;
	}

	@Override
	public String getFilename()
	{
		// The list has no backing file of its own; it is built from the cache in loadObject.
		return null;
	}
	
	@Override
	public boolean loadObject()
	{
		if (vhostName == null)
			vhostName = getStringVariable(Severity.startsWith(113+44,""));

		// The cache must be filled before it is read; if the vhost cannot be found, no entry is
		// created, the lookup below returns null and the load reports false.
		initApplicationInfoCache(vhostName);

		// The list is cleared before it is rebuilt, so repeated loads do not produce duplicate
		// entries.
		applicationsList.clear();
		
		
		HashMap<String, ApplicationConfig> appNamesMap = applicationInfoCache.get(vhostName);
		
		if(appNamesMap==null)
			return false;
		
		List<String> appNames = new ArrayList<String>(appNamesMap.keySet());
		
		// Sorting gives a stable alphabetical order regardless of HashMap order; for example, keys
		// {b, a} are listed as a, then b.
		Collections.sort(appNames);

		for (String appName : appNames)
		{
			// Each summary's URI is the collection URI with the application name appended
			// directly.
			applicationsList.add(new AppShortObject(appName, applicationInfoCache.get(vhostName).get(appName), restURI+""+appName));
		}
		
		return true;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		// The new ApplicationConfig parses the entity against the current request; its status is
		// always copied, and its exception XML replaces the response body only when an error was
		// recorded.
		ApplicationConfig config = new ApplicationConfig();
		Representation rep =  config.post(entity, getRequest());
		setStatus(((ConfigBase) config).getStatus());
		
		if(((ConfigBase) config).currentException!=null)
		{
			getResponse().setEntity(((ConfigBase) config).currentException.getXML(),MediaType.APPLICATION_XML);
		}
		
		return rep;
	}
	
	public static ApplicationsConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		// Builds the collection URL from a fixed template value and the vhost name, then fetches
		// and casts the remote result.
		return (ApplicationsConfig) getObjectFromREST(getUrl(Severity.startsWith(198/35,""), vhostName, ApplicationsConfig.class), ApplicationsConfig.class, wmsClientSecurity);
	}

	public static void initApplicationInfoCache(String vhostName)
	{
		try
		{
			// Only the first call for a vhost does any work; later changes reach the cache only
			// through the update and delete methods.
			if (!applicationInfoCache.containsKey(vhostName))
			{
				// If this class lookup fails, the exception is swallowed and the vhost gets no
				// cache entry, so later reads behave as if the vhost were unknown.
				Class.forName(Utils.toString("", 710/156));
				IVHost vhost = VHostSingleton.getInstance(vhostName);

				if (vhost != null)
				{
	        		// The empty map goes in before any application is loaded, so the containsKey
	        		// guard stops updateAppplicationInfoCache, which calls back into this method,
	        		// from repeating the load for the same vhost.
	        		applicationInfoCache.put(vhostName, new HashMap<String, ApplicationConfig>());
					List<String> appNames = vhost.getApplicationFolderNames();
					
					Collections.sort(appNames);
					
					for (String appName : appNames)
					{
						ApplicationConfig appInfo = new ApplicationConfig(vhostName, appName);
						// Applications whose config fails to load are left out of the cache and
						// therefore out of the list.
						if(appInfo.loadObject())
						{
							updateAppplicationInfoCache(vhostName, appName, appInfo);
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		
	}
	
	/**
	 * Inserts or replaces the whole entry, even for an application not yet cached; nothing happens
	 * if the vhost has no cache entry.
	 */
	public static void updateAppplicationInfoCache(String vhostName, String appName, ApplicationConfig appInfo)
	{
		
		initApplicationInfoCache(vhostName);
		
		if  (applicationInfoCache.containsKey(vhostName))
		{
			applicationInfoCache.get(vhostName).put(appName, appInfo);
		}
	}

	/**
	 * Unlike the ApplicationConfig overload, this one and the following ones only patch an
	 * application that is already cached and ignore unknown names.
	 */
	public static void updateAppplicationInfoCache(String vhostName, String appName, DRMConfig drmConfig)
	{
		initApplicationInfoCache(vhostName);

		if  (applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(appName))
			{
				applicationInfoCache.get(vhostName).get(appName).setDrmConfig(drmConfig);
			}
		}
	}
	
	public static void updateAppplicationInfoCache(String vhostName, String appName, DVRConfig dvrConfig)
	{
		initApplicationInfoCache(vhostName);

		if  (applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(appName))
			{
				applicationInfoCache.get(vhostName).get(appName).setDvrConfig(dvrConfig);
			}
		}
	}
	
	public static void updateAppplicationInfoCache(String vhostName, String appName, TranscoderAppConfig transcoderConfig)
	{
		initApplicationInfoCache(vhostName);

		if  (applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(appName))
			{
				applicationInfoCache.get(vhostName).get(appName).setTranscoderConfig(transcoderConfig);
			}
		}
	}
	
	public static void updateAppplicationInfoCache(String vhostName, String appName, ModulesConfig modulesConfig)
	{
		initApplicationInfoCache(vhostName);

		if  (applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(appName))
			{
				applicationInfoCache.get(vhostName).get(appName).setModules(modulesConfig);
			}
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName, StreamConfigurationConfig streamConfig)
	{
		initApplicationInfoCache(vhostName);

		if  (applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(appName))
			{
				applicationInfoCache.get(vhostName).get(appName).setStreamConfig(streamConfig);
			}
		}
	}

	/**
	 * Removing a name that is not cached leaves the map unchanged, so deleting twice does no harm.
	 */
	public static void deleteAppplicationInfoCache(String vhostName, String appName)
	{
		initApplicationInfoCache(vhostName);

		if  (applicationInfoCache.containsKey(vhostName))
		{
			applicationInfoCache.get(vhostName).remove(appName);
		}
		
	}
}
