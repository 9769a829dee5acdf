package com.lanteza.wms.mediacache.model;

/**
 * Base of cache readers: the item read, the read position and an object the item keeps with
 * the reader.
 */
public abstract class MediaCacheReaderBase implements IMediaCacheReader
{
	protected MediaCacheItemBase mediaCacheItem = null;
	protected long pos = 0;
	/**
	 * Held for the item. This class never reads it.
	 */
	protected Object opaqueObject = null;

	public MediaCacheItemBase getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void seek(long pos)
	{
		// Only records the position, with no check against length(). What a read at or past the
		// end returns is up to the subclass.
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}
}
