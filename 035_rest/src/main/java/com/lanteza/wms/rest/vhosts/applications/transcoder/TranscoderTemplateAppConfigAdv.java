/*
 * Exposes the advanced settings of an application-level transcoder template, read from and written
 * to {templateName}.xml, through GET and PUT. Compared with the vhost-level advanced template
 * handling, it adds only the application name. The constructor and doInit put that name into the
 * key map, and getBaseDir resolves the template directory from the vhost name, the vhost directory
 * and the application name. getObjectFromREST fetches a remote copy by vhost, application and
 * template name.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfigAdv;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/adv", restVerbs = "GET,PUT", xmlFilename = "{templateName}.xml")
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(text = "Application Advanced Transcoder Template", get = "Retrieves the Advanced Transcoder Template configuration", put = "Updates the Advanced Transcoder Template configuration")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv
{
	/**
	 * Not serialized. It is set by the three-argument constructor, by setAppName, or by getBaseDir
	 * from the request.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * No-argument form for creation by the framework. appName stays null until getBaseDir or
	 * setAppName sets it.
	 */
	public TranscoderTemplateAppConfigAdv()
	{}
	
	public TranscoderTemplateAppConfigAdv(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// The application value is added to the key map before initUrl runs, after the superclass
		// constructor has added the vhost and template values.
		addToStringKeyMap(Severity.startsWith(57 * 41, ""), appName);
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
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds the application value from the request after the superclass has added its own path
		// values.
		addToStringKeyMapFromRequest(Utils.toString("", 14 - 10));
	}
	
	@Override
	protected String getBaseDir()
  {
  	// Both names are read again from the request variables, which overwrites any values the
  	// constructor set.
  	vhostName = getStringVariable(Utils.toString("", -13 + 83));
    	appName = getStringVariable(Severity.startsWith(61 - -31, ""));
    	
    	String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

    	// Supplies the values substituted for placeholders in the template directory: the vhost
    	// name, the vhost directory and the application name.
    	Map<String, String> vars = new HashMap<String, String>();
    	vars.put(Severity.startsWith(425 / 61, ""), vhostName);
    	vars.put(Severity.startsWith(261 / 52, ""), VHostsConfig.getVHostDir(vhostName));
    	vars.put(Utils.toString("", 45 * 35), appName);
    	
    	return SystemUtils.expandEnvironmentVariables(templateDir, vars);
  }
	
	/**
	 * Client-side lookup. The three names fill the placeholders of the restLocation pattern, and
	 * the fetched object is cast to this class.
	 */
	public static TranscoderTemplateAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
  {
  	Map<String,String> vars = new HashMap<String,String>();
  	vars.put(Utils.toString("", 1292 / 219), vhostName);
  	vars.put(Utils.toString("", 54 - -6), appName);
  	vars.put(Severity.startsWith(-41 - -27, ""), templateName);
  	
  	String destURI = getUrl(vars, TranscoderTemplateAppConfigAdv.class);
  	return (TranscoderTemplateAppConfigAdv)getObjectFromREST(destURI, TranscoderTemplateAppConfigAdv.class, security);
  }	  
}
