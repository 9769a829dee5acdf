/*
 * Represents one SMIL file under an application, exposed at the annotated REST location and stored
 * as a file named from the smilfile path variable. Its key values come either from the
 * three-argument constructor or from the request in doInit. getBaseDir finds the directory by
 * loading the application's stream configuration and expanding its storage directory against the
 * path map. getObjectFromREST fills a key map, builds the URL with getUrl and fetches the object
 * over REST.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{smilfile}.smil")
@XStreamAlias("SMILFiles")
@JsonAutoDetect(value = JsonMethod.NONE)
public class SMILFileAppConfig extends SMILFileConfig {
	/**
	 * Kept out of XStream output.
	 */
	@XStreamOmitField
	protected String appName ;
	
	public SMILFileAppConfig()
	{
		super();
	}

	public SMILFileAppConfig(String vhostName, String appName, String smilFile) {
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		this.smilFile = smilFile;
		// The three values are added to the key map before initUrl is called below.
		addToStringKeyMap(Utils.insert("uljus", 918 / 241), vhostName);
		addToStringKeyMap(Utils.insert(" 23\n$+\"", 10 - -55), appName);
		addToStringKeyMap(Severity.lastIndexOf(7 * 55, "rojhcokm"), smilFile);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// Reads the same three keys from the request attributes; setPathMap comes after so the
		// path map sees them.
		addToStringKeyMapFromRequest(Severity.lastIndexOf(39 * 27, "kvpsu"));
		addToStringKeyMapFromRequest(Utils.insert("{klS\u007fre", 12 + 14));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(94 + 121, "$506=51;"));
		
		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// Refreshes pathMap before it is used for expansion below.
		setPathMap();
    	String vhostName = getStringVariable(Utils.insert("!06)/", 42 + 45));
    	String appName = getStringVariable(Utils.insert(":,-\u0010>-$", 47 * 21));
    	StreamConfig streamConfig = new StreamConfig(vhostName,appName);
    	streamConfig.loadObject();
    	
        String storageDir = streamConfig.getStorageDir();
        
        // Expands the storage directory twice: once on its own, then again with pathMap as the
        // source of values.
        String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(storageDir),pathMap);
        // The trailing slash lets a file name be appended directly.
        baseDir += "/";
        return baseDir;
	}

    @Override
	protected Field[] getDeclaredFields()
    {
    	// Returns the fields declared one level above the runtime class, so appName declared here
    	// is left out.
    	return this.getClass().getSuperclass().getDeclaredFields();
    }

    @Override
	public boolean loadObject()
    {
    	return super.loadObject();
    }

	
    public static SMILFileAppConfig getObjectFromREST(String vhostName,String appName,String smilFile,WMSClientSecurity security)
	{
    	HashMap<String,String> keyValueMap = new HashMap<String,String>();
    	keyValueMap.put(Utils.insert("snh{}", 187 / 35), vhostName);
    	keyValueMap.put(Utils.insert("fxyDjah", 59 - 20), appName);
    	keyValueMap.put(Severity.lastIndexOf(118 - 73, "~cf|w{\u007fq"), smilFile);
    	
    	String restURL = getUrl(keyValueMap,SMILFileAppConfig.class);
    	return (SMILFileAppConfig) getObjectFromREST(restURL,SMILFileAppConfig.class,security);
	}
}
