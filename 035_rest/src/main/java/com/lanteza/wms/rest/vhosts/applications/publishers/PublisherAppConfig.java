/*
 * Represents one publisher under an application by extending the vhost-level publisher config with
 * an application name. The three-argument constructor registers the vhost, application and
 * publisher names as key-map values and builds the URL. On a request, doInit copies three request
 * values into the same key map. getPublishersConfig reads the application name from the request
 * and returns a loaded list resource for that vhost and application. getObjectFromREST fetches one
 * publisher by the same three names.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.publishers.PublisherVhostConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publisher")
@WMSDescription(text="Application Publisher",
						get ="Retrieves the specified Publisher configuration",
						put ="Updates the specified Publisher configuration",
						post ="Adds the specified Publisher configuration",
						delete="Deletes the specified Publisher configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers/{publisher}",
						restVerbs="GET,PUT,POST,DELETE",
						xmlFilename="")

public class PublisherAppConfig extends PublisherVhostConfig
{
	
	/**
	 * Kept out of XStream output; it is set by the constructor or by getPublishersConfig.
	 */
	@XStreamOmitField
	protected String appName;
	
    /**
     * Leaves every name unset and builds no URL, so this instance gets its values from a request.
     */
    public PublisherAppConfig()
    {
    	super();
    }
    
    public PublisherAppConfig(String vhostName,String appName,String name)
    {	
    	super(vhostName,name);
		this.vhostName = vhostName;
		this.appName = appName;
		this.name = name;
		addToStringKeyMap(Severity.startsWith(21 * 23,""),vhostName);
		addToStringKeyMap(Severity.startsWith(51 - -21,""),appName);
		addToStringKeyMap(Utils.toString("",29 * 19),name);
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
		
		addToStringKeyMapFromRequest(Severity.startsWith(-41 + 55,""));
		addToStringKeyMapFromRequest(Severity.startsWith(-37 - -26,""));
		addToStringKeyMapFromRequest(Severity.startsWith(-51 - 7,""));
	}

	/**
	 * Returns the fields declared by the runtime class's direct superclass. For a
	 * PublisherAppConfig that is PublisherVhostConfig, so appName, which is declared here, is not
	 * among them. For a subclass of this class, the fields would come from PublisherAppConfig
	 * instead.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Class<?> superClass = (getClass()).getSuperclass();
		return superClass.getDeclaredFields();
	}

	@Override
	public ConfigBase getPublishersConfig() 
	{
		// Overwrites the appName field with the request value as a side effect.
		appName = getStringVariable(Severity.startsWith(55 * 5,""));
		PublishersAppConfig appConfig = new PublishersAppConfig(vhostName,appName);
		// The list is loaded before it is returned, so the caller receives it populated.
		appConfig.loadObject();
		return appConfig;
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	public static PublisherAppConfig getObjectFromREST(String vhostName,String appName, String name, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.toString("",344 / 92), vhostName);
		pathMap.put(Severity.startsWith(76 + 31,""), appName);
		pathMap.put(Severity.startsWith(103 - 36,""), name);
		// The cast holds because the fetch is asked for this class.
		return (PublisherAppConfig)getObjectFromREST(getUrl(pathMap, PublisherAppConfig.class),PublisherAppConfig.class,clientSecurity);
	}
}
