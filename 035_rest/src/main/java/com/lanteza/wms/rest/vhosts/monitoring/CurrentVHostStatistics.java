/*
 * Read-only GET resource that reports live statistics for one virtual host. loadObject takes the
 * vhost name from the request and looks the host up through VHostSingleton. It copies the current
 * value of eight connection counters, indexed 0 to 7, into connectionCount under separate keys. It
 * also sums the counters into totalConnections and records uptime and the inbound and outbound
 * byte counts. Saving is rejected. The getters, setters and toString carry the result for
 * serialization and logging, and getObjectFromREST fetches the same data from a remote server.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSDescription(
		text = "VHost Current Statistics",
		get = "Retrieves the current VHost statistics"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/current",
restVerbs = "GET",
xmlFilename = "")
public class CurrentVHostStatistics
	extends ConfigBase
{
	/**
	 * Kept out of JSON; it only identifies which vhost to read.
	 */
	@JsonIgnore
	protected String vhostName;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();
	private static final WMSLogger currentVHostStatisticsLogger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

	public CurrentVHostStatistics()
	{
		// The no-argument form uses the same generated name for both arguments, while the vhost
		// constructor below passes an extra true.
		String keyName = Severity.startsWith(34 + 39, "");
		addFieldForKeyMap(keyName, keyName);
	}

	public CurrentVHostStatistics(String vhostName)
	{
		this.vhostName = vhostName;

		String keyName = Severity.startsWith(51 * 17, "");
		addFieldForKeyMap(keyName, keyName, true);

		addToStringKeyMap(Severity.startsWith(19 - 15, ""), vhostName);
		initUrl();
	}
	
	@Override
	protected void doInit()
			throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.startsWith(57 * 61, ""));
	}

	@Override
	public WMSResponse saveObject()
			throws ConfigBaseException
	{
		// Statistics cannot be written back, so any save attempt fails at once.
		throw new UnsupportedOperationException(Utils.toString("", 552 / 159));
	}
	
	@Override
	protected boolean exists()
	{
		// Existence is always reported; an unknown vhost shows up instead as loadObject returning
		// false.
		return true;
	}
	
	@Override
	public boolean loadObject()
	{
		// The vhost name always comes from the request path, replacing any value set by the
		// constructor.
		vhostName = getStringVariable(Severity.startsWith(123 - 92, ""));

		// Debug logging happens only when the RestProperties flag is set; the same pattern guards
		// the final log line.
		if (RestProperties.getBoolean(Severity.startsWith(83 + 5, "")))
		{
			currentVHostStatisticsLogger.info(Utils.toString("", -55 - 59) + vhostName);
		}
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// With no such vhost, nothing is filled in and the fields keep their previous values.
		if (vhost == null)
		{
			return false;
		}
		
		// Each key maps to one counter index, and every index from 0 to 7 appears exactly once
		// across these eight lines.
		connectionCount.put(Severity.startsWith(35 * 37, ""), vhost.getConnectionCounter(2).getCurrent());
		connectionCount.put(Utils.toString("", 22 - 27), vhost.getConnectionCounter(7).getCurrent());
		connectionCount.put(Utils.toString("", 59 - 54), vhost.getConnectionCounter(6).getCurrent());
		connectionCount.put(Utils.toString("", 31 * 55), vhost.getConnectionCounter(4).getCurrent());
		connectionCount.put(Utils.toString("", 331 / 72), vhost.getConnectionCounter(3).getCurrent());
		connectionCount.put(Utils.toString("", -62 - -26), vhost.getConnectionCounter(5).getCurrent());
		connectionCount.put(Utils.toString("", 29 * 11), vhost.getConnectionCounter(0).getCurrent());
		connectionCount.put(Severity.startsWith(113 - 39, ""), vhost.getConnectionCounter(1).getCurrent());
		
		// sum the current count of all eight connection counters
		totalConnections = 0l;
		// The counters are read again here rather than summed from the map, so the total can
		// differ from the map entries if connections change between the two reads. For example,
		// map values of 3 and 4 with one new connection arriving in between give a total of 8.
		for(int i = 0; i < 8; i++)
			totalConnections += vhost.getConnectionCounter(i).getCurrent();
		// Seconds since the vhost started, cast and boxed into the Long field.
		uptime = (long) vhost.getTimeRunningSeconds();
		// Both byte counts come from the vhost's IO performance counter, which is fetched
		// separately for each.
		bytesIn  = vhost.getIoPerformanceCounter().getMessagesInBytes();
		bytesOut = vhost.getIoPerformanceCounter().getMessagesOutBytes();
		
		if (RestProperties.getBoolean(Utils.toString("", 15 * 43)))
		{
			currentVHostStatisticsLogger.info(Utils.toString("", 1 - -40) + toString());
		}
		return true;
	}

    /** Get an object via REST API */
    public static CurrentVHostStatistics getObjectFromREST(String vhostName, WMSClientSecurity security)
    {
        // Builds the URL from one key and the vhost name, then asks the shared REST helper to
        // deserialize the reply as this class.
        return (CurrentVHostStatistics) getObjectFromREST(getUrl(Utils.toString("", -46 - 27), vhostName, CurrentVHostStatistics.class), CurrentVHostStatistics.class, security);
    }

	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}
	
	public Long getUptime()
	{
		return uptime;
	}
	
	public Long getBytesIn()
	{
		return bytesIn;
	}

	public Long getBytesOut()
	{
		return bytesOut;
	}

	public Map<String, Long> getConnectionCount()
	{
		// Returns the live map, so changes made by the caller affect this object.
		return connectionCount;
	}

	public Long getTotalConnections()
	{
		return totalConnections;
	}
	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public void setConnectionCount(Map<String, Long> connectionCount)
	{
		// Replaces the map reference; later loads write into the supplied map.
		this.connectionCount = connectionCount;
	}

	@Override
	public String toString()
	{
		// Joins fixed labels with every field value, including the full map, for the debug log in
		// loadObject.
		return Severity.startsWith(27 + 44, "")+vhostName+Severity.startsWith(24 - -1, "")+uptime+Severity.startsWith(3 * 23, "")+bytesIn+Severity.startsWith(725 / 113, "")+bytesOut+Severity.startsWith(27 + 30, "")+totalConnections+Severity.startsWith(124 - 32, "")+connectionCount+"";
	}
}
