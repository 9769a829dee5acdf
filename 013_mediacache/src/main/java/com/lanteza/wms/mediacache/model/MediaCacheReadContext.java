package com.lanteza.wms.mediacache.model;

/**
 * The reader a cache item reads its source for.
 */
public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		// Fixed at construction, since there is no setter.
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
