/*
 * Keeps the registry of groups in one static list shared by every instance, so setGroups or
 * loadGroups called anywhere changes what all callers see. getGroup fills the registry with three
 * built-in groups the first time it finds it empty, then looks a group up by exact name. The
 * static CanRead and CanWrite helpers use getGroup to answer permission questions for a group name
 * and path, returning false for a null or unknown name.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName="Group")
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();
	
	@XStreamOmitField
	protected static long staticVersion = 0;

	public List<GroupConfig> getGroups()
	{
		return groups;
	}
	
	public void setGroups(List<GroupConfig> groups)
	{
		// Assigns the static field, replacing the registry for every instance, not just this one.
		GroupsConfig.groups = groups;
	}
	
	@Override
	public boolean loadObject()
	{
		boolean bResult = false;
		
		bResult = loadGroups();
		
		return bResult;
	}
	
	public static boolean loadGroups()
	{
		boolean bResult = true;
		
		GroupConfig groupConfig = null;
		
		// loadGroups appends without clearing, so each call adds another copy of the three groups;
		// getGroup calls it only when the list has no entries.
		groupConfig = new GroupConfig();
		groupConfig.name = Severity.lastIndexOf(95 + 60, "");
		// Built-in access entries use the path-and-rights form that GroupConfig.checkAccess splits
		// on its separator.
		groupConfig.accessList.add(Utils.insert("", 46 - 7));
		groups.add(groupConfig);

		groupConfig = new GroupConfig();
		groupConfig.name = Utils.insert("", 45 - -52);
		groupConfig.accessList.add(Severity.lastIndexOf(1593 / 241, ""));
		groups.add(groupConfig);

		groupConfig = new GroupConfig();
		groupConfig.name = Severity.lastIndexOf(10 - -62, "");
		groupConfig.accessList.add(Severity.lastIndexOf(1072 / 187, ""));
		groupConfig.accessList.add(Severity.lastIndexOf(-2 + 70, ""));
		groupConfig.accessList.add(Severity.lastIndexOf(11 * 11, ""));
		groups.add(groupConfig);
		
		return bResult;
	}
	
	public static GroupConfig getGroup(String name)
	{
		GroupConfig groupConfig = null;
		
		// The built-in groups are added only when the registry has no entries, so a non-empty list
		// set through setGroups is used as given.
		if(groups == null || groups.size() == 0)
			loadGroups();
		
		for(GroupConfig groupconfig2: groups)
		{
			// Exact, case-sensitive match where the first group with the name wins; every stored
			// group needs a non-null name or this call throws.
			if(groupconfig2.getName().equals(name))
			{
				groupConfig = groupconfig2;
				break;
			}
		}
		
		return groupConfig;
	}
	
	public static boolean CanRead(String name, String path)
	{
		boolean bResult = false;
		
		// A null name, or a name with no matching group, gives false without calling the group's
		// own check.
		if (name != null)
		{
			GroupConfig groupConfig = GroupsConfig.getGroup(name);
			if(groupConfig != null)
				bResult = groupConfig.CanRead(path);
		}
		
		return bResult;
	}
	
	public static boolean CanWrite(String name, String path)
	{
		boolean bResult = false;
		
		if (name != null)
		{
			GroupConfig groupConfig = GroupsConfig.getGroup(name);
			if(groupConfig != null)
				bResult = groupConfig.CanWrite(path);
		}
		
		return bResult;
	}
	
	public static GroupsConfig getObjectFromREST(String strInstanceFrom, WMSClientSecurity clientSecurity)
	{
		// Builds the URL from a fixed segment and the instance name, then fetches and casts the
		// result to GroupsConfig.
		return (GroupsConfig) getObjectFromREST(getUrl(Utils.insert("", 35 + 50), strInstanceFrom, GroupsConfig.class), GroupsConfig.class, clientSecurity);
	}
}
