/*
 * Models one server user as a REST resource on a per-user path, and it is serialized to JSON and
 * XML only through its annotated fields. Reads, updates, creates and deletes go through static
 * helpers on UsersConfig, which build the user list from a password file. privatePassword holds
 * the pass phrase taken from that file and is never serialized. Access checks compare the
 * authenticated restletUser with the target user and with membership in a group whose name is a
 * computed string. Read and write permission is granted when any of the user's groups grants it
 * through GroupsConfig.
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.group.GroupsConfig;
import com.lanteza.wms.rest.restserver.RestletApplication;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@XStreamAlias("User")
@JsonSerialize
@WMSDescription(
	text = "Server User",
	get = "Retrieves the specified User configuration",
	put = "Updates the specified User configuration",
	post = "Adds the specified User configuration",
	delete = "Deletes the specified User configuration"
)
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/users/{userName}"
	,restVerbs = "GET,PUT,POST,DELETE"
	,xmlFilename = ""
)
@JsonAutoDetect(
	fieldVisibility = JsonAutoDetect.Visibility.NONE
	,getterVisibility = JsonAutoDetect.Visibility.NONE
	,isGetterVisibility = JsonAutoDetect.Visibility.NONE
	,setterVisibility = JsonAutoDetect.Visibility.NONE
	,creatorVisibility = JsonAutoDetect.Visibility.NONE
)
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(
		name = "userName",
		description = "The user name"
	)
	protected String name;							//user name

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;					//description for entry
	
	@JsonProperty("groups")
	@XStreamAlias("Groups")
	protected List<String> groups = new ArrayList<String>();					//groups the user belongs to
	
	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;					//pass phrase for user entry
	
	/**
	 * Has no JsonProperty and is omitted from XStream, so with all Jackson autodetection turned
	 * off it appears in neither format; UsersConfig.loadAdminPassword fills it from the password
	 * file.
	 */
	@XStreamOmitField
	protected String privatePassword;					//pass phrase for user entry
	
	/**
	 * UsersConfig.loadAdminPassword uses this constructor, then sets the name and groups itself;
	 * no URL is built here.
	 */
	public UserConfig() 
	{
		super();
		this.addFieldForKeyMap(Utils.toString("", 35 * 53), "");	
	}
	
	/**
	 * The name is assigned and added to the string key map before initUrl, so the URL can use the
	 * user name.
	 */
	public UserConfig(String userName) 
	{
		super();
		this.addFieldForKeyMap(Utils.toString("", 680 / 224), "");	
		this.name = userName;
		this.addToStringKeyMap(Utils.toString("", 15 - -32), userName);
		this.initUrl();
	}
	
	
	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		
		// Copies a path variable from the incoming request into the string key map after the base
		// class has initialised.
		this.addToStringKeyMapFromRequest(Utils.toString("", 11 * 55));
	}
	
	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getGroups()
	{
		return this.groups;
	}

	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}


	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean result = super.isValid(context);
		
		return result;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean result = false;
		
		return result;
	}

	@Override
	public boolean exists()
	{
		boolean result = true;

		if(restletUser != null)
		{
			UserConfig user = UsersConfig.getUser(restletUser.getName());
			if(user != null)
			{
				result = UsersConfig.getUser(this.getName()) != null;
				
				if(!user.isMemberOf(Severity.startsWith(37 * 55, "")) && !user.getName().equals(this.name))
					result = false;
			}
		}
		else
		{
			if(!((RestletApplication)this.getApplication()).getRESTConfig().isBasicAuthEnabled() && !((RestletApplication)this.getApplication()).getRESTConfig().isDigestEnabled())
			{
				result = UsersConfig.getUser(this.getName()) != null;
			}
		}
		return result;
	}

	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		
		if(result)
		{
			UserConfig config = UsersConfig.getUser(this.name);
			if(config != null)
			{
				this.groups.addAll(config.getGroups());
			}
		}
		
		return result;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();

		if(inTradeShowMode)
		{
			log.warn(Severity.startsWith(17 - -56, ""));
			response.success = true;
			response.message = Utils.toString("", 61 * 3);
			return response;
		}
		if(this.exists())
		{
			UserConfig stored = UsersConfig.getUser(name);
			if(restletUser != null && stored != null)
			{
				UserConfig requester = UsersConfig.getUser(restletUser.getName());
				// A requester not found in the file, or outside the computed group, cannot change
				// group membership, because the submitted groups are replaced by a copy of the
				// stored ones.
				if(requester == null || !requester.isMemberOf(Severity.startsWith(37 * 55, "")))
				{
					// keep the stored group membership for requesters outside the managing group
					this.groups = new ArrayList<String>(stored.getGroups());
				}
			}
			// keep the stored password when none was submitted
			if(!saveFieldList.contains(Severity.startsWith(43 * 55, "")))
			{
				// UsersConfig.updateUser writes getPassword(), so the stored pass phrase is copied
				// into password here.
				this.password = UsersConfig.getUser(name).privatePassword;
			}
			response = UsersConfig.updateUser(this);
		}
		else
			response.message = Utils.toString("", -4 - 15);
		return response;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		// UsersConfig.addUser2 writes getPrivatePassword(), so the submitted password has to be
		// copied there first.
		this.privatePassword = password;
		return UsersConfig.addUser(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		return UsersConfig.removeUser(this.name);
	}

	public boolean CanRead(String resource)
	{
    	// ORs each group's answer and stops at the first grant; a user with no groups gets false.
    	boolean result = false;
    	for(String group : groups)
    	{
    		result |= GroupsConfig.CanRead(group, resource);
    		if(result) break;
    	}
    	return result;
	}
	
	public boolean CanWrite(String resource)
	{
    	// Same scan as CanRead, using each group's write permission.
    	boolean result = false;
    	for(String group : groups)
    	{
    		result |= GroupsConfig.CanWrite(group, resource);
    		if(result) break;
    	}
    	return result;
	}

	public boolean isMemberOf(String groupName)
	{
		return this.groups.contains(groupName);
	}

	public boolean removeFromGroup(String groupName)
	{
		// List.remove drops only the first matching entry, and the result is true even when the
		// user was not a member.
		this.groups.remove(groupName);
		return true;
	}

	public boolean addToGroup(String groupName)
	{
		// Skips a group the user already has, so the list gains no duplicates; the result is true
		// either way.
		if(!this.groups.contains(groupName))
			this.groups.add(groupName);
		return true;
	}
	
	public static UserConfig getObjectFromREST(String userName, WMSClientSecurity clientSecurity)
	{
		// Builds the per-user URL from a path template string and the user name, then fetches and
		// casts the result through the inherited REST client helper.
		return (UserConfig) getObjectFromREST(getUrl(Utils.toString("", 5 * 31), userName, UserConfig.class), UserConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(UserConfig u)
	{
		// Orders users by name with String.compareTo, which is case-sensitive, so "Bob" sorts
		// before "alice".
		return this.name.compareTo(u.getName());
	}
	
}
