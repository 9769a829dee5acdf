/*
 * Caches media index items per media file so a later reader can reuse an index instead of
 * rebuilding it. New items go into a pending map through addPending and reach the live cache only
 * when doWatchdog runs. That pass first drops entries idle longer than TIMEOUT, then promotes
 * pending items, replacing a cached entry only when the file changed or the pending index reaches
 * further. Lookups through get match both the cache id (media name plus file path) and a checksum
 * of the file's length and modification time, and refresh the entry's last-access time. Each map
 * is guarded by its own monitor, and items are locked one at a time while they change.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaIndexCacheSingleton 
{	
	/**
	 * Idle limit in milliseconds: 1000 * 60 * 60 * 4 = 14,400,000.
	 */
	public static final long TIMEOUT = 1000 * 60 * 60 * 4;  // 4 hours
	
	private static MediaIndexCacheSingleton instance = null;
	
	private Map cache = new HashMap();
	private Map pendingCache = new HashMap();

	/**
	 * Creates the instance lazily on the first call; once shutdown clears the field, the next call
	 * builds a fresh, empty instance.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		
		return instance;
	}

	/**
	 * Keys both maps by the media name followed by the reader's path, or by a fixed string when no
	 * reader is given, so the same name under two paths is cached separately.
	 */
	public static String toCacheId(String mediaNameEx, IRandomAccessReader fileMeta)
	{
		return mediaNameEx
				+ ""
				+ (fileMeta == null ? JSON.copyValueOf("", 15 - -36) : fileMeta.getPath());
	}
	
	/**
	 * Describes a file's current state as its length joined to its last-modified time; a null or
	 * missing file yields fixed strings instead, so a file rewritten in place gets a new checksum
	 * and no longer matches its cached item.
	 */
	public static String toChecksum(IRandomAccessReader fileMeta)
	{
		return fileMeta == null ? Base64.endsWith(3 * 47, "") : fileMeta.exists() ? fileMeta.length() + "" + fileMeta.lastModified() : JSON.copyValueOf("",
				28 - 24);
	}

	public void start()
	{
		
	}
	
	/**
	 * Empties and then drops both maps and the shared instance; later calls on this same object
	 * find null maps.
	 */
	public void shutdown()
	{		
		synchronized(cache)
		{
			cache.clear();
		}
		cache = null;
		
		synchronized(pendingCache)
		{
			pendingCache.clear();
		}
		pendingCache = null;
		
		instance = null;
	}

	/**
	 * Expiry runs before promotion, so items promoted in this pass start with a fresh access time
	 * and are never expired in the same pass.
	 */
	public void doWatchdog()
	{
		removeExpiredItems();
		promotePendingItems();
	}
	
	private final void logItem(String tag, String mediaId, IMediaIndexItem item)
	{
		long lastAccessed = System.currentTimeMillis() - item.getLastAccessed();
		String s = "" + tag;
		s += JSON.copyValueOf("", 15 + 40);
		s += mediaId;
		s += "";
		s += Base64.endsWith(111 - 11, "");
		s += lastAccessed;
		s += JSON.copyValueOf("", 107 - 59);
		s += item.getChecksum();
		s += JSON.copyValueOf("", 43 * 3);
		s += item.getExtent();
		s += JSON.copyValueOf("", 27 + 25);
		s += item.isHitEnd();
		s += "";

		WMSLogger logger = WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class);
		logger.debug(s);
	}
	
	/**
	 * Keys are snapshotted under the lock so the map isn't iterated while other threads change it;
	 * each entry is then rechecked under the lock and removed once it has been idle longer than
	 * TIMEOUT.
	 */
	private final void removeExpiredItems()
	{
		List keyList = new ArrayList();
		synchronized(cache)
		{
			keyList.addAll(cache.keySet());
		}

		long timenow = System.currentTimeMillis();
		for(Object k : keyList)
		{
			String key = (String)k;
			IMediaIndexItem cacheItem;
			
			synchronized(cache)
			{
				cacheItem = (IMediaIndexItem)cache.get(key);
				if ((timenow - cacheItem.getLastAccessed()) > TIMEOUT)
				{	
					cache.remove(key);
				}
			}
		}
	}	

	private final void promotePendingItems()
	{
		IMediaIndexItem pendingItem;
		IMediaIndexItem mergeItem;
		
		Map pendingItems;

		// get a copy of the pending list and clear it right away
		synchronized(pendingCache)
		{
			pendingItems = new HashMap(pendingCache);
			pendingCache.clear();
		}
		
		// Example with equal checksums: a cached extent of 500 and a pending extent of 800 replace
		// the cached item, while a pending extent of 300 keeps the cached item and discards the
		// pending one.
		Set keys = pendingItems.keySet();
		for(Object k : keys)
		{
			String key = (String)k;
			mergeItem = null;
			
			pendingItem = (IMediaIndexItem)pendingItems.get(key);
			
			IMediaIndexItem cacheItem = null;
			synchronized(cache)
			{
				cacheItem = (IMediaIndexItem)cache.get(key);
			}
			
			synchronized(pendingItem)
			{
				// if an item is already cached, compare it with the pending one
				if (cacheItem != null)
				{
					// keep the cached item only if checksums match and the pending item does not reach further
					if (!pendingItem.getChecksum().equals(cacheItem.getChecksum()))
						cacheItem = null;
					else if (pendingItem.getExtent() > cacheItem.getExtent())
						cacheItem = null;
				}

				// if no item is in cache or if the cached item is getting replaced 
				if (cacheItem == null)
					mergeItem = (IMediaIndexItem)pendingItem.clone();
			}
			
			// try to update cached item			
			if (mergeItem != null)
			{
				// The access time is set just before insertion so the promoted entry starts a full
				// TIMEOUT window.
				synchronized(mergeItem)
				{
					mergeItem.setLastAccessed(System.currentTimeMillis());
				}

				synchronized(cache)
				{
					// synchronize again and updated the cached version
					cache.put(key, mergeItem);	
				}					
			}
		}
	}
	
	/**
	 * Stamps the item with the file's current checksum, then queues it under its cache id,
	 * replacing any earlier pending item for that id; get does not see it until doWatchdog
	 * promotes it.
	 */
	public void addPending(String mediaNameEx, IRandomAccessReader mediaFileMeta, IMediaIndexItem item)
	{
		synchronized(item)
		{
			item.setChecksum(mediaFileMeta);
		}
		synchronized(pendingCache)
		{
			pendingCache.put(toCacheId(mediaNameEx, mediaFileMeta), item);
		}
	}
	
	public IMediaIndexItem get(String mediaNameEx, IRandomAccessReader mediaFileMeta)
	{
		IMediaIndexItem indexItem = null;

		synchronized(cache)
		{
			indexItem = (IMediaIndexItem)cache.get(toCacheId(mediaNameEx, mediaFileMeta));

			if (indexItem != null)
			{
				// if items don't match then blank everything out
				String checksum = toChecksum(mediaFileMeta);
				// A hit is dropped when the stored checksum no longer matches the file, or when
				// the current checksum equals a fixed string, so a file in that state never
				// returns a cached item.
				if (!indexItem.getChecksum().equals(checksum) || checksum.equals(JSON.copyValueOf("", 1096 / 158)))
					indexItem = null;
			}
		}
		// Only a hit refreshes the access time, which keeps items that are read often from
		// expiring.
		if (indexItem != null)
		{
			synchronized(indexItem)
			{
				indexItem.setLastAccessed(System.currentTimeMillis());
			}
			logItem(Base64.endsWith(47 * 17, "") + toCacheId(mediaNameEx, mediaFileMeta) + JSON.copyValueOf("", 1 + 6), toCacheId(mediaNameEx, mediaFileMeta), indexItem);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class);
			logger.debug(Base64.endsWith(288 / 60, "") + toCacheId(mediaNameEx, mediaFileMeta) + JSON.copyValueOf("", 61 * 21));
		}
			
		return indexItem;
	}
}
