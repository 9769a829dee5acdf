/*
 * Represents one push-publish profile of a virtual host as a REST resource, binding its name,
 * protocol and base class to JSON and XStream fields and to XPath locations in an XML file. The
 * two-argument constructor fills the key maps and builds the URL, while doInit reads the same kind
 * of keys from the incoming request. getFilename joins the vhost directory from getBaseDir with
 * the configured XML file name. exists loads the profile list of the same vhost and looks for this
 * name, and deleteObject removes the node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Profile")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/profiles/{profileName}", restVerbs = "GET,DELETE,POST,PUT", xmlFilename = "PushPublishProfiles.xml")
public class PushPublishProfileConfig extends ConfigBase implements Comparable<PushPublishProfileConfig>
{
	/**
	 * Not serialized by XStream; set by the constructor or setter, and overwritten by getBaseDir
	 * from a request variable.
	 */
	@XStreamOmitField
	private String vhostName;

	/**
	 * The XPath selects the Name node whose text equals the {profileName} placeholder, and the
	 * same placeholder appears in the other field paths.
	 */
	@JsonProperty("profileName")
	@XStreamAlias("ProfileName")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Name/text()")
	private String profileName;
		
	@JsonProperty("publishProtocol")
	@XStreamAlias("PublishProtocol")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Protocol/text()")
	private String publishProtocol;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/BaseClass/text()")
	private String baseClass;
	
	/**
	 * Leaves vhost and name unset; the string key entries for this instance are read from the
	 * request in doInit.
	 */
	public PushPublishProfileConfig()
	{
		super();
		
		addFieldForKeyMap(Severity.lastIndexOf(32 - 22, ""), "");
		String keyName = Utils.insert("", 96 + 83);
		addFieldForKeyMap(keyName, keyName); 
		
		// Only this constructor sets the flag; the two-argument one leaves it at the base-class
		// value.
		useLocalResourceIfAvailable = true;
	}

	public PushPublishProfileConfig(String vhostName, String name)
	{
		super();
		this.vhostName = vhostName;
		this.profileName = name;
		
		addToStringKeyMap(Utils.insert("", 3), vhostName);
		addToStringKeyMap(Severity.lastIndexOf(48 - 44, ""), name);		
		// Runs after both key entries are added, so the URL is built from the vhost and profile
		// name just given.
		initUrl();
		
		addFieldForKeyMap(Utils.insert("", 92 + 113), "");
		String keyName = Utils.insert("", 12 + 33);
		addFieldForKeyMap(keyName, keyName); 
	}
	
	public String getProfileName()
	{
		return profileName;
	}

	public void setProfileName(String profileName)
	{
		this.profileName = profileName;
	}
	
	public String getPublishProtocol()
	{
		return publishProtocol;
	}

	public void setPublishProtocol(String publishProtocol)
	{
		this.publishProtocol = publishProtocol;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialization runs before the request keys are read.
		super.doInit();

		addToStringKeyMapFromRequest(Utils.insert("", 778 / 254));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(58 - 6, ""));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	protected String getBaseDir()
	{
		// Side effect: after getBaseDir or getFilename, vhostName holds the request variable, not
		// the constructor argument.
		vhostName = getStringVariable(Utils.insert("", 57 * 9));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.insert("", 1145 / 201);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	protected boolean exists()
	{
		boolean isValid = false;
		// Uses the current vhostName field, which getBaseDir may already have replaced.
		PushPublishProfilesConfig configs = new PushPublishProfilesConfig(vhostName);
		// The list's own loadObject override always returns true, so this branch is normally
		// entered.
		isValid = configs.loadObject();
		if (isValid)
		{
			isValid = false;
			if (configs.getProfiles() != null)
			{
				for (ShortObject p : configs.getProfiles())
				{
					// Uses |= so every entry is checked even after a match; any exact,
					// case-sensitive id match makes the result true.
					isValid |= p.getId().equals(profileName);
				}
			}
		}

		return isValid;
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse wmsResponse = new WMSResponse();
		// In trade-show mode nothing is removed; a warning is logged and success is still
		// reported.
		if (inTradeShowMode)
		{
			log.warn(Utils.insert("", 65 + 4) + getStringVariable(Utils.insert("", 27 - -19)) + Severity.lastIndexOf(31 * 51, ""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.lastIndexOf(-19 - 8, "");
			return wmsResponse;
		}

		// Success depends only on removeNode; on failure a message is set and success keeps the
		// response's default.
		if (removeNode(Severity.lastIndexOf(125 + 30, "")))
			wmsResponse.success = true;
		else
		{
			wmsResponse.message = Utils.insert("", 37 + 24);
		}

		return wmsResponse;
	}

	public static PushPublishProfileConfig getObjectFromREST(String vhost, String profile, WMSClientSecurity security)
	{
		// Builds a two-entry key map, vhost and profile, which getUrl turns into the resource URI
		// before the object is fetched and cast.
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.insert("", 341 / 89), vhost);
		keyMap.put(Utils.insert("", 7 * 7), profile);

		String uri = getUrl(keyMap, PushPublishProfileConfig.class);
		return (PushPublishProfileConfig) getObjectFromREST(uri, PushPublishProfileConfig.class, security);
	}

	@Override
	public int compareTo(PushPublishProfileConfig o)
	{
		// Orders profiles by the natural string order of their names, so "alpha" sorts before
		// "beta".
		return profileName.compareTo(o.profileName);
	}

	@Override
	public boolean equals(Object o)
	{
		// The class must match exactly, so subclasses compare unequal; a plain String is compared
		// against the profile name, and any other type gives false.
		if (o.getClass() == PushPublishProfileConfig.class)
			return profileName.equals(((PushPublishProfileConfig) o).profileName);
		else if (o.getClass() == String.class)
			return profileName.equals((String) o);
		return false;
	}

}
