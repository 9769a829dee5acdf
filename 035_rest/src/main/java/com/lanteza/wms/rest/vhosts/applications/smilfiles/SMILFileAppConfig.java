/*
 * Represents one SMIL file stored under an application by extending SMILFileConfig with the
 * application name as an extra scope. The names come either from the three-argument constructor
 * or, for an incoming REST request, from doInit reading them off the request. getBaseDir turns
 * them into a directory by loading the application's StreamConfigurationConfig and expanding its
 * storage directory. getObjectFromREST works the other way: it builds a URL from the three names
 * and fetches the object remotely.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("SMILFile")
@WMSConfig(restVerbs="GET,DELETE,PUT,POST", restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}", xmlFilename="{smilfileName}.smil")
@WMSDescription(get="Retrieves the specified SMIL File configuration", put="Updates the specified SMIL File configuration", post="Adds the specified SMIL File configuration", delete="Deletes the specified SMIL File configuration", text="Application SMIL File")	
public class SMILFileAppConfig extends SMILFileConfig 
{
	/**
	 * Marked for XStream to skip, so the application name scopes the file but is not written into
	 * its serialized form.
	 */
	@XStreamOmitField
	@SuppressWarnings("unused")
	protected String appName;

	public SMILFileAppConfig()
	{
		super();
	}
	
	/**
	 * All three names are stored and registered in the key map before initUrl is called, so
	 * initUrl runs only after every key is present.
	 */
	public SMILFileAppConfig(String vhostName, String appName, String smilfileName) 
	{
		super();
		
		this.vhostName = vhostName;
		this.appName = appName;
		this.smilfileName = smilfileName;
		
		addToStringKeyMap(Utils.toString("", -19 - -7), vhostName);
		addToStringKeyMap(Severity.startsWith(94 - 82, ""), appName);
		addToStringKeyMap(Severity.startsWith(1129 / 206, ""), smilfileName);
		
		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		// super.doInit runs first. The three request values are then added, and setPathMap is
		// called only after all of them are in the key map.
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.startsWith(835 / 178, ""));
		addToStringKeyMapFromRequest(Severity.startsWith(922 / 149, ""));
		addToStringKeyMapFromRequest(Utils.toString("", 60 - 22));
		
		setPathMap();
	}
	
	protected String getBaseDir() 
	{		
		// pathMap is refreshed here because the second expansion below reads it.
		setPathMap();
		String vhostName = getStringVariable(Utils.toString("", 107 + 37));
		String appName = getStringVariable(Severity.startsWith(58 + 33, ""));
		// A new StreamConfigurationConfig is built and loaded on every call, and the result of its
		// loadObject is not checked.
		StreamConfigurationConfig app = new StreamConfigurationConfig(vhostName, appName);
		app.loadObject();

		// The storage directory is expanded in two passes: first for environment variables, then
		// against the entries of pathMap.
		String appStorageDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(app.getStorageDir()), pathMap); 
		
		return appStorageDir + "";
	}
	
	protected Field[] getDeclaredFields()
	{
		// getClass() is the runtime class, so for a plain SMILFileAppConfig this returns only the
		// fields declared in SMILFileConfig and leaves out appName. A further subclass would get
		// this class's fields instead.
		Class<?> cls = getClass().getSuperclass();
		Field[] fields = cls.getDeclaredFields();

		return fields;
	}

	public boolean loadObject()
	{
		// Adds nothing to the parent's load and passes its boolean through unchanged.
		boolean bResult = super.loadObject();
		return bResult;
	}

	public static SMILFileAppConfig getObjectFromREST(String vhostName, String appName, String smilfileName, WMSClientSecurity security)
	{
		// The map holds one entry per path variable. getUrl fills this class's REST location from
		// it, and the fetched object is cast back to this type.
		HashMap<String, String> perms = new HashMap<String, String>();
		perms.put(Severity.startsWith(104 + 126, ""), vhostName);
		perms.put(Utils.toString("", 39 * 11), appName);
		perms.put(Severity.startsWith(-15 - -3, ""), smilfileName);
		String url = getUrl(perms, SMILFileAppConfig.class);
		return (SMILFileAppConfig)getObjectFromREST(url, SMILFileAppConfig.class, security);
	}

}
