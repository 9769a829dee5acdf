/*
 * Exposes the server's user list as a REST collection and provides static helpers that read and
 * write users in a password file under a base path. loadAdminPassword rebuilds the shared static
 * staticUsers list from the file's password map and group map. getUser calls it first, so each
 * lookup reflects the file as it is now. updateUser, removeUser and addUser write through the same
 * password file object, and they set success only when the file operation returns true or
 * trade-show mode is on. POST is handed to a new UserConfig, so creation runs through its
 * saveNewObject.
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(
	fieldVisibility = JsonAutoDetect.Visibility.NONE
	,getterVisibility = JsonAutoDetect.Visibility.NONE
	,isGetterVisibility = JsonAutoDetect.Visibility.NONE
	,setterVisibility = JsonAutoDetect.Visibility.NONE
	,creatorVisibility = JsonAutoDetect.Visibility.NONE
)
@WMSDescription(
	text = "Server Users",
	get = "Retrieves the list of server Users",
	post = "Adds a new server User to the list",
	postModel = "UserConfig"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/users"
		, restVerbs = "GET,POST"
		, xmlFilename = ""
)
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{
    @JsonProperty("users")
    @XStreamImplicit(itemFieldName = "User")
    public List<UserConfig> users = new ArrayList<UserConfig>();

    @XStreamOmitField
    public static List<UserConfig> staticUsers = null;
	@XStreamOmitField
	protected static long staticVersion = 0;

    public List<UserConfig> getUsers()
	{
		return this.users;
	}
    
    public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}
    
	@Override
	public boolean loadObject()
	{
		// Refreshes staticUsers from the file before filling users. An unauthenticated request
		// gets every loaded user. An authenticated member of the computed group gets all users,
		// and any other authenticated user gets only their own entry. The result is always true.
		loadAdminPassword();
		this.users.clear();
		
		if(restletUser == null)
		{
			if (staticUsers != null)
			{
				this.users.addAll(staticUsers);
			}
		}
		else
		{
			UserConfig user = UsersConfig.getUser(restletUser.getName());
			if(user.isMemberOf(Severity.startsWith(76 + 111, "")))
			{
				this.users.addAll(staticUsers);
			}
			else
			{
				this.users.add(user);
			}
		}
		return true;
	}
	
	public static String getUserPasswordFile()
	{
		// Recomputed on each call from the inherited base path plus a fixed suffix string.
		String filePath = wowzaBasePath + Utils.toString("", 2 + 22);
		return filePath;
	}
    
    public static boolean loadAdminPassword()
    {
    	// If the file registry or the password file is missing, staticUsers keeps its previous
    	// value. Each name in the password map becomes a UserConfig with its stored pass phrase
    	// and its groups. The result is always true.
    	boolean result = true;
    	String passFile = getUserPasswordFile();
		AuthenticationPasswordFiles passFiles = AuthenticationPasswordFiles.getInstance();
		if (passFiles != null){
			AuthenticationPasswordFile passwordFile = passFiles.getPasswordFile(new File(passFile));
			if (passwordFile != null) {
				staticUsers = new ArrayList<UserConfig>();
				Map<String,String> userPasswords = passwordFile.getPasswordVals();
				Map<String,List<String>> groupSets = passwordFile.getGroupVals();
	            for (String userName : userPasswords.keySet())
	            {
	            	UserConfig user = new UserConfig();
	            	user.setName(userName);
	            	user.setPrivatePassword(userPasswords.get(userName));
	            	user.groups.addAll(groupSets.get(userName));
	            	staticUsers.add(user);
	            }
			}
			
		}
		return result;
    }
    
    public static UserConfig getUser(String userName)
    {
    	// Scans for an exact, case-sensitive name match and returns the first one, or null.
    	UserConfig result = null;
    	loadAdminPassword();
    	for(UserConfig user : UsersConfig.staticUsers)
    	{
    		if(user.getName().equals(userName))
    		{
    			result = user;
    			break;
    		}
    	}
    	return result;
    }
    
    public static boolean isMemberOf(String userName, String groupName)
    {
    	// Returns false for an unknown user as well as for a non-member.
    	boolean result = false;
    	UserConfig user = UsersConfig.getUser(userName);
    	if(user != null)
    	{
        	result = user.isMemberOf(groupName);
    	}
    	return result;
    }
    
    public static WMSResponse updateUser(UserConfig user)
    {
    	// Writes getPassword(); UserConfig.saveObject fills it with the stored pass phrase when
    	// none was submitted. If the registry or file is missing, the response keeps its defaults
    	// and has no message.
    	WMSResponse response = new WMSResponse();
		if(inTradeShowMode)
		{
			log.warn(Utils.toString("", 41 * 45));
			response.success = true;
			response.message = Severity.startsWith(755 / 245, "");
			return response;
		}
    	String passFile = getUserPasswordFile();
		AuthenticationPasswordFiles passFiles = AuthenticationPasswordFiles.getInstance();
		if (passFiles != null){
			AuthenticationPasswordFile passwordFile = passFiles.getPasswordFile(new File(passFile));
			if (passwordFile != null) {
				if(passwordFile.updateUser(user.getName(), user.getPassword(), user.getGroups()))
					response.success = true;
				else
					response.message = Utils.toString("", 24 - 58);
			}
		}
		return response;
    }
    
	public static WMSResponse removeUser(String userName)
	{
    	// Follows the same trade-show check and file lookup as updateUser, but deletes the named
    	// user.
    	WMSResponse response = new WMSResponse();
		if(inTradeShowMode)
		{
			log.warn(Severity.startsWith(35 - 22, ""));
			response.success = true;
			response.message = Utils.toString("", 33 * 25);
			return response;
		}
    	String passFile = getUserPasswordFile();
		AuthenticationPasswordFiles passFiles = AuthenticationPasswordFiles.getInstance();
		if (passFiles != null){
			AuthenticationPasswordFile passwordFile = passFiles.getPasswordFile(new File(passFile));
			if (passwordFile != null) {
				if(passwordFile.deleteUser(userName))
					response.success = true;
				else
					response.message = Severity.startsWith(28 - -45, "");
			}
		}
		return response;
	}
    
	public static WMSResponse addUser(UserConfig user)
	{
    	// Only the trade-show check is here; addUser2 does the file write.
    	WMSResponse response = new WMSResponse();
		if(inTradeShowMode)
		{
			log.warn(Severity.startsWith(-18 - 21, ""));
			response.success = true;
			response.message = Utils.toString("", 975 / 154);
			return response;
		}
		return addUser2(user);
	}
	
	protected static WMSResponse addUser2(UserConfig user)
	{
    	// Skips the trade-show check and writes the user's privatePassword, not password, together
    	// with its groups.
    	WMSResponse response = new WMSResponse();
    	String passFile = getUserPasswordFile();
		AuthenticationPasswordFiles passFiles = AuthenticationPasswordFiles.getInstance();
		if (passFiles != null){
			AuthenticationPasswordFile passwordFile = passFiles.getPasswordFile(new File(passFile));
			if (passwordFile != null) {
				if(passwordFile.addUser(user.getName(), user.getPrivatePassword(), user.getGroups()))
					response.success = true;
				else
					response.message = Severity.startsWith(527 / 111, "");
			}
		}
		return response;
	}

	
	@Override
	public Representation post(Representation entity)
	{
    	// A new UserConfig handles the body; its status is copied, and if it recorded an
    	// exception, that exception's XML becomes the response entity.
    	UserConfig user = new UserConfig();
    	Representation result = user.post(entity, this.getRequest());
    	this.setStatus(user.getStatus());
    	if(user.currentException != null)
    		this.getResponse().setEntity(user.currentException.getXML(), MediaType.APPLICATION_XML);
    	return result;
	}
	    
	public static UsersConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// Builds the collection URL for this class and fetches and casts it through the inherited
		// REST client helper.
		return (UsersConfig) getObjectFromREST(getUrl(UsersConfig.class), UsersConfig.class, clientSecurity);
	}
}
