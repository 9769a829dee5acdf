package com.lanteza.wms.bootstrap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads operating system figures from the OperatingSystem MBean of a MBean server. Each
 * getter returns the given default when the MBean server is null or the attribute cannot be
 * read.
 */
public class BootstrapOperatingSystemUtils
{
	public static final String OPERATINGSYSTEM_MBEAN = "java.lang:type=OperatingSystem";

	private static Object getAttribute(MBeanServer mbs, String attribute)
	{
		if (mbs == null)
			return null;
		try
		{
			// Any failure, including an attribute this Java VM does not offer, returns null so the
			// getter falls back to its default.
			return mbs.getAttribute(new ObjectName(OPERATINGSYSTEM_MBEAN), attribute);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static long getLong(MBeanServer mbs, String attribute, long defaultValue)
	{
		Object value = getAttribute(mbs, attribute);
		// A null or non-numeric attribute gives the default.
		if (value instanceof Number)
			return ((Number)value).longValue();
		return defaultValue;
	}

	/**
	 * Returns the total physical memory in bytes
	 */
	public static long getTotalPhysicalMemorySize(MBeanServer mbs, long defaultValue)
	{
		return getLong(mbs, "TotalPhysicalMemorySize", defaultValue);
	}

	/**
	 * Returns the free physical memory in bytes
	 */
	public static long getFreePhysicalMemorySize(MBeanServer mbs, long defaultValue)
	{
		return getLong(mbs, "FreePhysicalMemorySize", defaultValue);
	}

	/**
	 * Returns the CPU time used by the server process in nanoseconds
	 */
	public static long getProcessCpuTime(MBeanServer mbs, long defaultValue)
	{
		return getLong(mbs, "ProcessCpuTime", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServer mbs, int defaultValue)
	{
		// The int default is widened to long and narrowed back, so it returns unchanged.
		return (int)getLong(mbs, "AvailableProcessors", defaultValue);
	}
}
