/*
 * Serves the advanced settings of one application-level transcoder template over REST and XML,
 * extending the vhost-level advanced template config with an application name. The constructor or
 * doInit adds the application name to the string key map. getBaseDir takes the vhost and
 * application from request variables to locate and expand the template directory.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfigAdv;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TemplateAdv") 
@WMSConfig(
        restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/adv",
        restVerbs="GET,PUT,POST,DELETE",
        xmlFilename="{templateName}.xml"
)
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv
{
	/**
	 * Left out of XStream output; it keys the URL and selects the template directory.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderTemplateAppConfigAdv()
	{
		super();
	}

	/**
	 * appName goes into the string key map before initUrl runs.
	 */
	public TranscoderTemplateAppConfigAdv(String vhostName,  String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Severity.lastIndexOf(41 * 7, ""), appName);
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

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(11 * 33, ""));
	}
	
	protected String getBaseDir()
	{
		// Both the vhost and appName fields are replaced with request variables each time this is
		// called. Placeholders in the directory are then expanded from three map entries.
		vhost = getStringVariable(Severity.lastIndexOf(73 + 13, ""));
		appName = getStringVariable(Utils.insert("", 4 + 112));
		String baseDir = TranscoderAppConfig.getTemplateDir(vhost, appName);
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Severity.lastIndexOf(3 * 55, ""), vhost);
		envMap.put(Severity.lastIndexOf(672 / 112, ""), VHostsConfig.getVHostDir(vhost));
		envMap.put(Severity.lastIndexOf(91 - 89, ""), appName);
		return SystemUtils.expandEnvironmentVariables(baseDir,envMap);
	}

	/**
	 * Fills three URL parameters and casts the fetched object to this class.
	 */
	public static TranscoderTemplateAppConfigAdv getObjectFromREST(String server, String vhost, String app, WMSClientSecurity client)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.insert("", 83 + 59), server);
		params.put(Utils.insert("", 35 * 49), vhost);
		params.put(Utils.insert("", 477 / 108), app);
		return (TranscoderTemplateAppConfigAdv)getObjectFromREST(getUrl(params, TranscoderTemplateAppConfigAdv.class), TranscoderTemplateAppConfigAdv.class, client);
	}

}
