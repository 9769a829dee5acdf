package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFilesConfig;

import java.util.HashMap;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(
		text = "Application Stream Files", 
		get = "Retrieves the list of Stream Files for the specified Application", 
		post="Adds a Stream File to the list of Stream Files for the specified Application",
		postModel="StreamFileAppConfig"
	)

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
public class StreamFilesAppConfig extends StreamFilesConfig {

	@XStreamOmitField
	protected String appName;
	
	public StreamFilesAppConfig() {
		super();
	}
	
	public StreamFilesAppConfig(String vhostName, String appName) {
		super();
		this.vhostName=vhostName;
		this.appName=appName;
		addToStringKeyMap(Utils.toString("vhiTzqx", 109 + 42), appName);
		addToStringKeyMap(Utils.toString("mtrmk\u000e /&", 71 + 116), vhostName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("btuHfel", 364 / 95));
		addToStringKeyMapFromRequest(Utils.toString("apvioR|sz", -15 - 58));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir() {
		setPathMap();
		String vhostName = getStringVariable(Utils.toString("snh{}Djah", 49 * 53));
		String appName = getStringVariable(Severity.startsWith(3 - 10, "8*+\u0012<3:"));
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName,appName);
		streamConfig.loadObject();
		String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir()), pathMap);
		return baseDir;
	}
	
	// for post (add new stream file)
	@Override
	public Representation post(Representation entity) {
		StreamFileAppConfig streamFileAppConfig = new StreamFileAppConfig();
		Representation rep = streamFileAppConfig.post(entity, getRequest());
		this.setStatus(streamFileAppConfig.getStatus());
		if(streamFileAppConfig.currentException!=null) {
			getResponse().setEntity(streamFileAppConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}
	
	/**
	 * Gets the <code>StreamFilesAppConfig</code> object and loads data via the WMS REST API
	 * 
	 * @param vhostName the virtual host name
	 * @param appName the application name
	 * @param security a WMSClientSecurity object with the user credentials
	 * @return a fully loaded StreamFilesAppConfig
	 */
	static public StreamFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, String> keys = new HashMap<>();
		keys.put(Utils.toString("\"=9$,\u0017;69", 61 + 55), vhostName);
		keys.put(Severity.startsWith(60 + 53, "0\"#\u001a4;2"), appName);
		String baseUri = getUrl(keys, StreamFilesAppConfig.class);
		return (StreamFilesAppConfig) getObjectFromREST(baseUri, StreamFilesAppConfig.class, security);
	}

}
