package com.lanteza.wms.mediacache.model;

/**
 * Runs a cache item's pending read ahead on the media cache's read ahead pool.
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem item = null;

	public MediaCacheReadAhead(IMediaCacheItem item)
	{
		this.item = item;
	}

	public void run()
	{
		// Items that are not a MediaCacheItemBase, including a null item, make the task do
		// nothing.
		if (item instanceof MediaCacheItemBase)
			((MediaCacheItemBase)item).readAhead();
	}
}
