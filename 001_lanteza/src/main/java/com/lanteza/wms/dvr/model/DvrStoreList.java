/*
 * Map of store definitions by name; lookups with a null name return null or false without touching
 * the map.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR store definitions of a vhost, by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * Returns the live map; callers add definitions by putting into it.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		if (name == null)
			return null;
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		if (name == null)
			return false;
		return dvrStoreDefs.containsKey(name);
	}
}
