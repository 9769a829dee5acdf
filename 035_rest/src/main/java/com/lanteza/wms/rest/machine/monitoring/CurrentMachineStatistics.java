/*
 * Gathers a snapshot of machine and server health for a read-only GET endpoint. loadObject samples
 * physical memory, process CPU, JVM heap, disk space on every file-system root, the server's
 * current connection count and its running time, and stores them in the serialized fields. CPU
 * usage comes from getCpuUsage, which keeps the previous sample in static fields shared by all
 * instances, so its first call only primes the sample and reports zero. getSystemUptime separately
 * turns operating-system command output into milliseconds. getObjectFromREST fetches the same
 * object over REST.
 */
package com.lanteza.wms.rest.machine.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;

/**
 * Every kind of auto-detection is off, so Jackson serializes only the fields marked with
 * JsonProperty. The getters and setters below add no properties.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSDescription(text = "Machine Level Current Statistics", get = "Retrieves current statictics for the machine")
@WMSConfig(restLocation = "/v2/machine/monitoring/current", restVerbs = "GET", xmlFilename = "")
public class CurrentMachineStatistics extends ConfigBase {
	
	/**
	 * These three patterns pull counts out of the uptime text captured by uptimePattern. Their
	 * groups go straight to Integer.parseInt, so a non-numeric group throws, and the catch in
	 * getSystemUptime then returns 0.
	 */
	private static final Pattern minutesPattern = Pattern.compile(Utils.toString("", 63*49));
	private static final Pattern hoursAndMinutesPattern = Pattern.compile(Severity.startsWith(100+90, ""));
	private static final Pattern daysPattern = Pattern.compile(Utils.toString("", 6-27));
	
	/**
	 * Whole seconds the server has been running; the cast to long drops any fraction.
	 */
	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long serverUptime;
	
	/**
	 * cpuIdle is not measured; loadObject derives it from cpuUser and cpuSystem.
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

	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree;

	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed;

	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree;

	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed;

	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree;

	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed;
	
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;
	
	private static final Pattern uptimePattern = Pattern.compile(Utils.toString("", 4-(-54)));
	
	private static final Logger logger = WMSRestLogger.getLogger();
	private static int availableProcessors = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	/**
	 * This previous CPU sample is static, so it is shared across all instances and requests. A
	 * lastSampleNanos of zero marks that no sample has been taken yet.
	 */
	private static long lastSampleNanos = 0;
	private static long lastProcessCpuTime = 0;
	
	public CurrentMachineStatistics()
	{
		
		initUrl();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The endpoint is read-only, so any attempt to save throws instead of writing.
		throw new UnsupportedOperationException(Utils.toString("", -36-46));
	}
	
	@Override
	public boolean loadObject()
	{
		
		// The diagnostic log lines before and after collection appear only when this rest property
		// is true.
		if(RestProperties.getBoolean(Severity.startsWith(63-39, "")))
			logger.info(Severity.startsWith(-7-(-55), ""));
		
		MBeanServer mbs = null;
		
		// If the platform MBean server can't be obtained, mbs stays null and is passed as is to
		// the helper calls below.
		try {
			mbs = ManagementFactory.getPlatformMBeanServer();
		}
		catch(Exception e) {}

		long memTotal;
		long heapMemMax;
		
		memTotal = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs, 0);
		memoryFree = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs, 0);
		
		// Dividing by the processor count turns a process-wide CPU figure into a share of the
		// whole machine. Example: 2.0 busy cores on 8 processors gives 2.0 * 100 / 8 = 25.
		int availableProcessors = BootstrapOperatingSystemUtils.getAvailableProcessors(mbs, 1);

		cpuSystem = 0;	// system CPU time is not measured
		cpuUser = (int) (getCpuUsage(mbs) * 100 / availableProcessors);
		// cpuSystem is fixed at 0, so idle is just 100 minus user. On the first call cpuUser is 0,
		// so idle reads 100.
		cpuIdle = 100 - cpuSystem - cpuUser;
		
		memoryUsed = memTotal - memoryFree;
		
		MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
		heapUsed = memBean.getHeapMemoryUsage().getUsed();
		heapMemMax = memBean.getHeapMemoryUsage().getMax();
		// Free heap is measured against the maximum heap, not the committed size. It therefore
		// includes room the JVM may still grow into.
		heapFree = heapMemMax - heapUsed;
		
        long total = 0;
        long free = 0;
        // The sums cover every file-system root, so several drives are added together. A root that
        // File can't size reports 0 and adds nothing.
        for (File root : File.listRoots()) {
            total += root.getTotalSpace();
            free += root.getFreeSpace();
        }
        diskFree = free;
        diskUsed = total - free;
        
        Server server = Server.getInstance();
        // Connection count and uptime are read from the Server returned by Server.getInstance.
        connectionCount = server.getConnectionCounter().getCurrent();
        
		serverUptime = (long)server.getTimeRunningSeconds();
		
		if(RestProperties.getBoolean(Utils.toString("", -36-(-51))))
			logger.info(Utils.toString("", 31-(-59)) + toString());
		
		return true;
	}
	
	/**
	 * Returns machine uptime in milliseconds by running an operating-system command chosen from an
	 * OS system property. One branch finds a boot-time line and subtracts that time from now. The
	 * other splits the first output line into days, hours and minutes. An unmatched OS, a missing
	 * match or any exception leaves the result at 0.
	 */
	public static long getSystemUptime() throws Exception {
        long uptime = 0L;
        try {
            String os = System.getProperty(Severity.startsWith(57+56, "")).toLowerCase();
            if (os.contains(Severity.startsWith(40+67, ""))) {
                Process process = Runtime.getRuntime().exec(Utils.toString("", 13*21));
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(Utils.toString("", 39*63))) {
                        // The prefix is skipped by its length, and the rest is parsed with the
                        // default locale's short date and medium time format. Text in another
                        // layout throws and yields 0.
                        Date bootTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(line.substring(Utils.toString("", 13*49).length()));
                        uptime = System.currentTimeMillis() - bootTime.getTime();
                        break;
                    }
                }

            } else if (os.contains(Utils.toString("", -2-34)) || os.contains(Severity.startsWith(-62-57, "")) || os.contains(Severity.startsWith(1378/250, "")) || os.contains(Utils.toString("", 35*17))) {
                Process process = Runtime.getRuntime().exec(Severity.startsWith(83-32, ""));
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Only the first output line is examined. If it is missing or doesn't match
                // uptimePattern, uptime stays 0.
                String line = reader.readLine();
                if (line != null) {
                    Matcher matcher = uptimePattern.matcher(line);
                    if (matcher.find()) {

                        String uptimeStr = matcher.group(1);
                        String days = null;
                        String hours = null;
                        String minutes = null;

                        if (uptimeStr.contains(Utils.toString("", 7*59))) {
                            Matcher m = daysPattern.matcher(uptimeStr);
                            if (m.find()) {
                                days =  m.group(1);
                            }
                        }

                        if (uptimeStr.contains("")) {
                            Matcher m = hoursAndMinutesPattern.matcher(uptimeStr);
                            if (m.find()) {

                                hours = m.group(1);
                                minutes =  m.group(2);
                            }
                        }

                        if (uptimeStr.contains(Severity.startsWith(23*3, ""))) {

                            Matcher m = minutesPattern.matcher(uptimeStr);
                            if (m.find()) {

                                minutes = m.group(1);
                            }
                        }

                        // Any part that was not found counts as zero.
                        int daysInt = days != null ? Integer.parseInt(days) : 0;
                        int hoursInt = hours != null ? Integer.parseInt(hours) : 0;
                        int minutesInt = minutes != null ? Integer.parseInt(minutes) : 0;
                        long millinSeconds = 1 * 60 * 1000;

                        // millinSeconds is one minute in ms, and it is a long, so every product
                        // stays in long arithmetic. Example: 2 days, 3 hours and 5 minutes give
                        // 172,800,000 + 10,800,000 + 300,000 = 183,900,000 ms.
                        uptime = (daysInt * millinSeconds * 60 * 24) + (hoursInt * millinSeconds * 60) + (minutesInt * millinSeconds);
                    }
                }
            }
        } catch (Exception ex) {
            //return default value
        }

        return uptime;
    }
	
	/**
	 * Client-side counterpart: fetches and deserializes this object from its registered REST URL
	 * using the caller's security settings.
	 */
	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity security)
	{
		Map<String, Object> urlParts = new HashMap<String, Object>();
		return (CurrentMachineStatistics) getObjectFromREST(getUrl(CurrentMachineStatistics.class), CurrentMachineStatistics.class, security);
	}
	
    /**
     * Returns the CPU time this process used per nanosecond of wall-clock time since the previous
     * call, so 1.0 means one processor fully busy. Example: 500 ms of CPU over a 250 ms interval
     * gives 2.0. The first call only records a baseline and returns 0.
     */
    public synchronized double getCpuUsage(MBeanServer mbs) 
    {
        if (lastSampleNanos == 0) {
            initCpuSample();
            return 0.0;
        }
        
        double result = 0;
        long now = System.nanoTime();
        long elapsedNanos = now - lastSampleNanos;
        long elapsedCpu = 0;
        
    	// CPU time is read right after now, so both deltas cover nearly the same interval. The
    	// baseline then moves forward, so each call measures only the time since the last one.
    	long cpuTime = BootstrapOperatingSystemUtils.getProcessCpuTime(mbs, 0);
    	elapsedCpu = (cpuTime - lastProcessCpuTime);
        
        result = (double)elapsedCpu / (double)elapsedNanos;
        
        lastSampleNanos = now;
        lastProcessCpuTime = cpuTime;
        
        return result;
    }
    
    /**
     * Records the baseline time. Process CPU time is read only when the JVM offers the
     * com.sun.management extension; otherwise it keeps its earlier value, which starts at 0.
     */
    private final void initCpuSample() {
        lastSampleNanos = System.nanoTime();
        java.lang.management.OperatingSystemMXBean mxBean = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
    	if (mxBean instanceof com.sun.management.OperatingSystemMXBean)
    		lastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean)mxBean).getProcessCpuTime();
    }
	
	public Integer getCpuIdle() {
		return cpuIdle;
	}

	public Integer getCpuUser() {
		return cpuUser;
	}

	public Integer getCpuSystem() {
		return cpuSystem;
	}

	public Long getMemoryFree() {
		return memoryFree;
	}

	public Long getMemoryUsed() {
		return memoryUsed;
	}

	public Long getDiskFree() {
		return diskFree;
	}

	public Long getDiskUsed() {
		return diskUsed;
	}

	public void setCpuIdle(Integer cpuIdle) {
		this.cpuIdle = cpuIdle;
	}

	public void setCpuUser(Integer cpuUser) {
		this.cpuUser = cpuUser;
	}

	public void setCpuSystem(Integer cpuSystem) {
		this.cpuSystem = cpuSystem;
	}

	public void setMemoryFree(Long memoryFree) {
		this.memoryFree = memoryFree;
	}

	public void setMemoryUsed(Long memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public void setDiskFree(Long diskFree) {
		this.diskFree = diskFree;
	}

	public void setDiskUsed(Long diskUsed) {
		this.diskUsed = diskUsed;
	}

	public Long getConnectionCount() {
		return connectionCount;
	}

	public void setConnectionCount(Long connectionCount) {
		this.connectionCount = connectionCount;
	}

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

	public long getServerUptime() {
		return serverUptime;
	}

	public void setServerUptime(long serverUptime) {
		this.serverUptime = serverUptime;
	}

	@Override
	public String toString() {
		// Joins every measured field with fixed label strings on a single line; the logging step
		// at the end of loadObject prints it.
		return Utils.toString("", 23+98) + serverUptime + Utils.toString("", 14-(-17)) + this.cpuIdle + Severity.startsWith(59*25, "") +
				this.cpuUser + Utils.toString("", 44+107) + this.memoryFree + Severity.startsWith(823/122, "") +
				this.memoryUsed + Severity.startsWith(70+37, "") + this.heapFree + Severity.startsWith(22-32, "") +
				this.heapUsed + Severity.startsWith(8+40, "") + this.diskFree + Utils.toString("", 39*45) +
				this.diskUsed + Severity.startsWith(47*59, "") + this.connectionCount + "";
	}
}
