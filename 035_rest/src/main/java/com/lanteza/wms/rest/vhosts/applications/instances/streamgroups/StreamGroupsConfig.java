/*
 * Lists all stream groups of one application instance for the REST layer. loadObject reads the
 * vhost, application and instance names from the request variables and walks down to the
 * instance's name groups. It builds one StreamGroupConfig per group and loads each straight from
 * the group object rather than through a second lookup. The list is rebuilt on every call and
 * sorted by group name, ignoring case.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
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

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamGroups")
@WMSDescription(text = "Application Instance Stream Groups", get = "Retrieves the list of Stream Groups for the specified Application Instance")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups", restVerbs = "GET", xmlFilename = "")
public class StreamGroupsConfig extends ApplicationConfigBase
{
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String	instanceName;

	@JsonProperty("streamGroups")
	@XStreamImplicit(itemFieldName = "StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;

	public StreamGroupsConfig()
	{
		// Registers the single field key with the third argument set, unlike the other
		// constructor.
		String vKey = Severity.startsWith(594 / 90, "");
		addFieldForKeyMap(vKey, vKey, true);
	}

	/**
	 * Registers the instance name in the key maps, then calls initUrl.
	 */
	public StreamGroupsConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);

		this.instanceName = instanceName;

		String vKey = Utils.toString("", 861 / 193);
		addFieldForKeyMap(vKey, vKey);
		addToStringKeyMap(Utils.toString("", 1109 / 229), instanceName);

		initUrl();
	}

	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}

	@Override
	public boolean loadObject()
	{
		boolean rc = false;
		// These names are read from the request variables and overwrite any values given to the
		// constructor.
		vhostName = getStringVariable(Utils.toString("", 57 * 35));
		appName = getStringVariable(Utils.toString("", 33 * 63));
		instanceName = getStringVariable(Severity.startsWith(32 - 17, ""));

		streamGroups = new ArrayList<StreamGroupConfig>();

		try
		{
			Class.forName(Severity.startsWith(10 + 85, ""));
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
						if (streams != null)
						{
							Set groups = streams.getNameGroups();
							if (groups != null)
							{
								for (MediaStreamMapGroup group : (Set<MediaStreamMapGroup>) groups)
								{
									// Each entry gets the group's own name, so compareTo has a
									// name to sort on.
									StreamGroupConfig streamGroupConfig = new StreamGroupConfig(vhostName, appName, instanceName, group.getName());
									streamGroupConfig.loadObject(group);
									streamGroups.add(streamGroupConfig);
								}
								// The result becomes true once the group set exists, even when it
								// is empty. A missing level or a null stream map leaves it false
								// with an empty list.
								rc = true;
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.toString("", 41 * 39), e);
		}

		// The sort runs on every path, including failures, so callers get a list in name order,
		// possibly empty.
		Collections.sort(streamGroups);

		return rc;
	}

	/**
	 * Fills two path variables with the vhost and application names, resolves this class's URL
	 * from them, and fetches the list using the given client security.
	 */
	public static StreamGroupsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity cs)
	{
		HashMap<String, String> pathVars = new HashMap<String, String>();
		pathVars.put(Severity.startsWith(-26 - 22, ""), vhostName);
		pathVars.put(Severity.startsWith(562 / 95, ""), appName);

		return (StreamGroupsConfig) getObjectFromREST(getUrl(pathVars, StreamGroupsConfig.class), StreamGroupsConfig.class, cs);
	}
}
