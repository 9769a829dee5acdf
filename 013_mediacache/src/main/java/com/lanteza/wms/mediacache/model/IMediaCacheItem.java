/*
 * Declares the contract of a cached media item. It ties the source the item reads from to a store
 * item that keeps its blocks, and adds a read-write lock, a lock count, time-to-live bounds and
 * reads that carry a MediaCacheReadContext naming the reader.
 */
package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * One media item in the cache: its source, its blocks in the store and its lifetime.
 */
public interface IMediaCacheItem
{
	public boolean init(String name, IMediaCacheStoreItem storeItem);

	public String getMediaName();

	public IMediaCacheSource getMediaCacheSource();

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);

	public IMediaCacheStoreItem getStoreItem();

	/**
	 * The boolean lets a caller choose whether the store item's media is set up.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean initMedia);

	public MediaCacheItemInfo getInfo();

	public WMSReadWriteLock getSyncLock();

	public int lock();

	public int unlock();

	public boolean exists();

	public long length();

	public void setLength(long length);

	public void setLastModified(long lastModified);

	public void setMinTimeToLive(long minTimeToLive);

	public void setMaxTimeToLive(long maxTimeToLive);

	public long blockSize();

	public long getBlockSize();

	public long getBlockCount();

	/**
	 * Takes a read position and a percentage; the class doc of MediaCacheReadAhead says it runs an
	 * item's pending read ahead.
	 */
	public boolean isReadAheadTrigger(long position, int readAheadTriggerPercentage);

	/**
	 * Positions, buffer offset and length are all long, and so is the returned count.
	 */
	public long read(MediaCacheReadContext context, long readPos, byte[] buf, long off, long len);

	public void saveBlock(MediaCacheBlockPtr ptr);

	public void close();
}
