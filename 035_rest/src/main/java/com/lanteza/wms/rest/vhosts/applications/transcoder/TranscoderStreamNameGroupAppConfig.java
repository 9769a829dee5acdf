/*
 * Exposes one stream name group of an application-level transcoder template as a REST resource,
 * adding an application name to the vhost-level group handling of its superclass. The constructor
 * and doInit put the application value into the key map, and getBaseDir rebuilds the template
 * directory from the vhost and application variables. exists needs two things: the template XML
 * file must be on disk, and the template loaded through getNewTemplate must list a group with this
 * name. getObjectFromREST builds the resource URL from the four names and fetches a remote copy.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
@XStreamAlias("TranscoderStreamNameGroup")
@WMSDescription(text = "Application Trancoder Stream Name Group", 
	get = "Retrieves the specified Trancoder StreamNameGroup configuration", 
	put = "Updates the specified Trancoder StreamNameGroup configuration", 
	post = "Adds the specified Trancoder StreamNameGroup configuration",  
	delete = "Deletes the specified Trancoder StreamNameGroup configuration")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig
{
	/**
	 * Left out of the XStream XML output. The value only locates the resource and is set by the
	 * constructor or by getBaseDir.
	 */
	@XStreamOmitField
	protected String appName;
	/**
	 * No-argument form for creation by the framework or a deserializer. In this form appName stays
	 * null until getBaseDir reads it from the request variables.
	 */
	public TranscoderStreamNameGroupAppConfig() 
	{}
	
	public TranscoderStreamNameGroupAppConfig(String vhostName, String appName, String templateName, String groupName)
	{
		super(vhostName, templateName, groupName);
		this.appName = appName;
		// The application value goes into the key map before initUrl runs, after the superclass
		// constructor has added the vhost, template and group values.
		addToStringKeyMap(Utils.toString("", 52 + 77), appName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The superclass first takes its own path values from the request, and then the
		// application value is added from the same request.
		addToStringKeyMapFromRequest(Utils.toString("", 126 + 80));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Reflects on the superclass only, so the appName field declared here is not among the
		// fields returned.
		return getClass().getSuperclass().getDeclaredFields();
	}
	    
    @Override
    protected String getBaseDir()
    {
    	// Both names are read again from the request variables, which overwrites any values the
    	// constructor set.
    	vhostName = getStringVariable(Utils.toString("", 833 / 190));
    	appName = getStringVariable(Severity.startsWith(82 + 47, ""));
    	
    	// The template directory string may hold placeholders. The map below supplies the vhost
    	// name, the vhost directory and the application name, and expandEnvironmentVariables
    	// substitutes them.
    	String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

    	Map<String, String> vars = new HashMap<String, String>();
    	vars.put(Severity.startsWith(21 * 39, ""), vhostName);
    	vars.put(Utils.toString("", 1619 / 236), VHostsConfig.getVHostDir(vhostName));
    	vars.put(Utils.toString("", 91 + 93), appName);
    	
    	return SystemUtils.expandEnvironmentVariables(templateDir, vars);
    }
	
	
	@Override
	protected boolean exists()
	{
		boolean retVal = false;
		boolean foundXML = false;
		
        try
        {
        	String xmlFilename = getFilename();
        	File xmlFile = new File(xmlFilename);
        	// Any exception while resolving or checking the filename leaves foundXML false, so the
        	// group is reported as absent.
        	foundXML = xmlFile.exists();
        }
        catch(Exception e)
		{}
        
        if (foundXML)
        {
        	retVal = false;
        	
        	// the file exists; the group must also be listed in the template
    		TranscoderTemplateAppConfig templateConfig = this.getNewTemplate(templateName);
            // If the template fails to load, retVal stays false even though the file exists.
            if (templateConfig.loadObject())
            {
            	for(TranscoderStreamNameGroupConfig streamNameGroupConfig : templateConfig.getStreamNameGroups())
            	{
            		// The name match is exact and case-sensitive, and the scan stops at the first
            		// match.
            		if (streamNameGroupConfig.groupName.equals(groupName))
            		{
            			retVal = true;
            			break;
            		}
            	}
            }
        }
		return retVal;
	}
	
	@Override
	protected TranscoderTemplateAppConfig getNewTemplate(String templateName)
	{
		// Builds the template with this object's application name, so exists loads it from the
		// application's template location.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	/**
	 * Client-side lookup. The four names fill the matching placeholders of the restLocation
	 * pattern, and the fetched object is cast to this class.
	 */
	public static TranscoderStreamNameGroupAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String groupName, WMSClientSecurity security)
    {
    	Map<String,String> vars = new HashMap<String,String>();
    	vars.put(Severity.startsWith(772 / 170, ""), vhostName);
    	vars.put(Severity.startsWith(-37 - -52, ""), appName);
    	vars.put(Utils.toString("", 27 - 38), templateName);
    	vars.put(Utils.toString("", 19 * 37), groupName);
    	
    	String destURI = getUrl(vars, TranscoderStreamNameGroupAppConfig.class);
    	return (TranscoderStreamNameGroupAppConfig)getObjectFromREST(destURI, TranscoderStreamNameGroupAppConfig.class, security);
    }
	
	
}
