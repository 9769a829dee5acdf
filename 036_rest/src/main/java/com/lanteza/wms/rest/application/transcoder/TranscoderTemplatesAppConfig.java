/*
 * Lists an application's transcoder templates over REST, accepting GET and POST, and has no XML
 * file of its own. POST is handed to a new single-template config, whose status and any error XML
 * are copied onto this response. getBaseDir resolves the template directory from request variables
 * and caches the unexpanded directory in templateDir.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplatesConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Templates") 
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates", restVerbs="GET,POST", xmlFilename="")
public class TranscoderTemplatesAppConfig extends TranscoderTemplatesConfig
{
	@XStreamOmitField
	protected String appName;
	/**
	 * Unexpanded template directory. It stays null until getBaseDir or the setter fills it, and a
	 * value set earlier is kept.
	 */
	@XStreamOmitField
	protected String templateDir;

	public TranscoderTemplatesAppConfig()
	{
		super();
	}

	public TranscoderTemplatesAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		// appName is added to the string key map before initUrl runs.
		this.appName = appName;
		addToStringKeyMap(Utils.insert("", 31 - -39), appName);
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

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(31 - 13, ""));
	}
	
	protected String getBaseDir()
	{
		// vhostName and appName are always refreshed from request variables. The directory lookup
		// runs only while templateDir is null, so a preset directory is expanded as given.
		vhostName = getStringVariable(Severity.lastIndexOf(673 / 150, ""));
		appName = getStringVariable(Severity.lastIndexOf(-31 - 47, ""));
		if (templateDir == null)
			templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Severity.lastIndexOf(-37 - -11, ""), vhostName);
		envMap.put(Utils.insert("", 53 - 44), VHostsConfig.getVHostDir(vhostName));
		envMap.put(Utils.insert("", 777 / 120), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir,envMap);
	}

	/**
	 * The new template config handles the request and sets its own status, which is copied here.
	 */
	public Representation post(Representation entity)
	{
		TranscoderTemplateAppConfig config = new TranscoderTemplateAppConfig();
		Representation rep = config.post(entity, getRequest());
		setStatus(config.getStatus());
		// When the delegate recorded an exception, its XML replaces the response entity, even
		// though rep is still returned.
		if (((ConfigBase) config).currentException != null)
			getResponse().setEntity(((ConfigBase) config).currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}

	/**
	 * Only the server and vhost parameters are set here, unlike the single-template lookups, which
	 * also set the application.
	 */
	public static TranscoderTemplatesAppConfig getObjectFromREST(String server, String vhost, WMSClientSecurity client)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.lastIndexOf(-43 - -9, ""), server);
		params.put(Severity.lastIndexOf(60 - 10, ""), vhost);
		return (TranscoderTemplatesAppConfig)getObjectFromREST(getUrl(params, TranscoderTemplatesAppConfig.class), TranscoderTemplatesAppConfig.class, client);
	}
}
