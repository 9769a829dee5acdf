/*
 * Maps an application's DVR settings between a REST resource (GET and PUT on the dvr path for a
 * vhost and application) and Application.xml. Each field has a JSON name and an XStream name, and
 * most also have either an XPath text variable or a named property under a Manager or DVR root.
 * Loading first sets licenseType and inUse from the server status object for the current thread,
 * then passes the XML node to the base class. Saving reads vhost and appName back from stored
 * variables and refreshes the application info cache before the base class writes. A static helper
 * builds the REST URL from vhost and appName and returns the populated object.
 */
package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restVerbs="GET,PUT", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr", xmlFilename="Application.xml") 
public class DVRConfig extends ApplicationConfigBase
{
    @JsonProperty("licenseType")
	@XStreamAlias("LicenseType")	
	protected String licenseType;
    
    @JsonProperty("inUse")
	@XStreamAlias("InUse")
    protected boolean inUse;

    @JsonProperty("dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(defaultValue = "false", name = "DVREnable", root = "/Root/Application/Manager")
	protected boolean dvrEnable;
	
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable( xpath = "/Root/Application/DVR/Recorders/text()")
	protected String recorders;

	@JsonProperty("store")
	@XStreamAlias("Store")
	@WMSXMLVariable( xpath = "/Root/Application/DVR/Store/text()")
	protected String store;

	@JsonProperty("windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable( xpath = "/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;
	
	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable( xpath = "/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;

	@JsonProperty("archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable( xpath = "/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;

	@JsonProperty("dvrOnlyStreaming")
    @XStreamAlias("DVROnlyStreaming")
    @WMSXMLProperty(defaultValue = "false", name = "DVROnlyStreaming", root = "/Root/Application/Manager")
    protected boolean dvrOnlyStreaming;
    
    @JsonProperty("startRecordingOnStartup")
    @XStreamAlias("StartRecordingOnStartup")
    @WMSXMLProperty(defaultValue = "true", name = "startRecordingOnStartup", root = "/Root/Application/DVR")
    protected boolean startRecordingOnStartup;
	
    @JsonProperty("dvrEncryptionSharedSecret")
    @XStreamAlias("DVREncryptionSharedSecret")
    @WMSXMLProperty(defaultValue = "", name = "dvrEncryptionSharedSecret", root = "/Root/Application/DVR")
    protected String dvrEncryptionSharedSecret;
	
    @JsonProperty("dvrMediaCacheEnabled")
    @XStreamAlias("DVRMediaCacheEnabled")
    @WMSXMLProperty(defaultValue = "false", name = "dvrMediaCacheEnabled", root = "/Root/Application/DVR")
    protected boolean dvrMediaCacheEnabled;

    @JsonProperty("httpRandomizeMediaName")
    @XStreamAlias("HTTPRandomizeMediaName")
    @WMSXMLProperty(defaultValue = "false", name = "httpRandomizeMediaName", root = "/Root/Application/DVR")
    protected boolean httpRandomizeMediaName;
    
	public DVRConfig()
	{
		super();
	}
	
	/**
	 * Binds the config to the given virtual host and application through the base constructor.
	 */
	public DVRConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public boolean isDvrEnable() {
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable) {
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders() {
		return recorders;
	}

	public void setRecorders(String recorders) {
		this.recorders = recorders;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming() {
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming) {
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup() {
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup) {
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret() {
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret) {
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled() {
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled) {
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Adds no DVR-specific checks; validation is left entirely to the base class.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
		return super.isValid(constraintValidatorContext);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

    
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{		
		// Overwrites the vhost and appName fields with stored string variables, so the cache
		// update and the base save use those values rather than whatever the caller set.
		vhost = getStringVariable(Severity.lastIndexOf(24 + 2, "lssnj"));
		appName = getStringVariable(Utils.insert("qab]uxs", 34 - 18));
		
		// The cache is refreshed before the write, so if super.saveObject throws, the cache
		// already holds this object.
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
    	return super.saveObject();
	}

	@Override
    public boolean loadXMLNode(Node doc, String namespaceContext)
	{		
		try
		{
			// If this class cannot be loaded, the catch skips the whole block, leaving licenseType
			// and inUse unchanged; XML parsing below still runs.
			Class.forName(Utils.insert("474t,3*$>.vop*vcu~lx%_h|yuc", 7 * 17));
			
			ServerStatusConfig objServerStatusConfig = ServerStatusConfig.getThreadLocalObject();
			// When DVR is licensed, the server's license type is copied. Otherwise a fixed string
			// is stored in its place.
			if(objServerStatusConfig.isDvrLicensed())
				licenseType = objServerStatusConfig.getLicenseType();
			else
				licenseType = Severity.lastIndexOf(45 + 102, "]{aZ~{|thyy");
			inUse = objServerStatusConfig.isDvrInUse();
		}
		catch (ClassNotFoundException e)
		{
		}
        // Runs after the status fields are set, so every field with an XML mapping takes its value
        // from the document.
        return super.loadXMLNode(doc, namespaceContext);
    }

	
	/**
	 * Puts vhost and appName into a parameter map and lets getUrl build this class's URL. The base
	 * fetch result is then cast to DVRConfig. Unlike DVRConfigAdv, this helper has no form that
	 * appends a query string.
	 */
	public static DVRConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSecurity)
	{
	    HashMap<String, String> hashParams = new HashMap<String, String>();
	    
		hashParams.put(Utils.insert("rmit|", 1195 / 246), vhost);
		hashParams.put(Utils.insert("}mnQ!,'", 13 - -47), appName);
		return (DVRConfig) getObjectFromREST(getUrl(hashParams, DVRConfig.class), DVRConfig.class, clientSecurity);
	}
}
