package com.lanteza.wms.bootstrap;

/**
 * Tuning settings of the server start. The heap size is <code>default</code> (the heap the Java
 * VM was started with) or a size in megabytes, with an optional M or G suffix (for example
 * 2048M or 4G). The garbage collector is <code>default</code> (the collectors the Java VM runs
 * with) or the collector options to use (for example -XX:+UseG1GC).
 */
public class BootstrapTuningConfig
{
	public static final String DEFAULT = "default";

	/**
	 * Both start as default; Bootstrap.getTuningConfig replaces them only with non-blank system
	 * properties.
	 */
	private String heapSize = DEFAULT;
	private String garbageCollector = DEFAULT;

	public String getHeapSize()
	{
		return heapSize;
	}

	/**
	 * No check here; BootstrapTuningResult treats a value it cannot parse like default.
	 */
	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector;
	}
}
