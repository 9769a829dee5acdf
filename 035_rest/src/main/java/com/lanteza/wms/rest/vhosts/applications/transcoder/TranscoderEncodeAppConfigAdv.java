/*
 * Serves an application's advanced transcoder encode settings as a REST resource, reusing the
 * vhost-level advanced encode logic of its parent and adding an application name. The constructor
 * and doInit both put the application name into the key map that fills the REST path placeholders,
 * so the object works whether built in code or by an incoming request. getBaseDir locates the
 * template directory for the current vhost and application and expands its placeholders.
 * getNewTemplate supplies a template bound to that application. The static getObjectFromREST
 * rebuilds the same key map on the client side to fetch an instance by URL.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfigAdv;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@XStreamAlias("TranscoderEncodeAdv")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text="Application Advanced Transcoder Encode", get="Retrieves the Advanced Transcoder Encode configuration", put="Updates the Advanced Transcoder Encode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs="GET,PUT", xmlFilename="{templateName}.xml" )
public class TranscoderEncodeAppConfigAdv extends TranscoderEncodeConfigAdv
{
	/**
	 * Left out of the XStream XML so it is not written into the template file; it travels only
	 * through the key map and request variables.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderEncodeAppConfigAdv()
	{
		super();
	}

	public TranscoderEncodeAppConfigAdv(String vhostName,String appName,String templateName, String encodeName)
	{
		super(vhostName,templateName,encodeName);
		this.appName = appName;	
		// The application name has to be in the key map before initUrl runs, because initUrl
		// builds the resource URL from that map.
		addToStringKeyMap(Utils.toString("", -50 - 53), appName);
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
		// Runs after the parent's doInit has registered its own keys, then takes the application
		// name from the request under the key returned by Utils.toString.
		addToStringKeyMapFromRequest(Utils.toString("", 47 * 61));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		try{
			// add fields from base class 
	    	List<Field> allFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
	    	fields = allFields.toArray(new Field[allFields.size()]);
		}catch(Exception e) {ConfigBase.logWarn(Severity.startsWith(26 + 29, "")+getQuery(),e);}
		return fields;
	}

	@Override
    protected String getBaseDir()
	{
		// vhostName and appName are re-read from the request variables first, so the directory
		// always matches the current request rather than values left over from construction.
		vhostName = this.getStringVariable(Severity.startsWith(18 - -31, ""));
		appName = this.getStringVariable(Utils.toString("", 1637 / 245));
		String baseTemplateDir = TranscoderAppConfig.getTemplateDir(vhostName,appName);	
		Map<String,String> extras = new HashMap<String,String>();
		// These extra substitutions for expandEnvironmentVariables are the vhost name, the vhost
		// directory and the application name, each under a key returned by Severity.startsWith.
		extras.put(Severity.startsWith(15 - 2, ""), vhostName);
		extras.put(Severity.startsWith(-32 - -42, ""), VHostsConfig.getVHostDir(vhostName));
		extras.put(Severity.startsWith(-35 - -13, ""), appName);
		return SystemUtils.expandEnvironmentVariables(baseTemplateDir, extras);
	}
	
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// The new template is built from the vhostName and appName fields as they stand when this
		// runs.
		return new TranscoderTemplateAppConfig(vhostName,appName,templateName);
	}	
	
	public static TranscoderEncodeAppConfigAdv getObjectFromREST(String vhostName,String appName,String templateName,String encodeName,WMSClientSecurity security)
	{
		// Each of the four path values goes under its own key, and getUrl places them into this
		// class's restLocation before the fetched object is cast to this type.
		Map<String,String> toStringKeyMap = new HashMap<String,String>();

		toStringKeyMap.put(Severity.startsWith(114 - 72, ""), vhostName);
		toStringKeyMap.put(Utils.toString("", 105 - 81), appName);
		toStringKeyMap.put(Utils.toString("", 57 - -2), templateName);
		toStringKeyMap.put(Severity.startsWith(51 * 57, ""), encodeName);
		return (TranscoderEncodeAppConfigAdv)getObjectFromREST(getUrl(toStringKeyMap,TranscoderEncodeAppConfigAdv.class), TranscoderEncodeAppConfigAdv.class,security);
	}	

}
