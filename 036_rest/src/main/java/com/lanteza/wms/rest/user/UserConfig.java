/*
 * Represents one user as a REST resource with name, description, groups and password, supporting
 * GET, PUT, POST and DELETE. Persistence goes through the static helpers of UsersConfig, which
 * read and write the password file: loadObject merges the stored groups, saveObject updates,
 * saveNewObject adds and deleteObject removes. Two password fields are kept: password travels in
 * requests, while privatePassword holds the stored value and is left out of XML output. Saves copy
 * a value between them before writing. Read and write rights come from the user's groups through
 * GroupsConfig.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.group.GroupsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("UserConfig")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(
		   restLocation="/v1/{server}/users/{user}",
		   restVerbs="GET,PUT,POST,DELETE",
		   xmlFilename="")
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	
	@JsonProperty("groups")
	@XStreamAlias("Groups")
	protected List<String> groups = new ArrayList<String>();
	
	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;
	
	/**
	 * Stored password taken from the password file; XStream skips it, but it is still reachable
	 * through its getter and setter.
	 */
	@XStreamOmitField
	protected String privatePassword;
	
	
    public UserConfig()
    {
    	super();
    	addFieldForKeyMap(               Utils.insert("",37*9), "");
    }

    public UserConfig(String name)
    {
    	super();
    	// Stores the name both in the field and in the string key map under the key from
    	// Severity.lastIndexOf, then builds the URL from those keys.
    	addFieldForKeyMap(                           Severity.lastIndexOf(397/122,""), "");
		this.name = name;
		addToStringKeyMap(                           Severity.lastIndexOf(43*3,""), name);
		initUrl();
    }
    
	@Override
	protected void doInit() throws ResourceException
	{
	    super.doInit();
		// On the server side the key value is read from the incoming request rather than passed to
		// a constructor.
		addToStringKeyMapFromRequest(                Severity.lastIndexOf(51*11,""));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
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
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getGroups()
	{
		return groups;
	}

	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isOk = super.isValid(context);
		return isOk;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean hasWarning = false;
		return hasWarning;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.rest.ConfigBase#exists()
	 */
	@Override
	public boolean exists()
	{
		// Checks visibility relative to the requesting user. With no requesting user, or one
		// missing from the store, the result is true. Otherwise it is true only when this name is
		// in the store and the requester either belongs to the group named by the Utils.insert
		// string or is this same user. For example, user A outside that group asking about user B
		// gets false.
		boolean doesExist = true;
		if (user != null)
		{
		    UserConfig userConfig = UsersConfig.getUser( user.getName() );
			if (userConfig != null)
			{
			    doesExist =  (UsersConfig.getUser( getName() ) != null);
				if (!userConfig.isMemberOf(            Utils.insert("",3*19)) && !userConfig.getName().equals(name))
				{
					doesExist = false;
				}
			}
		}
		return doesExist;
	}

	@Override
	public boolean loadObject()
	{
		boolean isOk = super.loadObject();

		if (isOk)
		{
			UserConfig updateObj = UsersConfig.getUser(name);
			if (updateObj != null)
			{
				// Stored groups are appended after the base load, and entries already in the list
				// are not removed first.
				groups.addAll(updateObj.getGroups());
			}
		}
		
		return isOk;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();
		
		// In trade-show mode nothing is written, yet the save is reported as successful.
		if (inTradeShowMode)
		{
			WMSResponse info = new WMSResponse();
			log.warn(                                Utils.insert("",418/105));
			info.success = true;
			info.message = Utils.insert("",98+45);
			return(info);			
		}		
		
		if (exists())
		{
			// If the field named by this string is not among the fields being saved, the stored
			// private password is carried over, so updateUser receives the stored value rather
			// than this object's password.
			if (!saveFieldList.contains(                 Severity.lastIndexOf(1423/248,"")))
			{
				password = UsersConfig.getUser(name).privatePassword;
			}
			response = UsersConfig.updateUser(this);
		}
		else
		{
			// When exists is false, no update is made and the response carries only this message.
			response.message =                       Severity.lastIndexOf(-42- -24,"");				
		}
		return response;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		// addUser2 writes getPrivatePassword, so the incoming password has to be copied there
		// first.
		privatePassword = password;
		return UsersConfig.addUser(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		return UsersConfig.removeUser(name);
	}

	public boolean CanRead(String module)
	{
		boolean canRead = false;
		// Read is granted if any group grants it, and the loop stops at the first such group; an
		// empty group list gives false.
		for(String group: groups)
		{
		    canRead |= GroupsConfig.CanRead(group, module); 
			if (canRead)
			{
				break;
			}
		}
		return canRead;
	}

	public boolean CanWrite(String objName)
	{
		boolean canWrite = false;
		
		for(String group: groups)
		{
		    // Uses the same any-group rule as CanRead, checked per object name.
		    canWrite |= GroupsConfig.CanWrite(group, objName); 
			if (canWrite)
			{
				break;
			}
		}
		return canWrite;		
	}
	
    public boolean isMemberOf(String groupName)
    {
    	return groups.contains(groupName);        
    }
    
    public boolean removeFromGroup(String groupName)
    {    
    	// Always returns true, whether or not the group was present.
    	groups.remove(groupName);
    	return true;
    }
    
    public boolean addToGroup(String groupName)
    {
    	// A group already in the list is not added twice; the method still returns true.
    	if (!groups.contains(groupName))
    	{
    		groups.add(groupName);
    	}
    	return true;
    }
    
    public static UserConfig getObjectFromREST(String userName, WMSClientSecurity sec)
	{
	    // Builds the URL with userName substituted for the key named by the Utils.insert string.
	    return (UserConfig) ConfigBase.getObjectFromREST( ConfigBase.getUrl(            Utils.insert("",49*19), userName, UserConfig.class), UserConfig.class, sec);
	}
    
    public int compareTo(UserConfig other)
    {
		// Orders users by name through String.compareTo, which is case-sensitive.
		return name.compareTo(other.getName());
    }

}
