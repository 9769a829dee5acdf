package com.lanteza.wms.mediacache.model;

/**
 * Reads one cached media item, from the cache store or through to its source.
 */
public interface IMediaCacheReader
{
	public void open();

	public void close();

	public long length();

	public long lastModified();

	public void seek(long pos);

	public long getFilePointer();

	public int read(byte[] buf, int off, int len);

	public MediaCacheItemBase getMediaCacheItem();

	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem);

	/**
	 * The reader only holds this object for the item and does not use it itself.
	 */
	public Object getOpaqueObject();

	public void setOpaqueObject(Object opaqueObject);
}
