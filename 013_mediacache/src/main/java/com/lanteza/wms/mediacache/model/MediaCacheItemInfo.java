/*
 * Carries a copy of a cache item's state as plain fields with getters and setters. It holds no
 * reference to the item, so calling a setter changes only this copy and never the item.
 */
package com.lanteza.wms.mediacache.model;

/**
 * A snapshot of a cache item's state (MediaCacheItemBase.getInfo).
 */
public class MediaCacheItemInfo
{
	/**
	 * Both flags start false, so an info never filled reports an item that is inactive and not in
	 * the store.
	 */
	private boolean active = false;
	private boolean inStore = false;
	private long length = 0;
	private long lastRelease = 0;
	/**
	 * readerSize is an int, while pendingWriteCount below is a long.
	 */
	private int readerSize = 0;
	private long pendingWriteCount = 0;
	/**
	 * Unlike the pending write count, this is an int.
	 */
	private int pendingReadAheadCount = 0;
	/**
	 * Both time-to-live values start at 0 until set; the setters accept any long.
	 */
	private long minTimeToLive = 0;
	private long maxTimeToLive = 0;

	/**
	 * These accessors neither lock nor validate, and a value is only as current as the moment it
	 * was copied.
	 */
	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isInStore()
	{
		return inStore;
	}

	public void setInStore(boolean inStore)
	{
		this.inStore = inStore;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getLastRelease()
	{
		return lastRelease;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public int getReaderSize()
	{
		return readerSize;
	}

	public void setReaderSize(int readerSize)
	{
		this.readerSize = readerSize;
	}

	public long getPendingWriteCount()
	{
		return pendingWriteCount;
	}

	public void setPendingWriteCount(long pendingWriteCount)
	{
		this.pendingWriteCount = pendingWriteCount;
	}

	public int getPendingReadAheadCount()
	{
		return pendingReadAheadCount;
	}

	public void setPendingReadAheadCount(int pendingReadAheadCount)
	{
		this.pendingReadAheadCount = pendingReadAheadCount;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
}
