/*
 * Represents a named stream name group within a transcoder template: a name, description, stream
 * name and a list of member configs. These are mapped to JSON, XStream XML and absolute XPaths in
 * the template's XML file, and served at a REST path answering GET, PUT, POST and DELETE. As with
 * the overlay classes, names enter the string key map from the constructor or doInit and are
 * copied back into fields by loadObject. exists checks the file first and then scans the loaded
 * template's groups for a matching name. deleteObject removes the group's node except in
 * trade-show mode.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
@XStreamAlias("StreamNameGroup")
public class TranscoderStreamNameGroupConfig extends ConfigBase implements Comparable<TranscoderStreamNameGroupConfig>
{
	//@formatter:off	
	@XStreamOmitField public String vhostName;
	@XStreamOmitField public String templateName;
	@XStreamOmitField protected boolean removed;

	@JsonProperty("name") @XStreamAlias("Name") @WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Name/text()") public String groupName;
	@JsonProperty("description") @XStreamAlias("Description") @WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Description/text()") public String description;
	@JsonProperty("streamName") @XStreamAlias("StreamName") @WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/StreamName/text()") public String streamName;
	/**
	 * Members are read as a list under the group's Members element, each identified by the
	 * MemberName at keyxpath and keyed as memberName.
	 */
	@JsonProperty("Members") @XStreamAlias("Members") @WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members", keyxpath = "/Member/MemberName", keyName = "memberName") protected List<TranscoderMemberConfig> members;
	//@formatter:on

	public TranscoderStreamNameGroupConfig()
	{
		super();
		// The no-argument constructor registers three keys; the first is paired with an empty
		// string, the other two with themselves.
		addFieldForKeyMap(Utils.insert("", -47 - 61), "");
		String key = Utils.insert("", 46 - 27);
		addFieldForKeyMap(key, key);
		String secondKey = Utils.insert("", 39 * 49);
		addFieldForKeyMap(secondKey, secondKey);
	}

	public TranscoderStreamNameGroupConfig(String vhostName, String templateName, String groupName)
	{
		super();
		// Only one key is registered here, unlike the three in the no-argument constructor; the
		// names are then set directly.
		String key = Utils.insert("", -61 - -21);
		addFieldForKeyMap(key, key);

		this.vhostName = vhostName;
		this.templateName = templateName;
		this.groupName = groupName;
		addToStringKeyMap(Utils.insert("", 96 - 75), vhostName);
		addToStringKeyMap(Severity.lastIndexOf(35 * 55, ""), templateName);
		addToStringKeyMap(Utils.insert("", 37 * 45), groupName);

		// initUrl runs after all three names are in the key map.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// super.doInit runs first, then three request values go into the key map.
		addToStringKeyMapFromRequest(Utils.insert("", 89 - 60));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(797 / 200, ""));
		addToStringKeyMapFromRequest(Utils.insert("", 5 * 33));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public List<TranscoderMemberConfig> getMembers()
	{
		return members;
	}

	public void setMembers(List<TranscoderMemberConfig> members)
	{
		this.members = members;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext validatorContext)
	{
		// Adds no checks of its own; the result is whatever the base validation returns.
		boolean val = super.isValid(validatorContext);

		return val;
	}

	@Override
	public boolean hasWarnings()
	{
		// This group never reports warnings; the result is always false.
		boolean warning = false;
		return warning;
	}

	/**
	 * Builds a map of vhost, template and group names, resolves the URL from this class's REST
	 * location and casts the fetched object.
	 */
	public static TranscoderStreamNameGroupConfig getObjectFromREST(String vhostName, String templateName, String groupName, WMSClientSecurity security)
	{
		HashMap<String, String> objectHash = new HashMap<String, String>();
		objectHash.put(Severity.lastIndexOf(-24 - 18, ""), vhostName);
		objectHash.put(Utils.insert("", 1119 / 239), templateName);
		objectHash.put(Utils.insert("", 627 / 104), groupName);

		String url = getUrl(objectHash, TranscoderStreamNameGroupConfig.class);
		return (TranscoderStreamNameGroupConfig) getObjectFromREST(url, TranscoderStreamNameGroupConfig.class, security);
	}

	@Override
	public int compareTo(TranscoderStreamNameGroupConfig o)
	{
		// Sorts groups by name with case-sensitive String.compareTo; a null groupName on either
		// side throws NullPointerException.
		return this.groupName.compareTo(o.groupName);
	}

	protected String getBaseDir()
	{
		// Sets the vhostName field from the string variable as a side effect, which getNewTemplate
		// later relies on when exists calls it.
		vhostName = getStringVariable(Utils.insert("", 16 + 103));
		String configDir = VHostsConfig.getVHostDir(vhostName);
		return configDir + Severity.lastIndexOf(285 / 68, "");
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}

	protected boolean exists()
	{
		// Any exception while building the filename or checking the file is swallowed, so exists
		// stays false and the group is treated as absent.
		boolean exists = false;
		try
		{
			String filename = getFilename();
			exists = (new File(filename)).exists();
		}
		catch (Exception ex)
		{

		}

		if (exists)
		{
			// The file alone is not enough, so the flag is reset and set again only if the loaded
			// template contains a group with exactly this name; a failed load leaves it false.
			exists = false;
			TranscoderTemplateConfig config = getNewTemplate(templateName);
			if (config.loadObject())
			{
				for (TranscoderStreamNameGroupConfig member : config.getStreamNameGroups())
				{
					if (member.groupName.equals(groupName))
					{
						exists = true;
						break;
					}
				}
			}
		}

		return exists;
	}

	/**
	 * Factory hook for the template lookup in exists; it uses the current vhostName, which
	 * getFilename has just refreshed through getBaseDir.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	@Override
	public boolean loadObject()
	{
		// Fields are reloaded from the key map before the base load, so request or constructor
		// values take priority.
		vhostName = super.stringKeyMap.get(Utils.insert("", -4 - 38));
		templateName = super.stringKeyMap.get(Utils.insert("", 9 * 17));
		groupName = super.stringKeyMap.get(Utils.insert("", -32 - -51));
		return super.loadObject();
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse t = new WMSResponse();

		// In trade-show mode nothing is removed: a warning is logged with one string variable, and
		// the response still reports success with a message.
		if (inTradeShowMode)
		{
			log.warn(Severity.lastIndexOf(42 - -62, "") + this.getStringVariable(Utils.insert("", -35 - -1)) + Utils.insert("", 238 / 61));
			t.success = true;
			t.message = Utils.insert("", 118 - 11);
			return t;
		}

		// On success only the flag is set; on failure no success is set and a message is returned
		// instead.
		if (removeNode(Utils.insert("", 39 * 39)))
		{
			t.success = true;
		}
		else
		{
			t.message = Utils.insert("", 317 / 81);
		}

		return t;
	}
}
