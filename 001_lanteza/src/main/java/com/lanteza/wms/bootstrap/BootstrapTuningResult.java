package com.lanteza.wms.bootstrap;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Locale;

/**
 * The heap size (megabytes) and garbage collector that follow from a tuning configuration on
 * a given system.
 */
public class BootstrapTuningResult
{
	private long heapSize = 0;
	private String gcStr = "";

	/**
	 * Works out the heap size and garbage collector for the tuning configuration. A setting
	 * of <code>default</code> (or one that cannot be read) takes the running Java VM's value.
	 */
	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo systemTuningInfo, BootstrapTuningConfig tuningConfig)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();

		result.heapSize = systemTuningInfo.getHeapMemory();
		// The configured size replaces the Java VM heap only when it parses to a positive number;
		// default and unreadable values give -1.
		long configHeapSize = parseHeapSize(tuningConfig.getHeapSize());
		if (configHeapSize > 0)
			result.heapSize = configHeapSize;

		String garbageCollector = tuningConfig.getGarbageCollector();
		// Null, blank or default, in any case, reports the collectors the Java VM runs with
		// instead of configured options.
		if (garbageCollector != null && garbageCollector.trim().length() > 0 && !garbageCollector.trim().equalsIgnoreCase(BootstrapTuningConfig.DEFAULT))
			result.gcStr = garbageCollector.trim();
		else
		{
			StringBuffer names = new StringBuffer();
			// Collector names joined by commas in the order the platform lists them, for example
			// G1 Young Generation,G1 Old Generation.
			for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans())
			{
				if (names.length() > 0)
					names.append(",");
				names.append(gcBean.getName());
			}
			result.gcStr = names.toString();
		}
		return result;
	}

	/**
	 * Parses a heap size in megabytes (suffix M or none) or gigabytes (suffix G). Returns -1
	 * when the value is not a size.
	 */
	private static long parseHeapSize(String heapSizeStr)
	{
		if (heapSizeStr == null)
			return -1;
		String value = heapSizeStr.trim().toUpperCase(Locale.ENGLISH);
		long multiplier = 1;
		if (value.endsWith("G"))
		{
			// G counts as 1024 megabytes: 4G gives 4096.
			multiplier = 1024;
			value = value.substring(0, value.length() - 1);
		}
		else if (value.endsWith("M"))
			value = value.substring(0, value.length() - 1);
		try
		{
			// Long.parseLong rejects decimals, so 1.5G returns -1.
			long size = Long.parseLong(value.trim());
			// Zero and negative sizes also return -1.
			return size > 0 ? size * multiplier : -1;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Returns the heap size in megabytes
	 */
	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
