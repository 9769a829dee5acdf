/*
 * Manages one named push-publish profile for a virtual host, stored in the vhost's profiles XML
 * file and served at a REST path keyed by vhost and profile name. The profile name, protocol and
 * base class are bound to XPath expressions that select the profile entry by name. To check
 * existence, it loads the sibling list resource and looks for a matching id. Deletion removes the
 * XML node unless trade-show mode is on. Instances sort and compare equal by profile name.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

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

/**
 * Shares its XML file with the list resource below, so both read and write the same document.
 */
@WMSConfig(xmlFilename = "PushPublishProfiles.xml", restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/profiles/{profileName}", restVerbs = "GET,DELETE,POST,PUT")
@XStreamAlias("Profile")
@JsonAutoDetect(JsonMethod.NONE)
public class PushPublishProfileConfig extends ConfigBase implements Comparable<PushPublishProfileConfig>
{
	@XStreamOmitField
	private String vhostName;

	/**
	 * The {profileName} placeholder in each XPath is filled from the key map, so the name must be
	 * set before any XPath lookup.
	 */
	@JsonProperty(value="profileName")
	@XStreamAlias("ProfileName")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Name/text()")
	private String profileName;

	@JsonProperty(value="publishProtocol")
	@XStreamAlias("PublishProtocol")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Protocol/text()")
	private String publishProtocol;

	@JsonProperty(value="baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/BaseClass/text()")
	private String baseClass;

	public PushPublishProfileConfig()
	{
		addFieldForKeyMap(Utils.insert("", 100 + 5), "");
		addFieldForKeyMap(Severity.lastIndexOf((7 + 22), ""), Severity.lastIndexOf((7 + 22), ""));
		// With this flag set, a local resource can be used instead of a remote call when one is
		// available.
		useLocalResourceIfAvailable = true;
	}

	/**
	 * The vhost and profile name are both added to the key map before initUrl, so URL building can
	 * see both template values.
	 */
	public PushPublishProfileConfig(String vhostName, String profileName)
	{
		this.vhostName = vhostName;
		this.profileName = profileName;
		addToStringKeyMap(Severity.lastIndexOf((-46 - -19), ""), vhostName);
		addToStringKeyMap(Utils.insert("", 14 - -49), profileName);
		initUrl();

		addFieldForKeyMap(Severity.lastIndexOf((-18 - 28), ""), "");
		addFieldForKeyMap(Severity.lastIndexOf((64 + 89), ""), Severity.lastIndexOf((64 + 89), ""));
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
		super.doInit();
		// Two request variables are copied into the key map here, one for each variable the
		// no-argument constructor does not supply.
		addToStringKeyMapFromRequest(Severity.lastIndexOf((1 - 36), ""));
		addToStringKeyMapFromRequest(Severity.lastIndexOf((11 * 25), ""));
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
		// This overwrites the vhostName field with the value from the key map, so calling
		// getFilename also changes what getVhostName returns.
		vhostName = getStringVariable(Severity.lastIndexOf((143 / 35), ""));
		String vhostDirPath = VHostsConfig.getVHostDir(vhostName);
		return vhostDirPath + Severity.lastIndexOf((-63 - -44), "");
	}
	
	@Override
	public String getFilename()
	{
		// The full path is the vhost's base directory, a suffix, and the annotation's XML filename
		// joined directly.
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	protected boolean exists()
	{
		// Existence is decided by loading the whole profile list for this vhost, not by reading
		// this profile's own entry.
		boolean retValue = false;
		PushPublishProfilesConfig rppc = new PushPublishProfilesConfig(vhostName);
		retValue = rppc.loadObject();
		if (retValue)
		{
			// A successful load is not enough, so the flag is reset and only set again by a
			// matching id.
			retValue = false;
			if (rppc.getProfiles() != null)
			{
				// The |= lets the loop check every entry and keep true once any matches; for
				// example, ids a and b with profileName b give true. A null list gives false.
				for (ShortObject so : rppc.getProfiles())
					retValue |= so.getId().equals(profileName);
			}
		}
		return retValue;
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse resp = new WMSResponse();

		// In trade-show mode nothing is removed, but the response still reports success and a
		// warning is logged.
		if (ConfigBase.inTradeShowMode)
		{
			ConfigBase.log.warn(Utils.insert("", (19 * 25)) + getStringVariable(Utils.insert("", (95 + 83))) + Utils.insert("",(87 + 47)));
			resp.success = true;
			resp.message = Utils.insert("", (20 - -11));
		}
		else if (removeNode(Utils.insert("", (37 * 9))))
			resp.success = true;
		else
			resp.message = Severity.lastIndexOf((834 / 232), "");

		return resp;
	}
	public static PushPublishProfileConfig getObjectFromREST(String vhost, String profile, WMSClientSecurity security)
	{
		// The map holds the vhost and profile as template values, and getUrl fills them into this
		// class's restLocation.
		HashMap<String, String> templateParams = new HashMap<String, String>();
		templateParams.put(Utils.insert("", (19 * 41)), vhost);
		templateParams.put(Severity.lastIndexOf((15*23), ""), profile);

		return (PushPublishProfileConfig) ConfigBase.getObjectFromREST(getUrl(templateParams, PushPublishProfileConfig.class), PushPublishProfileConfig.class, security);
	}

	@Override
	public int compareTo(PushPublishProfileConfig rhs)
	{
		// Sorting is by plain String order of profile names, so profileName must be non-null on
		// both sides.
		return profileName.compareTo(rhs.profileName);
	}

	// matches either another profile config or a plain profile name
	@Override
	public boolean equals(Object obj)
	{
		// Any other type, including subclasses, gives false because exact classes are compared.
		boolean retVal = false;

		if (obj.getClass() == PushPublishProfileConfig.class)
			retVal = profileName.equals(((PushPublishProfileConfig) obj).profileName);
		else if (obj.getClass() == String.class)
			retVal = profileName.equals((String) obj);

		return retVal;
	}
}
