/*
 * Declares a cache source: its names and classes, source path, default block size, time-to-live
 * bounds, read-ahead and pass-through switches, and the calls that create or reload cache items.
 * MediaCacheSources returns the first source, in add order, whose canHandle accepts a media name.
 * Which source serves an item therefore depends on canHandle and on the order sources were added.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A place cached media comes from (a file system path or an HTTP origin), with the settings its
 * items use.
 */
public interface IMediaCacheSource
{
	/**
	 * Each source returns its own counter; the counter class also serves the whole cache.
	 */
	public MediaCachePerformanceCounter getPerformanceCount();

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public String getBaseClass();

	public void setBaseClass(String baseClass);

	public String getSourcePath();

	public void setSourcePath(String sourcePath);

	public int getDefaultBlockSize();

	public void setDefaultBlockSize(int defaultBlockSize);

	public WMSProperties getProperties();

	public void setProperties(WMSProperties properties);

	public String getReaderClass();

	public void setReaderClass(String readerClass);

	public MediaCache getMediaCache();

	public void setMediaCache(MediaCache mediaCache);

	public long getMinTimeToLive();

	public void setMinTimeToLive(long minTimeToLive);

	public long getMaxTimeToLive();

	public void setMaxTimeToLive(long maxTimeToLive);

	public boolean canHandle(String name);

	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem storeItem);

	/**
	 * This overload also passes the item's length and last modified time to the source.
	 */
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem storeItem, long itemLength, long lastModified);

	/**
	 * Takes a uri, whereas both loadCacheItem forms take a media name and an existing store item.
	 */
	public IMediaCacheItem newCacheItem(String uri);

	public boolean isReadAhead();

	public void setReadAhead(boolean readAhead);

	public int getReadAheadThreshold();

	public void setReadAheadThreshold(int readAheadThreshold);

	public boolean isPassThru();

	public void setPassThru(boolean passThru);
}
