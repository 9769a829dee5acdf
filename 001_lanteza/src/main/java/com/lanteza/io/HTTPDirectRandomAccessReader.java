/*
 * Reads a remote HTTP resource as a random-access source for a media stream. init builds the URL
 * from the stream name, an optional extension and an optional prefix from the media reader
 * properties, then splits it into host, port and path. It issues one HEAD request through an
 * HTTPByteReader to record status, length and last-modified time. open checks those values, and
 * each read then issues one ranged request at the inherited position pos and advances it by the
 * bytes copied.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
    private String urlPrefix = null;
    private String url = null;
	private HTTPByteReader byteReader = null;
	/**
	 * Used when the URL carries no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;

    private boolean opened = false;
    /**
     * Starts at 200 and keeps that value when head returns null; open then fails through the
     * contentLength check.
     */
    private long httpStatus = 200;
    /**
     * Stays -1 until a successful HEAD, and any value of zero or less makes open throw.
     */
    private long contentLength = -1;
    private long lastModifiedTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String prefix, String name, String extension)
	{
		super.init(appInstance, stream, prefix, name, extension);
		
		WMSProperties mediaReaderProperties = appInstance.getMediaReaderProperties();
		if (mediaReaderProperties != null)
		{
		    // An empty prefix property counts as no prefix.
		    urlPrefix = mediaReaderProperties.getPropertyStr(Base64.endsWith(42 - -51, ""), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}

		
		int extDot = name.lastIndexOf(""); 
		int extSlash = name.lastIndexOf("");
		boolean addExt = false;
		
		// The extension is appended when the name has no separator or when the last dot comes
		// after that separator.
		if (extSlash < 0)
			addExt = true;
		else if (extDot >= 0 && extSlash < extDot)
				addExt = true;

		if (addExt)
			url=name + ""+extension;
		else
			url=name;

		if (urlPrefix != null)
			url = urlPrefix + "" + url;

		try
		{
            // A malformed URL throws here and is logged below, leaving byteReader null so that
            // open reports the failure.
            URL URIUrl = new URL(url);
			if (URIUrl != null)
			{
				host = URIUrl.getHost();
				if(URIUrl.getPort()!=-1)
					port=URIUrl.getPort();
				path=URIUrl.getPath();
				// The query string is appended to the path so that it is sent on each HEAD and
				// ranged read.
				if(URIUrl.getQuery()!=null)
					path+=""+URIUrl.getQuery();
				byteReader = new HTTPByteReader(host,port);
				if (byteReader != null)
				{
				    long headVals[] = byteReader.head(path);
				    if (headVals != null)
				    {
				        // head returns its values as an array of status, content length and
				        // last-modified time.
				        httpStatus = headVals[0];
				        contentLength = headVals[1];
				        lastModifiedTime = headVals[2];
				    }
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.endsWith(13 - -55, ""), e);
		}
	}

	@Override
	public void open() throws IOException
	{
	    // Checks run in order: no reader, then 404, then any other non-2xx status, then a
	    // non-positive length.
	    if (byteReader == null)
            throw new IOException(JSON.copyValueOf("", 734 / 188)+url);
        else if (httpStatus == 404)
			throw new IOException(JSON.copyValueOf("", 53 - -49)+url);
        else if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(JSON.copyValueOf("", 531 / 91)+httpStatus +
					Base64.endsWith(-23 - -64, "")+url);
        else if (contentLength <= 0)
			throw new IOException(Base64.endsWith(28 - 33, "")+contentLength +                     
                    JSON.copyValueOf("", 40 + 26)+url);
	    
	    opened = true;
	}

	@Override
	public boolean isOpen()
	{
		return opened; 
	}

	@Override
	public void close() throws IOException
	{
	    // Marked closed first, so read returns 0 even if closing the reader throws.
	    opened = false;
	    if (byteReader != null)
	        byteReader.close();
	}

    @Override
    public boolean exists()
    {
        // Reflects only the HEAD status from init, not any later read.
        return httpStatus >= 200 && httpStatus < 300;
    }

	@Override
	public long lastModified()
	{
	    return lastModifiedTime;
	}

	@Override
	public long length()
	{
	    return contentLength;
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
	{
	    int totalLen = 0; 
	    
        if (!opened || byteReader == null)
            return totalLen;
	    
		// Clamps at end of file: length 1000, pos 900 and a request of 200 gives 100.
		if (pos + length > contentLength)
		    length = (int)(contentLength - pos);
		
		if (length <= 0)
			return 0;
		
		HTTPByteReaderResult httpResult = byteReader.read(path, pos, length);
		if (httpResult != null && httpResult.buffer != null && httpResult.contentLength> 0)
		{
			// The copy is limited by the reported body size, the bytes actually past the header,
			// and the room left in the caller's buffer.
			long copyLength = Math.min(httpResult.contentLength, (long)length);
			copyLength = Math.min(copyLength, (long)httpResult.buffer.length - httpResult.headerLength);
			copyLength = Math.min(copyLength, (long)buffer.length - offset);
			if (httpResult.headerLength < 0 || offset < 0 || copyLength <= 0)
				return totalLen;
	        // The response buffer starts with the HTTP header, so copying begins at headerLength.
	        System.arraycopy(httpResult.buffer, (int)httpResult.headerLength, buffer, offset, (int)copyLength);
	        totalLen += (int)copyLength;
			// The position moves by the bytes actually copied, so a short response leads the next
			// read to re-request the rest.
			pos += totalLen;
		}
		return totalLen;
	}

}
