/*
 * Serves and stores the push-publish settings of one application in a virtual host, read by GET
 * and changed by PUT, with the settings kept in an XML file under the vhost directory. getFilename
 * finds that file from the request's vhost and app variables. saveObject can create the map
 * directory before it hands the save to the base class. After a successful base load, loadXMLNode
 * stores the map path in a per-thread map, then builds and loads a PushPublishStreamsAppConfig
 * child at the streams REST location. The static getPushPublishMapPath reads that same per-thread
 * map and loads a config only on a miss, so later lookups in one thread reuse the stored value.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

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
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)  
@XStreamAlias("PushPublish")
@WMSDescription(text = "Application PushPublish", get = "Retrieves the specified PushPublish configuration", put = "Updates the specified PushPublish configuration")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish",
        restVerbs="GET,PUT",
        xmlFilename="Application.xml"
        )

public class PushPublishAppConfig extends PushPublishConfig {
	
	/**
	 * Not written by XStream; saveObject replaces it from the request variables before it is used.
	 */
	@XStreamOmitField protected String appName;
	
	/**
	 * A path template that saveObject and the two streams classes expand against the vhost name,
	 * vhost directory and app name; it is bound to the XML property under /Root/Application.
	 */
	@JsonProperty("pushPublishMapPath")
	@XStreamAlias("PushPublishMapPath")
	@WMSXMLProperty(name="pushPublishMapPath", root="/Root/Application")
	protected String pushPublishMapPath;
	
	/**
	 * When true, saveObject tries to create the expanded map directory; it defaults to false.
	 */
	@JsonProperty("createPushPublishMapPath")
	@XStreamAlias("CreatePushPublishMapPath")
	protected boolean createPushPublishMapPath = false;
	
	public PushPublishAppConfig() {
		String appName = Severity.startsWith(49-51, "");
		addFieldForKeyMap(appName, appName);
	}
	
	/**
	 * The app name goes into the string key map before initUrl runs, in that order.
	 */
	public PushPublishAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.appName=appName;
		addToStringKeyMap(Utils.toString("", 340/78),appName);
		initUrl();
		// This assigns the parameter, not the field, so this.appName keeps the name passed in and
		// only the local value feeds addFieldForKeyMap.
		appName = Utils.toString("", -39-26);
		addFieldForKeyMap(appName, appName);
	}

	public String getPushPublishMapPath() {
		return pushPublishMapPath;
	}

	public void setPushPublishMapPath(String pushPublishMapPath) {
		this.pushPublishMapPath = pushPublishMapPath;
	}

	public boolean isCreatePushPublishMapPath() {
		return createPushPublishMapPath;
	}

	public void setCreatePushPublishMapPath(boolean createPushPublishMapPath) {
		this.createPushPublishMapPath = createPushPublishMapPath;
	}
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Runs after the base init, so this key comes on top of whatever the base class has
		// already added from the request.
		addToStringKeyMapFromRequest(Utils.toString("", 9*9));
		String appName = Severity.startsWith(39*53, "");
		addFieldForKeyMap(appName, appName);
	}

	public String getAppName() {
		return appName;
	}



	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	public String getFilename() {
		// Both names come from the request variables, not the fields; the app variable must be
		// non-null because trim is called on it.
		String vhostName=getStringVariable(Severity.startsWith(33-1, ""));
		String appName=getStringVariable(Severity.startsWith(27*31, ""));
		
		// When the trimmed app name matches this key, the path skips the app segment and is just
		// the vhost directory, a fixed segment and the XML filename.
		if(appName.trim().equals(Utils.toString("", 51*45))) 
			return VHostsConfig.getVHostDir(vhostName)+Utils.toString("", 11*11)+getXMLFilename();
		return VHostsConfig.getVHostDir(vhostName)+Severity.startsWith(63- -28, "")+checkAppName(appName).trim()+""+getXMLFilename();
	}

	/**
	 * Lets a null name through unchanged and returns the untrimmed input. A trimmed name that is
	 * not a single path element is rejected with 400 Bad Request, and so are "." and "..". For
	 * example, "live" passes, while "../x" fails because File.getName gives "x".
	 */
	private static String checkAppName(String appName) {
		if (appName == null)
			return appName;
		String name = appName.trim();
		if (name.length() > 0 && (!new File(name).getName().equals(name) || name.equals(".") || name.equals("..")))
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
		return appName;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The vhost and app names are taken again from the request variables, so the values used
		// here and in the base save come from the URL, not from earlier setter calls.
		this.vhostName=getStringVariable(Utils.toString("", 53*3));
		this.appName=getStringVariable(Utils.toString("", 41*25));
		
		if (createPushPublishMapPath) {
			// These three entries give expandEnvironmentVariables the vhost name, the vhost
			// directory and the app name to put into the path template.
			Map<String,String> props=new HashMap<String,String>();
			props.put(Utils.toString("", -49- -31), vhostName);
			props.put(Severity.startsWith(14-9, ""), VHostsConfig.getVHostDir(vhostName));
			props.put(Severity.startsWith(19- -4, ""), appName);
			
			try {
				// The check is inside the try, so a bad app name is logged and skipped instead of
				// failing the save; mkdir's boolean result is ignored and it makes only the last
				// path level.
				checkAppName(appName);
				File pushPublishDirFile = new File(SystemUtils.expandEnvironmentVariables(pushPublishMapPath, props));
				pushPublishDirFile.mkdir();
			} catch (Exception e) {
				logException(Utils.toString("", 20-18), e);
			}
			
		}
			
		// Reached on every path, whether or not the directory was made.
		return super.saveObject();
	}
	
	@Override
	public boolean loadXMLNode(Node currentNode, String filename) {
		
		boolean ret = super.loadXMLNode(currentNode, filename);
		
		if(ret) 
		{
			// The per-thread map is created on first use in each thread and then shared with the
			// static getPushPublishMapPath.
			HashMap<String, String> pushPublishMapPathMap=(HashMap<String, String>) getUserthreadlocal().get();
			if(pushPublishMapPathMap==null)
			{
				getUserthreadlocal().set(new HashMap<String, String>());
				pushPublishMapPathMap=(HashMap<String, String>) getUserthreadlocal().get();
			}
			// The key joins a prefix, the vhost name, the app name and a suffix. The containsKey
			// check keeps the first path stored for that key in this thread, so a later load does
			// not replace it.
			String pushPublishMapPathKey=Severity.startsWith(14+49, "")+this.vhostName+""+this.appName+Utils.toString("", 13*13);
			
			if(!pushPublishMapPathMap.containsKey(pushPublishMapPathKey))
			{
				pushPublishMapPathMap.put(pushPublishMapPathKey, pushPublishMapPath);
			}
						
			// Setting the map path on the child here lets its getBaseDir skip the static lookup,
			// because it resolves the path only when the field is null.
			pushPublishStreams = new PushPublishStreamsAppConfig(this.vhostName, this.appName);
			((PushPublishStreamsAppConfig)pushPublishStreams).setPushPublishMapPath(pushPublishMapPath);
			
			// The child URI is the server part of this resource's restURI plus the streams class's
			// restLocation template, with variables then resolved.
			WMSConfig streamsConfig = PushPublishStreamsAppConfig.class.getAnnotation(WMSConfig.class);
			String pushPublishStreamsUri = streamsConfig.restLocation();
		
			String serverUri = getServerFromUri(restURI);
			pushPublishStreamsUri = serverUri + pushPublishStreamsUri;
			
			pushPublishStreamsUri=resolveVariables(pushPublishStreamsUri);
			pushPublishStreams.setRestURI(pushPublishStreamsUri);
			
			// The child's load result is ignored; ret reflects only this object's load.
			pushPublishStreams.loadObject();
		}
		return ret;
	}
	
	public static PushPublishAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, String> restURLVariables=new HashMap<String, String>();
		restURLVariables.put(Utils.toString("", 308/96), vhostName);
		restURLVariables.put(Severity.startsWith(1018/154, ""), appName);
		
		String restURI=getUrl(restURLVariables, PushPublishAppConfig.class);
		return (PushPublishAppConfig) getObjectFromREST(restURI, PushPublishAppConfig.class, security);
	}
	
	/**
	 * On a miss it constructs and loads a config for the pair, then stores its getter value, which
	 * can be null. That put replaces any entry the load itself added.
	 */
	public static String getPushPublishMapPath(String vhostName, String appName) {
		HashMap<String, String> pushPublishMapPathMap=(HashMap<String, String>) getUserthreadlocal().get();
		if(pushPublishMapPathMap==null)
		{
			getUserthreadlocal().set(new HashMap<String, String>());
			pushPublishMapPathMap=(HashMap<String, String>) getUserthreadlocal().get();
		}
		
		String pushPublishMapPathKey=Utils.toString("", 63*39)+vhostName+""+appName+Utils.toString("", 30+16);
		if(!pushPublishMapPathMap.containsKey(pushPublishMapPathKey))
		{

			PushPublishAppConfig pushPublishAppConfig = new PushPublishAppConfig(vhostName, appName);
			pushPublishAppConfig.loadObject();
			pushPublishMapPathMap.put(pushPublishMapPathKey, pushPublishAppConfig.getPushPublishMapPath());
		}
		return pushPublishMapPathMap.get(pushPublishMapPathKey);
		
	}
		
}
