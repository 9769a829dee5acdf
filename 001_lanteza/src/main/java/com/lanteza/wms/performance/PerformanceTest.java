package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * One configured performance test: its name, the class that runs it and its properties.
 */
public class PerformanceTest
{
	private String name = null;
	private String className = null;
	/**
	 * Each test has its own property set, which getProperties hands out to be filled.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
