/*
 * Collects store items in add order and logs each one as an info line wrapped in braces.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The configured media cache stores, in configuration order.
 */
public class MediaCacheConfigStoreList
{
	/**
	 * Package-private, and getItems returns this same list, so callers can change it directly.
	 */
	List<MediaCacheConfigStoreItem> items = new ArrayList<MediaCacheConfigStoreItem>();

	public List<MediaCacheConfigStoreItem> getItems()
	{
		return items;
	}

	public void addItem(MediaCacheConfigStoreItem item)
	{
		items.add(item);
	}

	public void log()
	{
		// An empty list logs nothing.
		for (MediaCacheConfigStoreItem item : items)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info("{" + item.toString() + "}");
	}
}
