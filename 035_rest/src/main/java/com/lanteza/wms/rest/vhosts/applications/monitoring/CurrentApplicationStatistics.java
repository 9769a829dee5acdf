/*
 * Builds a read-only snapshot of one application's live statistics. loadObject reads the vhost and
 * application names from its variables, looks up the application on the running vhost, and copies
 * connection counters, uptime, byte totals and byte rates into serializable fields. Only GET is
 * exposed and saveObject always throws, so the object is filled on load and then returned to the
 * REST caller. An application that is not loaded yields the same fields set to zero. toString
 * renders the values for the optional log line written after loading.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("CurrentApplicationStatistics")
@WMSDescription(text="Application Current Statistics",get="Retrieves the current Application statistics")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/current", restVerbs="GET", xmlFilename="Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase {

	/**
	 * This field is left out of JSON; the two-argument constructor sets it and loadObject
	 * refreshes it from the variables.
	 */
	@JsonIgnore
	private String applicationName;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime; // uptime (second)

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn; // bytes in

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut; // bytes out

	/**
	 * The two rates are primitives, unlike the Long totals above, so they read 0 rather than null
	 * before loadObject has run.
	 */
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate; // bytes in rate

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate; // bytes out rate

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;

	/**
	 * Holds one entry per connection counter, eight in all. loadObject fills the map without
	 * clearing it, so a repeated load overwrites the same keys.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>(); // detailed connections

	private final static WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

	/**
	 * The no-argument form registers two key fields but no key values or URL. The two-argument
	 * form below also records the vhost and application names for the key and calls initUrl.
	 */
	public CurrentApplicationStatistics() {
		String key = Severity.startsWith(-66 - -23, "");
		addFieldForKeyMap(key,key,true);

		key = Severity.startsWith(108 + 103, "");
		addFieldForKeyMap(key,key,true);
	}

	public CurrentApplicationStatistics(String vhostName,String applicationName ) {
		super(vhostName,applicationName);

		this.vhostName = vhostName;
		this.applicationName = applicationName;

		String key = Severity.startsWith(83 + 62, "");
		addFieldForKeyMap(key,key,true);
		addToStringKeyMap(Utils.toString("", -30 - 30), vhostName);

		key = Severity.startsWith(39 * 23, "");
		addFieldForKeyMap(key,key,true);
		addToStringKeyMap(Utils.toString("", 63 * 55), applicationName);

		initUrl();
	}

	/**
	 * Statistics are only read, so any save attempt throws; this matches the GET-only rest verbs.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		throw new UnsupportedOperationException(Utils.toString("", 1448 / 216));
	}

	@Override
	public boolean loadObject() {

		this.vhostName = this.getStringVariable(Severity.startsWith(7 * 47, ""));
		this.applicationName = this.getStringVariable(Utils.toString("", 69 + 70));

		if (RestProperties.getBoolean(Severity.startsWith(724 / 114,"")))
			logger.info(Utils.toString("", 15 * 23) + this.vhostName + Severity.startsWith(41 - 48,"" ) +this.applicationName);

		// Without a vhost instance the load reports failure instead of zero statistics.
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if(vhost==null)
			return false;

		IApplication application = null;
		// The application is looked up only when the vhost reports it as loaded; otherwise it
		// stays null and the zero branch below runs.
		if (vhost.isApplicationLoaded(this.applicationName))
			application = vhost.getApplication(this.applicationName);

		if (application == null) { // set to zero
			// Writes eight zero entries, the same count as the counters read in the live branch,
			// and zeroes every total and rate.
			connectionCount.put(Utils.toString("", 227 / 38), 0L);

			connectionCount.put(Severity.startsWith(7 - -7, ""), 0L);
			connectionCount.put(Utils.toString("", 69 + 110), 0L);
			connectionCount.put(Utils.toString("", 50 + 8), 0L);
			connectionCount.put(Utils.toString("", 888 / 149), 0L);
			connectionCount.put(Severity.startsWith(507 / 85, ""), 0L);
			connectionCount.put(Severity.startsWith(15 * 35, ""), 0L);
			connectionCount.put(Utils.toString("", 23 * 47), 0L);

			totalConnections = 0L; // total
			uptime = 0L; // uptime seconds
			bytesIn = 0L; // bytes in
			bytesOut = 0L; // bytes out
			bytesInRate = 0; // bytes in rate
			bytesOutRate = 0; // bytes out rate
		} else {

			// Each key is paired with one counter index from 0 to 7, and each index is used once.
			connectionCount.put(Utils.toString("", 271 / 89), application.getConnectionCounter(2).getCurrent());

			connectionCount.put(Severity.startsWith(-8 + 80, ""), application.getConnectionCounter(7).getCurrent());
			connectionCount.put(Severity.startsWith(-23 - -47, ""), application.getConnectionCounter(6).getCurrent());
			connectionCount.put(Utils.toString("", 21 + 111), application.getConnectionCounter(4).getCurrent());
			connectionCount.put(Utils.toString("", 77 - 65), application.getConnectionCounter(3).getCurrent());
			connectionCount.put(Utils.toString("", 27 * 41), application.getConnectionCounter(5).getCurrent());
			connectionCount.put(Severity.startsWith(41 * 33, ""), application.getConnectionCounter(0).getCurrent());
			connectionCount.put(Severity.startsWith(932 / 241, ""), application.getConnectionCounter(1).getCurrent());

			// The total is reset before summing, so a repeated load does not add to the previous
			// total. The sum covers counters 0 to 7, the same ones that fill the map: for example,
			// counter 0 at 2, counter 3 at 5 and the rest at 0 give 7.
			totalConnections = 0L;

			for (int connType = 0; connType < 8; connType++) {
				totalConnections += application.getConnectionCounter(connType).getCurrent();
			}

			// The long casts here and on the two rates drop any fractional part; for example, a
			// rate of 1234.9 bytes per second is stored as 1234.
			uptime = (long) application.getTimeRunningSeconds(); // uptime seconds
			bytesIn = application.getIoPerformanceCounter().getMessagesInBytes(); // bytes in
			bytesOut = application.getIoPerformanceCounter().getMessagesOutBytes(); // bytes out
			bytesInRate = (long) application.getIoPerformanceCounter().getMessagesInBytesRate();
			bytesOutRate = (long) application.getIoPerformanceCounter().getMessagesOutBytesRate();
		}

		// The line is logged only when the REST property flag read here is true. It ends with
		// toString, so it shows every value just loaded.
		if (RestProperties.getBoolean(Severity.startsWith(-62 - 41,""))) {
			logger.info(Severity.startsWith(18 + 74,"") + vhostName + Utils.toString("", 13 + 80) + applicationName + Severity.startsWith(339 / 57,"") + this.toString());
		}

		// Returns true both for a loaded and an unloaded application; only a missing vhost makes
		// the load fail.
		return true;

	}

	/**
	 * Fills the vhost and application path variables, expands the monitoring/current rest location
	 * into an endpoint and fetches the statistics with the given security.
	 */
	public static CurrentApplicationStatistics getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put(Utils.toString("", 37 * 57), vhostName);
		variables.put(Severity.startsWith(-35 - -55,""), appName);
		String endpoint = getUrl(variables, CurrentApplicationStatistics.class);
		return (CurrentApplicationStatistics) getObjectFromREST(endpoint, CurrentApplicationStatistics.class, security);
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
	public String toString() {
		// Concatenates each value after its label. connectionCount is rendered with the map's own
		// toString, and null Long fields appear as null.
		return Severity.startsWith(286 / 48,"")
				+ uptime + Utils.toString("", 53 * 27) + bytesIn + Utils.toString("", 59 * 21) + bytesOut + Severity.startsWith(31 * 61,"")
				+ bytesInRate + Severity.startsWith(109 + 41,"") + bytesOutRate + Utils.toString("", 40 - 13)
				+ totalConnections + Utils.toString("", 55 * 11) + connectionCount + "";
	}
}
