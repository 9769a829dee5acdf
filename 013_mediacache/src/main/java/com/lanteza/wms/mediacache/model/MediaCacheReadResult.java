package com.lanteza.wms.mediacache.model;

/**
 * Bytes read from a cache item's source: buffer, offset and length.
 */
public class MediaCacheReadResult
{
	public byte[] buffer = null;
	/**
	 * The bytes are buffer[offset] to buffer[offset + len - 1]. For example, offset 10 and len 5
	 * cover indexes 10 to 14.
	 */
	public long offset = 0;
	public long len = 0;
}
