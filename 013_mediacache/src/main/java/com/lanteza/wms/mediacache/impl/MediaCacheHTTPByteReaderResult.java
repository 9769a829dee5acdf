package com.lanteza.wms.mediacache.impl;

/**
 * The answer to one request of a media cache HTTP reader: status, raw response (header then
 * content), lengths, last modified time, the content range returned (roffset, rlen), the retries
 * it took and the time it took in milliseconds.
 */
public class MediaCacheHTTPByteReaderResult
{
	/**
	 * Starts at 500 so a result that was never filled in reads as a server error, not as success.
	 */
	public int status = 500;
	/**
	 * Content follows the header, so it starts at buffer[headerLength]. For example, with a
	 * 300-byte header the content begins at index 300.
	 */
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
	public long lastModified = 0;
	public long roffset = 0;
	public long rlen = 0;
	public int tries = 0;
	public long elapseTime = 0;
}
