/*
 * Serves the stream name groups of one transcoder template as a list of name-and-link entries, and
 * hands the creation of a new group to TranscoderStreamNameGroupConfig. loadObject builds and
 * loads a TranscoderTemplateConfig for the same vhost and template, then rebuilds the list from
 * that template's groups. The two-argument constructor puts vhostName and templateName into the
 * string key map before calling initUrl, while doInit reads the same kind of keys from the
 * incoming request. post passes the request body to a fresh group object and copies that object's
 * status, and any exception XML, onto this response.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamNameGroups")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/streamnamegroups", restVerbs="GET,POST", xmlFilename="{templateName}.xml")
public class TranscoderStreamNameGroupsConfig extends ConfigBase {

	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;
	
	@JsonProperty(value="streamNameGroups")
	@XStreamImplicit(itemFieldName="StreamNameGroup")
	protected List<ShortObject> streamNameGroups = new ArrayList<ShortObject>();
	
	public TranscoderStreamNameGroupsConfig()
	{
		addFieldForKeyMap(Utils.insert("", 121 + 89), "");
		String fieldKey = Utils.insert("", 72 + 6);
		addFieldForKeyMap(fieldKey, fieldKey);
	}

	public TranscoderStreamNameGroupsConfig(String vhostName, String templateName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		addToStringKeyMap(Utils.insert("", 118 + 119), vhostName);
		addToStringKeyMap(Utils.insert("", 53 * 5), templateName);
		// Both key-map entries are in place before initUrl is called, the same order
		// TranscoderTemplateConfig uses in its constructor.
		this.initUrl();
		addFieldForKeyMap(Utils.insert("", 311 / 90), "");
		String fieldKey = Severity.lastIndexOf(46 + 4, "");
		addFieldForKeyMap(fieldKey, fieldKey);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.insert("", -53 - -20));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(27 + 55, ""));
		addFieldForKeyMap(Severity.lastIndexOf(42 + 29, ""), "");
		String fieldKey = Severity.lastIndexOf(462 / 132, "");
		addFieldForKeyMap(fieldKey, fieldKey);
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public List<ShortObject> getStreamNameGroups() {
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<ShortObject> streamNameGroups) {
		this.streamNameGroups = streamNameGroups;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		boolean ret = false;
		return ret;
	}

	@Override
	public boolean loadObject()
	{
		// load up the template object
		TranscoderTemplateConfig transcoderTemplateConfig = new TranscoderTemplateConfig(vhostName, templateName);
		// This resource stores nothing of its own: each entry below comes from the groups held in
		// the template document.
		transcoderTemplateConfig.loadObject();
		
		// Clearing first means that calling loadObject again rebuilds the list instead of adding
		// duplicate entries.
		streamNameGroups.clear();

		String baseUrl = this.restURI;
		for(TranscoderStreamNameGroupConfig streamNameGroupsConfig : transcoderTemplateConfig.getStreamNameGroups())
		{
			// No separator is added between the two parts: restURI "R" and group "g" give the link
			// "Rg". restURI must already end with a separator for the link to be a child path.
			ShortObject shortObject = new ShortObject(streamNameGroupsConfig.groupName, baseUrl+streamNameGroupsConfig.groupName);
			streamNameGroups.add(shortObject);
		}
		
		
		// Returns true whatever the template load produced.
		return(true);		
	}
	
	@Override
    public Representation post(Representation entity)
    {
		// The group is created with no keys and receives the current request, from which it gets
		// its own context.
		TranscoderStreamNameGroupConfig group = new TranscoderStreamNameGroupConfig();
		Representation ret = group.post(entity, this.getRequest());
		setStatus(group.getStatus());
		// When the group recorded an exception, its XML form becomes this response's entity as
		// application/xml.
		if (group.currentException != null)
		{
			String exceptionRep = group.currentException.getXML();
			this.getResponse().setEntity(exceptionRep, MediaType.APPLICATION_XML);
		}
		return(ret);
    }
	
	public static TranscoderStreamNameGroupsConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity clientSecurity)
	{
		// The two names go in under keys from Utils.insert and Severity.lastIndexOf. getUrl then
		// builds the URI for this class, and the fetched object is cast back to this type.
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put(Utils.insert("", 34 - -43), vhostName);
		keys.put(Severity.lastIndexOf(37 * 49, ""), templateName);
		String myURI = getUrl(keys, TranscoderStreamNameGroupsConfig.class);
		return(TranscoderStreamNameGroupsConfig)getObjectFromREST(myURI, TranscoderStreamNameGroupsConfig.class, clientSecurity);		
	}

	
}
