/*
 * Holds an application's DVR settings for the REST endpoint named in @WMSConfig. It maps each
 * field to a JSON name and an XStream element, and most fields also to a place in Application.xml.
 * Loading first fills licenseType and inUse from the thread's ServerStatusConfig, then lets the
 * base class read the XML node. Saving refreshes vhostName and appName from string variables and
 * updates the applications info cache before the base save runs. getObjectFromREST builds the
 * endpoint URI from a vhost and application name and fetches a remote copy.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DVR")
@WMSDescription(text = "Application DVR", get = "Retrieves the DVR configuration for the specified Application", put = "Updates the DVR configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DVRConfig extends ApplicationConfigBase
{
	/**
	 * Has no XML mapping, so it is never read from Application.xml; loadXMLNode sets it from the
	 * server status, and otherwise only the setter changes it.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	/**
	 * Also has no XML mapping; loadXMLNode copies it from ServerStatusConfig.isDvrInUse.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	/**
	 * Stored as a property under the Manager element, not the DVR element, and falls back to false
	 * when absent.
	 */
	@JsonProperty("dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(root="/Root/Application/Manager", name="DVREnable", defaultValue="false")
	protected boolean dvrEnable;
	
	/**
	 * Read from the element's text node through an XPath, unlike the property-style fields, which
	 * are name/value entries under a root.
	 */
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Recorders/text()")
	protected String recorders;
	
	@JsonProperty("store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Store/text()")
	protected String store;

	/**
	 * Read from element text like recorders and store, but held as an int.
	 */
	@JsonProperty("windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;
	
	@JsonProperty("archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;
	
	/**
	 * Like dvrEnable, this lives under the Manager element with a default of false.
	 */
	@JsonProperty("dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(root="/Root/Application/Manager", name="DVROnlyStreaming", defaultValue="false")
	protected boolean dvrOnlyStreaming;

	/**
	 * The only boolean here whose XML default is true.
	 */
	@JsonProperty("startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root="/Root/Application/DVR", name="startRecordingOnStartup", defaultValue="true")
	protected boolean startRecordingOnStartup;

	/**
	 * DVRConfigAdv.loadObject removes an advanced setting of the same name after loading. It does
	 * the same for startRecordingOnStartup and dvrMediaCacheEnabled, both of which are also mapped
	 * here.
	 */
	@JsonProperty("dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrEncryptionSharedSecret", defaultValue="")
	protected String dvrEncryptionSharedSecret;
	
	@JsonProperty("dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMediaCacheEnabled", defaultValue="false")
	protected boolean dvrMediaCacheEnabled;

	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/DVR", name="httpRandomizeMediaName", defaultValue="false")
	protected boolean httpRandomizeMediaName;

	public DVRConfig()
	{
		super();
	}

	public DVRConfig(String vhostName, String appName)
	{
		// Passes the names to the base class, which saveObject later replaces from string
		// variables.
		super(vhostName, appName);
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	public boolean isDvrEnable()
	{
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable)
	{
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders()
	{
		return recorders;
	}

	public void setRecorders(String recorders)
	{
		this.recorders = recorders;
	}

	public String getStore()
	{
		return store;
	}

	public void setStore(String store)
	{
		this.store = store;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming()
	{
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming)
	{
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup)
	{
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret()
	{
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret)
	{
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled()
	{
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled)
	{
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Adds no DVR-specific checks, so the result is exactly the base validation.
		boolean ret = super.isValid(context);

		return ret;
	}

	@Override
	public boolean hasWarnings()
	{
		// Adds no warnings of its own.
		return(super.hasWarnings());
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
    	// Both names are taken from string variables under keys produced by Utils.toString and
    	// Severity.startsWith. This has to happen before the cache update, because
    	// updateAppplicationInfoCache receives these two values along with this object.
    	vhostName = getStringVariable(Utils.toString("",-48-48));
    	appName = getStringVariable(Severity.startsWith(575,""));
    	ApplicationsConfig.updateAppplicationInfoCache(vhostName,appName,this);
		// The base save runs last, and its response is returned unchanged.
		return (super.saveObject());
	}

	@Override
	public boolean loadXMLNode(Node xmlNode, String xpath)
	{
		boolean nodeLoaded=false;
		try
		{
	    	// Class.forName throws ClassNotFoundException if this name cannot be loaded. That
	    	// skips the whole status block, leaving licenseType and inUse at their previous
	    	// values, while loading still continues.
	    	String className = Severity.startsWith(-15-49,"");
			Class.forName(className);
	    	ServerStatusConfig statusConfig = ServerStatusConfig.getThreadLocalObject();
			// If DVR is licensed, the server's license type is copied; otherwise licenseType gets
			// a fixed string from Severity.startsWith.
			if (statusConfig.isDvrLicensed())
				licenseType = statusConfig.getLicenseType();
			else
				licenseType = Severity.startsWith(96-68,"");
			inUse = statusConfig.isDvrInUse();	
			
		}
		catch (ClassNotFoundException e)
		{
		}
		// nodeLoaded starts false and the status step never sets it, so the result is exactly what
		// the base loader returns.
		nodeLoaded|=super.loadXMLNode(xmlNode, xpath);
		return(nodeLoaded);
	}
	
	/**
	 * Puts the vhost and application names into a two-entry map under generated keys, turns the
	 * map into a URI with getUrl, and casts the fetched object to DVRConfig.
	 */
	static public DVRConfig getObjectFromREST(String vhostName,String appName, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.toString("",45*29), vhostName);
		params.put(Severity.startsWith(55*55,""), appName);
		String uri = getUrl(params, DVRConfig.class);
		return (DVRConfig)getObjectFromREST(uri, DVRConfig.class, security);
	}
}
