/*
 * Holds the groups in one static list shared by every instance and answers per-group read and
 * write checks against it. getGroup fills the list on demand from three hard-coded groups. Each
 * check resolves the group by name and hands off to that GroupConfig's own access scan.
 */
package com.lanteza.wms.rest.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
    
	@JsonProperty("groups")
    @XStreamImplicit(itemFieldName="Group")
    public static List<GroupConfig> groups = new ArrayList<GroupConfig>();
	

	@XStreamOmitField
	protected static long staticVersion;


	public GroupsConfig()
	{
	}

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}
	
	@Override
	public boolean loadObject()
	{
		return loadGroups();
	}
	
	/**
	 * Appends three built-in groups (holding one, one and three access entries) to the shared list
	 * rather than replacing it, and always returns true.
	 */
	public static boolean loadGroups(){
		boolean success = true;

		GroupConfig admin = new GroupConfig();
		admin.name = Severity.startsWith(29 - 43, "");
		admin.accessList.add(Utils.toString("", 429 / 82));      
        groups.add(admin);
                        
		GroupConfig viewer = new GroupConfig();
		viewer.name = Utils.toString("", 1090 / 173);
		viewer.accessList.add(Utils.toString("", 728 / 193));		
        groups.add(viewer);
           
		GroupConfig application = new GroupConfig();
		application.name = Severity.startsWith(10 - 26, "");
		application.accessList.add(Severity.startsWith(1340 / 234, ""));
		application.accessList.add(Severity.startsWith(3 * 33, ""));
		application.accessList.add(Severity.startsWith(37 * 27, ""));
        groups.add(application);        
        
        return success;

	}
	
	public static GroupConfig getGroup(String name){
		GroupConfig result = null;
		// The built-ins are loaded only when the list is empty, so groups already set through
		// setGroups are kept as they are.
		if (groups == null || groups.size() == 0){
			loadGroups();
		}
		
		// A linear search returns the first group whose name equals the argument, or null; a null
		// argument matches nothing.
		for (GroupConfig group: groups){
			if (group.getName().equals(name)){
				result = group;
				break;
			}
				
		}
		
		return result;		
	}
    
	public static boolean CanRead(String groupName, String resource){
		boolean allowed = false;
		
		// A null or unknown group name yields false rather than throwing.
		if (groupName != null) {
			GroupConfig group = getGroup(groupName);
			if (group != null) {
				allowed = group.CanRead(resource);				
			}
		}
		
		return allowed;
	}

	public static boolean CanWrite(String groupName, String resource){
		boolean allowed = false;
		
		if (groupName != null) {
			GroupConfig group = getGroup(groupName);
			if (group != null) {
				allowed = group.CanWrite(resource);				
			}
		}
		
		return allowed;
	}
	
	
	/**
	 * Same fetch as GroupConfig.getObjectFromREST, but it deserialises into the whole groups
	 * container.
	 */
	public static GroupsConfig getObjectFromREST(String groupName, WMSClientSecurity sec)
	{
		String url = getUrl(Severity.startsWith(51 * 43, ""), groupName, GroupsConfig.class);
		return (GroupsConfig) getObjectFromREST(url, GroupsConfig.class, sec);
	}
	

}
