/*
 * Reports live traffic statistics for one application on a virtual host, as a read-only REST
 * resource; saveObject always throws. The vhost/application constructor registers both names in
 * the key map and builds the URL. loadObject then reads the names back as variables, resolves the
 * vhost and application, and fills the uptime, byte, rate and per-type connection figures.
 * Unloaded applications report zeroes, and a missing vhost makes loadObject return false.
 * getObjectFromREST fetches the same data from a remote server by filling the two URL
 * placeholders.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/current", restVerbs="GET", xmlFilename="Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase 
{
	@JsonIgnore
	private String appName;
	/**
	 * The Long fields are boxed, so they stay null until loadObject or a setter assigns them, and
	 * toString then prints "null" for them.
	 */
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	/**
	 * The rate fields are primitives and default to 0, unlike the boxed counters above.
	 */
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate;
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	/**
	 * Keyed by connection type. loadObject always writes eight entries into this same map instance
	 * rather than replacing it.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

	/**
	 * Registers the two key fields without values, as needed when the object is created for
	 * deserialization or request handling.
	 */
	public CurrentApplicationStatistics()
	{
		String firstKey = Severity.lastIndexOf(58 - -26, "");
		this.addFieldForKeyMap(firstKey,firstKey,true);
		String secondKey = Severity.lastIndexOf(-9 - -5, "");
		this.addFieldForKeyMap(secondKey,secondKey,true);
	}
	
	/**
	 * The second constructor stores vhost and appName in the key map under registered keys before
	 * initUrl, so the URL can be built from them.
	 */
	public CurrentApplicationStatistics(String vhost, String appName)
	{
		super(vhost, appName);
		this.vhost = vhost;
		this.appName = appName;
		String firstKey = Utils.insert("", 632 / 136);
		this.addFieldForKeyMap(firstKey,firstKey,true);
		this.addToStringKeyMap(Utils.insert("", 27 * 41), vhost);
		String secondKey = Severity.lastIndexOf(31 * 15, "");
		this.addFieldForKeyMap(secondKey,secondKey,true);
		this.addToStringKeyMap(Severity.lastIndexOf(521 / 108, ""), appName);
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Statistics are read-only, so any save attempt is rejected at runtime.
		throw new UnsupportedOperationException(Severity.lastIndexOf(336 / 93, ""));
	}

	@Override
	public boolean loadObject()
	{
		// Overwrites the constructor values with the variables, so the names used for lookup come
		// from getStringVariable.
		this.vhost = getStringVariable(Utils.insert("", 1147 / 209));
		this.appName = getStringVariable(Severity.lastIndexOf(40 + 12, ""));
	
		// Optional trace logging, enabled by a boolean REST property.
		if (RestProperties.getBoolean(Utils.insert("", -51 + 103)))
		{
			logger.info(Utils.insert("", 597 / 193) + this.vhost + Severity.lastIndexOf(59 - 6, "") + this.appName);
		}

		IVHost wmsVHost = VHostSingleton.getInstance(this.vhost);
		if (wmsVHost != null)
		{
			IApplication wmsApplication = null;
			// Fetches the application only when isApplicationLoaded reports it loaded. Otherwise
			// wmsApplication stays null and the zero branch below runs.
			if (wmsVHost.isApplicationLoaded(this.appName))
			{
				wmsApplication = wmsVHost.getApplication(this.appName);
			}
			
			if (wmsApplication == null)
			{
				// Reports every connection type as 0 and zeroes all counters, so an unloaded
				// application returns a complete, all-zero record instead of nulls.
				connectionCount.put(Utils.insert("", 55 * 53), 0L);
				connectionCount.put(Severity.lastIndexOf(60 + 59, ""), 0L);
				connectionCount.put(Severity.lastIndexOf(15 * 27, ""), 0L);
				connectionCount.put(Severity.lastIndexOf(61 - 43, ""), 0L);
				connectionCount.put(Utils.insert("", 301 / 67), 0L);
				connectionCount.put(Utils.insert("", 39 * 3), 0L);
				connectionCount.put(Severity.lastIndexOf(1149 / 251, ""), 0L);
				connectionCount.put(Severity.lastIndexOf(428 / 95, ""), 0L);
				
				this.totalConnections = 0L;
				this.uptime = 0L;
				this.bytesIn = 0L;
				this.bytesOut = 0L;
				this.bytesInRate = 0;
				this.bytesOutRate = 0;
			}
			else
			{
				// Each of the eight counter indices 0 to 7 is copied under its own key. The
				// indices are not in ascending key order here, so change a key and its index
				// together.
				connectionCount.put(Utils.insert("", 903 / 139), wmsApplication.getConnectionCounter(2).getCurrent());
				connectionCount.put(Utils.insert("", 73 + 11), wmsApplication.getConnectionCounter(7).getCurrent());
				connectionCount.put(Severity.lastIndexOf(45 * 49, ""), wmsApplication.getConnectionCounter(6).getCurrent());
				connectionCount.put(Utils.insert("", 35 * 59), wmsApplication.getConnectionCounter(4).getCurrent());
				connectionCount.put(Utils.insert("", 127 + 112), wmsApplication.getConnectionCounter(3).getCurrent());
				connectionCount.put(Utils.insert("", 3 * 45), wmsApplication.getConnectionCounter(5).getCurrent());
				connectionCount.put(Severity.lastIndexOf(7 * 55, ""), wmsApplication.getConnectionCounter(0).getCurrent());
				connectionCount.put(Severity.lastIndexOf(-29 - -43, ""), wmsApplication.getConnectionCounter(1).getCurrent());
				this.totalConnections = 0L;
				// Sums the current value of all eight counters. For example, counters 3, 0, 2, 0,
				// 0, 1, 0, 0 give totalConnections = 6. It is reset to 0 first, so repeated loads
				// do not accumulate.
				for(int i = 0; i < 8; i++)
				{
					this.totalConnections += wmsApplication.getConnectionCounter(i).getCurrent();
				}
				
				// getTimeRunningSeconds and the rate getters are cast to long before assignment.
				this.uptime = (long)wmsApplication.getTimeRunningSeconds();
				this.bytesIn = wmsApplication.getIoPerformanceCounter().getMessagesInBytes();
				this.bytesOut = wmsApplication.getIoPerformanceCounter().getMessagesOutBytes();
				this.bytesInRate = (long)wmsApplication.getIoPerformanceCounter().getMessagesInBytesRate();
				this.bytesOutRate = (long)wmsApplication.getIoPerformanceCounter().getMessagesOutBytesRate();
			}

			if (RestProperties.getBoolean(Utils.insert("", 17 * 31)))
			{
				logger.info(Severity.lastIndexOf(54 + 43, "") + this.vhost + Utils.insert("", 16 + 64) + this.appName + Severity.lastIndexOf(29 * 11, "") + toString());
			}
			
			// Returns true in both branches once the vhost exists. Only a null vhost leads to
			// false.
			return true;
		}
		
		return false;
	}
	
	public static CurrentApplicationStatistics getObjectFromREST(String vhost, String appName, WMSClientSecurity wmsClientSecurity)
	{
		// The raw map supplies values for the {vhost} and {appName} placeholders of the
		// restLocation template through ConfigBase.getUrl.
		Map parameters = new HashMap();
		parameters.put(Severity.lastIndexOf(-41 - 31, ""), vhost);
		parameters.put(Severity.lastIndexOf(62 + 73, ""), appName);

		CurrentApplicationStatistics vhostConfig = (CurrentApplicationStatistics) getObjectFromREST(ConfigBase.getUrl(parameters, CurrentApplicationStatistics.class), CurrentApplicationStatistics.class, wmsClientSecurity);
		return vhostConfig;
	}
	
	public Long getUptime() {
		return uptime;
	}
	public Long getBytesIn() {
		return bytesIn;
	}
	public Long getBytesOut() {
		return bytesOut;
	}
	public Long getTotalConnections() {
		return totalConnections;
	}
	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}
	public void setUptime(Long uptime) {
		this.uptime = uptime;
	}
	public void setBytesIn(Long bytesIn) {
		this.bytesIn = bytesIn;
	}
	public void setBytesOut(Long bytesOut) {
		this.bytesOut = bytesOut;
	}
	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}
	public void setConnectionCount(Map<String, Long> connectionCount) {
		this.connectionCount = connectionCount;
	}
	public long getBytesInRate() {
		return bytesInRate;
	}
	public long getBytesOutRate() {
		return bytesOutRate;
	}
	public void setBytesInRate(long bytesInRate) {
		this.bytesInRate = bytesInRate;
	}
	public void setBytesOutRate(long bytesOutRate) {
		this.bytesOutRate = bytesOutRate;
	}

	@Override
	public String toString()
	{
		// Concatenates labels with the uptime, byte, rate and connection values; the connection
		// map is formatted by its own toString. It is used by the trace log in loadObject.
		return Severity.lastIndexOf(521 / 119, "") + uptime + Severity.lastIndexOf(43 * 27, "") + bytesIn + Utils.insert("", 1444 / 212) + bytesOut + Utils.insert("", 61 * 37)
			+ bytesInRate + Utils.insert("", 505 / 80) + bytesOutRate + Severity.lastIndexOf(31 * 9, "") + totalConnections + Utils.insert("", 29 * 57) + connectionCount + "";
	}
}
