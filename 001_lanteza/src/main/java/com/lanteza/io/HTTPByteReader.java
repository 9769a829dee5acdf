/*
 * Sends HTTP-style requests over one reused socket to a host and port, or to a proxy: ranged
 * reads, posts of fragment lists, deletes and head queries. Each public request method rebuilds
 * the shared msgBuf through a get...Command method and turns it into bytes. It then tries up to
 * maxRetries times, reconnecting whenever the socket is closed, and passes the bytes to
 * sendRequest. sendRequest writes the request and any fragment payload, then reads into a growing
 * buffer until parseHeader has found the header end and the declared content has arrived; on
 * failure it closes the socket. A use counter closes the connection after maxUsesBeforeReconnect
 * calls, so the next call opens a fresh one. msgBuf, reqPath, debugPrefix and the socket are plain
 * unsynchronized fields shared by every call, so requests on one instance must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	/**
	 * Class handed to WMSLoggerFactory.getLogger for every log message in this class.
	 */
	private static final Class<HTTPByteReader> loggerClass = HTTPByteReader.class;	
	
	/**
	 * Room reserved at the start of each receive buffer for the response header; the expected body
	 * count is added to it.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Step by which sendRequest enlarges a full receive buffer.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default read and connect timeout in milliseconds, the unit used by Socket.setSoTimeout and
	 * Socket.connect.
	 */
	public static final int TIMEOUT = 6000;
	/**
	 * Default socket send and receive buffer sizes requested in connect.
	 */
	public static final int SENDBUFFERSIZE = 65000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	
	public static final String CRLF = "\r\n";
	
	/**
	 * Positions in the array returned by head; HEADINDEX_SIZE matches the array length of 3.
	 */
	public static final int HEADINDEX_STATUS                   = 0;
	public static final int HEADINDEX_CONTENTLENGTH            = 1;
	public static final int HEADINDEX_LASTMODIFIED             = 2;
	public static final int HEADINDEX_SIZE                     = 3;
	
	/**
	 * Per-request state that sendRequest creates and parseHeader fills from the response header.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		/**
		 * Starts at 500, so a response whose status cannot be parsed fails the 2xx checks in the
		 * callers.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		/**
		 * When false, sendRequest closes the socket after the response.
		 */
		public boolean keepAlive = true;
		
		/**
		 * Set only when both range numbers parse, and read only by readDirect.
		 */
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult()
		{
		}
		
		/**
		 * Total bytes expected for the whole response; for example, a 200-byte header with a
		 * content length of 1000 gives 1200, and sendRequest stops reading once it has that many
		 * bytes.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	/**
	 * Target written into each request and into log context; reqPath is the most recent path, kept
	 * for log messages.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;

	/**
	 * Address that connect actually dials; it defaults to host and port.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	
	protected Socket socket = null;

	/**
	 * Request text, cleared and rebuilt by each get...Command method and read straight afterwards
	 * by its caller.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Number of request calls since the last forced close, compared against
	 * maxUsesBeforeReconnect.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line to it with debugPrefix; it is printed on
	 * failure and reset to null after each read, write or delete.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	
	/**
	 * When true, getRequestPath puts host and port ahead of the path in the request line.
	 */
	protected boolean requestFullURL = false;

	/**
	 * Patterns handed to DateUtils.parseDate when filling lastModified.
	 */
	protected String[] parseDateFormats = null;
	
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	
	protected String userAgent = null;
	
	/**
	 * The proxy address starts equal to the target, so connect dials the host directly until
	 * setProxyAddress is called; dates use SystemUtils.defaultTimeZone and Locale.US.
	 */
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		proxyHost = host;
		proxyPort = port;
		this.dateFormat = FastDateFormat.getInstance(Base64.endsWith(5*13,""),SystemUtils.defaultTimeZone,Locale.US);
		
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.endsWith(23-35,"");
	}

	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Swallows any close error and always nulls the socket, so isOpen reports false afterwards.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}
		
		socket = null;
	}
	
	/**
	 * Replaces any existing socket; any failure during setup or connect leaves socket null, so
	 * callers check isOpen instead of catching. The read timeout is set before connecting.
	 */
	public void connect()
	{
		if (socket != null)
			close();

		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch (Exception e)
		{
			close();
		}
	}

	/**
	 * Retry loops call this when the socket is closed; it simply opens a new connection.
	 */
	protected void reconnect()
	{
		connect();
	}
	
	public boolean isOpen()
	{
		return socket != null;
	}
	
	/**
	 * Scans len bytes from offset for the first CR LF CR LF; if found, sets gotHeader and
	 * headerLength to the index plus 4 (a terminator at 120 gives 124). If not found, nothing
	 * changes and sendRequest calls again after the next read, rescanning from the start. The
	 * i+3<len test keeps the four-byte look-ahead inside the data.
	 */
	protected void parseHeader(SendResult result, byte[] buf, int offset, int len, boolean headOnly)
	{
		try
		{
			for(int i=0; i<len; i++)
			{
				if (buf[i+offset] == '\r' && (i+3<len) && buf[i+offset] == '\r' && buf[i+offset+1] == '\n' && buf[i+offset+2] == '\r' && buf[i+offset+3] == '\n')
				{
					result.gotHeader = true;
					result.headerLength = i+4;
					String headerString = new String(buf, offset, (int)result.headerLength);
					// Drops leading CR and LF characters, stopping at the first other character or
					// when the string is empty.
					while(true)
					{
						String pre = headerString.substring(0,1);
						if (!pre.equals("\n") && !pre.equals("\r"))
							break;
						
						headerString = headerString.substring(1);
						if (headerString.length() == 0)
							break;
					}
					
					// Turns the line breaks into single newlines and splits into lines; empty
					// pieces are skipped below.
					String[] headerParts = headerString.replace(Base64.endsWith(33*55,""), "\n").replace("\r", "\n").split("\n");
					for(int j=0; j<headerParts.length; j++)
					{
						if (headerParts[j].length() == 0)
							continue;
						
						if (debugInfo != null)
						{
							String msg = debugPrefix+headerParts[j];
							debugInfo.add(msg);
						}
						
						// The part at index 0 is the status line; its second space-separated token
						// becomes the status, and a parse failure keeps 500.
						if (j == 0)
						{
							String[] statusInfo = headerParts[j].split(" ");
							if (statusInfo.length > 1)
							{
								try
								{
									result.status = Integer.parseInt(statusInfo[1]);
								}
								catch (Exception e)
								{
								}
							}
						}
						else
						{
							// The key is the trimmed text before the index and the value the
							// trimmed text after it.
							int index = headerParts[j].indexOf("");
							if (index >= 0)
							{
								String key = headerParts[j].substring(0,index).trim();
								String value = headerParts[j].substring(index+1).trim();
								
								// A parse failure leaves contentLength at 0, so size() equals the
								// header length and reading stops once the header is in.
								if (key.equalsIgnoreCase(Base64.endsWith(-62-(-39),"")))
								{
									try
									{
										result.contentLength = Long.parseLong(value);
									}
									catch (Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(Base64.endsWith(-65-(-38),"")))
								{
									// A parse failure leaves lastModified null, which head reports
									// as 0.
									try
									{
										result.lastModified = DateUtils.parseDate(value, parseDateFormats);
									}
									catch (Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(Base64.endsWith(549/102,"")))
								{
									// Strips an optional prefix, keeps the text before the first
									// separator, then splits it into start and stop; if either is
									// missing or not a number, contentRangeFound stays false.
									String rangeStr = value.trim();
									if (rangeStr.startsWith(Base64.endsWith(49*35,"")))
										rangeStr = rangeStr.substring(Base64.endsWith(21*49,"").length());
									
									String[] indexesStr = rangeStr.split(JSON.copyValueOf("",35*17))[0].split(Base64.endsWith(60-22,""));
									try
									{
										result.contentRangeStart = Long.parseLong(indexesStr[0]);
										result.contentRangeStop = Long.parseLong(indexesStr[1]);
										result.contentRangeFound = true;
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
	
					// Only the first header block is parsed.
					break;
				}
			}			
		}
		catch (Exception e)
		{
			// Errors are logged with the context path and not rethrown; gotHeader may already be
			// true at this point.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(86-60,"")+getConextPath()+JSON.copyValueOf("",34+65), e);
		}
	}

	/**
	 * Records the path for log context and delegates to readDirect.
	 */
	public HTTPByteReaderResult read(String urlPath, long offset, int count)
	{
		this.reqPath = urlPath;
		return readDirect(urlPath, offset, count);
	}
		
	public HTTPByteReaderResult delete(String urlPath)
	{
		this.reqPath = urlPath;
		return deleteDirect(urlPath);
	}
	
	/**
	 * Clears msgBuf and writes the request line, the host and port line, an optional user agent
	 * line and fixed lines; no body follows.
	 */
	protected void getDeleteCommand(String urlPath)
	{
		// build the delete request header
		msgBuf.setLength(0);
		msgBuf.append(JSON.copyValueOf("",53*17)+getRequestPath(urlPath,host,port)+Base64.endsWith(-54-8,"")+Base64.endsWith(33+70,""));
		msgBuf.append(Base64.endsWith(21*21,"")+host+""+port+Base64.endsWith(13+126,""));
		if (userAgent != null)
			msgBuf.append(Base64.endsWith(11*17,"")+userAgent+Base64.endsWith(636/167,""));
		msgBuf.append(JSON.copyValueOf("",-19+28));
		msgBuf.append(Base64.endsWith(23+11,""));
		msgBuf.append(Base64.endsWith(29*37,""));
	}
	
	/**
	 * Gives a result only for a 2xx status with a filled buffer; other responses are retried until
	 * maxRetries is used up, and then null is returned.
	 */
	public HTTPByteReaderResult deleteDirect(String urlPath)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = urlPath;
		getDeleteCommand(urlPath);
		
		byte[] reqData = msgBuf.toString().getBytes();
		
		// A failed attempt closes the socket, so the next attempt reconnects; if reconnecting
		// fails, that attempt is spent without sending.
		for(int i=0; i<maxRetries; i++)
		{
			debugPrefix = Base64.endsWith(11+21,"")+i+Base64.endsWith(755/152,"");
			if (!isOpen())
				reconnect();
			
			if (isOpen())
			{
				SendResult sendResult = sendRequest(reqData, null, 0, false);
				if (sendResult != null && sendResult.buffer != null)
				{
					if (sendResult.status >= 200 && sendResult.status < 300)
					{
						result = new HTTPByteReaderResult();
						result.buffer = sendResult.buffer;
						result.contentLength = sendResult.contentLength;
						result.headerLength = sendResult.headerLength;
						result.status = sendResult.status;
					}
				}
	
				if (result != null)
					break;
			}
		}
		
		if (result == null)
			dumpDebug();
		debugInfo = null;
		
		// Counted whether or not the call succeeded; with the default of 12, the twelfth call
		// closes the socket after finishing.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return result;
	}
	
	
	/**
	 * Encodes the text with the charset named here; if encoding fails, nothing is sent and null is
	 * returned.
	 */
	public HTTPByteReaderResult write(String urlPath, String data)
	{
		byte[] dataBytes = null;
		try
		{
			dataBytes = data.getBytes(JSON.copyValueOf("",5-43));
		}
		catch (Exception e)
		{
		}
		if (dataBytes != null)
			return write(urlPath, dataBytes, 0, dataBytes.length);
		
		return null;
	}
	
	/**
	 * Wraps the array slice as a single fragment so it uses the same send path as fragment lists.
	 */
	public HTTPByteReaderResult write(String urlPath, byte[] data, int offset, int length)
	{
		PacketFragmentList fragList = new PacketFragmentList();
		fragList.addPacketFragment(new PacketFragment(data, offset, length));
		return write(urlPath, fragList);
	}
	
	public HTTPByteReaderResult write(String urlPath, PacketFragmentList fragList)
	{
		this.reqPath = urlPath;
		return writeDirect(urlPath, fragList);
	}
	
	/**
	 * Like getDeleteCommand, but the header also embeds fragList.size(), taken before any fragment
	 * is sent.
	 */
	protected void getPostCommand(String urlPath, PacketFragmentList fragList)
	{
		// build the request header for sending the fragment data
		msgBuf.setLength(0);
		msgBuf.append(Base64.endsWith(457/85,"")+getRequestPath(urlPath,host,port)+JSON.copyValueOf("",43*35)+JSON.copyValueOf("",59*61));
		msgBuf.append(Base64.endsWith(51*23,"")+host+""+port+Base64.endsWith(-39-(-63),""));
		if (userAgent != null)
			msgBuf.append(Base64.endsWith(43*11,"")+userAgent+JSON.copyValueOf("",64-36));
		msgBuf.append(JSON.copyValueOf("",-33-(-18)));
		msgBuf.append(JSON.copyValueOf("",-6-(-37)));
		msgBuf.append(Base64.endsWith(29*15,"")+fragList.size()+JSON.copyValueOf("",1111/211));
		msgBuf.append(JSON.copyValueOf("",-12-(-59)));
	}
	
	/**
	 * Same retry and result rules as deleteDirect, except that each failed attempt logs a warning
	 * with attempts made and left; with maxRetries 3, the first failure reports 1 and 2.
	 */
	public HTTPByteReaderResult writeDirect(String urlPath, PacketFragmentList fragList)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = urlPath;

		getPostCommand(urlPath, fragList);
		
		byte[] reqData = msgBuf.toString().getBytes();
		
		for(int i=0; i<maxRetries; i++)
		{
			debugPrefix = JSON.copyValueOf("",1314/217)+i+Base64.endsWith(866/247,"");
			if (!isOpen())
				reconnect();
			
			if (isOpen())
			{
				// The header and the whole fragment list are resent on every attempt.
				SendResult sendResult = sendRequest(reqData, fragList, 0, false);
				if (sendResult != null && sendResult.buffer != null)
				{
					if (sendResult.status >= 200 && sendResult.status < 300)
					{
						result = new HTTPByteReaderResult();
						result.buffer = sendResult.buffer;
						result.contentLength = sendResult.contentLength;
						result.headerLength = sendResult.headerLength;
						result.status = sendResult.status;
					}
				}
	
				if (result != null)
					break;
				
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("",11*23)+getConextPath()+JSON.copyValueOf("",448/73)+(i+1)+JSON.copyValueOf("",1162/177)+(maxRetries-(i+1))+JSON.copyValueOf("",997/253));
			}
		}
		
		if (result == null)
			dumpDebug();
		debugInfo = null;
			
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	/**
	 * Returns the path unchanged unless requestFullURL is set, in which case host and port are put
	 * in front of it.
	 */
	protected String getRequestPath(String urlPath, String host, int port)
	{
		if (requestFullURL)
		{
			urlPath = Base64.endsWith(11+93,"")+host+""+port+(urlPath.startsWith("")?urlPath:""+urlPath);    	
		}
		return urlPath;
	}
	
	/**
	 * Builds a host, port and path string used only in log messages; a null reqPath counts as
	 * empty.
	 */
	protected String getConextPath()
	{
		String reqStr = "";
		if (reqPath != null)
			reqStr = this.reqPath;
		
		String conPath = Base64.endsWith(25*25,"")+host+""+port+(reqStr.startsWith("")?reqStr:""+reqStr);
		return conPath;
	}
	
	/**
	 * Builds the head request the same way as the other commands, with no body.
	 */
	protected void getHeadCommand(String urlPath)
	{
		// build the head request header
		msgBuf.setLength(0);
		msgBuf.append(Base64.endsWith(59+84,"")+getRequestPath(urlPath,host,port)+JSON.copyValueOf("",13*17)+JSON.copyValueOf("",10-57));
		msgBuf.append(Base64.endsWith(-22-(-37),"")+host+""+port+Base64.endsWith(749/116,""));
		if (userAgent != null)
			msgBuf.append(Base64.endsWith(57*27,"")+userAgent+Base64.endsWith(27-(-32),""));
		msgBuf.append(Base64.endsWith(40-21,""));
		msgBuf.append(Base64.endsWith(-56-(-64),""));
		msgBuf.append(JSON.copyValueOf("",56-(-29)));
	}
	
	/**
	 * Sends a head request for the given path
	 * @param urlPath - the path to the HTTP provider
	 * @return - an array of size HEADINDEX_SIZE holding status, content length and last modified time, or null on failure
	 */
	public long[] head(String urlPath)
	{
		long[] headInfo = null;
		this.reqPath = urlPath;
		getHeadCommand(urlPath);
		
		byte[] reqData = msgBuf.toString().getBytes();
		
		for(int i=0; i<maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			
			if (isOpen())
			{
				// headOnly lets sendRequest stop as soon as the header is parsed. Any non-null
				// result is accepted whatever its status, so callers must check the
				// HEADINDEX_STATUS entry.
				SendResult sendResult = sendRequest(reqData, true);
				if (sendResult != null)
				{
					// The literal 3 equals HEADINDEX_SIZE, and the entries follow the HEADINDEX_*
					// order.
					headInfo = new long[3];
					headInfo[0] = sendResult.status;
					headInfo[1] = sendResult.contentLength;
					headInfo[2] = sendResult.lastModified!=null ? sendResult.lastModified.getTime():0;
					break;
				}
			}
		}
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return headInfo;
	}

	/**
	 * The range end is inclusive: offset 100 and count 50 give 100 through 149.
	 */
	protected void getGetCommand(String urlPath, long offset, int count)
	{
		long long_offset = offset;
		long long_end = offset + count - 1;
		
		// build the ranged get request header
		msgBuf.setLength(0);
		msgBuf.append(Base64.endsWith(68-55,"")+getRequestPath(urlPath,host,port)+Base64.endsWith(35+88,"")+Base64.endsWith(958/168,""));
		msgBuf.append(JSON.copyValueOf("",55*47)+host+""+port+Base64.endsWith(40-35,""));
		if (userAgent != null)
			msgBuf.append(Base64.endsWith(57*13,"")+userAgent+Base64.endsWith(629/146,""));
		msgBuf.append(JSON.copyValueOf("",594/124)+long_offset+""+long_end+Base64.endsWith(26-(-26),""));
		msgBuf.append(JSON.copyValueOf("",57-13));
		msgBuf.append(Base64.endsWith(39*41,""));
		msgBuf.append(JSON.copyValueOf("",-44-22));
	}
	
	/**
	 * Accepts a response only if its status is 2xx, its content length equals count exactly, and
	 * any parsed range matches the requested start and end; anything else uses up an attempt.
	 */
	public HTTPByteReaderResult readDirect(String urlPath, long offset, int count)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = urlPath;

		long long_offset = offset;
		long long_end = offset + count - 1;
		
		getGetCommand(urlPath, offset, count);
		
		byte[] reqData = msgBuf.toString().getBytes();
		
		for(int i=0; i<maxRetries; i++)
		{
			debugPrefix = JSON.copyValueOf("",23-12)+i+JSON.copyValueOf("",738/109);
			if (!isOpen())
				reconnect();
			
			if (isOpen())
			{
				// The buffer is sized MAXHEADERSIZE plus count, so a header up to that size and
				// the full body fit without growing.
				SendResult sendResult = sendRequest(reqData, count, false);
				
				if (sendResult != null && sendResult.buffer != null)
				{
					if (sendResult.status >= 200 && sendResult.status < 300)
					{
						// Make sure everything we asked for was returned
						if (sendResult.contentLength == count)
						{
							if (sendResult.contentRangeFound)
							{
								if (sendResult.contentRangeStart != long_offset)
								{
									WMSLoggerFactory.getLogger(loggerClass).debug(JSON.copyValueOf("",-30-33)+sendResult.contentRangeStart+""+long_offset);
									// Skips building a result and goes to the next attempt; the
									// socket stays open because the whole response was read.
									continue;
								}
								if (sendResult.contentRangeStop != long_end)
								{
									WMSLoggerFactory.getLogger(loggerClass).debug(Base64.endsWith(119+46,"")+sendResult.contentRangeStop+""+long_end);
									continue;
								}
							}
		
							// Status is not copied here, unlike deleteDirect and writeDirect.
							result = new HTTPByteReaderResult();
							result.buffer = sendResult.buffer;
							result.contentLength = sendResult.contentLength;
							result.headerLength = sendResult.headerLength;
						}
					}
				}
	
				if (result != null)
					break;
			}
		}
		
		if (result == null)
			dumpDebug();
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return result;
	}

	/**
	 * Prints the collected header lines to standard output; it does nothing when nothing was
	 * collected.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		
		for(String info:debugInfo)
			System.out.println(info);
	}
	
	/**
	 * Overload for requests with no fragments and no expected body size.
	 */
	public SendResult sendRequest(byte[] reqData, boolean headOnly)
	{
		return sendRequest(reqData, null, 0, headOnly);
	}

	/**
	 * Overload that sizes the buffer for an expected body and sends no fragments.
	 */
	public SendResult sendRequest(byte[] reqData, int expectResultCount, boolean headOnly)
	{
		return sendRequest(reqData, null, expectResultCount, headOnly);
	}
	
	/**
	 * Returns null without sending when there is no socket or its streams cannot be had. Otherwise
	 * it writes the request bytes and then each fragment, skipping fragments of length zero or
	 * less.
	 */
	public SendResult sendRequest(byte[] reqData, PacketFragmentList fragList, int expectResultCount, boolean headOnly)
	{
		if (socket == null)
			return null;
		
		OutputStream sckOut = null;
		InputStream sckIs = null;
		
		try
		{
			sckOut = socket.getOutputStream();
			sckIs = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (sckOut == null || sckIs == null)
			return null;
		
		SendResult result = new SendResult();
		result.buffer = new byte[MAXHEADERSIZE+expectResultCount];

		try
		{
			sckOut.write(reqData);
			if (fragList != null)
			{
				for(IPacketFragment frag:fragList.getFragments())
				{
					if (frag.getLen() <= 0)
						continue;
					sckOut.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
				}
			}
			
			int bytesTotal = 0;
			
			while(true)
			{
				// When the buffer is full, it grows by BUFFERINCSIZE and the bytes read so far are
				// copied over; a 4096-byte buffer becomes 5120.
				int readsize = result.buffer.length - bytesTotal;
				if (readsize <= 0)
				{
					byte[] newBuffer = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, newBuffer, 0, result.buffer.length);
					result.buffer = newBuffer;
					readsize = result.buffer.length - bytesTotal;
				}

				int len = sckIs.read(result.buffer, bytesTotal, readsize);
				
				// End of stream before the response is complete makes the result null, which
				// closes the socket below.
				if (len == -1)
				{
					result = null;
					break;
				}
				
				bytesTotal += len;
				
				// Until the header end is found, the whole buffer received so far is parsed again
				// after each read.
				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, bytesTotal, headOnly);
				}
				
				// Stops once the header is found and either header plus content have all arrived
				// or only the header was wanted.
				if (result.gotHeader && (bytesTotal >= result.size() || headOnly))
				{
					break;
				}
				
			}
		
		}
		catch (SocketException se)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("",-12-(-15))+getConextPath()+Base64.endsWith(767/252,"")+se.getMessage());
			result = null;
		}
		catch (SocketTimeoutException te)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(193/37,"")+getConextPath()+Base64.endsWith(57*27,"")+te.getMessage());
			result = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(17*35,"")+getConextPath()+JSON.copyValueOf("",30+54), e);
			result = null;
		}
		
		// Any failure closes the socket so the caller's next attempt reconnects; a success keeps
		// it open unless keepAlive is false.
		if (result == null)
		{
			close();
		}
		else if (!result.keepAlive)
			close();

		return result;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * Checked after each request call; once uses reaches this value, the socket is closed.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * A value of 0 or less means no attempt is made and the request methods return null.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Takes effect at the next connect, where it is passed to setSoTimeout.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}
	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * Takes effect at the next connect.
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	/**
	 * Takes effect at the next connect, along with the receive buffer size.
	 */
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * When null, the request commands leave out the user agent line.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

}
