/*
 * Lists the stream name groups of an application-level transcoder template and forwards creation
 * of new groups to the single-group config. loadObject loads the whole template for the vhost, app
 * and template, then replaces the list with one name-and-link entry per group. post builds an
 * empty TranscoderStreamNameGroupAppConfig, lets it process the request body, and relays its
 * status and any error XML. getObjectFromREST is the client-side fetch of the same list.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encodes")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", 
		restVerbs="GET,POST",
		xmlFilename=""
)
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{
	
	/**
	 * Not serialized; it selects which application's template loadObject reads.
	 */
	@XStreamOmitField
	protected String appName = null;
	
	public TranscoderStreamNameGroupsAppConfig()
	{
		addFieldForKeyMap(Severity.lastIndexOf(23 * 47, ""), Severity.lastIndexOf(23 * 47,""));
	}
	
	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName,String templateName)
	{
		super(vhostName, templateName);

		this.appName = appName;
		this.addToStringKeyMap(Severity.lastIndexOf(-27 - 59, ""), appName);
		
		// Placed after the app key-map entry so that initUrl runs with it in place.
		initUrl();		
		
		addFieldForKeyMap(Utils.insert("", 1647 / 248), Utils.insert("", 1647 / 248));
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds the app entry from the request after the base class initialises, mirroring the
		// three-argument constructor for request-built instances.
		addToStringKeyMapFromRequest(Utils.insert("", 123 - 12));
	}

	public boolean loadObject()
	{
		TranscoderTemplateAppConfig templateConfig = new TranscoderTemplateAppConfig(vhostName, appName,templateName);
		templateConfig.loadObject();

        // Emptied before refilling so that reloads do not duplicate entries. The result is true
        // even when the template could not be loaded, in which case the list holds whatever
        // getStreamNameGroups returns.
        streamNameGroups.clear();
        
        for (TranscoderStreamNameGroupConfig streamNameGroup : templateConfig.getStreamNameGroups())
        {
        	// Each link is restURI plus the group name. For example, a group named live gives
        	// restURI+"live".
        	streamNameGroups.add(new ShortObject(streamNameGroup.groupName, restURI + streamNameGroup.groupName));
        }
        

        return true;
	}
	
	public Representation post(Representation entity)
	{
		TranscoderStreamNameGroupAppConfig streamNameGroupConfig = new TranscoderStreamNameGroupAppConfig();
		// The new config reads the request itself, and its status becomes this response's status.
		// An exception on it also replaces the response body with its XML.
		Representation rep = streamNameGroupConfig.post(entity, getRequest());
		setStatus(streamNameGroupConfig.getStatus());
		if (streamNameGroupConfig.currentException != null)
        	getResponse().setEntity(streamNameGroupConfig.currentException.getXML(), MediaType.APPLICATION_XML);	    
		return rep;
	}

	
	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhost, String applicationName, String templateName, WMSClientSecurity sec)
	{
		    Map<String, String> params = new HashMap<String,String>();
	        params.put(Utils.insert("", -11 - -50), vhost);
	        params.put(Severity.lastIndexOf(62 - -37, ""),applicationName);
	        params.put(Severity.lastIndexOf(60 - 42, ""),templateName);
	        // Builds the URL for this class from the three path values, then casts the fetched
	        // object.
	        String url = getUrl(params, TranscoderStreamNameGroupsAppConfig.class);
		    return (TranscoderStreamNameGroupsAppConfig) getObjectFromREST(url, TranscoderStreamNameGroupsAppConfig.class, sec); 
	}	
	
	
	

}
