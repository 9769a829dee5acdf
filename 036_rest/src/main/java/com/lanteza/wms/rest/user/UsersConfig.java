/*
 * Provides the user collection resource, where GET lists users and POST creates one, along with
 * the static user store that UserConfig relies on. The store is the static list staticUsers.
 * loadAdminPassword rebuilds it from the authentication password file, and getUser and loadObject
 * call that on every use, so reads reflect the file. Writes go straight to the password file
 * through updateUser, addUser and removeUser, each returning a WMSResponse; in trade-show mode
 * they report success without touching the file.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@XStreamAlias("Users")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/users",
		   restVerbs="GET,POST",
		   xmlFilename = "")
public class UsersConfig extends ConfigBase
{
	@JsonProperty("users")
	@XStreamImplicit(itemFieldName = "User")
	public List<UserConfig> users = new ArrayList<UserConfig>();
	
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;
	@XStreamOmitField
	protected static long staticVersion;
	
	public UsersConfig()
	{
		super();
	}

	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}

	@Override
	public boolean loadObject()
	{
	    loadAdminPassword();
		users.clear();
		
		// With no requesting user, every cached user is listed. Otherwise, members of the group
		// named by the Utils.insert string see all users, and anyone else sees only their own
		// entry.
		if (this.user==null)
		{
			if (staticUsers!=null)
			{
				users.addAll(staticUsers);
			}
		}
		else
		{
            UserConfig iuser = getUser(this.user.getName());
            if (iuser.isMemberOf(                          Utils.insert("",17*5)))
            {
				users.addAll(staticUsers);
            }
            else
            {
            	users.add(iuser);
            }
		}
		
		return true;		
	}

    
    public static String getUserPasswordFile()
    {
    	// Path of the password file: the ConfigBase base path followed by a suffix from
    	// Severity.lastIndexOf.
    	return ConfigBase.wowzaBasePath + Severity.lastIndexOf(118+20,"");
    }
    
    public static boolean loadAdminPassword()
    {
    	// Always returns true. If the registry or the password file is unavailable, staticUsers is
    	// left as it was; otherwise a new list is built with one UserConfig per password entry,
    	// carrying its stored password and its groups from the file's group map.
    	boolean sucess = true;
    	
    	String file = getUserPasswordFile();
    	AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
    	if(authenticationPasswordFiles!=null)
    	{
	    	AuthenticationPasswordFile authenticationPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(file));
	    	if (authenticationPasswordFile!=null)
	    	{
	    		staticUsers = new ArrayList<UserConfig>();
	    		
		    	Map<String, String> passwords = authenticationPasswordFile.getPasswordVals();
		    	Map<String, ? extends Collection<String>> groups = authenticationPasswordFile.getGroupVals();
		    	for (String username : passwords.keySet())
		    	{
		    		UserConfig user = new UserConfig();
		    		user.setName(username);
		    		user.setPrivatePassword(passwords.get(username));
		    		user.getGroups().addAll( groups.get(username) );
		    		staticUsers.add(user);
		    	}
	    	}
    	}
    	
    	return sucess;
    }
    
    public static UserConfig getUser(String name)
    {
    	UserConfig user = null;
		// Reloads from the file on every lookup, then does a linear search by exact,
		// case-sensitive name and returns null when nothing matches.
		UsersConfig.loadAdminPassword();
		for(UserConfig u : staticUsers)
		{
			if (u.getName().equals(name))
			{
				user = u;
				break;
			}
		}    	
		return user;
    }
    
    public static boolean isMemberOf(String username, String group)
    {
    	// False both when the user is missing and when the user lacks the group.
    	boolean isMemberOf = false;
    	UserConfig user = getUser(username);
    	if (user!=null)
    	{
    		isMemberOf = user.isMemberOf(group);
    	}
    	return isMemberOf;
    }

	public static WMSResponse updateUser(UserConfig updateObj)
	{
        WMSResponse response = new WMSResponse();    	
		
		if (inTradeShowMode)
		{
			WMSResponse info = new WMSResponse();
			log.warn(                                Severity.lastIndexOf(31*19,""));
			info.success = true;
			info.message = Utils.insert("",61*9);
			return(info);			
		}		
		
    	
    	String file = getUserPasswordFile();
    	AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
    	boolean sucess = false;
    	// When the registry or the password file is missing, the response stays unsuccessful and
    	// has no message; only a failed update sets the message.
    	if (authenticationPasswordFiles!=null)
    	{
	    	AuthenticationPasswordFile authenticationPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(file));
	    	
	    	if (authenticationPasswordFile!=null)
	    	{
	    		// Passes the request password rather than the private one, which is why
	    		// UserConfig.saveObject first substitutes the stored value when the password field
	    		// is not being saved.
	    		sucess = authenticationPasswordFile.updateUser(updateObj.getName(), updateObj.getPassword(),updateObj.getGroups());
	    		
		    	if (sucess)
		    	{
		    		response.success = true;
		    	}
		    	else
		    	{	
		    		response.message =                                Severity.lastIndexOf(642/129,"");
		    	}
	    	}
    	}

        return response;
	}

    public static WMSResponse removeUser(String name)
    {
        WMSResponse response = new WMSResponse();    	
		
		if (inTradeShowMode)
		{
			WMSResponse info = new WMSResponse();
			log.warn(                                Severity.lastIndexOf(-5-31,""));
			info.success = true;
			info.message = Severity.lastIndexOf(-32-47,"");
			return(info);			
		}		
		
    	
    	String file = getUserPasswordFile();
    	AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
    	boolean sucess = false;
    	// Same outcomes as updateUser: a missing registry or file leaves an unsuccessful response
    	// with no message, and a failed delete sets the message.
    	if (authenticationPasswordFiles!=null)
    	{
	    	AuthenticationPasswordFile authenticationPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(file));
	    	
	    	if (authenticationPasswordFile!=null)
	    	{
	    		sucess = authenticationPasswordFile.deleteUser(name);
		    	if (sucess)
		    	{
		    		response.success = true;
		    	}
		    	else
		    	{	
		    		response.message =                          Severity.lastIndexOf(-43-40,"");
		    	}
	    	}
    	}
        return response;
    }

	public static WMSResponse addUser(UserConfig newUser)
	{
		WMSResponse response = new WMSResponse();
		
		if (inTradeShowMode)
		{
			WMSResponse info = new WMSResponse();
			log.warn(                                Severity.lastIndexOf(-61- -30,""));
			info.success = true;
			info.message = Utils.insert("",17- -58);
			return(info);			
		}	
		
		// Only the trade-show check lives here; addUser2 does the actual write.
		return addUser2(newUser);
	}	
	
	protected static WMSResponse addUser2(UserConfig newUser)
	{
		WMSResponse response = new WMSResponse();
		
		String file = getUserPasswordFile();
		AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
		boolean sucess = false;
		if (authenticationPasswordFiles!=null)
		{
			AuthenticationPasswordFile authenticationPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(file));
			
			if (authenticationPasswordFile!=null)
			{
				// Writes the private password, which saveNewObject has filled from the request
				// password.
				sucess = authenticationPasswordFile.addUser(newUser.getName(), newUser.getPrivatePassword(),newUser.getGroups());
				if (sucess)
				{
					response.success = true;
				}
				else
				{    	
					response.message =                     Utils.insert("",50-3);
				}
			}
		}
	
	    return response;		
	}
	
	
    @Override
    public Representation post(Representation entity)
    {
    	// A new UserConfig handles the POST so the entity becomes a single new user; its status,
    	// and the XML of any exception it recorded, are copied onto this collection's response.
    	UserConfig user = new UserConfig();
		Representation resp = user.post(entity, getRequest());	
		setStatus(user.getStatus());
    	if (user.currentException!=null)
    	{
    		getResponse().setEntity(user.currentException.getXML(), MediaType.APPLICATION_XML);
    	}
    	return resp;
    }
		
	public static UsersConfig getObjectFromREST(WMSClientSecurity sec)
	{
	    // Client-side helper that fetches the user list from the REST URL mapped to this class.
	    return (UsersConfig) ConfigBase.getObjectFromREST( ConfigBase.getUrl(UsersConfig.class), UsersConfig.class, sec);
	}
	
}
