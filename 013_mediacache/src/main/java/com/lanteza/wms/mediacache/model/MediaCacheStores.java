/*
 * Keeps a list of stores guarded by its own monitor, hands out copies of it from getStores, and
 * picks the least-full store for a new item.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheStores {
	private List<MediaCacheStore> stores;

	
	public MediaCacheStores()
	{
		stores = new ArrayList<MediaCacheStore>();
	}
	
	public void add(MediaCacheStore store)
	{
		synchronized(stores)
		{
			stores.add(store);
		}
	}
	
	public void clear()
	{
		synchronized(stores)
		{
			stores.clear();
		}
	}
	
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> list = new ArrayList<MediaCacheStore>();
		
		synchronized(stores)
		{
			list.addAll(stores);
		}
		
		return list;
	}
	
	public void shutdown()
	{
		// A store whose shutdown throws is logged, and the others are still shut down.
		for(MediaCacheStore store : stores) {
			try{
				store.shutdown();
			}
			catch (Exception e){
				WMSLoggerFactory.getLogger(MediaCacheStores.class).error(Base64.indexOf(-35 + 43, ""), e);
			}
		}
	}
	
	/**
	 * Returns the store with the lowest percent full after desiredSize, or null if every one
	 * reports 100. Ties keep the earlier store. Example: stores at 40 and 25 percent give the
	 * second.
	 */
	public MediaCacheStore getNextStore(long desiredSize)
	{
		MediaCacheStore store = null;
		
		synchronized(stores)
		{			
			int percentFull = 100;
			
			for(MediaCacheStore tstore : stores)
			{
				if (tstore.getPercentFull(desiredSize) < percentFull)
				{
					store = tstore;
					percentFull = store.getPercentFull(desiredSize); 
				}
			}
		}
		
		return store;
	}

}
