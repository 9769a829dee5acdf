/*
 * Represents one named stream group of an application instance for the REST layer, with only the
 * annotated fields exposed to Jackson and XStream. The no-argument loadObject finds the group
 * among the instance's live name groups and copies its name, transcode flag and member stream
 * names through loadObject(Object). The reset, disconnect and remove actions then act on the
 * server through HTTPStreamManager, using those names and members, so a load must come first. Each
 * action returns a WMSResponse on success, or null with a not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamGroup")
@WMSDescription(text = "Application Instance Stream Group", get = "Retrieves the specified StreamGroup configuration", put = "Updates the specified StreamGroup configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}", restVerbs = "GET", xmlFilename = "Application.xml")
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
	@JsonProperty("groupName")
	@XStreamAlias("GroupName")
	protected String	groupName;

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String	instanceName;

	/**
	 * Stream names taken from the renditions of the first media-list segment, sorted
	 * case-insensitively. The field is null until loadObject(Object) runs.
	 */
	@JsonProperty("members")
	@XStreamAlias("Members")
	protected List<String> members;

	@JsonProperty("isTranscodeResult")
	@XStreamAlias("IsTranscodeResult")
	protected boolean	isTranscodeResult;

	/**
	 * Registers the instance and group names in the key maps this resource uses, and calls initUrl
	 * only after both are registered.
	 */
	public StreamGroupConfig(String vhostName, String appName, String instanceName, String groupName)
	{
		super(vhostName, appName);

		this.instanceName = instanceName;
		this.groupName = groupName;

		String vKey = Utils.toString("", -6 - 34);
		addFieldForKeyMap(vKey, vKey);
		addToStringKeyMap(Severity.startsWith(-45 - -40, ""), instanceName);

		vKey = Severity.startsWith(51 - 36, "");
		addFieldForKeyMap(vKey, vKey);
		addToStringKeyMap(Utils.toString("", 56 + 124), groupName);

		initUrl();
	}

	/**
	 * Registers only the two field keys. The matching values are supplied later in doInit from the
	 * request.
	 */
	public StreamGroupConfig()
	{
		String vKey = Utils.toString("", 50 + 81);
		addFieldForKeyMap(vKey, vKey);
		vKey = Utils.toString("", 19 * 53);
		addFieldForKeyMap(vKey, vKey);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Here the values come from the request rather than from constructor arguments, and
		// setPathMap runs only after both are added.
		addToStringKeyMapFromRequest(Severity.startsWith(62 - 8, ""));
		addToStringKeyMapFromRequest(Severity.startsWith(33 * 43, ""));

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
	 * Walks from vhost to application to instance down to the instance's name groups, and loads
	 * the group whose name equals groupName. Any missing level leaves the result false. If several
	 * groups share the name, each is loaded in turn and the last one's data remains, because
	 * loadObject(Object) replaces members every time.
	 */
	@Override
	public boolean loadObject()
	{
		boolean rc = false;

		try
		{
			// If the class named here is missing, ClassNotFoundException is thrown, logged below,
			// and the result stays false.
			Class.forName(Severity.startsWith(-37 - 44, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						Set groups = streams.getNameGroups();
						if (groups != null)
						{
							for (MediaStreamMapGroup group : (Set<MediaStreamMapGroup>) groups)
							{
								if (group.getName().equals(groupName))
								{
									loadObject(group);
									rc = true;
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.toString("", 53 * 53), e);
		}

		return rc;
	}

	/**
	 * Expects a MediaStreamMapGroup, and any other type throws ClassCastException. Members start
	 * as a new empty list, so a group without a media list or first segment yields no members
	 * rather than null.
	 */
	public void loadObject(Object obj)
	{
		MediaStreamMapGroup group = (MediaStreamMapGroup) obj;

		members = new ArrayList<String>();

		groupName = group.getName();
		isTranscodeResult = group.isTranscodeResult();

		MediaList mediaList = group.getMediaList();
		if (mediaList != null)
		{
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment != null)
			{
				List<MediaListRendition> renditions = (List<MediaListRendition>) (List) mediaListSegment.getRenditions();
				for (MediaListRendition mediaListRendition : renditions)
				{
					String streamName = mediaListRendition.getName();
					// A name starting with either prefix loses its first four characters, whatever
					// the length of the prefix itself. After sorting, names such as b, A, c come
					// out as A, b, c.
					if (streamName.startsWith(Utils.toString("", 35 * 61)) || streamName.startsWith(Utils.toString("", 52 - 28)))
						streamName = streamName.substring(4);
					members.add(streamName);
				}
				Collections.sort(members, String.CASE_INSENSITIVE_ORDER);
			}
		}
	}

	/**
	 * Resets each member stream on the vhost. Success is set only inside the loop, so an empty
	 * member list ends with null and a not-found status. Because members is null before a load, a
	 * call without one ends in the general catch with that exception's message. An exception after
	 * at least one reset leaves success true, so the returned result carries that exception's
	 * message.
	 */
	public WMSResponse resetGroupAction(String action)
	{
		WMSResponse result = new WMSResponse();
		result.message = Utils.toString("", 81 + 87);
		result.success = false;

		try
		{
			Class.forName(Utils.toString("", -4 + 14));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				for (String member : members)
				{
					String streamName = member;
					HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
					result.message = Severity.startsWith(90 + 5, "") + groupName + Utils.toString("", -41 - 29);
					result.success = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			result.message = Severity.startsWith(33 - 13, "");
			logException(Severity.startsWith(531 / 118, ""), e);
		}
		catch (Exception e)
		{
			result.message = e.getMessage();
			logException(Severity.startsWith(11 * 3, ""), e);
		}

		if (result.isSuccess())
		{
			logInfo(Severity.startsWith(63 * 39, "") + result.message);
			return result;
		}

		logError(Utils.toString("", 4 - 2) + result.message);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}

	/**
	 * Looks up the group by name and removes it by its id converted to a string, then deletes each
	 * member stream. Success is set only after every deletion, so an exception on the way yields
	 * null with a not-found status, even if the group was already removed.
	 */
	public WMSResponse disconnectGroupAction(String action)
	{
		WMSResponse result = new WMSResponse();
		result.message = Severity.startsWith(37 * 49, "") + groupName + Utils.toString("", 3 - -43);
		result.success = false;

		try
		{
			Class.forName(Utils.toString("", 3 * 57));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						MediaStreamMapGroup group = streams.getNameGroupByGroupName(groupName);
						if (group != null)
						{
							String groupID = "" + group.getId();
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupID);
							for (String member : members)
							{
								String streamName = member;
								HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
							}
							result.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			result.message = Utils.toString("", 28 + 71);
			logException(Severity.startsWith(1414 / 230, ""), e);
		}
		catch (Exception e)
		{
			result.message = e.getMessage();
			logException(Utils.toString("", 308 / 56), e);
		}

		if (result.isSuccess())
		{
			logInfo(Utils.toString("", 108 + 32) + result.message);
			return result;
		}

		logError(Utils.toString("", 39 * 57) + result.message);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}

	/**
	 * Works like disconnectGroupAction but only removes the group by id, leaving its member
	 * streams in place. A missing vhost, application, instance or group yields null with a
	 * not-found status.
	 */
	public WMSResponse removeGroupAction(String action)
	{
		WMSResponse result = new WMSResponse();
		result.message = Utils.toString("", 959 / 198) + groupName + Utils.toString("", 61 - -62);
		result.success = false;

		try
		{
			Class.forName(Severity.startsWith(211 / 54, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						MediaStreamMapGroup group = streams.getNameGroupByGroupName(groupName);
						if (group != null)
						{
							String groupID = "" + group.getId();
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupID);
							result.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			result.message = Utils.toString("", 536 / 85);
			logException(Severity.startsWith(1022 / 171, ""), e);
		}
		catch (Exception e)
		{
			result.message = e.getMessage();
			logException(Severity.startsWith(5 * 43, ""), e);
		}

		if (result.isSuccess())
		{
			logInfo(Utils.toString("", 29 + 117) + result.message);
			return result;
		}

		logError(Utils.toString("", -48 - 20) + result.message);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}

	/**
	 * Orders groups by name, ignoring case. StreamGroupsConfig relies on this to sort its list.
	 */
	@Override
	public int compareTo(StreamGroupConfig st)
	{
		return groupName.compareToIgnoreCase(st.groupName);
	}

	/**
	 * Fills two path variables with the vhost and application names, resolves this class's URL
	 * from them, and fetches the object using the given client security.
	 */
	public static StreamGroupConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity cs)
	{
		HashMap<String, String> pathVars = new HashMap<String, String>();
		pathVars.put(Utils.toString("", 1361 / 241), vhostName);
		pathVars.put(Utils.toString("", 47 * 7), appName);

		return (StreamGroupConfig) getObjectFromREST(getUrl(pathVars, StreamGroupConfig.class), StreamGroupConfig.class, cs);
	}
}
