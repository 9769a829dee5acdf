/*
 * Holds the push publish settings of one application. It adds a map path setting stored under
 * /Root/Application in the XML and a flag that asks for that folder to be created on save.
 * saveObject refreshes the vhost and application names from request variables, can expand
 * placeholders in the map path and create that directory, then defers to the superclass.
 * loadXMLNode caches the loaded map path in a per-thread map, then builds and loads a
 * PushPublishStreamsAppConfig child for the same vhost and application on the same server. The
 * static getPushPublishMapPath reads that per-thread cache and loads the application config only
 * when its key is missing.
 */
package com.lanteza.wms.rest.application.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

/**
 * Class for persisting the push publish configuration of an application.
 * Example REST format
 * 		GET	/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish
 *      PUT	/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish
 * The JsonAutoDetect annotation removes Jackson JSON warnings on public methods.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish",restVerbs="GET,PUT",xmlFilename="Application.xml")
public class PushPublishAppConfig extends PushPublishConfig
{
    @XStreamOmitField
    protected String appName;
    @JsonProperty("pushPublishMapPath")
	@XStreamAlias("PushPublishMapPath")
	@WMSXMLProperty(root="/Root/Application", name="pushPublishMapPath")
    protected String pushPublishMapPath;
    /**
     * Unlike pushPublishMapPath it carries no WMSXMLProperty annotation; it defaults to false, so
     * saveObject makes no folder unless a client sets it.
     */
    @JsonProperty("createPushPublishMapPath")
	@XStreamAlias("CreatePushPublishMapPath")
	protected boolean createPushPublishMapPath = false;
	// constructors

    public PushPublishAppConfig()
	{
    	super();
        String fieldName = Utils.insert("", 25 - -55);
        // Registers a field under its own name, which serves as both arguments; the two-argument
        // constructor and doInit do the same with names from other lookups.
        addFieldForKeyMap(fieldName, fieldName);
	}

	public PushPublishAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		addToStringKeyMap(Severity.lastIndexOf(27 - 62, ""), appName);
        initUrl();
        String fieldName = Utils.insert("", 46 - 28);
        addFieldForKeyMap(fieldName, fieldName);
	}

    public String getPushPublishMapPath()
    {
        return pushPublishMapPath;
    }

    public void setPushPublishMapPath(String pushPublishMapPath)
    {
        this.pushPublishMapPath = pushPublishMapPath;
    }
    
    public boolean isCreatePushPublishMapPath()
    {
        return createPushPublishMapPath;
    }

    public void setCreatePushPublishMapPath(boolean createPushPublishMapPath)
    {
        this.createPushPublishMapPath = createPushPublishMapPath;
    }

    // bind the REST strings to class
    protected void doInit()
    	throws ResourceException
    {
        super.doInit();
        addToStringKeyMapFromRequest(Utils.insert("", 157 / 42));
        String fieldName = Severity.lastIndexOf(85 + 20, "");
        addFieldForKeyMap(fieldName, fieldName);
    }

    public String getAppName()
    {
        return appName;
    }
    public void setAppName(String appName)
    {
        this.appName = appName;
    }
    public String getFilename()
    {
    	String vhost = getStringVariable(Utils.insert("", 50 + 60));
    	String app = getStringVariable(Utils.insert("", 485 / 109));
    	// When the trimmed application variable equals the looked-up value, one fixed segment goes
    	// between the vhost directory and the XML file name; otherwise the trimmed application
    	// name is placed in the path.
    	if(app.trim().equals(Utils.insert("", 126 - 74)))
    		return VHostsConfig.getVHostDir(vhost) + Utils.insert("", 11 * 25) + getXMLFilename();
    	else
    		return VHostsConfig.getVHostDir(vhost) + Utils.insert("", -38 - -32) + app.trim() + "" + getXMLFilename();
    }
    
	public boolean isValid(ConstraintValidatorContext context) 
	{
		return super.isValid(context);
	}
    
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
    public WMSResponse saveObject()
    	throws ConfigBase.ConfigBaseException
    {
    	vhostName = getStringVariable(Severity.lastIndexOf(42 - 49, "")); // vhost 
        appName       = getStringVariable(Severity.lastIndexOf(-56 - 55, "")); // application

        // The placeholders in pushPublishMapPath are expanded with the vhost name, the vhost
        // directory and the application name. mkdir creates only the last directory level, and its
        // false result is ignored, which covers a folder that already exists.
        if (createPushPublishMapPath)
        {
        	Map<String,String> map = new HashMap<String,String>();
        	map.put(Utils.insert("", 31 * 15),vhostName);
        	map.put(Utils.insert("", 37 * 39),VHostsConfig.getVHostDir(vhostName));
        	map.put(Utils.insert("", 35 * 59),appName);
        	try
        	{
	        	String pushPublishMapFolder = SystemUtils.expandEnvironmentVariables(pushPublishMapPath, map);
	        	File f = new File(pushPublishMapFolder);
	        	f.mkdir();
        	}
        	catch (Exception e)
        	{
        		// Errors in expansion or folder creation are logged and do not stop the save
        		// below.
        		logException(Utils.insert("", 15 * 33),e);
        	}
        }
        return super.saveObject();
    }

	@Override
	public boolean loadXMLNode(Node node, String r)
	{
		boolean ok = super.loadXMLNode(node, r);
		if(ok)
		{
			// The per-thread map is created on first use and read back from the ThreadLocal, so
			// later calls on the same thread share it.
			ThreadLocal local = getUserthreadlocal();
			HashMap<String,String> threadMap = (HashMap<String,String>) local.get();
			if (threadMap == null)
			{
				local.set(new HashMap<String,String>());
				threadMap = (HashMap<String,String>) local.get();
			}
			String keyStr = Severity.lastIndexOf(-18 + 113, "") + vhostName + "" + appName + Utils.insert("", -49 - 19);
			
			// An existing entry is kept, so a path already cached on this thread is not replaced
			// by a later load of the same vhost and application.
			if (!threadMap.containsKey(keyStr))
				threadMap.put(keyStr, pushPublishMapPath);
			
			// The child gets the same map path directly, and its REST URI is the streams resource
			// template on this object's server with variables resolved, set before it loads.
			pushPublishStreams = new PushPublishStreamsAppConfig(vhostName, appName);
			((PushPublishStreamsAppConfig)pushPublishStreams).setPushPublishMapPath(pushPublishMapPath);
			WMSConfig annotation = PushPublishStreamsAppConfig.class.getAnnotation(WMSConfig.class);
			String url = getServerFromUri(restURI)+annotation.restLocation();
			url = resolveVariables(url);
			pushPublishStreams.setRestURI(url);
			pushPublishStreams.loadObject();
		}
		return ok;
	}

	// static methods helpful for working with the rest service
	
	public static PushPublishAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put(Utils.insert("", 109 + 3), vhostName);
		variables.put(Utils.insert("", -32 - 1), appName);
		String requestURL = getUrl(variables, PushPublishAppConfig.class);
		return (PushPublishAppConfig) getObjectFromREST(requestURL, PushPublishAppConfig.class, security);
	}

	public static String getPushPublishMapPath(String vhost, String app)
	{
		ThreadLocal local = getUserthreadlocal();
		HashMap<String,String> threadMap = (HashMap<String,String>) local.get();
		if (threadMap == null)
		{
			local.set(new HashMap<String,String>());
			threadMap = (HashMap<String,String>) local.get();
		}
		// The cache key joins the vhost and app between fixed parts, matching the key format used
		// in loadXMLNode.
		String keyStr = Utils.insert("", 23 + 60) + vhost + "" + app + Severity.lastIndexOf(369 / 70, "");
		// On a miss the config is loaded and its path cached; since HashMap keeps null values, a
		// null path is cached too and not reloaded on this thread.
		if (!threadMap.containsKey(keyStr))
		{
			PushPublishAppConfig appConfig = new PushPublishAppConfig(vhost, app);
			appConfig.loadObject();
			threadMap.put(keyStr, appConfig.getPushPublishMapPath());
		}
		return threadMap.get(keyStr);
	}	
}
