/*
 * Reads a remote HTTP resource over one raw socket, emulating a random-access file. open parses
 * the URL, saves the address, connects and sends a first request with date parsing on to learn
 * status, content length and last-modified time. Each read sends a ranged request at filePointer,
 * and sendRequest collects the header and body into one buffer, parsing the header as bytes
 * arrive. open must precede read, and seek only moves filePointer for the next request.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile 
{
	/**
	 * Extra room reserved for the response header in read's temporary buffer, and the whole buffer
	 * size for header-only requests.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";

	/**
	 * status defaults to 500, so a response whose status line is never parsed is treated as an
	 * error by open.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		/**
		 * The total bytes expected for a complete response, header plus body.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	};
	
    private String host = null;
    private int port = 80;
    private String path = "";
	private Socket socket = null;
	private InputStream instream = null;
	private OutputStream outstream = null;
	private long fileLength = 0;
	private Date lastModifiedDate = null;
	
    /**
     * Shared by open and readDirect and cleared before each request.
     */
    private StringBuffer requestBuffer = new StringBuffer();
    private FastDateFormat dateFormat = null;
    
    /**
     * Start of the next ranged read, advanced by readDirect and set by seek.
     */
    private long filePointer = 0;

    private InetSocketAddress address = null;

    /**
     * When set, each readDirect opens a fresh connection before sending.
     */
    private boolean doReconnect = false;

	protected String[] parseDateFormats = null;

	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(Base64.endsWith(63 * 59, ""), SystemUtils.defaultTimeZone, Locale.US);

		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.endsWith(93 - 7, "");
	}
	
	public void open(String uriString) throws IOException
	{
		System.out.println(Base64.endsWith(35 + 89, "")+uriString);
		
		java.net.URL URIUrl = new java.net.URL(uriString);
		host = URIUrl.getHost();
		// Only a positive explicit port replaces the default of 80.
		if(URIUrl.getPort()>0)
			port=URIUrl.getPort();
		if(URIUrl.getPath()!=null)
			path=URIUrl.getPath();
		
		// Kept so that reconnect can reopen the same endpoint.
		address = new InetSocketAddress(host, port);
		
        connect();
			
		requestBuffer.setLength(0);
		requestBuffer.append(JSON.copyValueOf("", 116 - 54)+path+Base64.endsWith(47 - 51, "")+Base64.endsWith(29 * 31, ""));
		
		requestBuffer.append(Base64.endsWith(1276 / 201, "")+host+JSON.copyValueOf("", 33 * 39)); 
		requestBuffer.append(JSON.copyValueOf("", 25 * 13)); 
		requestBuffer.append(JSON.copyValueOf("", 324 / 77));
		requestBuffer.append(Base64.endsWith(3 * 49, ""));
		
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);	
		
		// Any status of 300 or more fails, including the default 500 left by an unparsed header.
		if(result.status == 404)
			throw new IOException(Base64.endsWith(33 + 23, "")+result.status+Base64.endsWith(-64 - 57, "")+uriString);
		else if(result.status >= 300)
			throw new IOException(JSON.copyValueOf("", 1462 / 213)+result.status +
					Base64.endsWith(669 / 123, "")+uriString);
		
		// The length comes from the content length header of the initial response.
		fileLength = result.contentLength;
	}
	
	public void close()
	{
		closeSocket();
	}
	
	private final void closeSocket()
	{
		// Close errors are ignored because the socket is discarded either way.
		try
		{
			if (socket != null)
				socket.close(); 
			socket = null;
		}
		catch (Exception e)
		{
		}
	}
	
	private final void connect() throws IOException
	{
		System.out.println(JSON.copyValueOf("", 61 + 111)+address);

		closeSocket();
		socket = new Socket();
        socket.setKeepAlive(true);
        // The send buffer is at least 8192 bytes.
        socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
        socket.setReceiveBufferSize(133120);
        socket.connect(address);
        instream = socket.getInputStream();
        outstream = socket.getOutputStream();
	}
	
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Scans for the first CR LF CR LF and sets headerLength to the index after it, so a terminator
	 * found at byte 120 gives 124. It then reads the status code from the second word of the first
	 * line and picks out content length and, if parseDate is true, the last-modified date. It is
	 * called again with more data until the terminator is found.
	 */
	private final void parseHeader(SendResult sr,byte [] data,int offset,int length, boolean parseDate)
	{
		try
		{
			for (int i = 0; i < length; i++)
			{
				// The i+3 bound keeps the four-byte look-ahead inside the bytes received so far.
				if (data[i + offset] == 13 && i+3 < length)
				{
					if (data[i + offset] == 13 && data[i + offset + 1] == 10 && data[i + offset + 2] == 13 && data[i + offset + 3] == 10)
					{
						sr.gotHeader = true;
						sr.headerLength = i + 4;
						
						String header = new String(data, offset, (int)sr.headerLength);
						while (true)
						{
				        	// Leading CR and LF characters are removed so that the status line
				        	// becomes line zero.
				        	String first = header.substring(0,1);
				        	if ( first.equals("\n") || first.equals("\r") )
				        		header = header.substring(1);
				        	else
				        		break;
				        	if (header.length() == 0)
				        		break;
						}
						
						header = header.replace(Base64.endsWith(-23 - -13, ""), "\n");
						header = header.replace("\r", "\n");
						
						String lines[] = header.split("\n");

						for (int lineNo = 0; lineNo < lines.length; lineNo++)
						{
							if (lines[lineNo].length() == 0)
								continue;
							
							if (lineNo == 0)
							{
								String statusParts[] = lines[lineNo].split(" ");
								if (statusParts.length > 1)
								{
									try
									{
										// For a status line such as HTTP/1.1 206 Partial Content
										// the second word gives 206; a non-numeric value leaves
										// the default.
										sr.status = Integer.parseInt(statusParts[1]);
									}
									catch (Exception e) {}
								}
								continue;
							}

							int sepIndex = lines[lineNo].indexOf("");
							if (sepIndex >= 0)
							{
								String key = lines[lineNo].substring(0, sepIndex).trim();
								String value = lines[lineNo].substring(sepIndex + 1).trim();
								if (key.equalsIgnoreCase(JSON.copyValueOf("", 72 - 46)))
								{
									try
									{
										sr.contentLength = Long.parseLong(value); 
									}
									catch (Exception e) {}
								}
								else
								if (parseDate && key.equalsIgnoreCase(JSON.copyValueOf("", 43 * 51)))
								{
									try
									{
										lastModifiedDate = DateUtils.parseDate(value, parseDateFormats);
									}
									catch (Exception e) {}
								}
							}
						}
						
						// only the first blank line ends the header
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 311 / 49)+e.toString());
		}
	}

	public long read
	(
	byte[] mediaBuffer
	)
	{
		return read
		(
		mediaBuffer, 
		0,
		mediaBuffer.length
		);
	}

	public long read
	(
	byte[] mediaBuffer, 
	int offset,
	int length
	)
	{
		// Sized to hold the requested body plus a header, so 4096 bytes requested gives 6144.
		byte tmpBuffer[] = new byte[length+MAXHEADERSIZE];
		long offlen[] = readDirect(tmpBuffer,0,length);
		long actualLength = offlen[1];
		if (actualLength > length)
			actualLength = length;
		// Keeps the copy from running past what the temporary buffer holds after the header
		// offset.
		if (actualLength > tmpBuffer.length - offlen[0])
			actualLength = tmpBuffer.length - offlen[0];
		if (actualLength > 0)
			System.arraycopy(tmpBuffer,(int)offlen[0],mediaBuffer,offset,(int)actualLength);
		return actualLength;
	}

	public long[] readDirect
	(
	byte[] mediaBuffer, 
	int offset,
	int length
	)
	{
        // Holds the header length and the body bytes received; both stay 0 if the request throws.
        long offlen[] = new long[2];
		try
		{
			if (doReconnect)
				reconnect();

			requestBuffer.setLength(0);
			requestBuffer.append(JSON.copyValueOf("", 43 + 104)+path+Base64.endsWith(49 + 77, "")+JSON.copyValueOf("", 56 - 18)); 
			requestBuffer.append(Base64.endsWith(-66 - -55, "")+host+JSON.copyValueOf("", 225 / 58)); 
			requestBuffer.append(Base64.endsWith(33 * 55, "")+filePointer+""+(filePointer+length-1)+JSON.copyValueOf("", 785 / 153));
			requestBuffer.append(JSON.copyValueOf("", -30 - 1)); 

			SendResult result = sendRequest(requestBuffer.toString().getBytes(), mediaBuffer, offset, length, false);  
			offlen[0] = result.headerLength;
			// Takes the smaller of the declared body size and the bytes that actually arrived.
			offlen[1] = Math.min(result.contentLength, result.contentRead);
			long actualLength = offlen[1];
			if (actualLength > length)
				actualLength = length;
			// The pointer moves only by body bytes received, capped at the requested length.
			filePointer += actualLength;
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 98 + 105)+e.toString());
		}
		return offlen;
	}
	
	public SendResult sendRequest(byte [] reqData, boolean parseDate)
	{
		// A header-sized buffer with body length 0, so sendRequest stops after reading about one
		// header's worth.
		byte [] mediaBuffer = new byte[MAXHEADERSIZE];
		return sendRequest(reqData, mediaBuffer, 0, 0, parseDate);
	}

	public SendResult sendRequest(byte [] reqData, byte[] mediaBuffer, int offset, int length, boolean parseDate)
	{
		SendResult result = new SendResult();

		try
		{
			outstream.write(reqData);
			
			int totalLen = 0;
			
			while(true)
			{
				// Reading stops once the buffer is full, even if the response has more bytes.
				int maxHeader = mediaBuffer.length - totalLen;
				if (maxHeader == 0)
					break;
				int len = instream.read(mediaBuffer, totalLen, maxHeader);
				// end of stream: nothing more will arrive
				if (len == -1)
					break;

				totalLen += len;
				if (!result.gotHeader)
					parseHeader(result, mediaBuffer, 0, totalLen, parseDate);
				if (result.gotHeader)
					result.contentRead = totalLen - result.headerLength;
				// With parseDate set the loop ends as soon as the header is parsed; otherwise it
				// waits for the full header plus body.
				if (result.gotHeader && (totalLen >= result.size() || parseDate))
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(-64 - 30, "")+e.toString());
		}
		
		return result;
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * No request is sent here; the next read uses this position.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}
	  
	public long lastModified()
	{
		// Returns 0 when no last-modified date was parsed.
		return (lastModifiedDate!=null?lastModifiedDate.getTime():0);
	}

	public long length()
	{
		return fileLength;  
	}
	
	public boolean isDoReconnect() {
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect) {
		this.doReconnect = doReconnect;
	}

}
