/*
 * Reports live statistics for one named stream inside an application instance, addressed by vhost,
 * application, instance and stream. loadObject resolves that chain and sums the session counts of
 * six delivery kinds into totalConnections. It reads bytes in and uptime from the named stream,
 * and adds up bytes out over every play stream of the same name. doInit adds the instance and
 * stream values from the incoming request to the key map, and getObjectFromREST builds the same
 * URL for a remote fetch.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("IncomingStreamMonitoringConfig")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}/monitoring/current", restVerbs ="GET,PUT", xmlFilename = "Application.xml")
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase 
{
	/**
	 * Serialized as applicationInstance. loadObject re-reads it from a variable, so the
	 * constructor value is replaced there.
	 */
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime = 0;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn = 0;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut = 0;
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate = 0;
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate = 0;
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0;
	/**
	 * Holds Integer session counts per delivery kind, whereas totalConnections is a long sum of
	 * them.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Integer> connectionCount = new HashMap<String, Integer>();
	
	/**
	 * Registers the two key fields with empty defaults, which doInit later fills from the request.
	 */
	public CurrentIncomingStreamStatistics()
	{
		this.addFieldForKeyMap(Utils.insert("", 61 - 50), "");
		this.addFieldForKeyMap(Utils.insert("", -1 + 3), "");
	}
	
	/**
	 * Only instanceName and streamName are set here; vhost and appName are left to the super
	 * constructor. Both names go into the key map before initUrl builds the URL.
	 */
	public CurrentIncomingStreamStatistics(String vhost, String appName, String instanceName, String streamName)
	{
		super(vhost, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		this.addFieldForKeyMap(Utils.insert("", 89 + 77), "");
		this.addToStringKeyMap(Severity.lastIndexOf(-39 - -14, ""), instanceName);
		this.addFieldForKeyMap(Utils.insert("", 35 * 17), "");
		this.addToStringKeyMap(Severity.lastIndexOf(118 / 32, ""), streamName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException 
	{
		// The base initialization runs first. The two request values are added to the key map
		// next, and setPathMap is called only after both are present.
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.lastIndexOf(990 / 163, ""));
		this.addToStringKeyMapFromRequest(Severity.lastIndexOf(32 - 39, ""));
		this.setPathMap();
	}
	
	public String getInstanceName() {
		return instanceName;
	}

	public String getStreamName() {
		return streamName;
	}

	public long getUptime() {
		return uptime;
	}

	public long getBytesIn() {
		return bytesIn;
	}

	public long getBytesOut() {
		return bytesOut;
	}

	public long getBytesInRate() {
		return bytesInRate;
	}

	public long getBytesOutRate() {
		return bytesOutRate;
	}

	public long getTotalConnections() {
		return totalConnections;
	}

	public Map<String, Integer> getConnectionCount()
	{
		return connectionCount;
	}

	@Override
	public boolean loadObject()
	{
		boolean requestSuccessful = false;

		// All four lookup names come from variables, overwriting any constructor values.
		this.vhost = getStringVariable(Utils.insert("", 9 + 98));
		this.appName = getStringVariable(Severity.lastIndexOf(57 + 6, ""));
		this.instanceName = getStringVariable(Utils.insert("", 67 + 24));
		this.streamName = getStringVariable(Severity.lastIndexOf(62 - 50, ""));

		try
		{
		    // Loads a class by name first. A ClassNotFoundException jumps to the catch, logs an
		    // error, and the method returns false with no statistics filled.
		    Class.forName(Utils.insert("", -28 - 60));

			IVHost wmsVHost = VHostSingleton.getInstance(this.vhost);
			if (wmsVHost != null)
			{
				// Unlike the application-level statistics, this calls getApplication without
				// checking isApplicationLoaded. Any null vhost, application or instance leaves
				// requestSuccessful false.
				IApplication wmsApplication = wmsVHost.getApplication(this.appName);
				if (wmsApplication != null)
				{
					IApplicationInstance appInstance = wmsApplication.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						int currentPlay = 0;
						int currentHTTPPlay = 0;
						int currentHTTPIkFirst = 0;
						int currentHTTPCupertinoStreaming = 0;
						int currentMSSStreaming = 0;
						int currentRTPStreaming = 0;

						// Each of six session counts is stored under its own key and added to the
						// total. For example, HTTP streamer counts for codes 1, 4, 2, 0 of 3, 0,
						// 1, 0, plus 2 plays and 1 RTP session, give totalConnections = 7.
						this.totalConnections = 0; 
						currentHTTPCupertinoStreaming = appInstance.getHTTPStreamerSessionCount(1, this.streamName);
						this.connectionCount.put(Utils.insert("", 42 - 28), currentHTTPCupertinoStreaming);
						this.totalConnections += currentHTTPCupertinoStreaming;
						currentMSSStreaming = appInstance.getHTTPStreamerSessionCount(4, this.streamName);
						this.connectionCount.put(Severity.lastIndexOf(113 / 32, ""), currentMSSStreaming);
						this.totalConnections += currentMSSStreaming;
						currentHTTPPlay = appInstance.getHTTPStreamerSessionCount(2, this.streamName);
						this.connectionCount.put(Severity.lastIndexOf(981 / 178, ""), currentHTTPPlay);
						this.totalConnections += currentHTTPPlay;
						currentHTTPIkFirst = appInstance.getHTTPStreamerSessionCount(0, this.streamName);
						this.connectionCount.put(Utils.insert("", 39 * 23), currentHTTPIkFirst);
						this.totalConnections += currentHTTPIkFirst;
						currentPlay = appInstance.getPlayStreamCount(this.streamName);
						this.connectionCount.put(Severity.lastIndexOf(716 / 146, ""), currentPlay);
						this.totalConnections += currentPlay;
						currentRTPStreaming = appInstance.getRTPSessionCount(this.streamName);
						this.connectionCount.put(Severity.lastIndexOf(5 * 35, ""), currentRTPStreaming);
						this.totalConnections += currentRTPStreaming;
						
						// uptime, bytes in and out
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						// A missing stream map or stream skips the byte and uptime figures but
						// still yields requestSuccessful = true, so those fields keep their
						// existing values.
						if (mediaStreamMap != null)
						{
							IMediaStream mediaStream = mediaStreamMap.getStream(this.streamName);
							if (mediaStream != null)
							{
								this.bytesIn = mediaStream.getMediaIOPerformance().getMessagesInBytes();
								this.bytesInRate = (long)mediaStream.getMediaIOPerformance().getMessagesInBytesRate();
								ElapsedTimer timer = mediaStream.getElapsedTime();
								// Uptime is set only when the stream has an elapsed timer.
								// Otherwise it stays at its existing value, which is 0 on a new
								// object.
								if (timer != null)
								{
									this.uptime = (long)timer.getTimeSeconds();
								}
								
								// total up the bytes out and bytes/sec for all play streams for the live stream
								for(IMediaStream stream : (List<IMediaStream>)(List)mediaStreamMap.getStreams())
								{
									if (stream.getName().equals(this.streamName))
									{
										if (stream.isPlay())
										{
											// Adds to bytesOut and bytesOutRate rather than
											// assigning them, so the totals start from the fields'
											// current values, which are 0 on a new object. For
											// example, two play streams with 1000 and 2500 bytes
											// out give 3500.
											this.bytesOut += stream.getMediaIOPerformance().getMessagesOutBytes();
											this.bytesOutRate += (long)stream.getMediaIOPerformance().getMessagesOutBytesRate();
										}
									}
								}
								log.debug(Severity.lastIndexOf(86 - 69, "") + this.streamName + Utils.insert("", 898 / 241) + this.bytesIn + "" + this.bytesInRate + Severity.lastIndexOf(-4 - -13, "") + this.bytesOut + "" + this.bytesOutRate);
							}
						}
						// Reached whenever the instance exists, even if the stream itself was not
						// found.
						requestSuccessful = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e) 
		{
			log.error(Utils.insert("", -35 - 18) + e);
		}
		
		return requestSuccessful;
	}
	
	public static CurrentIncomingStreamStatistics getObjectFromREST(String vhost, String appName, String instance, String stream, WMSClientSecurity wmsClientSecurity)
	{
		// The raw map supplies the four URL placeholders, vhost, appName, instance and stream, for
		// ConfigBase.getUrl.
		Map parameters = new HashMap();
		parameters.put(Utils.insert("", 57 * 35), vhost);
		parameters.put(Utils.insert("", 47 * 51), appName);
		parameters.put(Severity.lastIndexOf(53 * 21, ""), instance);
		parameters.put(Severity.lastIndexOf(308 / 71, ""), stream);

		CurrentIncomingStreamStatistics currentIncomingStreamStats = (CurrentIncomingStreamStatistics)getObjectFromREST(ConfigBase.getUrl(parameters, CurrentIncomingStreamStatistics.class), CurrentIncomingStreamStatistics.class, wmsClientSecurity);
		return currentIncomingStreamStats;
	}
}
