/*
 * Serves GET requests with live statistics for one incoming stream of an application instance, and
 * lets a client fetch the same statistics over REST. loadObject reads the vhost, application,
 * instance and stream names from request variables, then walks vhost, application and instance,
 * giving false if any lookup yields null. It fills connectionCount with six per-protocol session
 * counts and sums them into totalConnections, then takes uptime and input bytes from the named
 * stream and adds up output bytes over its play streams. A live media-caster receiver's connection
 * counters, when present, replace the stream's input counters.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/monitoring/current",
restVerbs = "GET", xmlFilename = "Application.xml")
@WMSDescription(text = "IncomingStreams Current Incoming Stream Statistics", get = "Retrieves the Current Incoming Stream statistics for the specifed Incoming Stream")
@XStreamAlias("CurrentIncomingStreamStatistics")
@JsonAutoDetect(fieldVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,
setterVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,
getterVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,
isGetterVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,
creatorVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE)
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase {

	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;		

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;		
	
	/**
	 * Whole seconds from the stream's elapsed timer, with the fraction dropped; stays at its
	 * earlier value if the stream or its timer is absent.
	 */
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime = 0;	
	
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn = 0;	

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut = 0;	

	/**
	 * Rates are cast to long when copied, so a rate of 1234.9 is stored as 1234.
	 */
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate = 0;	

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate = 0;	
	
	/**
	 * Sum of the six counts put into connectionCount during the same loadObject call.
	 */
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0;	
	
	/**
	 * Each loadObject call puts the same keys again, replacing the counts from any earlier call.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String,Integer> connectionCount = new HashMap<String,Integer>();			
	
	/**
	 * The no-argument form registers the two key fields only; the names stay null until loadObject
	 * reads them from the request variables.
	 */
	public CurrentIncomingStreamStatistics()
	{
		super();
		
		String firstKey = Utils.toString("", 444 / 85);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.startsWith(-64 - -41, "");
		addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Stores the instance and stream names and registers each one as a key field with its value in
	 * the string key map; initUrl is called only after both pairs are added.
	 */
	public CurrentIncomingStreamStatistics(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		
		String firstKey = Severity.startsWith(51 + 17, "");
		addFieldForKeyMap(firstKey, firstKey);
		addToStringKeyMap(Utils.toString("", 865 / 224), instanceName);

		String secondKey = Severity.startsWith(45 * 25, "");
		addFieldForKeyMap(secondKey, secondKey);
		addToStringKeyMap(Severity.startsWith(57 * 7, ""), streamName);

		initUrl();
	}
	
	/**
	 * Base initialization runs first, then two request-derived string keys are added, so they are
	 * present when setPathMap runs.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();	
		addToStringKeyMapFromRequest(Utils.toString("", 3 * 49));		
		addToStringKeyMapFromRequest(Utils.toString("", -12 - -64));		
		setPathMap();
	}	

	public String getInstanceName()
	{
		return instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getUptime()
	{
		return uptime;
	}

	public long getBytesIn()
	{
		return bytesIn;
	}

	public long getBytesOut()
	{
		return bytesOut;
	}

	public long getBytesInRate()
	{
		return bytesInRate;
	}

	public long getBytesOutRate()
	{
		return bytesOutRate;
	}

	public long getTotalConnections()
	{
		return totalConnections;
	}

	public Map<String, Integer> getConnectionCount()
	{
		return connectionCount;
	}
	
	/**
	 * Gives true once the application instance is found, even if the stream is absent, and the
	 * counters then keep their earlier values; gives false when the vhost, application or instance
	 * lookup yields null, or when the class load throws.
	 */
	@Override
	public boolean loadObject()
	{
		boolean result = false;

		vhostName = this.getStringVariable(Utils.toString("", -64 - 61));
		appName = this.getStringVariable(Utils.toString("", 15 + 14));
		instanceName = this.getStringVariable(Utils.toString("", 31 * 37));
		streamName = this.getStringVariable(Utils.toString("", 17 * 43));
		
		try
		{
			// A ClassNotFoundException here skips every lookup; the catch logs it and result stays
			// false.
			Class.forName(Severity.startsWith(15 * 19, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{		
				IApplication app = vhost.getApplication(appName);
				if(app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if(appInstance != null)
					{
						int count = 0;
						// Reset before summing so the total covers only the counts read in this
						// call.
						totalConnections = 0;
						
						// per-protocol session counts, keyed by protocol id
						count = appInstance.getHTTPStreamerSessionCount(1, streamName);
						connectionCount.put(Severity.startsWith(25 * 55, ""), count);
						totalConnections += count;	
						
						count = appInstance.getHTTPStreamerSessionCount(4, streamName);
						connectionCount.put(Severity.startsWith(759 / 150, ""), count);
						totalConnections += count;	
						
						count = appInstance.getHTTPStreamerSessionCount(2, streamName);
						connectionCount.put(Severity.startsWith(33 * 55, ""), count);
						totalConnections += count;	
						
						count = appInstance.getHTTPStreamerSessionCount(0, streamName);
						connectionCount.put(Utils.toString("", 1041 / 238), count);
						totalConnections += count;	

						// Play streams and RTP sessions are counted alongside the HTTP streamer
						// sessions, so counts of 3, 0, 2, 0, 5 and 1 give a totalConnections of
						// 11.
						count = appInstance.getPlayStreamCount(streamName);
						connectionCount.put(Severity.startsWith(26 + 61, ""), count);
						totalConnections += count;	
						
						count = appInstance.getRTPSessionCount(streamName);
						connectionCount.put(Utils.toString("", 13 * 39), count);
						totalConnections += count;	
						
						// Uptime and the stream's byte counters are set only inside this null
						// check.
						MediaStreamMap streamMap = appInstance.getStreams();
						if(streamMap != null)
						{
							IMediaStream stream = streamMap.getStream(streamName);
							if(stream != null)
							{
								// The stream's own input counters are the first source; a receiver
								// connection found below can replace them.
								bytesIn = stream.getMediaIOPerformance().getMessagesInBytes();
								bytesInRate = (long)stream.getMediaIOPerformance().getMessagesInBytesRate();
								
								ElapsedTimer elapsedTime = stream.getElapsedTime();
								if(elapsedTime != null)
									uptime = (long)elapsedTime.getTimeSeconds();
								
								// The raw-type cast lets the list be iterated as IMediaStream
								// without a compile-time check, so an element of another type
								// would fail at the assignment in the loop.
								List<IMediaStream> streams = (List<IMediaStream>)(List)streamMap.getStreams();							
								Iterator<IMediaStream> iterator = streams.iterator();
								while(iterator.hasNext())
								{
									IMediaStream tmpStream = iterator.next();
									if(tmpStream.getName().equals(streamName))
									{
										// Only play streams add to the output totals, and each
										// matching one adds, so two players with 1000 and 500
										// bytes out give a bytesOut of 1500.
										if(tmpStream.isPlay())
										{
											bytesOut += tmpStream.getMediaIOPerformance().getMessagesOutBytes();
											bytesOutRate += (long)tmpStream.getMediaIOPerformance().getMessagesOutBytesRate();
										}
									}
								}
								// The empty strings join each count with its rate, so the two
								// values appear run together in the log line.
								log.debug(Utils.toString("", 35 * 29)+streamName+Severity.startsWith(67 + 18, "")+bytesIn+""+bytesInRate+Utils.toString("", 120 + 87)+bytesOut+""+bytesOutRate);
								
							}
							
							// Reached even when the named stream is missing from the stream map.
							MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
							if(mediaCasterStreamMap != null)
							{
								MediaCasterStreamItem item = mediaCasterStreamMap.getMediaCaster(streamName);
								if(item != null)
								{
									IMediaCaster mediaCaster = item.getMediaCaster();
									// Other caster types are skipped and keep the stream-based
									// input counters; the cast below depends on this instanceof
									// check.
									if(mediaCaster != null && mediaCaster instanceof LiveMediaStreamReceiver)
									{
										LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)mediaCaster;
										if(mediaCaster.getStream() != null)
										{
											NetConnection netConnection = receiver.getNetConnection();
											if(netConnection != null)
											{
												// Overwrites the input counters taken from the
												// stream, so the receiver connection's figures are
												// the ones reported when both exist.
												bytesIn = netConnection.getMediaIOPerformanceCounter().getMessagesInBytes();
												bytesInRate = (long)netConnection.getMediaIOPerformanceCounter().getMessagesInBytesRate();																	
											}
										}
									}
								}
							}
							
						}
							
						result = true;
					}
				}
			}			
		}
		catch (ClassNotFoundException e)
		{
			log.error(Utils.toString("", 872 / 226)+e);
		}	
		
		return result;
	}	
	
	/**
	 * Client-side helper: fills the four URL variables, resolves this class's URL template through
	 * getUrl, then fetches the object with the given security settings and casts it.
	 */
	public static CurrentIncomingStreamStatistics getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity restClientSecurity)
	{
		HashMap<String, String> urlVars = new HashMap<String, String>();
		urlVars.put(Severity.startsWith(98 - 56, ""), vhostName);
		urlVars.put(Utils.toString("", 5 * 11), appName);
		urlVars.put(Utils.toString("", 35 * 43), instanceName);
		urlVars.put(Utils.toString("", -31 - -11), streamName);
		String url = getUrl(urlVars, CurrentIncomingStreamStatistics.class);
		CurrentIncomingStreamStatistics stats = (CurrentIncomingStreamStatistics)getObjectFromREST(url, CurrentIncomingStreamStatistics.class, restClientSecurity);	
		
		return stats;
	}		
}
