package com.lanteza.io;

/**
 * The answer to one HTTP request: status, the raw response (header then content), header and
 * content lengths, and the number of retries it took.
 */
public class HTTPByteReaderResult
{
	/**
	 * A result that was never filled in reads as a server error.
	 */
	public int status = 500;
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
	public int retries = 0;
}
