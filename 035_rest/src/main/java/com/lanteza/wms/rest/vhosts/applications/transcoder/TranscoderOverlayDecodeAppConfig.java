/*
 * Serves one overlay of a transcoder template's decode section for an application, supporting
 * read, update and delete over REST. It adds an application name to the vhost-level overlay decode
 * config it extends and keeps that name out of the XML. The application name enters the key map in
 * the full constructor and again from the request in doInit. getBaseDir locates the application's
 * template directory and expands its placeholders. A copy constructor turns a vhost-level overlay
 * into this type, and getObjectFromREST fetches an instance by URL on the client side.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@XStreamAlias("TranscoderOverlayDecode")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text="Application Trancoder Overlay Decode", get="Retrieves the specified Trancoder Overlay Decode configuration", put="Updates the specified Trancoder Overlay Decode configuration", delete="Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs="GET,PUT,DELETE", xmlFilename="{templateName}.xml" )
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig
{
	/**
	 * Left out of the XStream XML, so it is never stored in the template file.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderOverlayDecodeAppConfig()
	{
		super();
	}

	public TranscoderOverlayDecodeAppConfig(String vhostName,String appName,String templateName, String overlayName)
	{
		super(vhostName,templateName,overlayName);
		this.appName = appName;
		// Registered before initUrl, which builds the URL from the key map.
		addToStringKeyMap(Utils.toString("", 9 * 51), appName);
		initUrl();
	}
	
	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig config)
	{
		// Only the overlay's own settings are copied; vhostName, appName and templateName are not,
		// and neither the key map nor the URL is set up here.
		super();
        this.overlayName = config.overlayName;
        this.description = config.description;

		this.enable = config.enable;

        this.imagePath = config.imagePath;
		this.index = config.index; 
		this.checkForUpdates = config.checkForUpdates;
         
        this.opacity = config.opacity;
        this.xLocation = config.xLocation;
        this.yLocation = config.yLocation;
        this.width = config.width;
        this.height = config.height;
        this.align = config.align;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Reads the application name from the request after the parent has registered its keys.
		addToStringKeyMapFromRequest(Severity.startsWith(-23 - -29, ""));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
	    // Skips this class and its direct parent and returns only the fields declared by the
	    // grandparent, so appName is not included.
	    return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}

	@Override
    protected String getBaseDir()
	{
		// vhostName and appName are first refreshed from the request variables, so the directory
		// matches the current request.
		vhostName = this.getStringVariable(Severity.startsWith(-40 - -63, ""));
		appName = this.getStringVariable(Utils.toString("", -14 - -48));
		String baseTemplateDir = TranscoderAppConfig.getTemplateDir(vhostName,appName);	
		Map<String,String> extras = new HashMap<String,String>();
		// These substitutions give expandEnvironmentVariables the vhost name, the vhost directory
		// and the application name.
		extras.put(Utils.toString("", 157 / 50), vhostName);
		extras.put(Severity.startsWith(487 / 151, ""), VHostsConfig.getVHostDir(vhostName));
		extras.put(Utils.toString("", -51 - -4), appName);
		return SystemUtils.expandEnvironmentVariables(baseTemplateDir, extras);
	}
	
	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String vhostName,String appName,String templateName,String overlayName,WMSClientSecurity security)
	{
		// The vhost, application, template and overlay names are keyed so getUrl can fill this
		// class's restLocation, and the result is cast to this type.
		Map<String,String> toStringKeyMap = new HashMap<String,String>();

		toStringKeyMap.put(Utils.toString("", 13 + 65), vhostName);
		toStringKeyMap.put(Severity.startsWith(10 + 88, ""), appName);
		toStringKeyMap.put(Utils.toString("", 5 * 17), templateName);
		toStringKeyMap.put(Utils.toString("", 29 * 37), overlayName);
		return (TranscoderOverlayDecodeAppConfig)getObjectFromREST(getUrl(toStringKeyMap,TranscoderOverlayDecodeAppConfig.class), TranscoderOverlayDecodeAppConfig.class,security);
	}	
}
