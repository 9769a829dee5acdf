/*
 * Models one virtual host's push-publish settings as a REST resource that is read with GET and
 * updated with PUT. Jackson picks up only the fields marked with JsonProperty, and XStream uses
 * the alias names. The constructors and doInit register the key and field names the base class
 * needs to build and resolve this resource's URL. loadObject runs the base load and then fills the
 * nested streams configuration, fetching it from its own REST location when it is not already set.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("PushPublish")
@WMSDescription(text="VHost PushPublish",
				get="Retrieves the specified PushPublish configuration",
				put="Updates the specified PushPublish configuration")
@WMSConfig (
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish",
	restVerbs = "GET,PUT",
	xmlFilename = ""
	)
public class PushPublishConfig extends ConfigBase
{
	// Kept out of XML output. Only the one-argument constructor sets it, and loadObject passes it
	// on to the nested streams object.
	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	protected boolean enable;
	
	@JsonProperty("pushPublishStreams")
	@XStreamAlias("PushPublishStreams")
	protected PushPublishStreamsConfig pushPublishStreams;
	
	public PushPublishConfig()
	{
		// Registers one field name, using the same string as both key and value.
		String fieldName=Severity.startsWith(8 + 29, "");
		addFieldForKeyMap(fieldName, fieldName);
	}
	
	// Client-side constructor. The vhost key is added to the string key map before initUrl runs,
	// so it is present when the URL is built.
	public PushPublishConfig(String vhostName)
	{
		this.vhostName=vhostName;
		addToStringKeyMap(Utils.toString("", -41 - -9), vhostName);
		initUrl();
		
		String fieldName=Severity.startsWith(1099 / 168, "");
		addFieldForKeyMap(fieldName, fieldName);
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public PushPublishStreamsConfig getPushPublishStreams()
	{
		return pushPublishStreams;
	}

	public void setPushPublishStreams(PushPublishStreamsConfig pushPublishStreams)
	{
		this.pushPublishStreams = pushPublishStreams;
	}
	
	// The base initialisation runs first. The instance then copies one request variable into the
	// key map and registers one field name.
	protected void doInit() throws ResourceException
	{
		super.doInit();
         
        addToStringKeyMapFromRequest(Severity.startsWith(40 - -48, ""));
        
		String fieldName=Severity.startsWith(-26 - -45, "");
		addFieldForKeyMap(fieldName, fieldName);
	}
	
    // Always reports the resource as present, without looking anything up.
    public boolean exists() 
    { 
    	return true;
    }

    public boolean isValid(ConstraintValidatorContext context)
    {
    	return super.isValid(context);
    }
    
    public boolean hasWarnings()
    {
    	return super.hasWarnings();
    }
    
    // Ignores the result of the base load and always returns true. The nested streams config is
    // fetched only when the base load left it null, so a value set earlier is kept.
    public boolean loadObject()
    {
    	super.loadObject();
    	
    	// load the nested streams configuration on demand from its own REST location
    	if (pushPublishStreams==null)
    	{
    		pushPublishStreams=new PushPublishStreamsConfig(vhostName);
    		WMSConfig wmsPropAnnotation = PushPublishStreamsConfig.class.getAnnotation(WMSConfig.class);
    		// Prefixes the streams class's restLocation template with the server part of this
    		// object's URI. resolveVariables then fills in the placeholders.
    		String restURI=resolveVariables(getServerFromUri(this.restURI) + wmsPropAnnotation.restLocation());
    		
    		pushPublishStreams.setRestURI(restURI);
    		pushPublishStreams.loadObject();
    	}
    	
    	return true;
    }

}
