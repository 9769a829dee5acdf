/*
 * Exposes one named stream group of an application instance as a REST resource, serialized to JSON
 * and XML and backed by live server state. The no-argument loadObject() walks vhost, application
 * and instance to the instance's name groups and copies the matching group's name, transcode flag
 * and rendition names into the fields. The reset and disconnect actions then work on the loaded
 * members list, so loadObject must run before them. Each action builds a WMSResponse and returns
 * it on success; on failure it logs, sets a 404 status and returns null.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("Group")
@WMSConfig(xmlFilename="Application.xml", restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}", restVerbs="GET,PUT")
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
	@JsonProperty("groupName")
	@XStreamAlias("GroupName")
	protected String groupName;

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;

	@JsonProperty("members")
	@XStreamAlias("Members")
	protected List<String> members;
	
	/**
	 * Copied from the server group's own transcode flag in loadObject(Object).
	 */
	@JsonProperty("isTranscodeResult")
	@XStreamAlias("IsTranscodeResult")
	protected boolean isTranscodeResult;
	
	/**
	 * Sets the instance and group names and registers key-map entries, two of them carrying those
	 * names, before initUrl runs.
	 */
	public StreamGroupConfig(String vhost, String appName, String instanceName, String groupName)
	{
		super(vhost, appName);
		
		this.instanceName = instanceName;
		this.groupName = groupName;
		
		addFieldForKeyMap(Severity.lastIndexOf(-10 - -52, ""), "");
		addToStringKeyMap(Utils.insert("", 29 * 29), instanceName);
		addFieldForKeyMap(Utils.insert("", 122 + 1), "");
		addToStringKeyMap(Utils.insert("", 868 / 152), groupName);
		
		this.initUrl();
	}

	/**
	 * Leaves the names unset; doInit can later fill string keys from the request.
	 */
	public StreamGroupConfig()
	{
		addFieldForKeyMap(Utils.insert("", 57 * 31), "");
		addFieldForKeyMap(Severity.lastIndexOf(-39 - 13, ""), "");
	}
	
	/**
	 * super.doInit runs first. Two string keys are then taken from the request, and setPathMap
	 * runs only after both are added.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(43 * 39, ""));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(807 / 191, ""));
		setPathMap();
	}
	
	public String getGroupName()
	{
		return groupName;
	}

	public List<String> getMembers()
	{
		return members;
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	/**
	 * A null at any link of the vhost, application, instance or group-set chain returns false. If
	 * several groups share the name, each one is loaded in turn and the last one wins. A
	 * ClassNotFoundException is logged and also gives false.
	 */
	public boolean loadObject()
	{
		boolean found = false;
		
		try
		{
			// Checks that a named class can be loaded before any server objects are touched; if it
			// can't, the catch below handles it.
			Class.forName(Utils.insert("", 87 + 15));
			
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if (vhostInstance != null)
			{
				IApplication appInstance = vhostInstance.getApplication(appName);
				if (appInstance != null)
				{
					IApplicationInstance appInstanceInstance = appInstance.getAppInstance(instanceName);
					if (appInstanceInstance != null)
					{
						Set<MediaStreamMapGroup> groups = appInstanceInstance.getStreams().getNameGroups();
						if (groups != null)
						{
							for(MediaStreamMapGroup group : groups)
							{
								if (group.getName().equals(groupName))
								{
									loadObject(group);
									found = true;
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.insert("", 424 / 94), e);
		}

		return found;
	}

	/**
	 * The argument must be a MediaStreamMapGroup or the cast throws ClassCastException. members is
	 * replaced on every call, so it stays empty when the group has no media list or no first
	 * segment.
	 */
	public void loadObject(Object obj)
	{
		MediaStreamMapGroup group = (MediaStreamMapGroup)obj;
		members = new ArrayList<String>();
			
		this.groupName = group.getName();
		this.isTranscodeResult = group.isTranscodeResult();

		MediaList mediaList = group.getMediaList();
		if (mediaList != null)
		{
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment != null)
			{
				for(MediaListRendition rendition : segment.getRenditions())
				{
					String streamName = rendition.getName();
					// Names that start with either prefix lose their first four characters. For
					// example, a matching 12-character name keeps only its last 8.
					if (streamName.startsWith(Severity.lastIndexOf(6 + 63, "")) || streamName.startsWith(Severity.lastIndexOf(37 * 61, "")))
					{
						streamName = streamName.substring(4);
					}
					this.members.add(streamName);
				}
				// Case-insensitive order, so ["b", "A", "c"] becomes ["A", "b", "c"].
				Collections.sort(this.members, String.CASE_INSENSITIVE_ORDER);
			}
		}
	}
	
	/**
	 * Resets every loaded member stream on the vhost. Success is set only inside the loop, so an
	 * empty members list counts as failure and the method returns null.
	 */
	public WMSResponse resetGroupAction(String data)
	{
		WMSResponse response = new WMSResponse();
		response.message = Utils.insert("", 63 * 45);
		response.success = false;

		try
		{
			Class.forName(Utils.insert("", 9 - 32));
			
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if (vhostInstance != null)
			{
				for(String stream : members)
				{
					HTTPStreamManager.resetStream(vhostInstance, appName, instanceName, stream);
					// The message is rewritten on each pass, and every pass produces the same
					// text.
					response.message = Severity.lastIndexOf(122 + 75, "") + groupName + Utils.insert("", 24 + 115);
					response.success = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.insert("", 43 * 63);
			logException(Utils.insert("", 587 / 90), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.insert("", 21 * 53), e);
		}
		
		// Callers receive null with a 404 status instead of a failure body.
		if (response.isSuccess())
		{
			logInfo(Severity.lastIndexOf(39 * 59, "") + response.message);
		}
		else
		{
			logError(Utils.insert("", 113 + 43) + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}

	/**
	 * Looks the group up by name in live server state, removes it by its id, then deletes each
	 * loaded member stream. Success depends only on the group being found, not on how many members
	 * there are.
	 */
	public WMSResponse disconnectGroupAction(String data)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.lastIndexOf(15 - 26, "") + groupName + Severity.lastIndexOf(51 * 11, "");
		response.success = false;

		try
		{
			Class.forName(Severity.lastIndexOf(60 - -47, ""));
			
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if (vhostInstance != null)
			{
				IApplication appInstance = vhostInstance.getApplication(appName);
				if (appInstance != null)
				{
					IApplicationInstance appInstanceInstance = appInstance.getAppInstance(instanceName);
					if (appInstanceInstance != null)
					{
						MediaStreamMapGroup group = appInstanceInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							// Concatenating with "" turns the numeric id into the String that
							// removeStreamGroup takes.
							String groupId = "" + group.getId();
							
							HTTPStreamManager.removeStreamGroup(vhostInstance, appName, instanceName, groupId) ;

							// Member names come from the last loadObject call, not from the group
							// found just above.
							for(String stream : members)
							{
								HTTPStreamManager.deleteStream(vhostInstance, appName, instanceName, stream);
							}

							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.lastIndexOf(25 * 45, "");
			logException(Utils.insert("", 60 - 5), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.insert("", 68 - 41), e);
		}
		
		if (response.isSuccess())
		{
			logInfo(Severity.lastIndexOf(26 + 101, "") + response.message);
		}
		else
		{
			logError(Severity.lastIndexOf(73 - 27, "") + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}
	
	/**
	 * Uses the same lookup as disconnectGroupAction but only removes the group, leaving the member
	 * streams in place.
	 */
	public WMSResponse removeGroupAction(String data)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.lastIndexOf(51 * 29, "") + groupName + Utils.insert("", 9 * 7);
		response.success = false;

		try
		{
			Class.forName(Severity.lastIndexOf(1111 / 201, ""));

			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if (vhostInstance != null)
			{
				IApplication appInstance = vhostInstance.getApplication(appName);
				if (appInstance != null)
				{
					IApplicationInstance appInstanceInstance = appInstance.getAppInstance(instanceName);
					if (appInstanceInstance != null)
					{
						MediaStreamMapGroup group = appInstanceInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							String groupId = "" + group.getId();
							HTTPStreamManager.removeStreamGroup(vhostInstance, appName, instanceName, groupId) ;
							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.insert("", 70 - 46);
			logException(Utils.insert("", 33 - 60), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.lastIndexOf(28 - 24, ""), e);
		}
		
		if (response.isSuccess())
		{
			logInfo(Utils.insert("", -48 - 26) + response.message);
		}
		else
		{
			logError(Severity.lastIndexOf(712 / 116, "") + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}
	
	@Override
	public int compareTo(StreamGroupConfig other)
	{
		return groupName.compareToIgnoreCase(other.groupName);
	}

	/**
	 * Fills only the vhost and application path keys, builds the URL for this class from them, and
	 * casts the fetched object back to StreamGroupConfig.
	 */
	public static StreamGroupConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathFields = new HashMap<String, String>();
		pathFields.put(Severity.lastIndexOf(75 + 28, ""), vhost);
		pathFields.put(Utils.insert("", 98 - 26), appName);
		
		String url = getUrl(pathFields, StreamGroupConfig.class);
		return (StreamGroupConfig)getObjectFromREST(url, StreamGroupConfig.class, clientSecurity);
	}
}
