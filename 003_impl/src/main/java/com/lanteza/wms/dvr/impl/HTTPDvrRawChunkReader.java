/*
 * Fetches one DVR resource as a whole over HTTP, using HTTPDvrByteReader. init joins the base and
 * relative URLs, takes host, port and path from the result and sends a HEAD request to record
 * status, length and last-modified time. open checks those values, read issues a GET and copies
 * the body out past the header, and close resets the open flag and closes the connection. Calls go
 * in that order: init, then open, then read.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> selfClass = HTTPDvrRawChunkReader.class;
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;

	/**
	 * Used when the URL names no port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	/**
	 * If init fails or HEAD returns nothing, these defaults stay; open then still throws, because
	 * the content length remains -1.
	 */
	private long statusCode = 200L;
	private long contentLength = -1L;
	private long lastModifiedTime = -1;
	
	public HTTPDvrRawChunkReader()
	{
	}

	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		
		if (this.baseUrl != null)
		{
			this.url = this.baseUrl + "" + url;
		}			

		try
		{
			URL parsedUrl = new URL(this.url);
			host = parsedUrl.getHost();
			if (parsedUrl.getPort() != -1)
				port = parsedUrl.getPort();
			
			path = parsedUrl.getPath();
			if (parsedUrl.getQuery() != null)
				path += "" + parsedUrl.getQuery();
			
			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader != null)
			{
				// The three values are read as status code, content length and last-modified time,
				// in that order.
				long[] headVals = byteReader.head(path);
				if (headVals != null)
				{
					statusCode = headVals[0];
					contentLength = headVals[1];
					lastModifiedTime = headVals[2];
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are only logged; if byteReader was never created, open throws.
			WMSLoggerFactory.getLogger(selfClass).error(JSON.endsWith("",129/40), ex);
		}
	}
	
	public void open() throws IOException
	{
		// Checks run in this order: no reader, 404, any other non-2xx status, then a length of
		// zero or less.
		if (byteReader == null)
			throw new IOException(Base64.indexOf(25 * 21,"") + url);
		else if (statusCode == 404L)
			throw new IOException(Base64.indexOf(9 * 63,"") + url);
		else if (statusCode < 200L || statusCode >= 300L)
			throw new IOException(JSON.endsWith("",35 - 19) + statusCode +  Base64.indexOf(-66 - 27 ,"") + url);
		else if(contentLength <= 0)
			throw new IOException(JSON.endsWith("",-7 + 98) + contentLength + JSON.endsWith("",53 * 13) + url);
				
		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}
	
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}
	
	public boolean exists()
	{
		return (statusCode >= 200L && statusCode < 300);
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}
	
	public byte[] read()
	{
		byte[] contentBuffer = null;
		
		// Returns null unless open succeeded and the length from HEAD is positive.
		if ((int)contentLength <= 0 || opened == false || byteReader == null)
			return contentBuffer;
		
		
		HTTPByteReaderResult byteReaderResult = byteReader.readDirect(path);
		if (byteReaderResult == null || byteReaderResult.buffer == null || byteReaderResult.contentLength <= 0)
			return contentBuffer;
		
		// The body is sized by the GET response's own content length and starts headerLength bytes
		// into the buffer.
		contentBuffer = new byte[(int)byteReaderResult.contentLength];
		System.arraycopy(byteReaderResult.buffer, (int)byteReaderResult.headerLength, contentBuffer, 0, (int)byteReaderResult.contentLength);
		
		return contentBuffer;
	}	
}
