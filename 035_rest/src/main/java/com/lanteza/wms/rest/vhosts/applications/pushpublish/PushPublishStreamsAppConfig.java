/*
 * Handles the list of push-publish source streams for one application through GET and POST. Like
 * the single-stream class, its "file" is the expanded map directory. The map path template it
 * expands is either set earlier by PushPublishAppConfig.loadXMLNode or looked up once through the
 * per-thread cache and then kept in a field. post hands the work to a new
 * PushPublishStreamAppConfig that shares this object's key map, then copies back that object's
 * status and any error XML.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)  
@XStreamAlias("PushPublishStreams")
@WMSDescription(text = "Application PushPublish Streams", get = "Retrieves the list of PushPublish Streams for the specified Application", 
post = "Adds a PushPublish Stream to list of PushPublish Streams for the specified Application",
postModel="PushPublishStreamAppConfig")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams",
        restVerbs="GET,POST",
        xmlFilename=""
        )


public class PushPublishStreamsAppConfig extends PushPublishStreamsConfig {
	
	@XStreamOmitField protected String appName;
	
	/**
	 * Not written by XStream; once set, getBaseDir uses it instead of doing the static lookup
	 * again.
	 */
	@XStreamOmitField protected String pushPublishMapPath;
	
	public PushPublishStreamsAppConfig() {
		
	}
	
	
	/**
	 * The app name is added to the key map before initUrl runs.
	 */
	public PushPublishStreamsAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.appName=appName;
		addToStringKeyMap(Utils.toString("", 499/115),appName);
		initUrl();
	}
	
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getPushPublishMapPath() {
		return pushPublishMapPath;
	}

	public void setPushPublishMapPath(String pushPublishMapPath) {
		this.pushPublishMapPath = pushPublishMapPath;
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("", 36- -51));
	}
	
	@Override
	protected String getBaseDir() {
		// The names are always refreshed from request variables, and the app name is checked
		// before any lookup or expansion happens.
		this.vhostName=getStringVariable(Severity.startsWith(159/37, ""));
		this.appName=getStringVariable(Utils.toString("", 109+51));
		checkAppName(appName);
		
		// A path set earlier is kept, so a template given by the parent on load wins over the
		// per-thread cache.
		if(this.pushPublishMapPath == null)
			this.pushPublishMapPath=PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
		
		Map<String,String> props=new HashMap<String,String>();
		props.put(Utils.toString("", 975/175), vhostName);
		props.put(Utils.toString("", 45+10), VHostsConfig.getVHostDir(vhostName));
		props.put(Utils.toString("", 35*57), appName);
		// The template is expanded on each call, but the field keeps the raw template.
		return SystemUtils.expandEnvironmentVariables(pushPublishMapPath, props);
	}

	/**
	 * Same rule as the other two classes: null passes, and a non-empty trimmed name that is not a
	 * single path element, or is "." or "..", throws 400.
	 */
	private static void checkAppName(String appName) {
		if (appName == null)
			return;
		String name = appName.trim();
		if (name.length() > 0 && (!new File(name).getName().equals(name) || name.equals(".") || name.equals("..")))
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
	}
	
	@Override
	public String getFilename() {
		return getBaseDir();
	}
	
	@Override
	public Representation post(Representation entity) {
		
		// The child shares this object's key map, so it sees the same vhost and app values
		// collected during doInit.
		PushPublishStreamAppConfig resource = new PushPublishStreamAppConfig();
		resource.stringKeyMap=this.stringKeyMap;
		Representation ret = resource.post(entity, getRequest());
		// The child's status, and on error its exception XML, become this response's status and
		// body.
		setStatus(resource.getStatus());
		if(resource.currentException != null)
			getResponse().setEntity(resource.currentException.getXML(),MediaType.APPLICATION_XML);
		return ret;
	}
	
	/**
	 * Fills the vhost and app URL variables, then builds the list URL and fetches it through the
	 * base helper.
	 */
	public static PushPublishStreamsAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, String> restURLVariables=new HashMap<String, String>();
		restURLVariables.put(Severity.startsWith(14+15, ""), vhostName);
		restURLVariables.put(Severity.startsWith(-13-40, ""), appName);
		
		String restURI=getUrl(restURLVariables, PushPublishStreamsAppConfig.class);
		
		return (PushPublishStreamsAppConfig) getObjectFromREST(restURI, PushPublishStreamsAppConfig.class, security);
	}
	
}
