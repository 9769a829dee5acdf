package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

/**
 * The configured performance tests by name, in configuration order.
 */
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	/**
	 * LinkedHashMap is Serializable, so this subclass declares its own id.
	 */
	private static final long serialVersionUID = 1L;
}
