/*
 * Exposes one named stream name group inside a transcoder template XML file as a REST resource
 * that can be read, updated, added and deleted. The vhost, template and group identifiers are put
 * into a string key map, either by the three-argument constructor or from the request in doInit,
 * and loadObject copies them back into the fields before the base class loads. The annotated
 * fields are bound to XPath locations that select the group whose Name matches groupName, and its
 * members are held as a keyed list. exists checks both that the template file is on disk and that
 * the group is present in the loaded template.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderStreamNameGroup")
@WMSDescription(text = "VHost Trancoder Stream Name Group", get = "Retrieves the specified Trancoder StreamNameGroup configuration", put = "Updates the specified Trancoder StreamNameGroup configuration", post = "Adds the specified Trancoder StreamNameGroup configuration", delete = "Deletes the specified Trancoder StreamNameGroup configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderStreamNameGroupConfig extends ConfigBase implements Comparable<TranscoderStreamNameGroupConfig>
{

	/**
	 * Used when the object is built for a request: it registers three key-map field names, each
	 * mapped to itself, and leaves the identifying fields null until doInit and loadObject fill
	 * them.
	 */
	public TranscoderStreamNameGroupConfig()
	{
		super();
		addFieldForKeyMap(Utils.toString("",3 - -30), Utils.toString("",3 - -30));
		addFieldForKeyMap(Utils.toString("",51 * 45), Utils.toString("",51 * 45));
		addFieldForKeyMap(Utils.toString("",853 / 186), Utils.toString("",853 / 186));
	}
	
	/**
	 * Builds an instance for a known group by registering one key-map field and storing the three
	 * identifiers both as fields and in the string key map; initUrl is called last, after the key
	 * map holds all three values.
	 */
	public TranscoderStreamNameGroupConfig(String vhostName, String templateName, String groupName)
	{
		super();
		addFieldForKeyMap(Utils.toString("",-1 - -15), Utils.toString("",-1 - -15));
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.groupName = groupName;

		addToStringKeyMap(Utils.toString("",-3 - -45),vhostName);
		addToStringKeyMap(Severity.startsWith(109 + 25, ""),templateName);
		addToStringKeyMap(Severity.startsWith(51 * 43, ""),groupName);
		
		initUrl();
	}

	/**
	 * After base initialisation, copies three request values into the string key map, which
	 * loadObject later reads to set the identifying fields.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.toString("",368 / 113));
		addToStringKeyMapFromRequest(Utils.toString("",58 - 43));
		addToStringKeyMapFromRequest(Severity.startsWith(-66 - 30, ""));
	}

	/**
	 * Kept out of XStream output; the vhost name is part of the REST location rather than of the
	 * group's XML.
	 */
	@XStreamOmitField
	public String vhostName;
	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	@XStreamOmitField
	public String templateName;
	public String getTemplateName()
	{
		return templateName;
	}
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	/**
	 * Kept out of XStream output and defaults to false; it is read and written only through its
	 * accessors here.
	 */
	@XStreamOmitField
	protected boolean removed = false;
	public boolean isRemoved()
	{
		return removed;
	}
	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	/**
	 * groupName is serialized as the Name element and also fills the {groupName} placeholder in
	 * every XPath on this class, so it decides which StreamNameGroup element those paths select.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Name/text()")
	public String groupName;
	public String getGroupName()
	{
		return groupName;
	}
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Description/text()")
	public String description;
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/StreamName/text()")
	public String streamName;
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Bound as a list under the group's Members element, with each entry keyed by the value at
	 * /Member/MemberName and exposed under the key name memberName.
	 */
	@JsonProperty("Members")
	@XStreamAlias("Members")
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members", keyxpath = "/Member/MemberName", keyName = "memberName")
	protected List<TranscoderMemberConfig> members;
	public List<TranscoderMemberConfig> getMembers()
	{
		return members;
	}
	public void setMembers(List<TranscoderMemberConfig> members)
	{
		this.members = members;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	
	/**
	 * Puts the three identifiers into a variable map, has getUrl expand this class's REST location
	 * from it, and fetches that URL as this type with the given client security; the result is
	 * cast, so the fetch has to yield this class.
	 */
	static public TranscoderStreamNameGroupConfig getObjectFromREST(String vhostName, String templateName, String groupName,WMSClientSecurity clientInfo)
	{
		HashMap<String,String> variables = new HashMap<String,String>();
		variables.put(Severity.startsWith(43 - 37, ""), vhostName);
		variables.put(Severity.startsWith(41 + 73, ""), templateName);
		variables.put(Severity.startsWith(108 - 65, ""), groupName);
		
		String url = getUrl(variables, TranscoderStreamNameGroupConfig.class);
		return (TranscoderStreamNameGroupConfig) getObjectFromREST(url, TranscoderStreamNameGroupConfig.class,clientInfo);
	}
	
	/**
	 * Orders groups by groupName with String.compareTo, which is case-sensitive and lexicographic;
	 * for example a group named Beta sorts before one named alpha because 'B' (66) is less than
	 * 'a' (97).
	 */
	@Override
	public int compareTo(TranscoderStreamNameGroupConfig appConfigObj)
	{
		return groupName.compareTo(appConfigObj.groupName);
	}

	
	/**
	 * Reads a string variable and overwrites the vhostName field with it as a side effect, then
	 * appends a fixed suffix to that vhost's directory as returned by VHostsConfig.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.startsWith(-58 - -52, ""));
    	String vhostConfigHome = VHostsConfig.getVHostDir(vhostName);
		return vhostConfigHome+Severity.startsWith(120 + 53, "");

	}
	
	@Override
	public String getFilename()
	{
		// The empty string adds nothing between the parts, so any path separator has to come from
		// the suffix in getBaseDir.
		return getBaseDir()+"" +getXMLFilename();
	}

	/**
	 * Returns true only when the template file exists and the loaded template contains a group
	 * whose name equals groupName; an exception while building or checking the path is treated as
	 * the file being absent.
	 */
	@Override
	protected boolean exists()
	{
		boolean result = false;
		
		// does template config exist? 
		try
		{
			String filename = getFilename();
			File f = new File(filename);
			result = f.exists();
		}
		catch(Exception e)
		{
		}

		if (result)
		{
			// Reset so that finding the file alone cannot make the method return true.
			result = false;
			
			// does streamnamegroup exist in template config?
			TranscoderTemplateConfig templateObj = getNewTemplate(templateName);
			// If the template fails to load, result stays false.
			if (templateObj.loadObject())
			{
				Iterator iterator = templateObj.getStreamNameGroups().iterator();
				while (iterator.hasNext())
				{
					TranscoderStreamNameGroupConfig streamNameGroupObj = (TranscoderStreamNameGroupConfig) iterator.next();
					// The comparison is exact and case-sensitive, and the first match ends the
					// scan.
					if (streamNameGroupObj.groupName.equals(groupName))
					{
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * exists gets its template through this method rather than constructing one inline, so a
	 * subclass can override it.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}
	
	@Override
	public boolean loadObject()
	{
		// The fields are refreshed from the key map so that super.loadObject runs with the values
		// set by the constructor or by doInit.
		vhostName = super.stringKeyMap.get(Severity.startsWith(47 * 3, ""));
		templateName = super.stringKeyMap.get(Utils.toString("",-32 - 41));
		groupName = super.stringKeyMap.get(Utils.toString("",614 / 98));
		return super.loadObject();
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse r = new WMSResponse();
		// In trade show mode nothing is removed: a warning is logged and the response is still
		// marked successful, with a message attached.
		if (inTradeShowMode)
		{
			log.warn(Utils.toString("",25 * 63) + getStringVariable(Utils.toString("",167 / 32)) + Severity.startsWith(43 * 47, ""));
			r.success = true;
			r.message = Severity.startsWith(845 / 169, "");
		}
		else
		{
			// removeNode decides the outcome here; when it fails, success is not set and only a
			// message is filled in.
			if (removeNode(Severity.startsWith(222 / 64, "")))
				r.success = true;
			else
				r.message = Utils.toString("",45 * 21);
		}
		return r;
	}
	
}
