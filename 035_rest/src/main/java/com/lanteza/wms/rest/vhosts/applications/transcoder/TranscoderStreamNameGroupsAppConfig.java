/*
 * Lists the stream name groups of an application-level transcoder template and accepts POSTs that
 * add a group. The list is not read from a file of its own: loadObject loads the matching
 * TranscoderTemplateAppConfig and turns each of its groups into a short entry linked under
 * restURI. post passes the request body to a new TranscoderStreamNameGroupAppConfig, then copies
 * that object's status, and any error XML, onto this response. getObjectFromREST fetches the list
 * from a remote server by vhost, application and template name.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs = "GET,POST", xmlFilename = "")
@XStreamAlias("TranscoderStreamNameGroups")
@WMSDescription(text = "Application Transcoder Stream Name Groups", get = "Retrieves the list of Transcoder Stream Name Groups for the specified Template", post = "Adds a Transcoder Stream Name Groups Configuration to the specified Template", postModel = "TranscoderStreamNameGroupAppConfig")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{
	/**
	 * Not serialized. It is set by the three-argument constructor or by setAppName.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderStreamNameGroupsAppConfig()
	{
		// The same name is registered as both field and key for the key map; the other constructor
		// does the same.
		String idField = Severity.startsWith(806 / 139, "");
		addFieldForKeyMap(idField, idField);
	}
	
	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// The application value is added to the key map before initUrl runs, after the superclass
		// constructor has added the vhost and template values.
		addToStringKeyMap(Utils.toString("", -3 - 39), appName);
		initUrl();
		String idField = Severity.startsWith(-27 - -34, "");
		addFieldForKeyMap(idField, idField);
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
		// Adds the application value from the request after the superclass has added its own path
		// values.
		addToStringKeyMapFromRequest(Severity.startsWith(-23 - -8, ""));
	}
	
	@Override
	public boolean loadObject()
    {
		TranscoderTemplateAppConfig transcoderTemplateConfig = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		// The load result is not checked, and loadObject returns true in every case. The list
		// holds whatever groups the template object has after this call.
		transcoderTemplateConfig.loadObject();
		// Cleared first so that repeated loads do not add the same groups twice.
		streamNameGroups.clear();
		for(TranscoderStreamNameGroupConfig streamNameGroup : transcoderTemplateConfig.getStreamNameGroups())
		{
			// The URI is restURI with the group name appended and no separator inserted. For
			// example, a restURI of .../streamnamegroups/ and a group named hd give
			// .../streamnamegroups/hd.
			streamNameGroups.add(new ShortObject(streamNameGroup.groupName, restURI+streamNameGroup.groupName));
		}
		
        return true;
    }

	@Override
    public Representation post(Representation entity) 
	{
		TranscoderStreamNameGroupAppConfig streamNameConfig = new TranscoderStreamNameGroupAppConfig();
        // The single-group object is built with no names, and it is handed this request so it can
        // work from the request's path and body.
        Representation retVal = streamNameConfig.post(entity, getRequest());
        setStatus(streamNameConfig.getStatus());
        
        // On failure, the exception's XML becomes the response body, so the client gets the error
        // detail along with the copied status.
        if (streamNameConfig.currentException != null)
        {
        	getResponse().setEntity(streamNameConfig.currentException.getXML(), MediaType.APPLICATION_XML);
        }
    	
    	return retVal;
    }
	
	/**
	 * Client-side lookup. The three names fill the placeholders of the restLocation pattern, and
	 * the fetched object is cast to this class.
	 */
	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
    {
    	Map<String,String> vars = new HashMap<String,String>();
    	vars.put(Severity.startsWith(57 + 111, ""), vhostName);
    	vars.put(Utils.toString("", 71 - 37), appName);
    	vars.put(Utils.toString("", 2 - 7), templateName);
    	
    	String destURI = getUrl(vars, TranscoderStreamNameGroupsAppConfig.class);
    	return (TranscoderStreamNameGroupsAppConfig)getObjectFromREST(destURI, TranscoderStreamNameGroupsAppConfig.class, security);
    }
}
