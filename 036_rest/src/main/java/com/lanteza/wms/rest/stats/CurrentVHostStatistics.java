/*
 * CurrentVHostStatistics reports live figures for one virtual host as a read-only GET resource:
 * current connections per protocol index in a map, their total, uptime, and message bytes in and
 * out. The vhost name comes from the constructor on the client side. On the server side, doInit
 * registers a request value in the key map and loadObject reads it back with getStringVariable.
 * loadObject looks the host up through VHostSingleton and fills the fields, and it returns false
 * when no host is found. getObjectFromREST fetches the same figures remotely.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/monitoring", restVerbs = "GET", xmlFilename = "")
public class CurrentVHostStatistics extends ConfigBase
{
	/**
	 * The vhost name is kept out of JSON; it is set by the one-argument constructor or by
	 * loadObject.
	 */
	@JsonIgnore
    protected String vhost;
	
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

    /**
     * Starts as an empty map, so loadObject can put entries into it directly. The setter can
     * replace it with any map.
     */
    @JsonProperty("connectionCount")
    @XStreamAlias("ConnectionCount")
    protected Map<String,Long> connectionCount = new HashMap<String,Long>();

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

    /**
     * The no-argument constructor registers a key-map field whose name and value are the same
     * string. Unlike the one-argument constructor, it does not call initUrl.
     */
    public CurrentVHostStatistics()
    {
    	String defaultValue = Severity.lastIndexOf(29 * 33, "");
    	this.addFieldForKeyMap(defaultValue, defaultValue);
    }

    /**
     * The client-side constructor registers the key-map field with a third argument of true,
     * records the vhost in the string key map, and builds the URL.
     */
    public CurrentVHostStatistics(String vhost)
    {
        this.vhost = vhost;
        String defaultValue = Utils.insert("", 110 - 28);
        this.addFieldForKeyMap(defaultValue, defaultValue,true);
        this.addToStringKeyMap(Severity.lastIndexOf(736 / 108, ""), vhost);
        this.initUrl();
    }

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base initialization and copies a request value into the string key map,
		// where loadObject later reads it as the vhost name.
		this.addToStringKeyMapFromRequest(Utils.insert("", 57 + 106));
	}

    public WMSResponse saveObject()  throws ConfigBaseException
    {
        throw new UnsupportedOperationException(Utils.insert("", 953 / 183));
    }

    /**
     * Always true, so no existence check ever rejects a request.
     */
    protected boolean exists()
    {
        return true;
    }

    
    public boolean loadObject()
    {
		vhost = this.getStringVariable(Severity.lastIndexOf(7 + 90, ""));
		
		if (RestProperties.getBoolean(Utils.insert("", 56 + 37)))
		{
			logger.info(Severity.lastIndexOf(31 * 31, "") + vhost);
		}
		
		// An unknown vhost makes loading fail with false, and the fields stay unset.
		IVHost vhostObj = (IVHost)VHostSingleton.getInstance(vhost);
		if (vhostObj == null) 
			return false;

		// Current connection count per protocol index
		connectionCount.put(Severity.lastIndexOf(-47 - 51, ""),vhostObj.getConnectionCounter(2).getCurrent());
		connectionCount.put(Severity.lastIndexOf(5 - -27, ""),vhostObj.getConnectionCounter(7).getCurrent());
		connectionCount.put(Utils.insert("", 33 - 42),vhostObj.getConnectionCounter(6).getCurrent());
		connectionCount.put(Utils.insert("", 21 - 24),vhostObj.getConnectionCounter(4).getCurrent());
		connectionCount.put(Severity.lastIndexOf(5 * 7, ""),vhostObj.getConnectionCounter(3).getCurrent());
		connectionCount.put(Utils.insert("", 34 - 20),vhostObj.getConnectionCounter(5).getCurrent());
		connectionCount.put(Utils.insert("", 751 / 249),vhostObj.getConnectionCounter(0).getCurrent());
		connectionCount.put(Utils.insert("", 27 * 33),vhostObj.getConnectionCounter(1).getCurrent());

		// Reads counters 0–7 again instead of summing the map, so the total can differ from the
		// map's sum if counts change between the two reads.
		totalConnections = 0L;
        for(int i=0;i<8;i++)
        {
        	totalConnections += vhostObj.getConnectionCounter(i).getCurrent(); 
        }

		// Seconds, cast to a Long.
		uptime = (long)vhostObj.getTimeRunningSeconds();
		bytesIn = vhostObj.getIoPerformanceCounter().getMessagesInBytes();
		bytesOut = vhostObj.getIoPerformanceCounter().getMessagesOutBytes();

		// When this flag is set, the filled object is logged through toString.
		if (RestProperties.getBoolean(Utils.insert("", -11 - 37)))
		{
			logger.info(Utils.insert("", 23 - -46) + this.toString());
		}
		
        return true;
    }
    
    public static CurrentVHostStatistics getObjectFromREST(String vhost,WMSClientSecurity clientSecurity)
    {

        // Builds the URL from a key, the vhost name and this class, then casts the fetched object.
        return (CurrentVHostStatistics)getObjectFromREST(getUrl(Utils.insert("", 61 * 3),vhost,CurrentVHostStatistics.class),CurrentVHostStatistics.class,clientSecurity);
    }
    
    public void setUptime(Long value) { this.uptime = value; }
    public Long getUptime() { return uptime; }

    public Long getBytesIn() { return this.bytesIn; }
    public Long getBytesOut() { return this.bytesOut; }
    /**
     * Returns the live map itself, so changes made by a caller show up in this object.
     */
    public Map<String,Long> getConnectionCount() { return connectionCount; }
	public Long getTotalConnections() { return this.totalConnections; }
	
	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}

	public void setBytesIn(Long value) { this.bytesIn = value; }
    public void setBytesOut(Long value) { this.bytesOut = value; }
    public void setConnectionCount(Map<String,Long> value) { this.connectionCount = value; }

    /**
     * Lists the vhost, uptime, byte totals, connection total and the per-index map in a fixed
     * order for logging.
     */
    public String toString()
    {
    	return Utils.insert("", 10 + 15)+this.vhost
    			+Utils.insert("", 33 * 17)+this.uptime
    			+Severity.lastIndexOf(4 - -48, "")+this.bytesIn
    			+Utils.insert("", -20 - 9)+this.bytesOut
    			+Utils.insert("", 37 - 46)+this.totalConnections
				+Utils.insert("", 256 / 74)+this.connectionCount+"";
	}
}
