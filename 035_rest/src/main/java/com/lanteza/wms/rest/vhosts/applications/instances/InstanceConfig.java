/*
 * Builds a JSON and XML snapshot of one live application instance for the REST layer. loadObject
 * resolves the vhost, application and instance chain from string variables. It fills four lists
 * (incoming streams, outgoing streams, stream groups and recorders) by creating and loading a
 * child config for each, then sorts each list. The name-taking constructor lets InstanceAction and
 * InstancesConfig build objects directly, while doInit prepares keys when the object is served as
 * a resource. startAction asks the vhost to start the instance and reports the result in a
 * WMSResponse.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams.OutgoingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.restlet.resource.ResourceException;

/**
 * Every auto-detection visibility is NONE, so Jackson writes only the fields annotated with
 * JsonProperty: the name and the four lists.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE,creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Instance")
@WMSDescription(text="Application Instance",get="Retrieves the specified Application Instance information")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}", restVerbs = "GET", xmlFilename = "Application.xml")
public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig> {

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String instanceName = null;

	/**
	 * All four lists stay null until loadObject replaces them with new lists, so the lookup
	 * methods below must run only after a load.
	 */
	@JsonProperty("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;
	
	@JsonProperty("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;
	
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	protected List<StreamRecorderConfig> recorders = null;
	
	@JsonProperty("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;
	
	/**
	 * Registers a single field-key mapping whose key and value are the same string; the names stay
	 * null.
	 */
	public InstanceConfig()
	{
		String mapFieldName = Severity.startsWith(701/128,"");
		addFieldForKeyMap(mapFieldName, mapFieldName);
	}

	/**
	 * The names are stored and the key maps registered before initUrl is called.
	 */
	public InstanceConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		String mapFieldName = Utils.toString("",369);
		addFieldForKeyMap(mapFieldName, mapFieldName);	
		
		addToStringKeyMap(Utils.toString("",-47-3), instanceName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds a toString key taken from the current request after the base initialisation, then
		// builds the path map.
		addToStringKeyMapFromRequest(Severity.startsWith(-43-(-15),""));	
		setPathMap();
	}
	
	public String getInstanceName()
	{
		return instanceName;
	}
	
	public List<IncomingStreamConfig> getIncomingStreams()
	{
		return incomingStreams;
	}

	public List<OutgoingStreamConfig> getOutgoingStreams()
	{
		return outgoingStreams;
	}
	
	public List<StreamRecorderConfig> getRecorders()
	{
		return recorders;
	}
	
	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}

	/**
	 * Linear scan that returns the first config whose stream name equals the argument, or null
	 * when none match.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig streamConfig = null;
		for(IncomingStreamConfig config : incomingStreams)
		{
			if (config.getStreamName().equals(streamName))
			{
				streamConfig = config;
				break;
			}
		}
		
		return streamConfig;
	}
	
	/**
	 * Searches outgoingStreams, not instances, and returns the first stream-name match or null.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName)
	{
		OutgoingStreamConfig streamConfig = null;
		for(OutgoingStreamConfig config : outgoingStreams)
		{
			if (config.getStreamName().equals(streamName))
			{
				streamConfig = config;
				break;
			}
		}
		
		return streamConfig;
	}
	
	/**
	 * Returns the first group whose name equals the argument, or null.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig streamGroupConfig = null;
		for(StreamGroupConfig config : streamGroups)
		{
			if (config.getGroupName().equals(groupName))
			{
				streamGroupConfig = config;
				break;
			}
		}
		
		return streamGroupConfig;
	}

	@Override
	public boolean loadObject()
	{
		// Returns true only when the vhost, application and instance all resolve; otherwise the
		// lists stay empty and the result is false.
		boolean success = false;
		
		// These reads overwrite any names set by the constructor.
		vhostName = (String)this.getStringVariable(Utils.toString("",811/170));
		appName = (String)this.getStringVariable(Severity.startsWith(164,""));
		instanceName = (String)getStringVariable(Utils.toString("",169));
	
		// Fresh lists on every call keep a repeated load from duplicating entries.
		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();	
		streamGroups = new ArrayList<StreamGroupConfig>();
		recorders = new ArrayList<StreamRecorderConfig>();
		try
		{ 
			// If this class lookup fails, ClassNotFoundException is logged below and the method
			// returns false.
			Class.forName(Severity.startsWith(895/148,""));
		
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) 
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null) 
				{
					IApplicationInstance instance = app.getAppInstance(instanceName);
					if (instance != null) 
					{
						MediaCasterStreamManager manager = instance.getMediaCasterStreams().getStreamManager();
						// The TreeSet gives sorted, unique names and is reused below to skip
						// streams already taken from the media caster list.
						SortedSet<String> publishStreams = new TreeSet<String>(manager.getStreamList());
						Iterator<String> itr = publishStreams.iterator
								();
						while(itr.hasNext())
						{
							String streamName = itr.next();
							IncomingStreamConfig config = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
							if (config.loadObject())
								incomingStreams.add(config);
						}
						
						MediaStreamMap streams = instance.getStreams();
						if (streams != null)
						{				
							Iterator<IMediaStream> nameItr = streams.getStreams().iterator();
							while(nameItr.hasNext())
							{
								IMediaStream stream = nameItr.next();
								// A playing stream is always added as outgoing, even if its load
								// fails. A non-playing stream becomes incoming only if its name is
								// not in publishStreams. For example, if the manager lists "a" and
								// the map holds non-playing "a" and "b", then "a" is added once
								// and "b" once.
								if (stream.isPlay())
								{
									OutgoingStreamConfig config = new OutgoingStreamConfig(vhostName, appName, instanceName, stream.getName());
									config.loadObject();
									outgoingStreams.add(config);
								}
								else if (!publishStreams.contains(stream.getName()))
								{
									IncomingStreamConfig config = new IncomingStreamConfig(vhostName, appName, instanceName, stream.getName());
									if (config.loadObject())
										incomingStreams.add(config);
								}
							}
						
							Set<MediaStreamMapGroup> publishGroups = streams.getNameGroups();
							if (publishGroups != null){
								Iterator<MediaStreamMapGroup> pubGroupIter= publishGroups.iterator();
								while(pubGroupIter.hasNext()){
									Object pgObj = pubGroupIter.next();
									MediaStreamMapGroup streamGroup = (MediaStreamMapGroup)pgObj;
									StreamGroupConfig config = new StreamGroupConfig(vhostName, appName, instanceName, streamGroup.getName());
									config.loadObject(streamGroup);
									streamGroups.add(config);
								}
							}
							
							// Raw map: each key is cast to String and used as the recorder name,
							// and the entry value is handed to that recorder's loadObject.
							Map recMap = vhost.getLiveStreamRecordManager().getRecordersMap(instance);
							streams.getPublishStreamNames();
							
							if (recMap != null)
							{
								for(Map.Entry entry : (Set<Map.Entry>)recMap.entrySet()){
									String key = (String)entry.getKey();
									StreamRecorderConfig config = new StreamRecorderConfig(vhostName, appName, instanceName, key);
									config.loadObject(entry.getValue());
									recorders.add(config);
								}
							}
						}
						
						// sort everything 
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
						success = true;
					}
				}
			}
		}
		catch(ClassNotFoundException e){
			logException(Severity.startsWith(-28-(-4),""), e);
		}

		return success;
	}

	/**
	 * Returns -1 when this name equals the string from Utils.toString, whatever the other object
	 * is. Otherwise names compare ignoring case, so "Beta" against "alpha" gives a positive
	 * result.
	 */
	@Override
	public int compareTo(InstanceConfig compareObject)
	{
		if (instanceName.equals(Utils.toString("",100-10)))
		{
			return -1;
		}
		
		return instanceName.compareToIgnoreCase(compareObject.instanceName);
	}
	
	/*
	 * Helper method for other classes to be able to get the instance config
	 */
	public static InstanceConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		// Fills two route values, the vhost and application names, builds the URL for this class
		// with getUrl, and casts the fetched object.
		HashMap<String,Object> routeValues = new HashMap<String,Object>();
		routeValues.put(Severity.startsWith(62+21,""), vhostName);
		routeValues.put(Severity.startsWith(45+5,""), appName);
		
		return (InstanceConfig)getObjectFromREST(getUrl(routeValues, InstanceConfig.class), InstanceConfig.class, security);
	}
	
	/**
	 * Uses the vhostName, appName and instanceName fields, so these must already be set by the
	 * constructor or loadObject. success is true only when the vhost resolves and the start call
	 * does not throw.
	 */
	public WMSResponse startAction(String action)
	{
		WMSResponse rsp = new WMSResponse();
		try
		{ 
			Class.forName(Severity.startsWith(445/70,""));
		
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) 
			{
				vhost.startApplicationInstance(appName, instanceName);
				rsp.success = true;
				rsp.message = Utils.toString("",-53)+appName+""+instanceName+Severity.startsWith(2679,"");
			}
			else {
				rsp.message = Utils.toString("",84);
			}
		}
		catch(ClassNotFoundException e){
			ConfigBase.log.error(Severity.startsWith(72-68,""), e);
			rsp.message = Utils.toString("",231/68);
		}
		catch (Exception e)
		{
			ConfigBase.log.error(Utils.toString("",403),e);
			// For any other failure, the exception's own message becomes the response message.
			rsp.message = e.getMessage();
		}
		
		// The info log is written only on success.
		if (rsp.isSuccess())
			ConfigBase.log.info(Utils.toString("",134)+rsp.message);
		
		return rsp;
	}
}
