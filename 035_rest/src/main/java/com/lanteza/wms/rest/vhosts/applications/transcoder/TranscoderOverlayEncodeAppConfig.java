/*
 * Serves one overlay attached to an encode in an application's transcoder template, supporting
 * read, update and delete over REST. It extends the vhost-level overlay encode config with an
 * application name that stays out of the XML. That name enters the key map in the full constructor
 * and again from the request in doInit, so URLs resolve the same way whether the object is built
 * in code or by a request. getBaseDir locates the application's template directory and expands its
 * placeholders, and getObjectFromREST fetches an instance by URL.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayEncodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@XStreamAlias("TranscoderOverlayEncode")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text="Application Trancoder Overlay Encode", get="Retrieves the specified Trancoder Overlay Encode configuration", put="Updates the specified Trancoder Overlay Encode configuration", delete="Deletes the specified Trancoder Overlay Encode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", restVerbs="GET,PUT,DELETE", xmlFilename="{templateName}.xml" )
public class TranscoderOverlayEncodeAppConfig extends TranscoderOverlayEncodeConfig
{
	/**
	 * Excluded from the XStream XML and carried only through the key map and request variables.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderOverlayEncodeAppConfig()
	{
		super();
	}

	public TranscoderOverlayEncodeAppConfig(String vhostName,String appName,String templateName, String encodeName, String overlayName)
	{
		super(vhostName,templateName,encodeName,overlayName);
		this.appName = appName;	
		// Must be in the key map before initUrl builds the URL from it.
		addToStringKeyMap(Utils.toString("", -39 - 54), appName);
		initUrl();
	}
	

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the parent's doInit and adds the application name taken from the request
		// path.
		addToStringKeyMapFromRequest(Utils.toString("", 55 * 55));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
	    // Returns only the grandparent's declared fields, leaving out those of this class and its
	    // parent, appName among them.
	    return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}

	@Override
    protected String getBaseDir()
	{
		// vhostName and appName are refreshed from the request before use, so a directory from an
		// earlier request is never reused.
		vhostName = this.getStringVariable(Severity.startsWith(10 - -28, ""));
		appName = this.getStringVariable(Utils.toString("", 61 - 39));
		String baseTemplateDir = TranscoderAppConfig.getTemplateDir(vhostName,appName);	
		Map<String,String> extras = new HashMap<String,String>();
		// These extras give expandEnvironmentVariables the vhost name, the vhost directory and the
		// application name.
		extras.put(Utils.toString("", 17 + 90), vhostName);
		extras.put(Utils.toString("", 32 + 61), VHostsConfig.getVHostDir(vhostName));
		extras.put(Utils.toString("", 125 - 80), appName);
		return SystemUtils.expandEnvironmentVariables(baseTemplateDir, extras);
	}
	
	public static TranscoderOverlayEncodeAppConfig getObjectFromREST(String vhostName,String appName,String templateName,String encodeName,String overlayName,WMSClientSecurity security)
	{
		// Five keys cover every placeholder of this class's restLocation except the server name,
		// which getUrl resolves elsewhere.
		Map<String,String> toStringKeyMap = new HashMap<String,String>();

		toStringKeyMap.put(Utils.toString("", 451 / 77), vhostName);
		toStringKeyMap.put(Severity.startsWith(30 + 28, ""), appName);
		toStringKeyMap.put(Utils.toString("", -66 - -14), templateName);
		toStringKeyMap.put(Utils.toString("", 3 * 47), encodeName);
		toStringKeyMap.put(Utils.toString("", 1193 / 175), overlayName);
		return (TranscoderOverlayEncodeAppConfig)getObjectFromREST(getUrl(toStringKeyMap,TranscoderOverlayEncodeAppConfig.class), TranscoderOverlayEncodeAppConfig.class,security);
	}	
}
