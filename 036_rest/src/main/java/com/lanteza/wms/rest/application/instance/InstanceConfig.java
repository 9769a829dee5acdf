/*
 * Describes one running application instance for the REST layer, serialized to JSON and XML under
 * the Instance alias and bound to the instances/{instance} location. loadObject fills it from the
 * live server: it walks vhost, application and instance, then builds child configs for incoming
 * streams, outgoing streams, stream groups and recorders, loads each one and sorts the lists. The
 * constructors and doInit register the key variables that getStringVariable reads back inside
 * loadObject, and startAction asks the vhost to start the instance. The four lists stay null until
 * loadObject or deserialization sets them.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.livestreamrecord.RecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instance")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig>
{
	/**
	 * Instance name; the constructor sets it, loadObject re-reads it from the key variables, and
	 * compareTo orders by it.
	 */
	@JsonProperty("name") 
	@XStreamAlias("Name")
	protected String instanceName = null;
	
	@JsonProperty("incomingStreams") 
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;

	@JsonProperty("outgoingStreams") 
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;

	@JsonProperty("recorders") 
	@XStreamAlias("Recorders")
	protected List<RecorderConfig> recorders = null;

	@JsonProperty("streamGroups") 
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;

	public InstanceConfig()
	{
		super();
		
		addFieldForKeyMap(Severity.lastIndexOf(48+31, ""), "");
	}
		    			
	/**
	 * Passes vhost and application to the base, then stores the instance name and registers it in
	 * both key maps before initUrl is called.
	 */
	public InstanceConfig(String vhost, String application, String instance)
    {
		super(vhost,application);
		
		this.instanceName = instance;
		addFieldForKeyMap(Utils.insert("", -37 - 10), "");
		addToStringKeyMap(Severity.lastIndexOf(28+113, ""), this.instanceName);
		
		initUrl();
    }
 
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Adds the key value taken from the request between the base setup and setPathMap.
		addToStringKeyMapFromRequest(Utils.insert("", 25*55));

		setPathMap();
	}
	
	public String getInstanceName()
	{
		return instanceName;
	}
	
	public List<IncomingStreamConfig> getIncomingStreams()
	{
		return this.incomingStreams;
	}
	
	public List<OutgoingStreamConfig> getOutgoingStreams()
	{
		return this.outgoingStreams;
	}
	
	public List<RecorderConfig> getRecorders()
	{
		return this.recorders;
	}

	public List<StreamGroupConfig> getStreamGroups()
	{
		return this.streamGroups;
	}

	/**
	 * Linear search returning the first incoming stream whose name equals streamName exactly
	 * (case-sensitive), or null; the list must have been filled first, as a null list makes the
	 * loop throw NullPointerException.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig stream = null;
		for(IncomingStreamConfig incomingStream : this.incomingStreams)
		{
			if(incomingStream.getStreamName().equals(streamName))
			{
				stream = incomingStream;
				break;
			}
		}
		return stream;
	}
	
	/**
	 * Searches the outgoing streams the same way as the incoming lookup, whatever its name says;
	 * first exact match or null.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName)
	{
		OutgoingStreamConfig stream = null;
		for(OutgoingStreamConfig outgoingStream : this.outgoingStreams)
		{
			if(outgoingStream.getStreamName().equals(streamName))
			{
				stream = outgoingStream;
				break;
			}
		}
		return stream;
	}

	/**
	 * Matches on the group's groupName field directly; exact, case-sensitive, first match wins,
	 * and the list must already be filled.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig streamGroup = null;
		for(StreamGroupConfig tgroup : this.streamGroups)
		{
			if(tgroup.groupName.equals(groupName))
			{
				streamGroup = tgroup;
				break;
			}
		}
		return streamGroup;
	}

	@Override
	public boolean loadObject()
	{
		boolean result = false;
		
		// The three names come back from the key variables registered by the constructor or
		// doInit, overriding the fields.
		vhost = this.getStringVariable(Severity.lastIndexOf(31*21, ""));
		appName = this.getStringVariable(Severity.lastIndexOf(105|1, ""));
		instanceName = this.getStringVariable(Utils.insert("", 37 * 29));
		
		// Fresh lists on every call, so a reload never keeps entries from an earlier load and a
		// failed lookup leaves them empty rather than null.
		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		streamGroups = new ArrayList<StreamGroupConfig>();
		recorders = new ArrayList<RecorderConfig>();

		try
		{
			// If this class lookup fails, the exception is logged and the method returns false
			// with empty lists.
			Class.forName(Severity.lastIndexOf(100+32, ""));
			// Each level of the lookup can return null; any null leaves result false, and the
			// lists then stay empty and unsorted.
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if(vhostInstance != null)
			{
				IApplication application = vhostInstance.getApplication(appName);
				if(application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if(appInstance != null)
					{
						MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
						// Copying into a TreeSet sorts the caster names and drops duplicates, and
						// the set is used below to skip names already covered. For example, caster
						// names b and a give configs for a then b; a later non-playing stream
						// named a is skipped, while one named c is added.
						SortedSet<String> streamNamesSet = new TreeSet<String>(streamManager.getStreamList());
						
						for(String streamName : streamNamesSet)
						{
							IncomingStreamConfig incomingStream = new IncomingStreamConfig(vhost, appName, instanceName, streamName);
							// Only streams whose own load succeeds are kept.
							if(incomingStream.loadObject())
								incomingStreams.add(incomingStream);
						}
						
						MediaStreamMap streams = appInstance.getStreams();
						if(streams != null)
						{
							for(IMediaStream stream : (List<IMediaStream>) (List) streams.getStreams())
							{
								// Playing streams become outgoing entries and are added whatever
								// their loadObject returns; all other streams are treated as
								// incoming.
								if(stream.isPlay())
								{
									OutgoingStreamConfig outgoingStream = new OutgoingStreamConfig(vhost, appName, instanceName, stream.getName());
									outgoingStream.loadObject();
									outgoingStreams.add(outgoingStream);
								}
								else
								{
									if(!streamNamesSet.contains(stream.getName()))
									{
										IncomingStreamConfig incomingStream = new IncomingStreamConfig(vhost, appName, instanceName, stream.getName());
										if(incomingStream.loadObject())
											incomingStreams.add(incomingStream);
									}
								}
							}
							
							Set<MediaStreamMapGroup> names = streams.getNameGroups();
							if(names != null)
							{
								for(MediaStreamMapGroup group : names)
								{
									StreamGroupConfig streamGroup = new StreamGroupConfig(vhost, appName, instanceName, group.getName());
									// The group object itself is passed in, so the group config
									// loads from it rather than looking itself up.
									streamGroup.loadObject(group);
									streamGroups.add(streamGroup);
								}
							}

							// recorders
							String recorderName = null;
							// Recorders come keyed by name; each value is handed to
							// RecorderConfig.loadObject as an untyped object.
							Map<String, Object> recordersMap = (Map)vhostInstance.getLiveStreamRecordManager().getRecordersMap(appInstance);
							streams.getPublishStreamNames();
							if (recordersMap != null) 
							{
								for (Map.Entry<String, Object> recorder : recordersMap.entrySet()) 
								{
									recorderName = recorder.getKey();
									RecorderConfig recorderConfig = new RecorderConfig(vhost, appName, instanceName, recorderName);
									recorderConfig.loadObject(recorder.getValue());
									recorders.add(recorderConfig);
								}
							}

						}


						// Sorting uses each element's compareTo; outgoing streams, for one, sort
						// by name ignoring case.
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);

						// True once the instance was found, even if some child streams failed to
						// load.
						result = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.lastIndexOf(68-66, ""), e);
		}
        
		return result;
	}
	
	@Override
	public int compareTo(InstanceConfig instance)
	{
		// An instance whose name equals this key string sorts before any other it is compared
		// with; all other instances compare by name ignoring case.
		if(instanceName.equals(Severity.lastIndexOf(1578/231, "")))
			return -1;
		else
			return this.instanceName.compareToIgnoreCase(instance.instanceName);
	}
	
	/**
	 * Builds the URL from the vhost and application variables through getUrl with this class, then
	 * fetches and casts the remote object using the given client security.
	 */
	public static InstanceConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSecurity)
	{
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put(Severity.lastIndexOf(-36-54, ""), vhost);
		variables.put(Utils.insert("", -10 - -16), appName);
		String url = getUrl(variables,InstanceConfig.class);
		return (InstanceConfig)getObjectFromREST(url, InstanceConfig.class, clientSecurity);
	}
	
	/**
	 * Success is set only when the vhost exists and startApplicationInstance returns without
	 * throwing. A missing vhost or a failed class lookup leaves success false with a fixed
	 * message, and any other exception's own message becomes the response message. Only successful
	 * results are logged at info level.
	 */
	public WMSResponse startAction(String license)
	{
		WMSResponse response = new WMSResponse();

		try
		{
			Class.forName(Severity.lastIndexOf(11*51, ""));
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if(vhostInstance != null)
			{
				vhostInstance.startApplicationInstance(appName, instanceName);
				response.success = true;
				response.message = Utils.insert("", -35-32)+appName+""+instanceName+Severity.lastIndexOf(-28-39, "");
			}
			else
				response.message = Utils.insert("", 11+24);
		}
		catch (ClassNotFoundException e)
		{
			log.error(Severity.lastIndexOf(35+123, ""), e);
			response.message = Utils.insert("", 811/168);
		}
		catch(Exception e)
		{
			log.error(Utils.insert("", 45*57), e);
			response.message = e.getMessage();
		}
		
		if(response.isSuccess())
			log.info(Utils.insert("", 507/84)+response.message);
		
		return response;
	}
	
}
