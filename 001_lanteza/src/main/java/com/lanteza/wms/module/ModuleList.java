package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application instance by name, in the order they were configured.
 */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		// Putting a name that already exists replaces the item but keeps its original place in the
		// order.
		moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	/**
	 * Returns the live map without taking the lock. A caller iterating it must synchronize on this
	 * list.
	 */
	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}
}
