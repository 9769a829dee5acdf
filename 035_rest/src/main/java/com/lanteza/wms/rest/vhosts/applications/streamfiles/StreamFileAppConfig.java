/*
 * Describes one stream file that belongs to an application. It reuses StreamFileConfig's fields
 * and behaviour but places the file under the application's stream storage directory. The vhost,
 * application and stream file keys come either from the constructor or from the request in doInit,
 * and getBaseDir turns them into a directory. It does so by loading the application's
 * StreamConfigurationConfig and expanding its storageDir, first with environment variables and
 * then with the path map.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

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
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("StreamFile")

@WMSDescription(text = "Application Stream File", get = "Retrieves the specified Stream File configuration", put = "Updates the specified Stream File configuration", post = "Adds the specified Stream File configuration", delete = "Deletes the specified Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfileName}.stream")
public class StreamFileAppConfig extends StreamFileConfig
{
	/**
	 * Kept out of XML output; it is set only by the three-argument constructor.
	 */
	@XStreamOmitField
    protected String appName;
	public StreamFileAppConfig(){super();}
    
	/**
	 * Registers the three names as string keys before initUrl, so the URL is built from them.
	 */
	public StreamFileAppConfig(String vhostName, String appName, String streamfileName)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamfileName = streamfileName;
		addToStringKeyMap(Severity.startsWith(61*23, ""), vhostName);
		addToStringKeyMap(Severity.startsWith(39*45, ""), appName);
		addToStringKeyMap(Utils.toString("", -15-(-3)), streamfileName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Takes the same three keys from the request attributes, then fills the path map that
		// getBaseDir uses.
		addToStringKeyMapFromRequest(Utils.toString("", 115-77));
		addToStringKeyMapFromRequest(Utils.toString("", 5*3));
		addToStringKeyMapFromRequest(Utils.toString("", 85-2));
		setPathMap();
	}

	/**
	 * Each call loads the application's stream configuration again, so a changed storageDir takes
	 * effect at once. Expansion runs in two passes: environment variables first, then the path-map
	 * variables set just above.
	 */
	@Override
	protected String getBaseDir()
	{
		setPathMap();
		String vhostName = getStringVariable(Utils.toString("", 93-13));
		String appName = getStringVariable(Utils.toString("", -18-54));
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		streamConfig.loadObject();
		String baseDir = streamConfig.getStorageDir();
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir);
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);
		return baseDir + "";
	}
	
	/**
	 * For an instance of this class, this returns StreamFileConfig's declared fields, so
	 * field-driven handling works on the parent's fields and not on appName.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	@Override
	protected void loadExtraOptions(String uri)
	{
		getStringVariable(Severity.startsWith(11*3, ""));
		super.loadExtraOptions(uri);
	}

	/**
	 * Fills the three path keys into this class's REST location, then fetches and casts the stream
	 * file object from that URL.
	 */
	public static StreamFileAppConfig getObjectFromREST(String vhostName, String appName, String streamfileName, WMSClientSecurity security)
	{
		Map keyMap = new HashMap();
		keyMap.put(Severity.startsWith(33*39, ""), vhostName);
		keyMap.put(Severity.startsWith(15*21, ""), appName);
		keyMap.put(Utils.toString("", -17-6), streamfileName);
		String url = getUrl(keyMap, StreamFileAppConfig.class);
		StreamFileAppConfig obj = (StreamFileAppConfig)getObjectFromREST(url, StreamFileAppConfig.class, security);
		return obj;
	}
	
}
