/*
 * Holds an application's stream settings: stream type, storage and key directories, live-stream
 * packetizers and one packetizer property, bound to locations in the application XML and served by
 * the REST resource for GET and PUT. Loading first fills the lists of allowed stream types and
 * packetizers from the virtual host, then lets the base class read the XML, after which
 * loadXMLNode records whether the expanded storage directory exists. On PUT, isValid checks the
 * stream type and packetizers against those lists and tidies the packetizer list, and saveObject
 * can create the storage directory before the base class writes the file.
 */
package com.lanteza.wms.rest.vhosts.applications.streamconfiguration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("StreamConfiguration")

@WMSDescription(text = "Application Stream Configuration", get = "Retrieves the Stream configuration for the specified Application", put = "Updates the Stream configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamconfiguration", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class StreamConfigurationConfig extends ApplicationConfigBase{

    /**
     * StreamType
     */
    @JsonProperty("streamType")
    @XStreamAlias("StreamType")
    @WMSXMLVariable(xpath = "/Root/Application/Streams/StreamType/text()")
    protected String streamType;

    /**
     * Storage Dir
     */
    @JsonProperty("storageDir")
    @XStreamAlias("StorageDir")
    @WMSXMLVariable(xpath = "/Root/Application/Streams/StorageDir/text()")
    protected String storageDir;
    /**
     * CreateStorageDir
     */
    @JsonProperty("createStorageDir")
    @XStreamAlias("CreateStorageDir")
    protected boolean createStorageDir;
    /**
     * Storage Dir exist
     */
    @JsonProperty("storageDirExists")
    @XStreamAlias("StorageDirExists")
    protected boolean storageDirExists;
    /**
     * Key Dir
     */
    @JsonProperty("keyDir")
    @XStreamAlias("KeyDir")
    @WMSXMLVariable(xpath = "/Root/Application/Streams/KeyDir/text()")
    protected String keyDir;

    /**
     * LiveStreamPacketizers
     */
    @JsonProperty("liveStreamPacketizer")
    @XStreamAlias("LiveStreamPacketizers")
    @WMSXMLVariable(xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()")
    protected List<String> liveStreamPacketizer;
    
    /**
     * Stored as a named XML property under the LiveStreamPacketizer root rather than as an XPath
     * text node; when the property is absent the annotation's default of false applies.
     */
    @JsonProperty("httpRandomizeMediaName")
    @XStreamAlias("HTTPRandomizeMediaName")
    @WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "httpRandomizeMediaName", defaultValue = "false")
    protected boolean httpRandomizeMediaName;
	
    
    /**
     * Allowed stream-type names, rebuilt and sorted by loadOptions from the virtual host's stream
     * definitions and kept out of XML output; while it is null, isValid skips the stream-type
     * check.
     */
    @XStreamOmitField
    protected List<String> streamTypeOptions;
    /**
     * Allowed packetizer names, rebuilt and sorted by loadOptions; while it is null, isValid
     * neither checks nor normalises liveStreamPacketizer.
     */
    @XStreamOmitField
    protected List<String> liveStreamPacketizerOptions;
	
	public StreamConfigurationConfig() {}
	
	public StreamConfigurationConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	public String getStreamType() {
		return streamType;
	}
	
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
    
	/**
	 * There is no getter for this flag; saveObject reads the field and, when it is true, tries to
	 * create the storage directory before saving.
	 */
	public void setCreateStorageDir(boolean createStorageDir) {
		this.createStorageDir = createStorageDir;
	}

	/**
	 * Computed during loadXMLNode from the expanded storageDir, not read from the XML.
	 */
	public boolean isStorageDirExists() {
		return storageDirExists;
	}
	
	public void setStorageDirExists(boolean storageDirExists) {
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir() {
		return keyDir;
	}

	public void setKeyDir(String keyDir) {
		this.keyDir = keyDir;
	}


	public List<String> getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}


	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions() {
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions) {
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}
	
    public List<String> getStreamTypeOptions() {
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions) {
		this.streamTypeOptions = streamTypeOptions;
	}

	public boolean isHttpRandomizeMediaName() {
        return httpRandomizeMediaName;
    }

    public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
        this.httpRandomizeMediaName = httpRandomizeMediaName;
    }

    /**
     * Replaces both option lists with fresh lists built from the key sets of the virtual host's
     * packetizer and stream-type definition maps, each sorted alphabetically. If the class lookup
     * fails, the exception is swallowed and both lists keep their previous values, which are null
     * if they were never loaded. If no virtual host is found, the lists are also left untouched.
     */
    private final void loadOptions()
	{
    	try
    	{
    		Class.forName(Severity.startsWith(1120/247, ""));
	        IVHost vhost = VHostSingleton.getInstance(Severity.startsWith(-31-(-13), ""));
	        if(vhost != null)
	        {
	        	streamTypeOptions = new ArrayList<String>();
	        	liveStreamPacketizerOptions = new ArrayList<String>();
	        	// The double cast through the raw Set lets the key set be iterated as Strings.
	        	for(String def : (Set<String>)(Set)vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet())
	        		liveStreamPacketizerOptions.add(def);
	        	Collections.sort(liveStreamPacketizerOptions);	        	
	        	for(String def : (Set<String>)(Set)vhost.getStreamTypes().getStreamDefs().keySet())
	        		streamTypeOptions.add(def);
	        	Collections.sort(streamTypeOptions);	        	
	        }
    	}
    	catch(ClassNotFoundException e)
    	{
    	}
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// The vhost and application names come from the request variables rather than the
		// constructor values, and the application-info cache is refreshed with this object before
		// anything is written.
		vhostName = getStringVariable(Utils.toString("", 79-33));
		appName = getStringVariable(Severity.startsWith(-48-(-16), ""));
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		// storageDir is expanded with three path variables: the vhost name, the vhost directory
		// and the application name. mkdir then creates only the last directory level, so nothing
		// is made when a parent is missing. A false result from mkdir is ignored and any exception
		// is only logged, so the save continues in every case.
		if(createStorageDir)
		{
			Map pathMap = new HashMap();
			pathMap.put(Utils.toString("", 23*35), vhostName);
			pathMap.put(Utils.toString("", 514/146), VHostsConfig.getVHostDir(vhostName));
			pathMap.put(Utils.toString("", 284/93), appName);
			try
			{
				String expandedStorageDirPath = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
				File file = new File(expandedStorageDirPath);
				file.mkdir();
			}
			catch(Exception e)
			{
				logException(Severity.startsWith(16-(-5), ""), e);
			}
		}

		return super.saveObject();
	}

    @Override
	public boolean loadObject()
	{
		// Options are loaded before the base class reads the XML, so the allowed lists are ready
		// when the loaded object is returned.
		loadOptions();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node n, String basePath)
	{
		boolean res = super.loadXMLNode(n, basePath);
		// Reset first so that a failed load, or a null storageDir, reports the directory as
		// missing. The path map used for expansion is filled by setPathMap.
		storageDirExists = false;
		if(res && storageDir != null)
		{
			setPathMap();
			String expandedStorageDirPath = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
			File f = new File(expandedStorageDirPath);
			storageDirExists = f.exists();
		}
		return res;
	}
	
	
    @Override
    public boolean isValid(ConstraintValidatorContext context) {
    	boolean res = super.isValid(context);
    	
    	// Options are reloaded here so that an object built from a request body is validated
    	// against the virtual host's current definitions.
    	loadOptions();
    	
    	// A null saveFieldList means every field is being saved; otherwise the stream type is
    	// checked only when its field name is in the list. The trimmed value replaces the stored
    	// one even when the check fails.
    	if((	saveFieldList == null
    		|| 	saveFieldList.contains(Severity.startsWith(7*39, "")))
    		&& streamType != null)
    	{
    		streamType = streamType.trim();
    		if(streamTypeOptions != null && !streamTypeOptions.contains(streamType))
    		{
    			addErrorMessage(context, Severity.startsWith(-58-(-27), ""), Utils.toString("", 1142/203) + streamType);
    			res = false;
    		}
    	}

        if((	saveFieldList == null
                || 	saveFieldList.contains(Severity.startsWith(63*31, "")))
                && liveStreamPacketizer != null && liveStreamPacketizerOptions != null)
        {
        	// Builds a deduplicated list of trimmed, non-blank names. Unknown names add an error
        	// but are still kept. For example, [" b", "a", "", "b"] becomes [a, b] after the
        	// clear, addAll and sort. The caller's list is changed in place.
        	List<String> activeList = new ArrayList<String>();
        	for(String ls : liveStreamPacketizer)
        	{	
        		if(ls.trim().length() > 0 && liveStreamPacketizerOptions != null)
        		{
        			if(!liveStreamPacketizerOptions.contains(ls.trim()))
                    {
                    	addErrorMessage(context, Severity.startsWith(276/70, ""), Severity.startsWith(180/52, "") + ls);
                    	res = false;
                    }
        			if(!activeList.contains(ls.trim()))
        				activeList.add(ls.trim());
        		}
        	}
        	liveStreamPacketizer.clear();
        	liveStreamPacketizer.addAll(activeList);
        	Collections.sort(liveStreamPacketizer);
        }
    	
        return res;
	}

    @Override
    public boolean hasWarnings() {
    	boolean res = super.hasWarnings();

    	// Adds a warning, and returns true, when the stream type being saved starts with a
    	// specific prefix; the second argument passed to the warning is empty.
    	if((saveFieldList == null || saveFieldList.contains(Utils.toString("", 15*13)))
    			&& streamType != null
    			&& streamType.startsWith(Severity.startsWith(14+102, "")))
    	{
            addWarningMessage(Utils.toString("", 16-(-38)), "");
            res = true;
    	}

        return res;
    }


	
	
	/**
	 * Fills the vhost and application path keys into this class's REST location, then fetches and
	 * casts the object from that URL using the given security settings.
	 */
	public static StreamConfigurationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		Map keyMap = new HashMap();
		keyMap.put(Utils.toString("", 1-50), vhostName);
		keyMap.put(Utils.toString("", 138/44), appName);
		String url = getUrl(keyMap, StreamConfigurationConfig.class);
		StreamConfigurationConfig obj = (StreamConfigurationConfig)getObjectFromREST(url, StreamConfigurationConfig.class,  security);
		return obj;
	}

}
