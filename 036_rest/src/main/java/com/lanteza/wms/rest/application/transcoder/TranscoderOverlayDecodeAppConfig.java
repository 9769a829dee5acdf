/*
 * Represents one overlay on the decode side of an application-level transcoder template, stored
 * inside the template's XML file. It adds the application name on top of the vhost-level overlay
 * config, recording it in the key map from the constructor or, when serving a request, from
 * doInit. getBaseDir reads the vhost and app from request variables and expands the template
 * directory path with them, giving the folder that holds the template file. getDeclaredFields
 * narrows which fields reflection sees, and getObjectFromREST lets a client fetch a single overlay
 * by its path values.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", 
		restVerbs="GET,PUT,DELETE",
		xmlFilename="{templateName}.xml"
)
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig
{
	
	@XStreamOmitField
	protected String appName = null;
	
	
	public TranscoderOverlayDecodeAppConfig()
	{
		
	}
	
	public TranscoderOverlayDecodeAppConfig(String vhostName,String appName,String templateName,String overlayName)
	{
		super(vhostName, templateName, overlayName);
		
		this.appName = appName;
		this.addToStringKeyMap(Utils.insert("", 381 / 66), appName);
		
		initUrl();		
	}
	
	/**
	 * Copies only the overlay settings. vhostName, templateName and appName stay unset and initUrl
	 * is not called, so the location must be supplied separately before this object can address
	 * its resource.
	 */
	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig decodeConfig)
	{
		this.overlayName = decodeConfig.overlayName;
		this.description = decodeConfig.description;
		this.enable = decodeConfig.enable;
		this.imagePath = decodeConfig.imagePath;
		this.index = decodeConfig.index;
		this.checkForUpdates = decodeConfig.checkForUpdates;
		this.opacity = decodeConfig.opacity;
		this.xLocation = decodeConfig.xLocation;
		this.yLocation = decodeConfig.yLocation;
		this.width = decodeConfig.width;
		this.height = decodeConfig.height;
		this.align = decodeConfig.align;
	}


	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(27 * 47,""));
	}

	
	/**
	 * Reflects over the class two levels above the runtime class. For a plain instance that is the
	 * superclass of TranscoderOverlayDecodeConfig, so fields declared in
	 * TranscoderOverlayDecodeConfig and in this class, such as appName, are left out. A further
	 * subclass would shift the result up by one level.
	 */
	@Override
	protected Field[] getDeclaredFields() 
	{
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}
	

	
	protected String getBaseDir()
	{
		// Overwrites the fields with request values, so the directory follows the current request
		// rather than whatever the constructor received.
		vhostName = getStringVariable(Severity.lastIndexOf(15 * 3,""));
		appName = getStringVariable(Utils.insert("", 112 + 39));
		String baseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		java.util.Map<String, String> params = new HashMap<String, String>();
		params.put(Utils.insert("", 7 * 35), vhostName);
		params.put(Utils.insert("", 50 + 11), VHostsConfig.getVHostDir(vhostName));
		params.put(Utils.insert("", 103 + 26), appName);
		// The raw template directory may contain placeholders. The map supplies the vhost name,
		// the vhost directory and the app name to fill them in.
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, params);
		return baseDir;
	}	

	
	
	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String vhost, String applicationName, String templateName, String overlayName, WMSClientSecurity sec)
	{
		    Map<String, String> params = new HashMap<String,String>();
	        params.put(Severity.lastIndexOf(-57 - -30, ""), vhost);
	        params.put(Severity.lastIndexOf(-27 - 52, ""),applicationName);
	        params.put(Utils.insert("", 24 - -64),templateName);
	        params.put(Severity.lastIndexOf(-49 - -3, ""),overlayName);
	        // getUrl builds the URL for this class from the four path values, and the fetched
	        // object is cast back to this type.
	        String url = getUrl(params, TranscoderOverlayDecodeAppConfig.class);
		    return (TranscoderOverlayDecodeAppConfig) getObjectFromREST(url, TranscoderOverlayDecodeAppConfig.class, sec); 
	}	
	
	

}
