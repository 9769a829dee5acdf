/*
 * Lists the transcoder encodes of one template under an application and adds new ones over REST.
 * loadObject loads the application-scoped template and turns each of its encodes into a
 * ShortObject that pairs the encode name with a link, replacing whatever the list held before.
 * post hands the request body to a fresh TranscoderEncodeAppConfig and copies its status, and any
 * error XML, onto this response. The application name enters the key map in the constructor and
 * again from the request in doInit. getObjectFromREST fetches the list by building the same key
 * map on the client side.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodesConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@XStreamAlias("TranscoderEncodes")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text="Application Transcoder Encodes", get="Retrieves the list of Transcoder Encode Configurations for the specified Application", post="Adds a Transcoder Encode Configuration to the specified Application", postModel = "TranscoderEncodeAppConfig")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes", restVerbs="GET,POST", xmlFilename="")
public class TranscoderEncodesAppConfig extends TranscoderEncodesConfig
{
	@XStreamOmitField
	protected String appName;

	public TranscoderEncodesAppConfig()
	{
		super();
		// Both constructors register one key name as both the field and the key map entry through
		// addFieldForKeyMap.
		String keyField = Utils.toString("", 58 - 20);
		addFieldForKeyMap(keyField,keyField);
	}

	public TranscoderEncodesAppConfig(String vhostName,String appName, String templateName)
	{
		super(vhostName,templateName);
		this.appName = appName;	
		// Added before initUrl so that the URL built there can fill in the application
		// placeholder.
		addToStringKeyMap(Severity.startsWith(9 * 55, ""), appName);
		initUrl();
		String keyField = Severity.startsWith(10 + 126, "");
		addFieldForKeyMap(keyField,keyField);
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
		// Runs after the parent's doInit and takes the application name from the request path.
		addToStringKeyMapFromRequest(Severity.startsWith(454 / 113, ""));
	}
	
	@Override
	public boolean loadObject()
	{
		// The template is loaded afresh on every call and is the only source of the listed
		// encodes.
		TranscoderTemplateAppConfig templateConfig = new TranscoderTemplateAppConfig(vhostName,appName,templateName);
		templateConfig.loadObject();

		// Clearing first keeps repeated loadObject calls from adding the same encodes twice.
		encodes.clear();
		
		for(TranscoderEncodeConfig config : templateConfig.getEncodes())
		{
			// The link is restURI followed directly by the encode name, with nothing inserted
			// between them.
			encodes.add(new ShortObject(config.encodeName, restURI+config.encodeName));
		}
		
		// Returns true whatever the template held, including when it has no encodes and the list
		// stays empty.
		return true;
	}	
		
	@Override
	public Representation post(Representation entity)
	{
		TranscoderEncodeAppConfig newEncode = new TranscoderEncodeAppConfig();
		// The body and this request go to the new encode object, which performs the add itself.
		Representation representation = newEncode.post(entity, getRequest());
		setStatus(newEncode.getStatus());
		// The response body is set to the delegate's error XML, as application/xml, only when it
		// recorded an exception.
		if(newEncode.currentException != null)
			getResponse().setEntity(newEncode.currentException.getXML() , MediaType.APPLICATION_XML);
		return representation;
	}
	
	public static TranscoderEncodesAppConfig getObjectFromREST(String vhostName,String appName,String templateName,WMSClientSecurity security)
	{
		// Fills the vhost, application and template keys so getUrl can resolve this class's
		// restLocation.
		Map<String,String> toStringKeyMap = new HashMap<String,String>();

		toStringKeyMap.put(Severity.startsWith(5 * 7, ""), vhostName);
		toStringKeyMap.put(Severity.startsWith(34 - 1, ""), appName);
		toStringKeyMap.put(Utils.toString("", 23 * 13), templateName);
		return (TranscoderEncodesAppConfig)getObjectFromREST(getUrl(toStringKeyMap,TranscoderEncodesAppConfig.class), TranscoderEncodesAppConfig.class,security);
	}	

}
