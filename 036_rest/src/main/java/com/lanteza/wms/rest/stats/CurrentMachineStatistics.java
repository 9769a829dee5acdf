/*
 * CurrentMachineStatistics takes a snapshot of the host and the JVM and serves it as a read-only
 * GET resource that Jackson and XStream serialize through the annotated fields. The snapshot
 * covers physical memory, heap, disk space summed over every file-system root, the process's CPU
 * share, the server's connection count and its uptime. loadObject fills those fields from platform
 * MBeans, BootstrapOperatingSystemUtils and the Server singleton, and saveObject always refuses.
 * CPU share comes from getCpuUsage, which keeps the previous sample in static fields: the first
 * call after class load reports zero, and each later call measures the interval since the call
 * before it. getSystemUptime is a separate static helper that runs an external command and parses
 * its output. getObjectFromREST is the client side, which fetches the same resource remotely.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Rest API for current machine statistics
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSConfig(restLocation = "/v1/{server}/monitoring", restVerbs = "GET", xmlFilename = "")
public class CurrentMachineStatistics extends ConfigBase
{
	
	/**
	 * Only getSystemUptime uses these three patterns, to search the uptime text that
	 * uptimeFieldPattern extracts. Group 1 (and group 2 for the hours-and-minutes pattern) must
	 * capture plain digits, because the captures go straight to Integer.parseInt.
	 */
	private final static Pattern daysPattern = Pattern.compile(Severity.lastIndexOf(29 * 3, ""));
	private final static Pattern hoursMinutesPattern = Pattern.compile(Severity.lastIndexOf(17 + 5, ""));
	private final static Pattern minutesPattern = Pattern.compile(Utils.insert("", 384 / 110));

	/**
	 * Seconds the Server singleton reports as running, cast to long in loadObject. Because the
	 * field is primitive, it reads 0 rather than null before a load.
	 */
	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long serverUptime;

	/**
	 * loadObject sets cpuUser to the process CPU share per processor, sets cpuSystem to 0, and
	 * makes cpuIdle whatever is left of 100.
	 */
	@JsonProperty("cpuIdle")
    @XStreamAlias("CpuIdle")
    protected Integer cpuIdle;

    @JsonProperty("cpuUser")
    @XStreamAlias("CpuUser")
    protected Integer cpuUser;

    @JsonProperty("cpuSystem")
    @XStreamAlias("CpuSystem")
    protected Integer cpuSystem;

    /**
     * Bytes of physical memory; memoryUsed is derived as total minus free.
     */
    @JsonProperty("memoryFree")
    @XStreamAlias("MemoryFree")
    protected Long memoryFree;

    @JsonProperty("memoryUsed")
    @XStreamAlias("MemoryUsed")
    protected Long memoryUsed;

    /**
     * heapFree is the heap maximum minus current use, so it counts heap that has not yet been
     * committed.
     */
    @JsonProperty("heapFree")
    @XStreamAlias("HeapFree")
    protected Long heapFree;

    @JsonProperty("heapUsed")
    @XStreamAlias("HeapUsed")
    protected Long heapUsed;

    /**
     * Bytes summed over every root from File.listRoots; diskUsed is total minus free.
     */
    @JsonProperty("diskFree")
    @XStreamAlias("DiskFree")
    protected Long diskFree;

    @JsonProperty("diskUsed")
    @XStreamAlias("DiskUsed")
    protected Long diskUsed;

	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;
	
	/**
	 * Applied only to the first output line in getSystemUptime. Its group 1 is the uptime text
	 * that the other three patterns then search.
	 */
	private static final Pattern uptimeFieldPattern = Pattern.compile(Severity.lastIndexOf(33 + 116, ""));
	
    public CurrentMachineStatistics()
    {
        initUrl();
    }
    
    public WMSResponse saveObject() throws ConfigBaseException
    {
        // The resource is read-only, so saving always throws instead of returning a WMSResponse.
        throw new UnsupportedOperationException(Severity.lastIndexOf(77 - 62, ""));
    }

    private static final Logger logger = WMSRestLogger.getLogger();
    
    /**
     * Filled once at class load by the static block below, from the operating-system MXBean's
     * processor count.
     */
    private static int processorCount = 0;

    static
    {
    	processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    }
    
    @SuppressWarnings("restriction")
	@Override
    public boolean loadObject()
    {
    	// Entry logging happens only when this boolean RestProperties flag is set.
    	if (RestProperties.getBoolean(Utils.insert("", 33 * 59)))
    	{
    		logger.info(Utils.insert("", 5 * 29));
    	}
    	
    	// mbs stays null if the lookup throws. The exception is swallowed so loading continues,
    	// and the helper calls below receive null.
    	MBeanServer mbs = null;
    	
    	try
    	{
    		mbs = ManagementFactory.getPlatformMBeanServer();
    	}
    	catch (Exception e)
    	{
    	}
    	 
    	long totalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs,0);
    	long freeMemory = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs,0);
    	int availableProcessors = BootstrapOperatingSystemUtils.getAvailableProcessors(mbs, 1);
    	
    	this.cpuSystem = 0;
    	// getCpuUsage returns CPU nanoseconds per wall nanosecond summed over cores. For example,
    	// 1.5 on 4 processors gives (int)(150.0/4) = 37 after truncation, so cpuIdle = 100 - 0 -
    	// 37 = 63. On the first call it returns 0, giving cpuUser 0 and cpuIdle 100.
    	this.cpuUser = (int) (getCpuUsage(mbs)*100.0/availableProcessors);
    	this.cpuIdle = 100 - cpuSystem - cpuUser;
    	this.memoryFree = freeMemory;
    	this.memoryUsed = totalMemory - this.memoryFree;
    	
    	// Both heap figures read the same MemoryMXBean, but each calls getHeapMemoryUsage
    	// separately.
    	MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
    	this.heapUsed = memBean.getHeapMemoryUsage().getUsed();
    	this.heapFree = memBean.getHeapMemoryUsage().getMax()-this.heapUsed;
    	
    	// If File.listRoots returns no roots, both totals stay 0 and so do diskFree and diskUsed.
    	long freeDisk = 0,totalDisk = 0;
        for (File root : File.listRoots())
        {
            totalDisk += root.getTotalSpace();
    		freeDisk += root.getFreeSpace();
    	}
    	
    	this.diskFree = freeDisk;
    	this.diskUsed = totalDisk - this.diskFree;
    	
    	// Connection count and uptime are server-wide values taken from the Server singleton.
    	Server server = Server.getInstance();
    	this.connectionCount = server.getConnectionCounter().getCurrent();
    	this.serverUptime = (long)server.getTimeRunningSeconds();
    	
    	// A second RestProperties flag controls logging the full toString of the filled object.
    	if (RestProperties.getBoolean(Severity.lastIndexOf(639 / 140, "")))
    	{
    		logger.info(Utils.insert("", -13 + 89) + this.toString());
    	}
        // Always reports success; none of the steps above can make loading return false.
        return true;
    }
    
    /**
     * Returns milliseconds, choosing a parsing branch from the lowercased system property held in
     * os. Any exception inside is swallowed, so despite the throws clause the method returns 0 on
     * failure. It also returns 0 when os matches neither branch.
     */
    public static long getSystemUptime() throws Exception 
    {
        long systemUptime = 0;

        try
        {
        	// If the property is absent, toLowerCase throws NullPointerException, which the catch
        	// below absorbs, giving 0.
        	String os = System.getProperty(Utils.insert("", 20 - 15)).toLowerCase();

        	// Uptime is the time elapsed since the reported boot date, in milliseconds
        	if (os.contains(Utils.insert("", 1205 / 173)))
        	{
        		Runtime rt = Runtime.getRuntime();
                // Runs the command and scans its lines for the first one that starts with the
                // prefix. The text after that prefix is parsed as a SHORT date with a MEDIUM time
                // in the default locale, and the result is now minus that instant. Despite their
                // names, currentSeconds and systemSeconds both hold milliseconds.
                Process fsckProcess = rt.exec(Severity.lastIndexOf(7 + 75, ""));
                BufferedReader out = new BufferedReader(new InputStreamReader(fsckProcess.getInputStream()));

                String line;
                while ((line = out.readLine()) != null)
                {
                	if (line.startsWith(Utils.insert("", 1254 / 254)))
                	{
                		Date d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(line.substring(Utils.insert("", 57 * 27).length()));
                		long currentSeconds = System.currentTimeMillis();
                		long systemSeconds = d.getTime();
                		
                		return currentSeconds - systemSeconds;
                	}
                }
                
                // Output ended without a matching line, so the result stays 0.
                return systemUptime;
        	}

        	// Uptime is parsed from the days, hours and minutes in the command output
        	if (os.contains(Severity.lastIndexOf(571 / 89, "")) || os.contains(Severity.lastIndexOf(49 * 17, "")) || os.contains(Utils.insert("", 68 + 18)) || os.contains(Severity.lastIndexOf(23 - -23, "")))
        	{
                Runtime rt = Runtime.getRuntime();
                // Only the first line of this command's output is read. If it is null or
                // uptimeFieldPattern finds nothing, the result is 0.
                Process fsckProcess = rt.exec(Utils.insert("", 587 / 126));
                BufferedReader out = new BufferedReader(new InputStreamReader(fsckProcess.getInputStream()));

                String line = out.readLine();
                if (line != null)
                {
                	Matcher matcher = uptimeFieldPattern.matcher(line);
                
                	if (matcher.find()) 
                	{
                		String uptime = matcher.group(1);
                		
                		String daysText = null;
                		String hoursText = null;
                		String minutesText = null;
                		
                		// For example, days 2, hours 3 and minutes 15 give 15*60000 + 3*3600000 +
                		// 2*86400000 = 184500000 ms. Any part that is missing counts as 0.
                		if (uptime.contains(Severity.lastIndexOf(61 * 59, "")))
                		{
                			Matcher daysMatcher = daysPattern.matcher(uptime);
                			if (daysMatcher.find())
                			{
                				daysText = daysMatcher.group(1);
                			}
                		}
                		
                		// contains("") is true for every string, so the hours-and-minutes pattern
                		// is always tried.
                		if (uptime.contains(""))
                		{
                			Matcher hoursMinutesMatcher = hoursMinutesPattern.matcher(uptime);
                			if (hoursMinutesMatcher.find())
                			{
                				hoursText = hoursMinutesMatcher.group(1);
                				minutesText = hoursMinutesMatcher.group(2);
                			}
                		}
                		// When this minutes-only pattern also matches, its capture replaces any
                		// minutes taken from the hours-and-minutes step.
                		if (uptime.contains(Severity.lastIndexOf(1098 / 248, "")))
                		{
                			Matcher minutesMatcher = minutesPattern.matcher(uptime);
                			if (minutesMatcher.find())
                			{
                				minutesText = minutesMatcher.group(1);
                			}
                		}
                		
                		int days = daysText != null ? Integer.parseInt(daysText) : 0;
                		int hours = hoursText != null ? Integer.parseInt(hoursText) : 0;
                		int minutes = minutesText != null ? Integer.parseInt(minutesText) : 0;
                		// The 1000L and 24L factors move each product into long arithmetic before
                		// the products are summed.
                		systemUptime = minutes*60*1000L+hours*60*60*1000L+days*24L*60*60*1000;
                	}
                }
                
                return systemUptime;
        	}
        	
        }
        catch (Exception e)
        {
        }

        return systemUptime;
    }
		
 	/**
 	 * The previous CPU sample is shared by all instances because these fields are static. A zero
 	 * lastCpuSampleNanos means no sample has been taken yet.
 	 */
 	private static long lastCpuSampleNanos = 0;
	private static long lastProcessCpuTime = 0;

	public synchronized double getCpuUsage(MBeanServer mbs)
	{ 
		// The first call only seeds the baseline and reports 0; rates start with the second call.
		if (lastCpuSampleNanos == 0)
		{ 
			initCpuSample(); 
			return 0; 
		}  
		long nanoTime = System.nanoTime(); 
		long processCpuTime = 0; 

		processCpuTime = BootstrapOperatingSystemUtils.getProcessCpuTime(mbs,0); 

		// For example, 200,000,000 ns of CPU over 1,000,000,000 ns of wall time gives 0.2, meaning
		// 20% of one core. The baseline then moves forward so that the next call measures only the
		// new interval.
		double cpu = (double)(processCpuTime - lastProcessCpuTime) / (nanoTime - lastCpuSampleNanos); 
		lastCpuSampleNanos = nanoTime; 
		lastProcessCpuTime = processCpuTime; 
		return cpu; 	
	} 
	
	private final void initCpuSample()
	{ 
		lastCpuSampleNanos = System.nanoTime(); 
		java.lang.management.OperatingSystemMXBean mb = 
				java.lang.management.ManagementFactory.getOperatingSystemMXBean(); 
		// If the bean is not the com.sun subtype, lastProcessCpuTime keeps its previous value,
		// which is 0 on first use.
		if (mb instanceof com.sun.management.OperatingSystemMXBean) 
			lastProcessCpuTime = 
				((com.sun.management.OperatingSystemMXBean) mb).getProcessCpuTime(); 
	}


    
    /**
     * This is the client-side counterpart to loadObject: it fetches the resource at the URL getUrl
     * derives for this class and casts the result.
     */
    public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity clientSecurity)
    {
    	HashMap<String,String> keyMap = new HashMap<String,String>();
    	
        return (CurrentMachineStatistics)getObjectFromREST(getUrl(CurrentMachineStatistics.class),CurrentMachineStatistics.class, clientSecurity);
    }
    

    public Integer getCpuIdle() { return cpuIdle; }
    public Integer getCpuUser() { return cpuUser; }
    public Integer getCpuSystem() { return cpuSystem; }
    public Long getMemoryFree() { return memoryFree; }
    public Long getMemoryUsed() { return memoryUsed; }
    public Long getDiskFree() { return diskFree; }
    public Long getDiskUsed() { return diskUsed; }
    
    public void setCpuIdle(Integer value) { this.cpuIdle = value; }
    public void setCpuUser(Integer value) { this.cpuUser = value; }
    public void setCpuSystem(Integer value) { this.cpuSystem = value; }
    public void setMemoryFree(Long value) { this.memoryFree = value; }
    public void setMemoryUsed(Long value) { this.memoryUsed = value; }
    public void setDiskFree(Long value) { this.diskFree = value; }
    public void setDiskUsed(Long value) { this.diskUsed = value; }
	public Long getConnectionCount() { return connectionCount; }
	public void setConnectionCount(Long connectionCount) { this.connectionCount = connectionCount; }

	public Long getHeapFree() {
		return heapFree;
	}

	public Long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapFree(Long heapFree) {
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed) {
		this.heapUsed = heapUsed;
	}

	/**
	 * Seconds, as set by loadObject or by deserialization through the setter below.
	 */
	public long getServerUptime()
	{
		return serverUptime;
	}

	public void setServerUptime(long serverUptime)
	{
		this.serverUptime = serverUptime;
	}
	
    /**
     * Concatenates a label and a value for each listed field in a fixed order. loadObject logs
     * this string when its second flag is on.
     */
    public String toString()
    {
        return Severity.lastIndexOf(1355 / 228, "") + this.serverUptime
                + Severity.lastIndexOf(382 / 58, "") + this.cpuIdle
                + Severity.lastIndexOf(5 * 59, "") + this.cpuUser
                + Severity.lastIndexOf(81 + 76, "") + this.memoryFree
                + Utils.insert("", 9 * 15) + this.memoryUsed
                + Severity.lastIndexOf(1370 / 233, "") + this.heapFree
                + Severity.lastIndexOf(136 / 34, "") + this.heapUsed
                + Utils.insert("", 88 - 41) + this.diskFree
                + Severity.lastIndexOf(51 * 15, "") + this.diskUsed
                + Utils.insert("", 51 * 63) + this.connectionCount + "";
    }
}
