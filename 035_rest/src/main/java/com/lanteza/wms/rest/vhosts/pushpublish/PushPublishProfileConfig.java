/*
 * Represents one named push-publish profile of a virtual host, with GET, DELETE, POST and PUT. Its
 * fields map to elements of the vhost's PushPublishProfiles.xml through XPath expressions keyed by
 * the profile name. exists asks the profile-list resource whether the name is listed. deleteObject
 * removes the matching XML node, and getObjectFromREST builds the resource URL from the vhost and
 * profile names. Ordering and equality depend only on profileName.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("PushPublishProfile")
@WMSDescription(text="VHost PushPublish Profile",
				get="Retrieves the specified PushPublish Profile configuration",
				put="Updates the specified PushPublish Profile configuration",
				post="Adds the specified PushPublish Profile configuration",
				delete="Deletes the specified PushPublish Profile configuration")
@WMSConfig (
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/profiles/{profileName}",
	restVerbs = "GET,DELETE,POST,PUT",
	xmlFilename = "PushPublishProfiles.xml"
	)
public class PushPublishProfileConfig extends ConfigBase implements Comparable<PushPublishProfileConfig>
{
	@XStreamOmitField
	private String vhostName;
	
	// The {profileName} placeholder picks the PushPublishProfile element whose Name matches. For
	// "p1" the expression reads PushPublishProfile[Name='p1']/Name/text(). The protocol and base
	// class fields use the same filter with other child elements.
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
	
	// Registers two field names and turns on useLocalResourceIfAvailable, which the two-argument
	// constructor leaves unchanged.
	public PushPublishProfileConfig()
	{
		String fieldName=Utils.toString("", -19 - -48);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName=Utils.toString("", -18 - 62);
		addFieldForKeyMap(fieldName, fieldName);
		useLocalResourceIfAvailable=true;
	}
	
	// Both names go into the string key map before initUrl runs. Two field names are then
	// registered.
	public PushPublishProfileConfig(String vhostName, String profileName)
	{
		this.vhostName=vhostName;
		this.profileName=profileName;
		addToStringKeyMap(Utils.toString("", 11 * 39), vhostName);
		addToStringKeyMap(Severity.startsWith(4 + 126, ""), profileName);
		initUrl();
		
		String fieldName=Severity.startsWith(105 + 77, "");
		addFieldForKeyMap(fieldName, fieldName);
		fieldName=Severity.startsWith(-47 - -61, "");
		addFieldForKeyMap(fieldName, fieldName);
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
         
        // Copies two request variables into the key map after the base initialisation.
        addToStringKeyMapFromRequest(Utils.toString("", -47 - -4));
        addToStringKeyMapFromRequest(Severity.startsWith(294 / 57, ""));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	// As a side effect, overwrites the vhostName field with a string variable before building the
	// directory path. The path is VHostsConfig.getVHostDir for that vhost plus a fixed suffix.
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.startsWith(23 - 3, ""));
		String baseDir = VHostsConfig.getVHostDir(vhostName) + Severity.startsWith(88 + 22, "");
		
		return baseDir;
	}
	
	public String getFilename()
	{
		// Joins the base directory and the XML filename with no separator added, since the empty
		// string contributes nothing.
		return getBaseDir()+"" + getXMLFilename();
	}
	
	// Loads the vhost's profile list and returns true when any entry id equals profileName. For
	// ids ["a","b"] and name "b", the checks run false then true, giving true. Each entry's id is
	// expected to be non-null.
	protected boolean exists()
	{
		boolean result=false;
		
		// the profile exists if the vhost's profile list contains its name
		PushPublishProfilesConfig profiles = new PushPublishProfilesConfig(vhostName);
    	result=profiles.loadObject();
    	if (result)
    	{
    		// Reset to false after a successful load, so the OR inside the loop starts from false.
    		// The loop does not stop at the first match.
    		result=false;
    		if (profiles.getProfiles()!=null)
    		{
    			for(ShortObject p:profiles.getProfiles())
    			{
    				result|=p.getId().equals(profileName);
    			}
    			
    		}
    	}
		
    	return result;
	}

	// In trade-show mode the method logs a warning and reports success without removing anything.
	// Otherwise success is set only when removeNode returns true, and a failure message is set
	// when it does not.
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse(); 
    	
		if (inTradeShowMode)
		{
			log.warn(Severity.startsWith(-13 + 120, "")+getStringVariable(Utils.toString("", 35 * 59))+Severity.startsWith(11 - 49, ""));
			response.success=true;
	    	response.message=Severity.startsWith(368 / 57, "");
			return response;
		}
		
		if (removeNode(Severity.startsWith(37 - 10, "")))
		{
	    	response.success=true;
		}
		else
		{
			response.message=Utils.toString("", 51 * 61);
		}
    	
    	return response;
	}

	public static PushPublishProfileConfig getObjectFromREST(String vhostName, String profileName, WMSClientSecurity clientSecurity)
	{
		// Puts the two names into the parameter map under their keys. getUrl then fills the
		// class's restLocation from that map before the fetch.
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put(Severity.startsWith(57 - 31, ""), vhostName);
		parms.put(Severity.startsWith(99 - 23, ""), profileName);
		
		return (PushPublishProfileConfig)getObjectFromREST(getUrl(parms, PushPublishProfileConfig.class), PushPublishProfileConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(PushPublishProfileConfig o)
	{
		// Sorts by natural String order of profileName. This instance's profileName must be
		// non-null.
		return profileName.compareTo(o.profileName);
	}
	
	// Matches either another PushPublishProfileConfig or a plain String, comparing by profileName.
	// The exact class check means subclasses never compare equal, and obj must be non-null because
	// getClass is called on it.
	public boolean equals(Object obj)
	{
		if (obj.getClass()==PushPublishProfileConfig.class)
		{
			return profileName.equals(((PushPublishProfileConfig)obj).profileName);
		}
		else if (obj.getClass()==String.class)
		{
			return profileName.equals((String)obj);
		}
		
		return false;
	}
}
