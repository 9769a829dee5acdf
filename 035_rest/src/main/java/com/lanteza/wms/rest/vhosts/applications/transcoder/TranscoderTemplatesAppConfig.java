/*
 * Serves an application's transcoder template list over REST, answering GET itself and passing
 * POST to a new TranscoderTemplateAppConfig. The base directory for templates is built lazily in
 * getBaseDir. It reads the vhost and application names from the request and resolves the template
 * directory once. It then expands that directory against a map of the vhost name, vhost directory
 * and application name. getObjectFromREST is the client side: it fills the same two names into the
 * URL and fetches an instance.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplatesConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(
		text = "Application Transcoder Templates",
		get = "Retrieves the list of Transcoder Template Configurations for the specified Application",
		post = "Adds a Transcoder Templates Configuration to the specified Application",
		postModel = "TranscoderTemplateAppConfig"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates",
		restVerbs = "GET,POST",
		xmlFilename = "")
public class TranscoderTemplatesAppConfig
	extends TranscoderTemplatesConfig
{
	/**
	 * Omitted from XStream output; these fields are only used to work out where templates live on
	 * disk.
	 */
	@XStreamOmitField
	protected String appName;
	@XStreamOmitField
	protected String templateDir;
	
	public TranscoderTemplatesAppConfig()
	{
		
	}

	/**
	 * Client-side constructor: the superclass handles vhostName, and appName is stored and added
	 * to the string key map before initUrl runs.
	 */
	public TranscoderTemplatesAppConfig(String vhostName, String appName)
	{
		super(vhostName);

		this.appName = appName;
		addToStringKeyMap(Utils.toString("", 7 + 1), appName);
		initUrl();
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	@Override
	protected void doInit()
			throws ResourceException
	{
		super.doInit();
		// Adds one more key from the request to the string key map once the superclass has set up
		// the resource.
		addToStringKeyMapFromRequest(Utils.toString("", 63 - 27));
	}

	@Override
	protected String getBaseDir()
	{
		// Both names are overwritten from request variables on each call, so values given to the
		// constructor or setters do not survive here.
		vhostName = getStringVariable(Utils.toString("", 402 / 90));
		appName = getStringVariable(Severity.startsWith(15 * 37, ""));
		// A directory already set through setTemplateDir, or by an earlier call, is kept; only a
		// null one is looked up from the application's transcoder config.
		if (templateDir == null)
		{
			templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		}

		// Three values go into the map: the vhost name, the vhost's directory from VHostsConfig,
		// and the application name. The map is then passed with templateDir to
		// SystemUtils.expandEnvironmentVariables, and its result becomes the base directory.
		Map map = new HashMap<>();
		map.put(Severity.startsWith(20 - 29, ""), vhostName);
		map.put(Utils.toString("", 23 - -11), VHostsConfig.getVHostDir(vhostName));
		map.put(Severity.startsWith(-10 - 61, ""), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, map);
	}

	@Override
	public Representation post(Representation entity)
	{
		// A fresh single-template config handles each POST and parses the entity against the
		// current request.
		TranscoderTemplateAppConfig config = new TranscoderTemplateAppConfig();

		Representation rep = config.post(entity, getRequest());

		// The delegate's status is copied in every case; only when it recorded an exception is the
		// response body replaced with that exception's XML.
		setStatus(config.getStatus());
		if(config.currentException != null)
		{
			getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}
	
    /** Get an object via REST API */
    public static TranscoderTemplatesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
    {
    	// The two names are placed under their URL keys so getUrl can build this resource's
    	// address for the REST fetch below.
    	HashMap<String, Object> replies = new HashMap<String, Object>();
    	replies.put(Utils.toString("", 188 / 49), vhostName);
        replies.put(Utils.toString("", 35 * 3), appName);
    	
        return (TranscoderTemplatesAppConfig) getObjectFromREST(getUrl(replies, TranscoderTemplatesAppConfig.class), TranscoderTemplatesAppConfig.class, security);
    }
}
