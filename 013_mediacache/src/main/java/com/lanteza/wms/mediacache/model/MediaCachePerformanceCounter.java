package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte counters of a media cache or of one of its sources: bytes read from the cache and from
 * the source, and the bytes of reads served from pending writes or the store, or missed (not in
 * the cache, write queue full, store full). Registered as an MBean.
 */
public class MediaCachePerformanceCounter
{
	/**
	 * AtomicLong lets many threads add without a lock. Each getter reads one counter alone, so
	 * reading several gives no consistent snapshot across them.
	 */
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong readSource = new AtomicLong();
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();

	public void incReadCache(long bytes)
	{
		// A negative count lowers the total, as nothing rejects it. Totals wrap past
		// Long.MAX_VALUE without error.
		readCache.addAndGet(bytes);
	}

	public void incReadSource(long bytes)
	{
		readSource.addAndGet(bytes);
	}

	public void incHitPendingWrites(long bytes)
	{
		hitPendingWrites.addAndGet(bytes);
	}

	public void incHitStore(long bytes)
	{
		hitStore.addAndGet(bytes);
	}

	public void incMissNotInCache(long bytes)
	{
		missNotInCache.addAndGet(bytes);
	}

	public void incMissWriteFull(long bytes)
	{
		missWriteFull.addAndGet(bytes);
	}

	public void incMissStoreFull(long bytes)
	{
		missStoreFull.addAndGet(bytes);
	}

	public long getReadCache()
	{
		return readCache.get();
	}

	public long getReadSource()
	{
		return readSource.get();
	}

	public long getHitPendingWrites()
	{
		return hitPendingWrites.get();
	}

	public long getHitStore()
	{
		return hitStore.get();
	}

	public long getMissNotInCache()
	{
		return missNotInCache.get();
	}

	public long getMissWriteFull()
	{
		return missWriteFull.get();
	}

	public long getMissStoreFull()
	{
		return missStoreFull.get();
	}
}
