package com.lanteza.wms.bootstrap;

/**
 * The figures of the running system that tuning is based on: the number of processor cores and
 * the maximum heap of the Java VM in megabytes.
 */
public class BootstrapSystemTuningInfo
{
	private int cores = 1;
	private long heapMemory = 0;

	/**
	 * Returns the figures of the running Java VM
	 */
	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();
		// Never below 1 core.
		info.cores = Math.max(1, Runtime.getRuntime().availableProcessors());
		// Bytes to megabytes, rounded down: 4294967296 bytes gives 4096. With no heap limit
		// maxMemory returns Long.MAX_VALUE, which gives 8796093022207.
		info.heapMemory = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
		return info;
	}

	public int getCores()
	{
		return cores;
	}

	/**
	 * Returns the maximum heap in megabytes
	 */
	public long getHeapMemory()
	{
		return heapMemory;
	}
}
