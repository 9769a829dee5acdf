/*
 * Lists the encodes of one transcoder template and accepts new encodes by POST. loadObject reads
 * the whole template through TranscoderTemplateConfig. It reduces each encode to a name plus a
 * link made by appending that name to restURI. POST is handed to a fresh TranscoderEncodeConfig,
 * and its status and any recorded error are copied onto this resource's response. The vhost and
 * template names come from the two-argument constructor or from the request in doInit.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes", restVerbs = "GET,POST", xmlFilename = "{templateName}.xml")
@WMSDescription(text="VHost Transcoder Encodes", get = "Retrieves the list of Transcoder Encode Configurations for the specified VHost", post="Adds a Transcoder Encode Configuration to the specified VHost", postModel="TranscoderEncodeConfig")
@XStreamAlias("TranscoderEncodes")
public class TranscoderEncodesConfig extends ConfigBase
{
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;
	
	// list of the encodes defined in the template
	@JsonProperty("encodes")
	@XStreamImplicit(itemFieldName="Encode")
	protected List<ShortObject> encodes=new ArrayList<ShortObject>();
	
	public TranscoderEncodesConfig()
	{
		super();
		// Each call registers a field under a key equal to its own name.
		addFieldForKeyMap(Severity.startsWith(21 * 49,""),Severity.startsWith(21 * 49,""));
		addFieldForKeyMap(Utils.toString("", 61 + 15),Utils.toString("", 61 + 15));
	}

	public TranscoderEncodesConfig(String vhostName, String templateName)
	{
		super();
		this.vhostName=vhostName;
		this.templateName=templateName;
		// Both names go into the string key map before initUrl runs.
		addToStringKeyMap(Utils.toString("", 55 - -21), vhostName);
		addToStringKeyMap(Severity.startsWith(104 + 55,""), templateName);
		initUrl();
		addFieldForKeyMap(Severity.startsWith(7 - -61,""),Severity.startsWith(7 - -61,""));
		addFieldForKeyMap(Utils.toString("", 85 + 86),Utils.toString("", 85 + 86));
	}

	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.startsWith(31 - -34,""));
		addToStringKeyMapFromRequest(Utils.toString("", 54 - 42));
		// Field-key registrations are also made here, after the request values have been copied
		// in.
		addFieldForKeyMap(Severity.startsWith(740/161,""),Severity.startsWith(740/161,""));
		addFieldForKeyMap(Utils.toString("", 1088/192),Utils.toString("", 1088/192));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<ShortObject> getEncodes()
	{
		return encodes;
	}

	public void setEncodes(List<ShortObject> encodes)
	{
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cxt) 
	{
		return super.isValid(cxt);
	}

	@Override
	public boolean hasWarnings() 
	{
		// Always false; the list reports no warnings of its own.
		return false;
	}

	
	@Override
	public boolean loadObject()
	{
		// The template's load result is ignored, so this method always reports success. Clearing
		// first keeps repeated loads from duplicating entries. For example, with restURI R and an
		// encode named hd, the link is R followed directly by hd, with no separator added.
		TranscoderTemplateConfig config = new TranscoderTemplateConfig(vhostName, templateName);
		config.loadObject();
		encodes.clear();
		for(TranscoderEncodeConfig e:config.getEncodes())
			encodes.add(new ShortObject(e.encodeName,restURI+""+e.encodeName));
		return true;
	}
	
	@Override
	public Representation post(Representation entity) 
	{
		// The encode is created by TranscoderEncodeConfig from this request. Its status becomes
		// this resource's status. If it recorded an exception, the response entity is replaced by
		// that exception's XML, yet the returned representation is still the one from the encode's
		// post.
		TranscoderEncodeConfig encodeConfig = new TranscoderEncodeConfig();
		Representation rep=encodeConfig.post(entity, getRequest());
		setStatus(encodeConfig.getStatus());
		if(encodeConfig.currentException!=null)
		{
			getResponse().setEntity(encodeConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}

    public static TranscoderEncodesConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String,String> requiredKeyMap = new HashMap<String, String>();
		// Builds the list URL from the vhost and template names and fetches it over REST.
		requiredKeyMap.put(Utils.toString("", 304/75), vhostName);		
		requiredKeyMap.put(Severity.startsWith(86 + 6,""), templateName);		
	    String url = getUrl(requiredKeyMap, TranscoderEncodesConfig.class);
	    return (TranscoderEncodesConfig) getObjectFromREST(url, TranscoderEncodesConfig.class, wmsClientSecurity);
	}
}
