/*
 * A keyed collection of source configurations backed by a HashMap. putSource replaces any item
 * already stored under the same key, getSource returns null for an unknown key, and log writes one
 * entry per item.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	Map<String, MediaCacheConfigSourceItem> items = new HashMap<String, MediaCacheConfigSourceItem>();

	public Map<String, MediaCacheConfigSourceItem> getItems()
	{
		return items;
	}

	public void putSource(String key, MediaCacheConfigSourceItem source)
	{
		items.put(key, source);
	}

	public MediaCacheConfigSourceItem getSource(String key)
	{
		return items.get(key);
	}
	
	public boolean containsKey(String key)
	{
		return items.containsKey(key);
	}
	
	/**
	 * HashMap iteration has no fixed order, so the entries may be logged in any order.
	 */
	public void log()
	{
		for (String key : items.keySet())
		{
			MediaCacheConfigSourceItem item = items.get(key);
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{"+key+JSON.endsWith("", -55)+item.toString()+"}");
		}
	}
}
