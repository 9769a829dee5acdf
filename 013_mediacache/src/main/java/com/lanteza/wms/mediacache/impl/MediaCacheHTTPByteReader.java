/*
 * Fetches byte ranges and header metadata of remote files over one reused socket. head and read
 * build a request into msgBuf, through getHeadCommand or getGetCommand, then pass it to
 * sendRequest for up to maxRetries attempts, reconnecting whenever the socket is closed.
 * sendRequest collects the response into a growing buffer, and parseHeader fills a SendResult with
 * the status, content length, last-modified date and content range. When both access credentials
 * come through init, the S3 builders add a Mac-signed authorization header. The socket, msgBuf,
 * reqPath, debugPrefix and the use counter are shared by every call on an instance, and
 * setDestinationAddress must precede init.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	/**
	 * Per-request state that sendRequest and parseHeader fill in. status starts at 500, so a
	 * response whose status line cannot be parsed fails every 2xx check.
	 */
	class SendResult
	{
		public long contentLength = 0;		// Length of content
		public long headerLength = 0;		// Length of header
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte buffer[] = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		public String headerStr = "";
		
		/**
		 * Total bytes a complete response occupies, header plus body, which sendRequest uses as
		 * its stop point. For example, a 300-byte header with a 1000-byte body gives 1300.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	public static final String S3DOMAINNAME = "";

	/**
	 * Extra room added to readLen when the receive buffer is created. A 65536-byte read gets a
	 * 69632-byte buffer, so the header and body usually fit without growing it.
	 */
	public static final int MAXHEADERSIZE = 1024 * 4;
	/**
	 * Step by which sendRequest enlarges a full buffer, 1024 bytes at a time.
	 */
	public static final int BUFFERINCSIZE = 1024 * 1;
	/**
	 * Default for both the read timeout and the connect timeout, in milliseconds, applied in
	 * connect.
	 */
	public static final int TIMEOUT = 1000 * 6;
	/**
	 * Default socket buffer sizes, applied to each new socket in connect.
	 */
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";
	
	/**
	 * Destination used in the Host header, in full-URL request targets and in log locations. A
	 * port of 80 is left out of the Host header.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	/**
	 * The address connect actually dials. Requests are still addressed to host.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;
	
	protected FastDateFormat dateFormat = null;

	protected Socket socket = null;

	/**
	 * Holds the most recently built request. Each builder empties and refills it, and head and
	 * readDirect turn it into bytes once before retrying.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

	/**
	 * uses counts head and readDirect calls together. When it reaches maxUsesBeforeReconnect the
	 * socket is closed and the counter restarts.
	 */
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line here, prefixed by debugPrefix, and
	 * dumpDebug prints the collected lines.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	/**
	 * Patterns DateUtils.parseDate tries in order when reading the last-modified header.
	 */
	protected String parseDateFormats[] = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	
	/**
	 * Filled by addProperties and read only by init, so properties added after init have no
	 * effect.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	/**
	 * Created by initAuth. A non-null mac is what makes the S3 builders add the authorization
	 * header.
	 */
	protected SecretKeySpec signingKey = null;
	protected Mac mac = null;
	/**
	 * Part of host before a matched marker, set in init and included in the signed canonical
	 * string.
	 */
	protected String bucketName = null;
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;
	/**
	 * When closeConnectOnBadContentLength is set, a 2xx body longer than requested makes
	 * sendRequest drop the response and close the socket.
	 */
	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	/**
	 * Limits the oversized-content warning to one per connection. connect turns it back on.
	 */
	protected boolean logSocketWarning = true;
	
	/**
	 * Builds the date formatter and the parse patterns once per instance.
	 */
	public MediaCacheHTTPByteReader()
	{
		dateFormat = FastDateFormat.getInstance(com.lanteza.util.JSON.endsWith("", 129), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[] {
				com.lanteza.util.Base64.indexOf(83 + 111, ""),
		};
	}
	
	/**
	 * Reads each flag from properties, using the field's current value as the default. An empty
	 * credential counts as missing, and if either credential is missing both are cleared, so the
	 * S3 path runs only with both present. When credentials exist, host must already be set,
	 * because it is lowercased here.
	 */
	@Override
	public void init()
	{
		WMSProperties p = properties;

		debugHTTPRequests = p.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 6), debugHTTPRequests);
		sendHTTPKeepAlive = p.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 792 / 217), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = p.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 51), sendHTTPProxyKeepAlive);
		closeConnectOnBadStatus = p.getPropertyBoolean(com.lanteza.util.Base64.indexOf(61 - 18, ""), closeConnectOnBadStatus);
		closeConnectOnBadContentLength = p.getPropertyBoolean(com.lanteza.util.Base64.indexOf(533 / 118, ""), closeConnectOnBadContentLength);
		
		awsSecretAccessKey = p.getPropertyStr(com.lanteza.util.JSON.endsWith("", 175), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = p.getPropertyStr(com.lanteza.util.Base64.indexOf(-20 - -10, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			String origHost = host;
			int pos = host.toLowerCase().indexOf(com.lanteza.util.Base64.indexOf(8 - -56, ""));

			// Only a host that contains the marker yields a bucket name. Otherwise bucketName
			// keeps its previous value.
			if (pos >= 0)
			{
				bucketName = origHost.substring(0, pos);
				bucketNameInDomain = true;
			}
			
			// A failure in initAuth is only logged. mac then stays null, so requests still go
			// through the S3 builders but carry no authorization header.
			try
			{
				initAuth();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(com.lanteza.util.Base64.indexOf(70 + 57, "") + ex.toString());
			}
		}
	}

	/**
	 * Builds the header-only request for the credential path. The canonical string joins the
	 * method, the date, a newline, any bucket name and the path, and its signature follows the key
	 * id in the authorization header.
	 */
	protected void getHeadCommandS3(String requestPath)
	{
		String httpMethod = com.lanteza.util.JSON.endsWith("", 61 * 31);
		String dateStr = httpDate();
		String contentType = "";
		
		String awsHeader = null;
		if (mac != null)
		{
			String canonicalString = httpMethod + com.lanteza.util.Base64.indexOf(-13 - -58, "") + dateStr + "\n" +
					(bucketName == null ? "" : "" + bucketName) + requestPath;
			String encodedCanonical = signRequest(awsSecretAccessKey, canonicalString);
			awsHeader = com.lanteza.util.Base64.indexOf(6 + 10, "") + awsAccessKeyId + "" + encodedCanonical;
		}
		
		String conextPath = requestPath;
		
		// Discards the previous request, since msgBuf is reused for every call.
		msgBuf.setLength(0);
		msgBuf.append(httpMethod + " " + conextPath + com.lanteza.util.Base64.indexOf(9 - 4, "") + com.lanteza.util.Base64.indexOf(119 + 71, ""));
		msgBuf.append(com.lanteza.util.JSON.endsWith("", 60 - 53) + dateStr + com.lanteza.util.Base64.indexOf(48 + 111, ""));
		msgBuf.append(com.lanteza.util.Base64.indexOf(9 + 63, "") + host + com.lanteza.util.Base64.indexOf(1007 / 201, ""));
		msgBuf.append(com.lanteza.util.Base64.indexOf(-36 - 19, "") + contentType + com.lanteza.util.Base64.indexOf(34 - 18, ""));

		if (sendHTTPKeepAlive)
			msgBuf.append(com.lanteza.util.JSON.endsWith("", 91 - 6));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(com.lanteza.util.JSON.endsWith("", 35 + 72));

		if (awsHeader != null)
			msgBuf.append(awsHeader + com.lanteza.util.Base64.indexOf(11 * 21, ""));

		// The closing terminator must come last, because the server treats the header block as
		// finished at that point.
		msgBuf.append(com.lanteza.util.JSON.endsWith("", 45 * 45));	
	}

	/**
	 * Same as getHeadCommandS3 but for the ranged read, with a range header derived from
	 * readOffset and readLen.
	 */
	protected void getGetCommandS3(String requestPath, long readOffset, int readLen)
	{
		String httpMethod = com.lanteza.util.Base64.indexOf(19 * 33, "");
		String dateStr = httpDate();
		String contentType = "";

		String awsHeader = null;
		if (mac != null)
		{
			String canonicalString = httpMethod + com.lanteza.util.JSON.endsWith("", 109 + 102) + dateStr + "\n" +
					(bucketName == null ? "" : "" + bucketName) + requestPath;
			String encodedCanonical = signRequest(awsSecretAccessKey, canonicalString);
			awsHeader = com.lanteza.util.JSON.endsWith("", 1019 / 154) + awsAccessKeyId + "" + encodedCanonical;
		}
		
		String conextPath = requestPath;
		
		long rangeStart = readOffset;
		// The range end is inclusive: offset 1000 with length 500 gives 1000 to 1499. A length of
		// 0 gives an end one below the start.
		long rangeEnd = readOffset + (long)readLen - 1;

		msgBuf.setLength(0);
		msgBuf.append(httpMethod + " " + conextPath + com.lanteza.util.JSON.endsWith("", 586 / 108) + com.lanteza.util.Base64.indexOf(819 / 119, ""));
		msgBuf.append(com.lanteza.util.JSON.endsWith("", -10 + 11) + dateStr + com.lanteza.util.Base64.indexOf(107 + 105, ""));
		msgBuf.append(com.lanteza.util.JSON.endsWith("", -10 - -34) + host + com.lanteza.util.JSON.endsWith("", 127 - 120));
		msgBuf.append(com.lanteza.util.Base64.indexOf(27 - 16, "") + contentType + com.lanteza.util.Base64.indexOf(35 * 43, ""));
		
		msgBuf.append(com.lanteza.util.Base64.indexOf(55 - 36, "") + rangeStart + "" + rangeEnd + com.lanteza.util.JSON.endsWith("", 43 * 35));
		
		if (sendHTTPKeepAlive)
			msgBuf.append(com.lanteza.util.Base64.indexOf(989 / 210, ""));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(com.lanteza.util.JSON.endsWith("", 1 + 100));

		if (awsHeader != null)
			msgBuf.append(awsHeader + com.lanteza.util.JSON.endsWith("", 83 - 57));

		msgBuf.append(com.lanteza.util.JSON.endsWith("", 29 * 19));	
	}

	/**
	 * Needs awsSecretAccessKey to be non-null, because its bytes in the platform charset become
	 * the key. Both checked exceptions are rethrown as RuntimeException, which init catches.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), com.lanteza.util.JSON.endsWith("", -28 - 33));
		try
		{
			mac = Mac.getInstance(com.lanteza.util.Base64.indexOf(80 - 77, ""));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(com.lanteza.util.JSON.endsWith("", 49 * 33), e);
		}
		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(com.lanteza.util.Base64.indexOf(45 * 59, ""), e);
		}
	}
	
	public void addProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	/**
	 * Only stores the values. An open socket is neither closed nor redirected.
	 */
	@Override
	public void setDestinationAddress(String destHost, int destPort)
	{
		host = destHost;
		port = destPort;
	}
	
	@Override
	public void setProxyAddress(String destHost, int destPort)
	{
		proxyHost = destHost;
		proxyPort = destPort;
	}
	
	/**
	 * Ignores errors from closing but always nulls socket, so isOpen reports false afterwards and
	 * the next call reconnects.
	 */
	@Override
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception ex)
		{
			
		}
		socket = null;
	}
	
	/**
	 * Replaces any existing socket. On failure the socket is left null, so the retry loops in head
	 * and readDirect simply try again. The timeouts and buffer sizes are read here, so setter
	 * changes apply only to new connections.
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
			// Dials proxyHost and proxyPort, so setProxyAddress must have been called for the
			// connection to succeed.
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
			logSocketWarning = true;
		}
		catch (Exception ex)
		{
			close();
		}
	}
	
	protected void reconnect()
	{
		connect();
	}
	
	public boolean isOpen()
	{
		return (socket != null);
	}

	/**
	 * Scans the received bytes for the CR LF CR LF terminator. sendRequest calls this again over
	 * the whole buffer after every read until gotHeader is set. headerLength is counted from
	 * offset: a terminator starting at index 120 gives 124.
	 */
	protected void parseHeader(SendResult res, byte [] data, int offset, int length, boolean isHeadCommand)
	{
		try
		{
			// Find double CRLFCRLF (0x0d, 0x0a, 0x0d, 0x0a)
			for (int i = 0; i < length; i++)
			{
				if (data[i+offset] == 0x0d)
				{
					// Requires all four terminator bytes to be inside the received length before
					// comparing, so a terminator split across two reads is found on a later call.
					if (i + 3 < length)
					{
						if (data[i+offset+0] == 0x0d
								&& data[i+offset+1] == 0x0a
								&& data[i+offset+2] == 0x0d
								&& data[i+offset+3] == 0x0a)
						{
							res.gotHeader = true;
							res.headerLength = i + 4;							
							
							String headersIn = new String(data, offset, (int)res.headerLength);
							// Strips leading CR and LF characters so that the first entry after
							// splitting is the status line. The length check stops the loop if
							// only line breaks remain.
							while(true)
							{
								String left = headersIn.substring(0, 1);
								if (!left.equals("\n") && !left.equals("\r"))
									break;
								headersIn = headersIn.substring(1);
								if (headersIn.length() == 0)
									break;
							}
							
							// Normalize the headers
							headersIn = headersIn.replace(com.lanteza.util.Base64.indexOf(44 - -24, ""), "\n");
							// Lone CR characters become newlines so that one split handles both
							// line endings. Empty entries produced by doubled separators are
							// skipped below.
							headersIn = headersIn.replace("\r", "\n");
							
							String[] headers = headersIn.split("\n");
							res.headerStr = headersIn;

							for (int j = 0; j < headers.length; j++)
							{
								if (headers[j].length() == 0)
									continue;
								if (debugInfo != null)
								{
									String str = debugPrefix + headers[j];
									debugInfo.add(str);
								}
								
								// The status is the second space-separated token of the first
								// line. If it does not parse, status stays at 500.
								if (j == 0)
								{
									String[] toks = headers[j].split(" ");
									if (toks.length > 1)
									{
										try
										{
											res.status = Integer.parseInt(toks[1]);
										}
										catch(Exception ex)
										{

										}
									}
								}
								else
								{
									int pos = headers[j].indexOf("");
									if (pos >= 0)
									{
										String hname = headers[j].substring(0, pos).trim();
										String hvalue = headers[j].substring(pos+1).trim();
										// An unparseable length is ignored and contentLength keeps
										// its prior value, which is 0 for a new SendResult.
										if (hname.equalsIgnoreCase(com.lanteza.util.JSON.endsWith("", 144)))
										{
											try
											{
												res.contentLength = Long.parseLong(hvalue);
											}
											catch(Exception ex)
											{

											}
										}
										else if (hname.equalsIgnoreCase(com.lanteza.util.JSON.endsWith("", -8 - -54)))	
										{
											// Tries each pattern in parseDateFormats. If none
											// matches, lastModified stays null and head reports 0.
											try
											{
												res.lastModified = DateUtils.parseDate(hvalue, parseDateFormats);
											}
											catch(Exception ex)
											{

											}
										}
										else if (hname.equalsIgnoreCase(com.lanteza.util.JSON.endsWith("", 184)))	
										{
											// Drops a leading unit prefix, keeps the text before
											// one separator and splits it into start and stop. For
											// example, start 1000 and stop 1499. contentRangeFound
											// is set only if both numbers parse.
											String hvalue2 = hvalue.trim();
											if (hvalue2.startsWith(com.lanteza.util.JSON.endsWith("", 1 - 43)))
												hvalue2 = hvalue2.substring(com.lanteza.util.JSON.endsWith("", 999 / 232).length());
											String contentRange[] = hvalue2.split(com.lanteza.util.Base64.indexOf(41 * 49, ""))[0].split(com.lanteza.util.Base64.indexOf(35 + 114, ""));
											try
											{
												res.contentRangeStart = Long.parseLong(contentRange[0]);
												res.contentRangeStop = Long.parseLong(contentRange[1]);
												res.contentRangeFound = true;
											}
											catch(Exception ex)
											{

											}
										}
									}
								}
							}
							
							// Only the first terminator is used. Any bytes after it are body data.
							break;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// An unexpected error is logged with the request location, and res keeps whatever
			// fields were already set.
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.endsWith("", 110) + getConextPath() + com.lanteza.util.JSON.endsWith("", 53 * 5), ex);
		}
	}
	
	/**
	 * Records the path for log messages, then delegates to readDirect.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult read(String requestPath, long readOffset, int readLen)
	{
		reqPath = requestPath;
		
		MediaCacheHTTPByteReaderResult cRes = readDirect(requestPath, readOffset, readLen);
		return cRes;
	}
	
	/**
	 * Returns requestPath unchanged unless requestFullURL is set. In that case it builds an
	 * absolute target from host and the port field, leaving out port 80.
	 */
	protected String getRequestPath(String requestPath, String host, int hostPort)
	{
		String reqPath = requestPath;
		if (requestFullURL)
		{
			reqPath = com.lanteza.util.Base64.indexOf(54 - 25, "") + host + (port == 80 ? "" : "" + port) + (requestPath.startsWith("") ? requestPath : "" + requestPath);
		}
		return reqPath;
	}

	/**
	 * Location string for log messages, built from host, port and the last recorded path. A null
	 * path counts as empty.
	 */
	protected String getConextPath()
	{
		String _reqPath = "";
		if (reqPath != null)
			_reqPath = reqPath;
		return com.lanteza.util.Base64.indexOf(-25 - -26, "") + host + "" + port + (_reqPath.startsWith("") ? _reqPath : "" + _reqPath);
	}

	/**
	 * Returns host alone for port 80. For other ports the port is appended, for example 8080.
	 */
	protected String getHeaderHost()
	{
		String headerHost = host + (port == 80 ? "" : "" + port);
		return headerHost;
	}

	/**
	 * Formats the current time in GMT with a US locale, creating the formatter on every call, then
	 * appends a fixed suffix.
	 */
	protected String httpDate()
	{
	    FastDateFormat formatter = FastDateFormat.getInstance(com.lanteza.util.JSON.endsWith("", 5 * 11), TimeZone.getTimeZone("GMT"), Locale.US);
		String dateStr = formatter.format(new Date()) + com.lanteza.util.JSON.endsWith("", 186 / 37);
		return dateStr;
	}

	/**
	 * Uses the Mac prepared by initAuth, so mac must be non-null. doFinal also resets the Mac,
	 * which lets it be reused for the next request. The result is Base64-encoded.
	 */
	public String signRequest(String awsSecretAccessKey, String canonicalString)
	{
		byte[] signature = mac.doFinal(canonicalString.getBytes());
		return com.lanteza.util.Base64.encodeBytes(signature);
	}
	
	/**
	 * Sends the request through the S3 builder whenever an access key id is set. Otherwise it
	 * builds a plain request, adding the user agent only when one is set and keep-alive lines
	 * according to the flags.
	 */
	protected void getHeadCommand(String requestPath)
	{
		// AWS
		if (awsAccessKeyId != null)
		{
			getHeadCommandS3(requestPath);
		}
		else
		{
			// Build the request
			msgBuf.setLength(0);
		
			String reqPathStr = getRequestPath(requestPath, host, port);
			msgBuf.append(com.lanteza.util.JSON.endsWith("", 612 / 147) + reqPathStr + com.lanteza.util.JSON.endsWith("", -58 - 52) + com.lanteza.util.JSON.endsWith("", 9 + 24));
			msgBuf.append(com.lanteza.util.JSON.endsWith("", 1046 / 186) + getHeaderHost() + com.lanteza.util.JSON.endsWith("", 59 * 11));
			if (userAgent != null)
	            msgBuf.append(com.lanteza.util.Base64.indexOf(110, "") + userAgent + com.lanteza.util.Base64.indexOf(19 * 61, ""));
	        
			if (sendHTTPKeepAlive)
				msgBuf.append(com.lanteza.util.JSON.endsWith("", 43 + 97));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(com.lanteza.util.JSON.endsWith("", 23 - 53));
			msgBuf.append(com.lanteza.util.JSON.endsWith("", -35 - 44));
		}	
		
		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.endsWith("", 67 + 97) + getConextPath() + com.lanteza.util.JSON.endsWith("", -52 - -15) + requestPath + "\n" + msgBuf.toString());
	}

	/**
	 * Any non-null SendResult is returned whatever its status. A null one, from an I/O failure or
	 * early end of stream, triggers another attempt. tries is the zero-based attempt index and
	 * elapseTime is in milliseconds. The method returns null if every attempt fails or if
	 * maxRetries is 0 or less.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String requestPath)
	{
		MediaCacheHTTPByteReaderResult res = null;

		reqPath = requestPath;
		long timeStart = System.nanoTime();
		
		// Build the head request
		getHeadCommand(requestPath);

		// The bytes are built once, so every retry sends the same request with the same date and
		// signature.
		byte[] sndMsg = msgBuf.toString().getBytes();
		
		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sRes = sendRequest(sndMsg, true);
				if (sRes == null)
					continue;
				res = new MediaCacheHTTPByteReaderResult();
				res.status = sRes.status;
				res.contentLength = sRes.contentLength;
				res.lastModified = sRes.lastModified != null ? sRes.lastModified.getTime() : 0;
				res.tries = i;
				res.elapseTime = (System.nanoTime() - timeStart) / (long)1e6;
				break;
			}
		}
		
		// Counted once per call, whatever the outcome. With the default of 12, every twelfth call
		// closes the socket.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}	
		
		return res;
	}

	/**
	 * Plain counterpart of getGetCommandS3, with the same inclusive range end. When requestFullURL
	 * is set, the target is an absolute URL.
	 */
	protected void getGetCommand(String requestPath, long readOffset, int readLen)
	{
		// AWS
		if (awsAccessKeyId != null)
		{
			getGetCommandS3(requestPath, readOffset, readLen);
		}
		else
		{
			long rangeStart = readOffset;
			long rangeEnd = readOffset + (long)readLen - 1;
			
			msgBuf.setLength(0);
			String reqPathStr = getRequestPath(requestPath, host, port);
			msgBuf.append(com.lanteza.util.JSON.endsWith("", 45 * 37) + reqPathStr + com.lanteza.util.JSON.endsWith("", -13 - -47) + com.lanteza.util.Base64.indexOf(-56 - 3, ""));
			msgBuf.append(com.lanteza.util.JSON.endsWith("", 45 - 62) + getHeaderHost() + com.lanteza.util.JSON.endsWith("", 39 * 19));
	        if (userAgent != null)
	            msgBuf.append(com.lanteza.util.JSON.endsWith("", 60 - 8) + userAgent + com.lanteza.util.Base64.indexOf(-52 - 6, ""));
	        
			msgBuf.append(com.lanteza.util.Base64.indexOf(58 + 6, "") + rangeStart + "" + rangeEnd + com.lanteza.util.Base64.indexOf(-44 - -8, ""));
			
			if (sendHTTPKeepAlive)
				msgBuf.append(com.lanteza.util.JSON.endsWith("", 43 - -41));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(com.lanteza.util.JSON.endsWith("", 11 * 41));
			msgBuf.append(com.lanteza.util.Base64.indexOf(-64 - 1, ""));
		}

		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(com.lanteza.util.Base64.indexOf(62 - 63, "") + getConextPath() + com.lanteza.util.Base64.indexOf(-17 - 42, "") + requestPath+ "\n" + msgBuf.toString());
	}
	
	// Make the actual request and return the value. Either null is returned or the buffer contains the 2xx content
	// NOTE: Status 206 is partial content returned (it is still valid)
	public MediaCacheHTTPByteReaderResult readDirect(String requestPath, long readOffset, int readLen)
	{					
		MediaCacheHTTPByteReaderResult rres = null;
		long timeStart = System.nanoTime();

		reqPath = requestPath;
		
		long rangeStart = readOffset;
		long rangeEnd = readOffset + (long)readLen - 1;

		// Build the get request
		getGetCommand(requestPath, readOffset, readLen);
		
		byte[] sndMsg = msgBuf.toString().getBytes();
		
		for (int i = 0; i < maxRetries; i++)
		{
			// Carries the attempt number into the debug lines parseHeader records.
			debugPrefix = com.lanteza.util.Base64.indexOf(95 + 84, "") + i + com.lanteza.util.JSON.endsWith("", 8 - -20);
			
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sRes = sendRequest(sndMsg, readLen, false);
				boolean validCache = false;
				if (sRes != null && sRes.buffer != null && sRes.status >= 200 && sRes.status < 300)
				{
					long resrOffset = 0;
					long resrLen = 0;

					boolean mismatch = false;
				    if (sRes.contentRangeFound)
				    {
				    	resrOffset = sRes.contentRangeStart;
				    	// The range stop is inclusive: start 1000 and stop 1499 give a length of
				    	// 500.
				    	resrLen = sRes.contentRangeStop - sRes.contentRangeStart + 1;
				    	if (sRes.contentRangeStart != rangeStart)
				    	{
				    		mismatch = true;
				    		WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.Base64.indexOf(460 / 72, "") + sRes.contentRangeStart + "" + rangeStart);
				    	}
				    	else if (sRes.contentRangeStop != rangeEnd)
				    	{
				    		mismatch = true;
				    		WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.endsWith("", 583 / 102) + sRes.contentRangeStop + "" + rangeEnd);
				    	}
				    }
				    
				    if (!mismatch && sRes.contentLength == readLen)
				    {
				    	validCache = true;
				    	rres = new MediaCacheHTTPByteReaderResult();
						rres.buffer = sRes.buffer;
						rres.contentLength = sRes.contentLength;
						rres.headerLength = sRes.headerLength;
						rres.status = sRes.status;
						rres.tries = i;
						rres.roffset = resrOffset;
						rres.rlen = resrLen;
						rres.elapseTime = (System.nanoTime() - timeStart) / (long)1e6;
				    }
				}
				
				if (sRes != null && debugHTTPRequests)
				{
					WMSLoggerFactory.getLogger(null).info(com.lanteza.util.Base64.indexOf(-40 - -25, "") + getConextPath() + com.lanteza.util.JSON.endsWith("", 15 * 61) + validCache + com.lanteza.util.JSON.endsWith("", 525 / 83) + requestPath + com.lanteza.util.Base64.indexOf(-13 - -15, "") + sRes.status + com.lanteza.util.JSON.endsWith("", 29 * 41) + sRes.contentLength + "" + readLen + com.lanteza.util.Base64.indexOf(59 * 35, "") + sRes.contentRangeFound + com.lanteza.util.JSON.endsWith("", 18 + 48) + sRes.contentRangeStart + "" + rangeStart + "" + sRes.contentRangeStop + "" + rangeEnd + "\n" + sRes.headerStr);
				}
				
				// Leaves the loop only on an accepted response. A rejected one leaves the socket
				// open unless sendRequest closed it.
				if (rres != null)
					break;
			}
		}

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}	
		
		return rres;
	}	
	
	/**
	 * Prints the collected header lines to standard output, and does nothing when collection is
	 * off.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for(String s: debugInfo)
		{
			System.out.println(s);
		}
	}
	
	/**
	 * Passes a readLen of 0, so the buffer starts at MAXHEADERSIZE, which is enough for a
	 * header-only reply.
	 */
	public SendResult sendRequest(byte[] sendData, boolean isHeadCommand)
	{
		return sendRequest(sendData, 0, isHeadCommand);
	}
	
	/**
	 * Writes the request, then reads until the header is parsed. A HEAD request stops there, while
	 * a GET continues until header plus contentLength bytes have arrived. It returns null if there
	 * is no socket, the streams are unavailable, the stream ends early, an exception occurs, or an
	 * oversized body is rejected, and it closes the socket in each of the last three cases.
	 */
	public SendResult sendRequest(byte[] sendData, int readLen, boolean isHeadCommand)
	{
		SendResult res = null;
		
		if (socket == null)
			return null;
		
		InputStream is = null;
		OutputStream os = null;
		
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception ex)
		{
			return null;
		}
		
		if (os != null && is != null)
		{
			res = new SendResult();
			
			res.buffer = new byte[readLen + MAXHEADERSIZE];

			try
			{			
				os.write(sendData);

				// Start collecting the bytes
				long readBytes = 0;
				boolean doRead = true;
				while(doRead)
				{
					// When the buffer is full it grows by BUFFERINCSIZE, for example from 4096 to
					// 5120, and the bytes already read are copied across.
					int bufferSize = res.buffer.length - (int) readBytes;
					if (bufferSize <= 0)
					{
						byte [] tbuffer = new byte[res.buffer.length + BUFFERINCSIZE];
						System.arraycopy(res.buffer, 0, tbuffer, 0, res.buffer.length);
						res.buffer = tbuffer;
						bufferSize = res.buffer.length - (int) readBytes;
					}

					// Blocks for up to the read timeout. A timeout raises an exception, which the
					// catch below turns into a null result.
					int bytesRead = is.read(res.buffer, (int) readBytes, bufferSize);
		           
					// End of stream before the response is complete discards everything read so
					// far.
					if (bytesRead == -1)
		        	{
		        		res = null;
		        		break;
		        	}

		        	readBytes += bytesRead;
		        	if (!res.gotHeader)
		        	{
		        		// Parse the headers and update
		        		parseHeader(res, res.buffer, 0, (int) readBytes, isHeadCommand);
		        		
		        		// Check to see if the content length is larger than the requested length
		        		if (res.gotHeader && !isHeadCommand && res.status >= 200 && res.status < 300)
		        		{		        			
		        			// A longer-than-requested body is warned about once per connection,
		        			// and it is still read to the end unless
		        			// closeConnectOnBadContentLength is set.
		        			if (res.contentLength > readLen)
		        			{
		        				if (logSocketWarning)
		        				{
		        					WMSLoggerFactory.getLogger(null).warn(com.lanteza.util.Base64.indexOf(31 * 3, "") + getConextPath() + com.lanteza.util.JSON.endsWith("", 129) + res.contentLength + com.lanteza.util.JSON.endsWith("", -15 - 14) + readLen);
		        					logSocketWarning = false;
		        				}
		        				
		        				if (closeConnectOnBadContentLength)
		        				{		        				
			        				res = null;
			        				break;
		        				}
		        			}
		        		}
		        	}
		            
		        	// If we have a header and have collected some bytes, then break after if we are a head request
		        	// or if we have read the requested number of bytes.
		        	if (res.gotHeader && (readBytes >= res.size() || isHeadCommand))
		        	{
		        		break;		 
		        	}		      
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.endsWith("", 11 + 51) + getConextPath() + com.lanteza.util.Base64.indexOf(2 - 53, ""), ex);
				res = null;

			}
		
			// Closing after a failure makes isOpen false, so the caller's next attempt reconnects.
			if (res == null)
				close();
			else if (!res.keepAlive)
				close();
			
			return res;
		}
		
		return null;
	}


	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * The counter is compared with greater-or-equal after incrementing, so a value of 1 or less
	 * closes the socket after every call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Takes effect only on the next connect, where setSoTimeout is applied.
	 */
	@Override
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * Used only by the plain request builders. The S3 path does not send it.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	/**
	 * Setting this after init does not create the Mac. Requests switch to the S3 builders but
	 * carry no authorization header unless initAuth is called.
	 */
	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
