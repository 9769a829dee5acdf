/*
 * Runs one save on another thread: run passes the stored block pointer to the stored item's
 * saveBlock.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheWriter implements Runnable
{
	private MediaCacheBlockPtr blockPtr = null;
	private IMediaCacheItem item = null;
	
	public MediaCacheWriter(IMediaCacheItem item, MediaCacheBlockPtr blockPtr)
	{
		this.item =item;
		this.blockPtr = blockPtr;
	}

	@Override
	public void run() 
	{
		item.saveBlock(blockPtr);
	}

}
