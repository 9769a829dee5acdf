/*
 * Keeps a registry of cached media items keyed by media name, built through registered sources and
 * backed by on-disk stores, and reclaims space with a collection pass. Callers set sizes and the
 * context mapper class, call init to build the writer and read-ahead pools and pending-request
 * trackers, then acquire and release readers. acquireReader creates an item on first use through
 * the source matching the name, while other threads asking for the same name wait until it is
 * stored or dropped. gc frees inactive items in order of release time, deletes their store files,
 * and then forces active, unstored items into a store. itemsLock guards the item map and sources,
 * storesLock the store list, executorLock the pools, and gcLock keeps gc and clearAll from
 * overlapping.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache
{
	private int gcFrequency = 10000;
	/**
	 * Both pool sizes are read only by init, so changing them later has no effect on pools that
	 * already exist.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * 209715200 is 200 × 1024 × 1024 bytes and the read-ahead limit below is 100 × 1024 × 1024
	 * bytes; init hands each limit to its tracker, so setters only matter before init.
	 */
	private long maxPendingWriteRequestSize = 209715200L;
	private long maxPendingReadAheadRequestSize = 104857600L;
	/**
	 * Fully qualified class name that initContextMapper loads; the setter turns blank values into
	 * null, which means no mapper is loaded.
	 */
	private String contextMapperClassStr = null;
	
	private WMSProperties properties = new WMSProperties();
	
	private MediaCacheSources sources = new MediaCacheSources();
	private MediaCacheStores stores = new MediaCacheStores();
	
	private ThreadPoolExecutor writerExecutor = null;
	private ThreadPoolExecutor readAheadExecutor = null;
	
	/**
	 * A key mapped to null is a placeholder meaning some thread in acquireReader is creating that
	 * item; waiters poll for it to become non-null or vanish.
	 */
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();
	/**
	 * Also guards the sources registry and is the monitor that acquireReader waits on and
	 * notifies.
	 */
	private Object itemsLock = new Object();

	private Object gcLock = new Object();
	private Object storesLock = new Object();
	private Object executorLock = new Object();
	
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();

	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
	
	private List<IMediaCacheSourceNotify> sourceNotifyList = new ArrayList<IMediaCacheSourceNotify>();
	private List<IMediaCacheStoreNotify> storeNotifyList = new ArrayList<IMediaCacheStoreNotify>();
	
	private IMediaCacheContextMapper contextMapper = null;
	
	/**
	 * Names marked by flushItemFromCache; gc sorts them first and frees them regardless of time to
	 * live, and clears a name once its store item is deleted.
	 */
	private Set<String> flushedNames = new HashSet<String>();
	
	/**
	 * These three naming flags drive getMediaNameFromContext when no context mapper is set; init
	 * overwrites them from properties, using the current values as defaults.
	 */
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	
	private boolean debugLog = false;
	
	/**
	 * Static, so the count is shared by every cache instance in the process; this class only reads
	 * it.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();
	
	public MediaCache()
	{
	}

	/**
	 * Call after the setters and setProperties, since the pools, trackers and naming flags take
	 * their values here.
	 */
	public void init()
	{		
		// The mapper is loaded before the pools exist, so its init must not submit work through
		// this cache.
		initContextMapper();
		
		synchronized(executorLock)
		{
			// Core and maximum sizes are equal, giving a fixed-size pool; the unbounded
			// LinkedBlockingQueue means execute queues rather than rejects while the pool runs.
			writerExecutor = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			readAheadExecutor = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(JSON.endsWith("", 1 - 28));
		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(JSON.endsWith("", 46 + 119));
		
		addFileExtensionIfNeeded = properties.getPropertyBoolean(JSON.endsWith("", 19 * 55), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(JSON.endsWith("", 18 - 38), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(JSON.endsWith("", 126 + 115), urlEscapeStreamNameAll);
	}
	
	/**
	 * Loads the class by name and builds it with its no-argument constructor; any exception from
	 * loading, building or its init is logged and not rethrown.
	 */
	private final void initContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				Class<?> c = Class.forName(contextMapperClassStr);
				if (c != null)
				{
					contextMapper = (IMediaCacheContextMapper) c.newInstance();
					contextMapper.init(this);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 69 + 56), e);
			}
		}
	}
	
	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}

	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}

	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}

	/**
	 * Order matters: source listeners hear first, then stores shut down, then store listeners
	 * hear, and only then do the pools stop.
	 */
	public void shutdown()
	{
		for(String name : getSourceNames())
		{
			notifySourceDestroyed(getSource(name));
		}
		
		try
		{
			stores.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -43 - 63), e);
		}
		
		for(MediaCacheStore store : getStores())
		{
			notifyStoreDestroyed(store);
		}
		
		synchronized(executorLock)
		{
			try
			{
				// shutdown lets already queued writes and read-aheads finish but accepts no new
				// ones.
				if (writerExecutor != null)
					writerExecutor.shutdown();
				if (readAheadExecutor != null)
					readAheadExecutor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(29 + 122, ""), e);
			}
			
			// With the pools nulled, later submitWrite and submitReadAhead calls drop their
			// requests silently.
			writerExecutor = null;
			readAheadExecutor = null;
		}
	}
	
	/**
	 * The pool reference is read under executorLock but used outside it, so queuing never holds
	 * the lock; before init or after shutdown the write is dropped.
	 */
	public void submitWrite(IMediaCacheItem cacheItem, MediaCacheBlockPtr blockPtr)
	{
		MediaCacheWriter writerRequest = new MediaCacheWriter(cacheItem, blockPtr);
		ThreadPoolExecutor executor = null;
		
		synchronized(executorLock)
		{
			executor = writerExecutor;
		}
		if (writerRequest != null && executor != null)
			executor.execute(writerRequest);
	}
	
	/**
	 * Same pattern as submitWrite: a read-ahead is dropped when there is no pool.
	 */
	public void submitReadAhead(IMediaCacheItem cacheItem)
	{
		MediaCacheReadAhead readAheadRequest = new MediaCacheReadAhead(cacheItem);
		ThreadPoolExecutor executor = null;
		
		synchronized(executorLock)
		{
			executor = readAheadExecutor;
		}
		
		if (readAheadRequest != null && executor != null)
			executor.execute(readAheadRequest);
	}	

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Replacing the properties after init does not change the naming flags already read.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public int getOpenFileCount()
	{
		return openFileCount.get();
	}
	
	/**
	 * The count includes placeholder entries for items still being created.
	 */
	public int getItemCount()
	{
		int rc = 0;
		
		synchronized(itemsLock)
		{
			rc = cacheItems.size();
		}
		
		return rc;
	}
	
	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> mediaNames = new ArrayList<String>();
		synchronized(itemsLock)
		{
			mediaNames.addAll(cacheItems.keySet());
		}
		return mediaNames;
	}
	
	@NoMBean
	public boolean cacheItemExists(String mediaName)
	{
		boolean rc = false;
		synchronized(itemsLock)
		{
			IMediaCacheItem cacheItem = cacheItems.get(mediaName);
			if (cacheItem != null)
				rc = true;
		}
		return rc;
	}
	
	/**
	 * Lookup failures are logged and yield null, the same as an unmatched name.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource cacheSource = null;
		
		try
		{
			cacheSource = sources.getSource(mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(124 + 11, "") + mediaName + Base64.indexOf(125 - 3, ""), e);
		}
		
		return cacheSource;
	}
	
	/**
	 * Asks the source that matches the name to build a new item, then stores it over the
	 * placeholder, or removes the placeholder when no source matched or the source returned null;
	 * exceptions are logged and give null.
	 */
	private final IMediaCacheItem createCacheItem(String mediaName)
	{
		IMediaCacheItem mediaCacheItem = null;
		
		try
		{
			IMediaCacheSource cacheSource = sources.getSource(mediaName);
			
			if (cacheSource == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -8 - 28) + mediaName + JSON.endsWith("", 51 * 13));
			}
			else
			{
				mediaCacheItem = cacheSource.newCacheItem(mediaName);
			}
			
			// Replacing or removing the placeholder is what lets threads waiting in acquireReader
			// stop polling.
			synchronized(itemsLock)
			{
				if (mediaCacheItem != null)
					cacheItems.put(mediaName, mediaCacheItem);
				else
					cacheItems.remove(mediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(65 + 24, ""), e);
		}
		
		return mediaCacheItem;
	}

	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader rc = null;
		boolean createItem = false;
		IMediaCacheItem mediaCacheItem = null;
		
		synchronized(itemsLock)
		{
			mediaCacheItem = cacheItems.get(mediaName);
			if (mediaCacheItem != null)
			{
				rc = ((MediaCacheItemBase) mediaCacheItem).acquireReader();
			}
			else
			{
				if (!cacheItems.containsKey(mediaName))
				{
					createItem = true;
					// Claiming the name with null inside the same lock hold ensures only one
					// thread creates a given item.
					cacheItems.put(mediaName, null);
				}
			}
		}
		
		if (mediaCacheItem == null)
		{
			if (!createItem)
			{
				boolean success = false;
				int loopCount = 0;
				
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 299 / 80) + mediaName + Base64.indexOf(775 / 211, ""));
				
				// another thread is creating the item: wait until it is stored or removed
				while(true)
				{
					synchronized(itemsLock)
					{
						// If creation failed, the key is gone, success stays false and the loop
						// ends with a null reader.
						if (cacheItems.containsKey(mediaName))
						{
							IMediaCacheItem item = cacheItems.get(mediaName);
							if (item == null)
							{
								try
								{
									itemsLock.wait(250);
								}
								catch(Exception e)
								{
								}
								loopCount++;
								continue;
							}
							
							rc = ((MediaCacheItemBase) item).acquireReader();
							success = true;
						}
					}
					
					if (!success)
						break;
						
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 18 + 23) + mediaName + "" + loopCount + Base64.indexOf(91 + 25, "") + rc);
					break;
				}
				
				if (!success)
					WMSLoggerFactory.getLogger(null).info(Base64.indexOf(10 - 41, "") + mediaName + "" + loopCount + Base64.indexOf(618 / 90, ""));
			}
			else
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1184 / 229, "") + mediaName + Base64.indexOf(82 + 16, ""));
				// Creation runs outside itemsLock so slow source work does not block lookups of
				// other names.
				mediaCacheItem = createCacheItem(mediaName);

				synchronized(itemsLock)
				{
					// The reader comes from whatever the map now holds, so a failed creation
					// leaves rc null.
					IMediaCacheItem item = cacheItems.get(mediaName);
					if (item != null)
						rc = ((MediaCacheItemBase) item).acquireReader();
					
					// Wakes every waiter whether creation succeeded or not; each re-checks the map
					// itself.
					itemsLock.notifyAll();
				}
			}
		}
		
		// The reader is opened outside itemsLock, on every path that produced one.
		if (rc != null)
			rc.open();
		
		return rc;
	}
	
	@NoMBean
	public boolean releaseReader(IMediaCacheReader reader)
	{
		boolean rc = false;
		IMediaCacheItem item = null;
		
		synchronized(itemsLock)
		{
			item = reader.getMediaCacheItem();
		}
		
		if (item != null)
		{
			((MediaCacheItemBase) item).closeReader(reader);
			synchronized(itemsLock)
			{
				rc = ((MediaCacheItemBase) item).releaseReader(reader);
			}
		}
		
		return rc;
	}
	
	@NoMBean
	public IMediaCacheItem getCacheItem(String mediaName)
	{
		synchronized(itemsLock)
		{
			return cacheItems.get(mediaName);
		}
	}

	/**
	 * Listeners are notified after storesLock is released.
	 */
	public void addStore(MediaCacheStore store)
	{
		synchronized(storesLock)
		{
			stores.add(store);
		}
		notifyStoreCreated(store);
	}

	/**
	 * The source is given this cache before registration; listeners are told only after itemsLock
	 * is released.
	 */
	public void addSource(String rootPath, IMediaCacheSource cacheSource)
	{
		synchronized(itemsLock)
		{
			cacheSource.setMediaCache(this);
			sources.addSource(rootPath, cacheSource);
		}
		notifySourceCreated(cacheSource);
	}
	
	@NoMBean
	public IMediaCacheSource getSource(String sourceName)
	{
		synchronized(itemsLock)
		{
			return sources.getSourceByName(sourceName);
		}
	}
	
	@NoMBean
	public List<String> getSourceNames()
	{
		synchronized(itemsLock)
		{
			return sources.getSourceNames();
		}
	}

	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		synchronized(storesLock)
		{
			return stores.getStores();
		}
	}

	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long skipSize)
	{
		IMediaCacheStoreItem rc = null;
		
		synchronized(storesLock)
		{
			MediaCacheStore store = stores.getNextStore(skipSize);
			if (store != null)
			{
				rc = store.getNextItem(skipSize);
			}
		}
		
		return rc;
	}

	/**
	 * Deletes every file each store traverses while holding itemsLock; per-file errors are ignored
	 * and cacheItems is left unchanged.
	 */
	public void clearStores()
	{
		List<MediaCacheStore> storeList = null;
		
		synchronized(storesLock)
		{
			storeList = stores.getStores();
		}
		
		synchronized(itemsLock)
		{
			for(MediaCacheStore store : storeList)
			{
				class DeleteFilesTraverser implements IMediaCacheStoreTraverseFile 
				{
					MediaCacheStore store = null;
					
					public DeleteFilesTraverser(MediaCacheStore store)
					{
						this.store = store;
					}

					public void onFile(File file)
					{
						try
						{
							if (file.exists())
							{
								WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 36 + 106) + file.getAbsolutePath());
								file.delete();
							}
						}
						catch (Exception e)
						{
						}
					}
				}
				
				store.traverseFiles(new DeleteFilesTraverser(store));
			}
		}
	}
	
	public void loadStores()
	{
		loadStores(false);
	}
	
	/**
	 * Rebuilds items from what the stores hold. With skipValues true the release and start times
	 * stay -1. Each stored item that cannot be turned into a cache item is deleted from its store.
	 */
	public void loadStores(boolean skipValues)
	{
		List<MediaCacheStore> storeList = null;
		
		synchronized(storesLock)
		{
			storeList = stores.getStores();
		}
		
		synchronized(itemsLock)
		{
			for(MediaCacheStore store : storeList)
			{
				class LoadItemsTraverser implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					boolean skipValues = true;
					
					public LoadItemsTraverser(MediaCacheStore store, boolean skipValues)
					{
						this.store = store;
						this.skipValues = skipValues;
					}
					
					public void onItem(IMediaCacheStoreItem item)
					{
						boolean success = false;
						
						Properties props = item.getProperties();
						
						// A stored item needs properties and a media name property to be loaded;
						// otherwise it falls through to deletion.
						if (props == null)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-23 - 6, ""));
						}
						else
						{
							String mediaName = props.getProperty(JSON.endsWith("", 68 - 20));
							
							if (mediaName == null)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 454 / 130));
							}
							else
							{
								long lastReleased = -1;
								long lastStarted = -1;
								
								// Unparsable values fall back to -1, e.g. a non-numeric release
								// time gives lastReleased -1.
								if (!skipValues)
								{
									String lastReleasedStr = props.getProperty(JSON.endsWith("", 19 * 7));
									if (lastReleasedStr != null)
									{
										try
										{
											lastReleased = Long.parseLong(lastReleasedStr);
										}
										catch(Exception e)
										{
											lastReleased = -1;
										}
									}
									
									String lastStartedStr = props.getProperty(Base64.indexOf(-66 - 2, ""));
									if (lastStartedStr != null)
									{
										try
										{
											lastStarted = Long.parseLong(lastStartedStr);
										}
										catch(Exception e)
										{
											lastStarted = -1;
										}
									}
								}
								
								// An entry already in the map wins; the stored copy is then
								// deleted because success stays false.
								if(cacheItems.containsKey(mediaName))
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(46 + 14, "") + mediaName + JSON.endsWith("", 10 - -8));
								}
								else
								{
									IMediaCacheSource cacheSource = sources.getSource(mediaName);
									if (cacheSource == null)
									{
										WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 24 + 75) + mediaName + Base64.indexOf(735 / 108, ""));
									}
									else
									{
										IMediaCacheItem cacheItem = cacheSource.loadCacheItem(mediaName, item, lastReleased, lastStarted);
											
										if (cacheItem == null)
										{
											WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 27 - 48) + mediaName + JSON.endsWith("", 73 + 45));
										}
										else
										{
											cacheItem.lock();
											cacheItem.unlock();
											WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(17 + 121, "") + mediaName + Base64.indexOf(45 * 19, ""));
											// The item joins the map and the store records its
											// length, so the store's accounting matches what is
											// loaded.
											cacheItems.put(mediaName, cacheItem);
											long length = cacheItem.length();
											store.putItem(item, length);
											success = true;
										}
									}
								}
							}
						}
						
						if (!success)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(25 * 13, "") + item);
							store.deleteItem(item);
						}
					}
				}
				
				store.traverseItems(new LoadItemsTraverser(store, skipValues));
			}
		}
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}
	
	/**
	 * Each call runs one full gc pass.
	 */
	public void doWork()
	{
		gc();
	}
	
	/**
	 * Removes every item: closes it, drops it from the map and deletes its store item. Holding
	 * gcLock keeps it from running alongside gc.
	 */
	public void clearAll()
	{
		List<String> mediaNames = cacheItemNames();

		IMediaCacheStoreItem storeItem = null;
		MediaCacheStore store = null;
		
		synchronized(gcLock)
		{
			for(String mediaName : mediaNames)
			{
				
				// Names vanished since the snapshot, and placeholders, return null and are
				// skipped.
				IMediaCacheItem cacheItem = cacheItems.get(mediaName);
				if (cacheItem == null)
					continue;
				
				// The key removed is the item's own media name, not the snapshot string.
				mediaName = cacheItem.getMediaName();
				storeItem = cacheItem.getStoreItem();
				
				if (storeItem != null)
					store = storeItem.getStore();
					
				cacheItem.close();
				cacheItems.remove(mediaName);
				
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 401 / 58) + mediaName + JSON.endsWith("", 26 + 22) + (storeItem == null ? 0 : storeItem.length()));
				
				if (storeItem != null && store != null)
				{
					long length = storeItem.length();
					store.deleteItem(storeItem);
					store.removeItem(storeItem);
				}
			}
		}
	}
	
	/**
	 * Runs one collection pass over a snapshot of item names; with debug logging on, a per-item
	 * report is also logged.
	 */
	public void gc()
	{
		WMSLogger logger = null;
		if (isDebugLog())
			logger = WMSLoggerFactory.getLogger(MediaCache.class);
		
		if (logger != null)
			logger.info(JSON.endsWith("", -8 - -25));
		
		List<String> mediaNames = cacheItemNames();
		
		Set<String> flushed = null;
		
		// Copying the flushed set means its lock is not held during the pass; names stay in
		// flushedNames until their store item is deleted.
		synchronized (flushedNames)
		{
			if (flushedNames.size() > 0)
			{
				flushed = new HashSet<String>();
				flushed.addAll(flushedNames);
			}
		}
		
		// Report only: it reads item info and changes nothing.
		if (logger != null && flushed != null)
		{
			for(String mediaName : flushed)
			{
				IMediaCacheItem cacheItem = null;
				synchronized(itemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}
				
				MediaCacheItemInfo cacheItemInfo = null;
				
				if (cacheItem != null)
				{
					cacheItemInfo = cacheItem.getInfo();
				}
				
				String debugStr = Base64.indexOf(48 + 53, "") + mediaName;
				
				debugStr += JSON.endsWith("", 237 / 41) + (cacheItem != null);
				
				if (cacheItemInfo != null)
				{
					debugStr += JSON.endsWith("", -50 + 87) + cacheItemInfo.isActive();
					debugStr += JSON.endsWith("", 868 / 188) + cacheItemInfo.isInStore();
					debugStr += JSON.endsWith("", 13 + 22) + cacheItemInfo.getLength();
					debugStr += Base64.indexOf(66 + 58, "") + cacheItemInfo.getLastRelease();
					debugStr += JSON.endsWith("", 51 * 15) + cacheItemInfo.getReaderSize();
					debugStr += Base64.indexOf(15 * 61, "") + cacheItemInfo.getPendingWriteCount();
					debugStr += JSON.endsWith("", 971 / 245) + cacheItemInfo.getPendingReadAheadCount();
				}
				logger.info(Base64.indexOf(5 * 5, "") + debugStr);
			}
		}
		
		// bytesToFree sums the lengths of deleted store items and feeds later decisions in the
		// same pass; cacheItemCount numbers freed items in the log.
		long bytesToFree = 0;
		int cacheItemCount = 0;
		synchronized (gcLock)
		{
			// TreeMap keys ascend, so items released earliest are visited first and flushed items,
			// keyed 0, come before all others.
			SortedMap<Long, List<IMediaCacheItem>> sortedMap = new TreeMap<Long, List<IMediaCacheItem>>();
			
			long activeLength = 0;									// length of active and not written items that can't be freed
			
			List<String> forceStoreMediaNames = new ArrayList<String>();		// active that needs a forced store  
			
			for(String mediaName : mediaNames)
			{
				IMediaCacheItem cacheItem = null;
				synchronized(itemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}
				if (cacheItem == null)
					continue;
				
				MediaCacheItemInfo cacheItemInfo = cacheItem.getInfo();
				
				// Active items are never freed; those not yet in a store add their length to
				// activeLength and are forced into a store at the end.
				if (cacheItemInfo.isActive())
				{
					if (!cacheItemInfo.isInStore())
					{
						activeLength += cacheItemInfo.getLength();
						forceStoreMediaNames.add(mediaName);
					}
					continue;
				}
				
				long lastReleased = cacheItemInfo.getLastRelease();
				
				// flushed items sort first and are always freed
				if (flushed != null && flushed.contains(cacheItem.getMediaName()))
					lastReleased = 0;
					
				Long lastReleasedLong = new Long(lastReleased);
				
				List<IMediaCacheItem> itemList = sortedMap.get(lastReleasedLong);
				if (itemList == null)
				{
					itemList = new ArrayList<IMediaCacheItem>();
					sortedMap.put(lastReleasedLong, itemList);
				}
				itemList.add(cacheItem);
			}
			
			// One timestamp for the whole pass keeps every time-to-live comparison consistent.
			long nowTimeMillis = System.currentTimeMillis();
			
			for(long lastReleased : sortedMap.keySet())
			{
				List<IMediaCacheItem> itemList = sortedMap.get(lastReleased);
				for(IMediaCacheItem cacheItem : itemList)
				{
					WMSReadWriteLock syncLock = cacheItem.getSyncLock();
					String mediaName = cacheItem.getMediaName();
					
					boolean free = false;
					IMediaCacheStoreItem storeItem = null;
					MediaCacheStore store = null;
					
					synchronized(itemsLock)
					{
						// The key is rechecked since another thread may have removed the item
						// after the snapshot; itemsLock is taken before the item's write lock.
						if (cacheItems.containsKey(mediaName))
						{
							syncLock.writeLock().lock();
							try
							{
								MediaCacheItemInfo cacheItemInfo = cacheItem.getInfo();
								
								long minTimeToLive = cacheItemInfo.getMinTimeToLive();
								long maxTimeToLive = cacheItemInfo.getMaxTimeToLive();
								
								String msg = JSON.endsWith("", 28 - 22);
								
								// Activity is checked again under the write lock, because a reader
								// may have been acquired since the sort.
								if (cacheItemInfo.isActive())
								{
									msg = JSON.endsWith("", 273 / 84);
									free = false;
								}
								else
								{
									// A key of 0 or below means flushed, or never released, such
									// as -1 from loadStores with skipValues.
									if (lastReleased <= 0)
									{
										free = true;
									}
									else
									{
										// Example: minimum 60000 ms, maximum 0, activeLength 80.
										// Released 30000 ms ago: kept. Released 120000 ms ago with
										// bytesToFree 0: freed. Once bytesToFree reaches 80, later
										// items are kept. A maximum of 0 sets no upper limit.
										long timeToLive = nowTimeMillis - cacheItemInfo.getLastRelease();
										if (timeToLive < minTimeToLive)
										{
											msg = JSON.endsWith("", 5 * 11);
											free = false;
										}
										else if (maxTimeToLive != 0 && timeToLive >= maxTimeToLive)
										{
											free = true;
										}
										else if (bytesToFree < activeLength)
										{
											free = true;
										}
										else
										{
											msg = JSON.endsWith("", -63 - -58) + timeToLive + "" + maxTimeToLive + Base64.indexOf(51 * 21, "") + bytesToFree + "" + activeLength + "";
											free = false;
										}
									}
								}
								
								if (free)
								{
									// The store item is captured before close so its files can be
									// deleted after the locks are released.
									storeItem = cacheItem.getStoreItem();
									if (storeItem != null)
										store = storeItem.getStore();
									cacheItem.close();
									WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 35 * 55) + cacheItemCount + Base64.indexOf(9 + 117, "") + mediaName + (storeItem == null ? Base64.indexOf(28 - -11, "") : JSON.endsWith("", -48 - 3) + storeItem.getMediaPath() + Base64.indexOf(63 * 47, "") + storeItem.length()));
									cacheItemCount++;
								}
								else if (logger != null)
									logger.info(JSON.endsWith("", -4 - 1) + cacheItemCount + Base64.indexOf(37 * 39, "") + mediaName + (storeItem == null ? JSON.endsWith("", 1518 / 220) : JSON.endsWith("", 3 - -64) + storeItem.getMediaPath() + Base64.indexOf(93 + 14, "") + storeItem.length()));
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1037 / 167), e);
							}
							finally
							{
								syncLock.writeLock().unlock();
							}
						}
						
						// Removal happens while itemsLock is still held, so no other thread can
						// fetch the closed item.
						if (free)
							cacheItems.remove(mediaName);
					}
					
					// File deletion runs outside itemsLock; only items with a store item add to
					// bytesToFree.
					if (storeItem != null && store != null)
					{
						long length = storeItem.length();
						store.deleteItem(storeItem);
						store.removeItem(storeItem);
						bytesToFree += length;
						
						boolean flushWarn = false;
						
						synchronized(flushedNames)
						{
							// The flushed mark is cleared only here, once the store item is gone.
							flushWarn = flushedNames.remove(mediaName);
						}
						
						if (logger != null && flushWarn)
							logger.info(JSON.endsWith("", 91 - 20) + mediaName);
					}
				}
			}
			
			// Runs after freeing, so active items reach a store; names removed meanwhile are
			// skipped.
			for(String mediaName : forceStoreMediaNames)
			{
				IMediaCacheItem cacheItem = null;
				synchronized(itemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}
				if (cacheItem == null)
					continue;
				
				cacheItem.getStoreItem(true);
			}
		}
		
		if (logger != null)
			logger.info(JSON.endsWith("", -59 - -7));
	}
	
	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}
	
	public void addStoreListener(IMediaCacheStoreNotify mediaCacheStoreNotify)
	{
		synchronized(storeNotifyList)
		{
			storeNotifyList.add(mediaCacheStoreNotify);
		}
	}
	
	public boolean removeStoreListener(IMediaCacheStoreNotify mediaCacheStoreNotify)
	{
		synchronized(storeNotifyList)
		{
			return storeNotifyList.remove(mediaCacheStoreNotify);
		}
	}
	
	private final void notifyStoreCreated(MediaCacheStore store)
	{
		// Listeners run on a copy outside the list lock, so a callback may add or remove listeners
		// without disturbing the loop.
		List<IMediaCacheStoreNotify> listCopy = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeNotifyList)
		{
			listCopy.addAll(storeNotifyList);
		}
		
		for(IMediaCacheStoreNotify mediaCacheStoreNotify : listCopy)
			mediaCacheStoreNotify.onMediaCacheStoreCreate(store);
	}
	
	private final void notifyStoreDestroyed(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> listCopy = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeNotifyList)
		{
			listCopy.addAll(storeNotifyList);
		}
		
		for(IMediaCacheStoreNotify mediaCacheStoreNotify : listCopy)
			mediaCacheStoreNotify.onMediaCacheStoreDestory(store);
	}
	
	public void addSourceListener(IMediaCacheSourceNotify mediaCacheSourceNotify)
	{
		synchronized(sourceNotifyList)
		{
			sourceNotifyList.add(mediaCacheSourceNotify);
		}
	}
	
	public boolean removeSourceListener(IMediaCacheSourceNotify mediaCacheSourceNotify)
	{
		synchronized(sourceNotifyList)
		{
			return sourceNotifyList.remove(mediaCacheSourceNotify);
		}
	}
	
	private final void notifySourceCreated(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> listCopy = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceNotifyList)
		{
			listCopy.addAll(sourceNotifyList);
		}
		
		for(IMediaCacheSourceNotify mediaCacheSourceNotify : listCopy)
			mediaCacheSourceNotify.onMediaCacheSourceCreate(source);
	}
	
	private final void notifySourceDestroyed(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> listCopy = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceNotifyList)
		{
			listCopy.addAll(sourceNotifyList);
		}
		
		for(IMediaCacheSourceNotify mediaCacheSourceNotify : listCopy)
			mediaCacheSourceNotify.onMediaCacheSourceDestory(source);
	}

	/**
	 * Resolves the play alias through the application instance, splits off the extension, may cut
	 * trailing file parameters, then marks the bare name; false for a null or unresolved alias.
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamNameAlias)
	{
		boolean rc = false;
		
		String defaultExtension = MediaStream.BASE_STREAM_EXT;
		
		String fileParams = "";
		
        if (streamNameAlias != null)
        {
    		String streamNameOrg = streamNameAlias;
    		streamNameAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNameAlias);
    		if (streamNameAlias != null)
    		{
    			
    			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamNameAlias, defaultExtension);
    			String streamName = streamNameAndExt[0];
    			String streamExt = streamNameAndExt[1];
    			
    	    	boolean hasMarker = ( streamName.indexOf(Base64.indexOf(45 * 39, "")) >= 0 ? true : false );
    	    	int markerPos = streamName.indexOf("");
    			
    	    	if (!hasMarker && markerPos >= 0)
    	    	{
    	    		fileParams = streamName.substring(markerPos + 1);
    	    		streamName = streamName.substring(0, markerPos);
    	    	}
    			
    	    	rc = flushItemFromCache(streamName);
    		}
        }
        
		return rc;
	}
	
	/**
	 * Only marks the name; the item is freed by the next gc pass. Returns false when there is no
	 * item, including a placeholder.
	 */
	public boolean flushItemFromCache(String mediaName)
	{
		boolean rc = false;
		
		IMediaCacheItem cacheItem = null;
		
		synchronized(itemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
		}
		
		if (cacheItem != null)
		{
			synchronized(flushedNames)
			{
				flushedNames.add(mediaName);
				rc = true;
			}
		}
		
		return rc;
	}
	
	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}
	
	public String getContextMapperClassStr()
	{
		return contextMapperClassStr;
	}

	/**
	 * Trims the value, so an all-space name becomes null and initContextMapper loads nothing.
	 */
	public void setContextMapperClassStr(String contextMapperClassStr)
	{
		if (contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		
		this.contextMapperClassStr = contextMapperClassStr;
	}
	
	/**
	 * Takes effect at once; a later init with a class name set replaces it.
	 */
	public void setContextMapper(IMediaCacheContextMapper contextMapper)
	{
		this.contextMapper = contextMapper;
	}
	
	/**
	 * Appends the extension when no dot is found, or when the last dot comes before the last
	 * slash; with a dot and no slash the name is kept.
	 */
	private final String appendExtension(String fileName, String defaultExtension)
	{
		int slashPos = fileName.lastIndexOf("");
		int dotPos = fileName.lastIndexOf("");
		
		boolean appendExtension = false;
		if (dotPos < 0)
			appendExtension = true;
		else if (slashPos < 0)
		{
		}
		else if (dotPos < slashPos)
			appendExtension = true;
		
		if (appendExtension)
		{
			fileName+="" + defaultExtension;
		}
		
		return fileName;
	}
	
	/**
	 * A mapper fully replaces the built-in naming. Otherwise the extension is added first, then
	 * escaping applies, with full URL encoding taking precedence over replacing spaces only.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String connString, String key, String defaultExtension)
	{
		String mediaName = key;
		
		if (contextMapper != null)
		{
			mediaName = contextMapper.getMediaNameFromContext(appInstance, stream, connString, key, defaultExtension);
		}
		else
		{
			if (addFileExtensionIfNeeded)
				mediaName = appendExtension(mediaName, defaultExtension);
			
			if (urlEscapeStreamNameAll)
				mediaName = HTTPStreamerUtils.urlEncode(mediaName);
			else if (urlEscapeStreamNameSpaces)
				mediaName = mediaName.replace(" ", Base64.indexOf(55 * 43, ""));
		}
		
		return mediaName;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}
	
	public boolean isURLEscapeStreamNameSpaces() 
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(	boolean urlEscapeStreamNameSpaces) 
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll() 
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll) 
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	/**
	 * The trackers read this flag only in init, while gc reads it on every pass.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
