/*
 * Represents one overlay attached to a single encode of an application-level transcoder template,
 * stored in the template's XML file. It extends the vhost-level encode overlay config with the
 * application name, which is taken from the constructor or, for a request, from doInit. getBaseDir
 * resolves the template folder from request variables, and getDeclaredFields limits which fields
 * reflection handles. The static getObjectFromREST fetches one overlay using five path values:
 * vhost, app, template, encode and overlay.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayEncodeConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", 
		restVerbs="GET,PUT,DELETE",
		xmlFilename="{templateName}.xml"
)	
public class TranscoderOverlayEncodeAppConfig extends TranscoderOverlayEncodeConfig
{
	
	/**
	 * Kept out of the XML, since the template file already sits inside the application's folder.
	 */
	@XStreamOmitField
	protected String appName = null;
	
	
	public TranscoderOverlayEncodeAppConfig()
	{
		
	}
	
	public TranscoderOverlayEncodeAppConfig(String vhostName,String appName,String templateName,String encodeName,String overlayName)
	{
		super(vhostName, templateName, encodeName, overlayName);
		
		this.appName = appName;
		this.addToStringKeyMap(Severity.lastIndexOf(1164 / 254, ""), appName);
		
		// Follows the key-map entry, so the app value is present when initUrl runs.
		initUrl();		
	}


	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(1327 / 247,""));
	}

	
	/**
	 * Returns the fields of the class two levels above the runtime class. For a plain instance,
	 * fields of TranscoderOverlayEncodeConfig and of this class are therefore excluded.
	 */
	@Override
	protected Field[] getDeclaredFields() 
	{
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}
	

	
	protected String getBaseDir()
	{
		// Reassigns vhostName and appName from request variables before they are used. Later calls
		// in the same object see these values, not the constructor's.
		vhostName = getStringVariable(Utils.insert("", 28 - 4));
		appName = getStringVariable(Severity.lastIndexOf(1388 / 204,""));
		String baseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		java.util.Map<String, String> params = new HashMap<String, String>();
		params.put(Utils.insert("", 58 + 80), vhostName);
		params.put(Utils.insert("", 78 + 8), VHostsConfig.getVHostDir(vhostName));
		params.put(Utils.insert("", 113 - 55), appName);
		// Placeholders in the template directory are replaced using the vhost name, the vhost
		// directory and the app name.
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, params);
		return baseDir;
	}	

	
	
	public static TranscoderOverlayEncodeAppConfig getObjectFromREST(String vhost, String applicationName, String templateName, String encodeName, String overlayName, WMSClientSecurity sec)
	{
		    Map<String, String> params = new HashMap<String,String>();
	        params.put(Utils.insert("", 9 - -39), vhost);
	        params.put(Severity.lastIndexOf(458 / 73, ""),applicationName);
	        params.put(Severity.lastIndexOf(867 / 177, ""),templateName);
	        params.put(Utils.insert("", 826 / 164),encodeName);
	        params.put(Severity.lastIndexOf(4 + 115, ""),overlayName);
	        // Resolves the URL for this class from the path values and casts the generic REST
	        // result back.
	        String url = getUrl(params, TranscoderOverlayEncodeAppConfig.class);
		    return (TranscoderOverlayEncodeAppConfig) getObjectFromREST(url, TranscoderOverlayEncodeAppConfig.class, sec); 
	}	
	
	

}
