/*
 * Serves the application list of one virtual host over REST. It keeps a process-wide cache of
 * loaded ApplicationConfig objects, keyed by vhost and then by application name. A GET goes
 * through loadObject, which fills the vhost's cache on first use and turns each entry into an
 * AppShortObject in name order. A POST is passed to a new ApplicationConfig. The static update and
 * delete methods replace, patch or remove single cached entries; each triggers the lazy load first
 * and does nothing if no map exists for the vhost.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value={JsonMethod.NONE})
@XStreamAlias("Applications")
@WMSConfig(xmlFilename = "", restLocation="/v1/{server}/vhosts/{vhost}/applications", restVerbs = "GET,POST")
public class ApplicationsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhost;
	
	@JsonProperty("applications")
	@XStreamImplicit(itemFieldName="Application")
	private List<AppShortObject> applications = new ArrayList<AppShortObject>();

	//Cache for application information
	@XStreamOmitField
	protected static HashMap<String, HashMap<String,ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String, ApplicationConfig>>();
	
	public ApplicationsConfig () {}
	
	public ApplicationsConfig(String vhost) {		
		this.vhost=vhost;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.lastIndexOf(-1 - 27,""));
		vhost = getStringVariable(Utils.insert("", -45 - -33));
	}

	public List<AppShortObject> getApplicationsList() {
		return applications;
	}

	public void setApplicationsList2(List<AppShortObject> applications) {
		this.applications = applications;
	}
	
	@Override
	public String getFilename()
	{
		// Returns null because loadObject builds the list from the cache instead of reading a
		// file.
		return null;
	}
	
	@Override
	public boolean loadObject() {
		//builds the list from the per-vhost application cache
		if (vhost == null)
			vhost = getStringVariable(Utils.insert("", -64 - 7));
		
		
		initApplicationInfoCache(vhost);
		// Cleared before the cache check, so a failed load leaves an empty list instead of stale
		// entries.
		applications.clear();
		
		HashMap<String, ApplicationConfig> cache = applicationInfoCache.get(vhost);
		
		// No map exists when VHostSingleton returned null for the vhost or the class lookup in
		// initApplicationInfoCache failed.
		if(cache == null)
			return false;
		List<String> appNames = new ArrayList<String>(cache.keySet());
		// Sorting the copied keys fixes the output order: cached keys "vod" and "live" list "live"
		// first, each with the URI restURI + name.
		Collections.sort(appNames);
		
		for(String appName : appNames)
			applications.add(new AppShortObject(appName, applicationInfoCache.get(vhost).get(appName), restURI+""+appName));
		
		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		// A fresh ApplicationConfig handles the entity with this request. Its status is copied,
		// and if it recorded an exception, the response body becomes that exception's XML.
		ApplicationConfig a = new ApplicationConfig();
		Representation rep = a.post(entity, this.getRequest());
		this.setStatus(a.getStatus());
		if (((ConfigBase) a).currentException != null) {
			this.getResponse().setEntity(((ConfigBase) a).currentException.getXML(),
					MediaType.APPLICATION_XML);
		}

		return rep;
	}
	
	public static ApplicationsConfig getObjectFromREST(String vhostName, WMSClientSecurity wcs) {
		// Builds the URL from a fixed template, the vhost name and this class, then fetches the
		// result and casts it.
		return (ApplicationsConfig) getObjectFromREST(getUrl(Severity.lastIndexOf(18 - -62,""),vhostName,ApplicationsConfig.class), ApplicationsConfig.class, wcs);
	}
	
	public static void initApplicationInfoCache(String vhost) {
		
		try {
			// Only the first call for a vhost scans; later calls return at once, including those
			// made from the update methods.
			if(!applicationInfoCache.containsKey(vhost)) {
				//loads a class by name; a missing class leaves the cache untouched
				Class.forName(Utils.insert("", 444 / 136));
				IVHost vh = VHostSingleton.getInstance(vhost);
				if(vh != null) {
					// The empty map is stored before the loop because each loaded application goes
					// through updateAppplicationInfoCache, which calls this method again. With the
					// key already present, that nested call skips the scan instead of recursing,
					// and its containsKey test passes, so the entry is stored.
					applicationInfoCache.put(vhost, new HashMap<String, ApplicationConfig>());
					List<String> app_list = vh.getApplicationFolderNames();
					// Sorts the vhost's returned list in place, so applications load in name
					// order.
					Collections.sort(app_list);
					for(String name : app_list) {
						ApplicationConfig a = new ApplicationConfig(vhost, name);
						if(a.loadObject()) 
							ApplicationsConfig.updateAppplicationInfoCache(vhost, name, a);
					}
				}	
			}
		}catch(ClassNotFoundException cnfe) {}
	}
	
	// Adds or replaces the whole entry, so unlike the sub-config overloads below it can insert an
	// application that is not yet cached.
	public static void updateAppplicationInfoCache(String vhost, String appName, ApplicationConfig apc) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost)) ((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).put(appName, apc);
	}
	
	public static void updateAppplicationInfoCache(String vhost, String appName, DRMConfig drmc) {
		initApplicationInfoCache(vhost);
		// Sets only the DRM part of an existing entry. As in the four overloads that follow, an
		// application missing from the cache is ignored, not added.
		if(applicationInfoCache.containsKey(vhost) && ((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).containsKey(appName)) 
			((ApplicationConfig)((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).get(appName)).setDrmConfig(drmc);
	} 
	
	public static void updateAppplicationInfoCache(String vhost, String appName, DVRConfig stconfig) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost) && ((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).containsKey(appName)) 
			((ApplicationConfig)((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).get(appName)).setDvrConfig(stconfig);
	} 
	
	public static void updateAppplicationInfoCache(String vhost, String appName, TranscoderAppConfig stconfig) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost) && ((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).containsKey(appName)) 
			((ApplicationConfig)((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).get(appName)).setTranscoderConfig(stconfig);
	} 
	
	public static void updateAppplicationInfoCache(String vhost, String appName, ModulesConfig stconfig) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost) && ((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).containsKey(appName)) 
			((ApplicationConfig)((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).get(appName)).setModules(stconfig);
	} 
	
	public static void updateAppplicationInfoCache(String vhost, String appName, StreamConfig stconfig) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost) && ((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).containsKey(appName)) 
			((ApplicationConfig)((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).get(appName)).setStreamConfig(stconfig);
	} 
	
	public static void deleteAppplicationInfoCache(String vhost, String appName) {
		initApplicationInfoCache(vhost);
		if(applicationInfoCache.containsKey(vhost)) ((HashMap<String, ApplicationConfig>)applicationInfoCache.get(vhost)).remove(appName);
	} 
}
