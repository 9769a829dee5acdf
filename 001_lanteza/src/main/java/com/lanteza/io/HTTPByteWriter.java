/*
 * Sends HTTP requests over one reused TCP connection and collects the raw response bytes, header
 * plus body, into a buffer that grows as data arrives. The public delete and write methods build
 * the request head in the shared msgBuf. They then loop up to maxRetries times: reconnect when
 * needed, call sendRequest, and accept only a 2xx result. sendRequest dispatches to the blocking
 * Socket path or the non-blocking SocketChannel path, fixed by the constructor's flag. Both paths
 * call parseHeader after every read until the blank line ending the header appears, then keep
 * reading until header plus content length bytes are in. A failed send closes the connection and
 * advances addressIndex, so the next connect picks the next resolved address.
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Calls on one instance share msgBuf, reqPath, debugPrefix, the socket fields and the use and
 * address counters, so each request overwrites what the previous one left there.
 */
public class HTTPByteWriter
{
	private static final Class<HTTPByteWriter> logClass = HTTPByteWriter.class;
	        
    /**
     * Starting capacity of every response buffer; callers can add room through extraBufferSize,
     * and the buffer grows past this as needed.
     */
    public static final int MAXHEADERSIZE = 4096;
    /**
     * Step by which a full response buffer grows; a 5000 byte response read into the 4096 byte
     * start triggers one growth to 5120.
     */
    public static final int BUFFERINCSIZE = 1024;
    public static final int READWRITETIMEOUT = 3000;
    public static final int CONNECTIONTIMEOUT = 1000;
    /**
     * 65000 bytes, applied to the socket only in the blocking branch of connect.
     */
    public static final int SENDBUFFERSIZE = 64000+1000;
    public static final int RECEIVEBUFFERSIZE = 64000+1000;
    /**
     * Default number of attempts deleteDirect and writeDirect make before giving up with null.
     */
    public static final int MAXRETRIES = 25;
    public static final String CRLF = "\r\n"; 
    
    // header indexes
    public static final int HEADINDEX_STATUS = 0;
    public static final int HEADINDEX_CONTENTLENGTH = 1;
    public static final int HEADINDEX_LASTMODIFIED = 2;
    public static final int HEADINDEX_SIZE = 3;

    
    /**
     * Per-attempt result of one send: the raw bytes read plus the header values parseHeader
     * extracted from them.
     */
    protected class SendResult
    {
        public long contentLength = 0;
    	public long headerLength = 0;
    	public long contentRead = 0;
    	public Date lastModified = null;
    	/**
    	 * Starts at 500 so a response whose status line cannot be parsed fails the 200 to 299
    	 * check in the callers and is retried.
    	 */
    	public int status = 500;
    	public boolean gotHeader = false;
    	public boolean gotMessage = false;
    	public byte[] buffer = null;
    	/**
    	 * Stays true unless parseHeader finds the connection header without its token; when false
    	 * the send path closes the socket after this response.
    	 */
    	public boolean keepAlive = true;
    	public boolean contentRangeFound = false;
    	public long contentRangeStart = 0;
    	public long contentRangeStop = 0;
    	
    	/**
    	 * Total bytes the response should occupy; with a 200 byte header and contentLength 1000
    	 * the read loops stop once 1200 bytes are buffered.
    	 */
    	public long size()
    	{
    		return contentLength + headerLength;
    	}
    	    	
    	public SendResult()
    	{
    	}
    }

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	
    // the actual endpoints used for the connection
    protected String proxyHost = null;
    /**
     * proxyHost and proxyPort are the endpoint actually resolved and connected to; host and port
     * only go into the request text and log labels.
     */
    protected int proxyPort = 80;
    protected FastDateFormat dateFormat = null;
    /**
     * Set in both modes; in non-blocking mode it is the channel's own socket, so isOpen and close
     * work the same for either mode.
     */
    protected Socket  socket = null;
	protected SocketChannel socketChannel = null;
    /**
     * Request head text, cleared and rebuilt by getDeleteCommand or getPostMessage, then turned
     * into bytes once before the retry loop starts.
     */
    protected StringBuffer msgBuf = new StringBuffer();
    protected int maxRetries = MAXRETRIES;
    /**
     * uses counts completed delete and write calls; when it reaches maxUsesBeforeReconnect the
     * socket is closed and the count reset, so the next call connects afresh.
     */
    protected int maxUsesBeforeReconnect = 12;
    protected int uses = 0;
    protected int readWriteTimeout = READWRITETIMEOUT;
    protected int connectionTimeout = CONNECTIONTIMEOUT;
    /**
     * When non-null, parseHeader appends each header line prefixed with debugPrefix, and dumpDebug
     * prints the list if every attempt fails; requests reset it to null when they finish.
     */
    protected List<String> debugInfo = null;
    protected String debugPrefix = null;
    /**
     * When true, getRequestPath puts scheme text, host and port in front of the path instead of
     * sending the bare path.
     */
    protected boolean requestFullURL = false;
    protected String[] parseDateFormats = null; 
    protected int sendBufferSize = SENDBUFFERSIZE;
    protected int receiveBufferSize = RECEIVEBUFFERSIZE;
    protected String userAgent = null;

    /**
     * Chosen at construction; selects both the connect style and which send path sendRequest uses.
     */
    Boolean nonBlocking = false;
    Boolean debugOn = false;
    Boolean verbose = false;
    Boolean verboseResolve = false;
    /**
     * Rotation counter for resolved addresses: closeAndRotate increments it and resolveAddress
     * reduces it modulo the address count.
     */
    int addressIndex = 0;
    
    /**
     * The connect target starts as the request host and port until setProxyAddress changes it.
     */
    public HTTPByteWriter(String host, int port, Boolean nonBlocking)
    {
    	this.host = host;
    	this.port = port;

    	this.proxyHost = host;
    	this.proxyPort = port;

    	this.nonBlocking = nonBlocking;

    	// parseDateFormats ends up with one pattern, which parseHeader hands to
    	// DateUtils.parseDate for one header's date value.
    	dateFormat = FastDateFormat.getInstance(Base64.endsWith(-20 + 107, ""), SystemUtils.defaultTimeZone, Locale.US);
    	parseDateFormats = new String[1];
        parseDateFormats[0] = Base64.endsWith(127 - 123, "");
    }

    /**
     * Takes effect at the next connect, because resolveAddress reads proxyHost then; an already
     * open socket keeps its endpoint.
     */
    public void setProxyAddress(String proxyHost, int proxyPort)
    {
    	this.proxyHost = proxyHost;
    	this.proxyPort = proxyPort;
    }

    /**
     * Errors from closing are ignored; both references are nulled, so isOpen returns false and the
     * send paths return null until connect succeeds. Closing a channel's socket also closes the
     * channel.
     */
    public void close()
    {
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (Exception e)
        {
        }
        socket = null;
        socketChannel = null;
    }

    /**
     * Resolves proxyHost to all of its addresses and picks one by position addressIndex in their
     * sorted string form, returning null on any failure.
     */
    private final InetSocketAddress resolveAddress()
    {
    	InetSocketAddress socketAddress = null;
        try
        {
        	InetAddress[] addresses = InetAddress.getAllByName(proxyHost);
        	
        	// Keeps the resolver's order beside a sorted copy, so the chosen string can be mapped
        	// back to its InetAddress object.
        	String[] addressesSave = new String[addresses.length];
        	String[] addressesSorted = new String[addresses.length];
        	for(int i=0;i<addresses.length;i++)
        	{
        		addressesSave[i] = addresses[i].getHostAddress();
        		addressesSorted[i] = addresses[i].getHostAddress();
        		if(verboseResolve)
        			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(12 - -25, "")+getConextPath()+Base64.endsWith(827 / 192, "")+i+JSON.copyValueOf("", 37 * 3)+addressesSorted[i]);
        	}
        	
        	// Plain string sort, so the rotation order does not depend on the order the resolver
        	// returned.
        	Arrays.sort(addressesSorted);
        	
        	if(verboseResolve)
        	{
            	for(int i=0;i<addressesSorted.length;i++)
            	{
            		WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 113 - 27)+getConextPath()+JSON.copyValueOf("", 454 / 104)+i+JSON.copyValueOf("", 39 * 41)+addressesSorted[i]);
            	}
        	}
        	
        	// pick the address by rotating through the sorted list
        	addressIndex = addressIndex % addresses.length;
        	// If the resolver returns B then A, the sorted list is A, B; with addressIndex 3, 3 %
        	// 2 is 1, so B is chosen, and it is found at index 0 of the original array.
        	String selected = addressesSorted[addressIndex];
        	int selectedIndex = -1;
        	for(int i=0;i<addresses.length;i++)
        	{
        		if(addressesSave[i].equals(selected))
        		{
        			selectedIndex = i;
        			break;
        		}
        	}
        	// Falls back to the first resolved address and logs an error.
        	if(selectedIndex == -1)
        	{
        		WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 10 - -21)+getConextPath()+Base64.endsWith(-66 - 49, ""));
        		selectedIndex = 0;
        	}
        	if(verboseResolve)
        		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(323 / 76, "")+getConextPath()+Base64.endsWith(21 * 55, "")+selectedIndex+Base64.endsWith(610 / 106, "")+addressesSave[selectedIndex]);
        	
        	// The port always comes from proxyPort, whatever address is chosen.
        	socketAddress = new InetSocketAddress(addresses[selectedIndex], proxyPort);
        }
        catch(Exception e) {
        	// Any failure, such as an unknown host, is logged and yields null, which connect
        	// treats as a failed connection.
        	WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 1152 / 218)+getConextPath()+Base64.endsWith(35 - 34, ""),e);
        }
        return socketAddress;
    }
    
    /**
     * Closes and moves on to the next sorted address; used where the current endpoint failed,
     * while plain close keeps the same address for the next try.
     */
    private final void closeAndRotate() {
    	close();
    	addressIndex++;
    }
    
    /**
     * Always drops any existing socket first; on failure socket ends up null, which isOpen and the
     * send paths detect.
     */
    public void connect() 
    {
        if (socket != null)
            close();
        
        if (nonBlocking)
        {
            try
            {
            	// Stays true unless finishConnect reports completion within connectionTimeout.
            	boolean waitForConnection = true;
            	socketChannel = SocketChannel.open();
    			socket = socketChannel.socket();
          		// Must precede connect, so that connect returns at once and completion is polled
          		// with finishConnect below.
          		socketChannel.configureBlocking(false);
            	
          		InetSocketAddress socketAddress = resolveAddress();
          		// A null address, from a failed resolve, closes without rotating, so the next
          		// attempt resolves again at the same index.
          		if(socketAddress != null) {
	            	socketChannel.connect(socketAddress);
	            	long stime = System.currentTimeMillis();
	            	// Polls about once per millisecond; with connectionTimeout 1000 it gives up
	            	// roughly one second after connect was called.
	            	do
	            	{
	            		if (socketChannel.finishConnect()) {
	            	    	waitForConnection = false;
	            			break;
	            		}
	            		
	            		Thread.sleep(1);
	            	} while (System.currentTimeMillis() < stime + connectionTimeout);
	          		// Timed out: closeAndRotate so the retry loop's next reconnect tries the next
	          		// address.
	          		if(waitForConnection) {
	                    WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 303 / 70)+getConextPath()+Base64.endsWith(26 + 9, "")+proxyHost+""+proxyPort+Base64.endsWith(899 / 211, "")+socketAddress.getAddress().getHostAddress()+""+proxyPort+"");
	                    closeAndRotate();
          		    	return;
	          		}
          		}
          		else
	                close();
            }
            catch (Exception e)
            {
                // Exceptions close without rotating the address.
                WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(753 / 133, "")+getConextPath()+JSON.copyValueOf("", 33 * 39), e);
                close();
            }
        }
        else
        {
            try
            {
            	// Options are set before connect; setSoTimeout makes each later blocking read
            	// throw SocketTimeoutException after readWriteTimeout ms without data.
            	socket = new Socket();
    			socket.setKeepAlive(true);
    			socket.setSendBufferSize(sendBufferSize);
    			socket.setReceiveBufferSize(receiveBufferSize);
    			socket.setSoTimeout(readWriteTimeout);
            	
            	InetSocketAddress socketAddress = resolveAddress();
          		// A connect failure or timeout throws into the catch below, which closes without
          		// rotating; only a null resolve rotates here.
          		if(socketAddress != null)
          			socket.connect(socketAddress, connectionTimeout);
          		else
          			closeAndRotate();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 660 / 171)+getConextPath()+Base64.endsWith(45 * 33, ""), e);
                close();
            }
        }
    }

    /**
     * Same as connect, which closes any current socket before opening a new one.
     */
    protected void reconnect()
    {
        connect(); 
    }
    
    /**
     * isConnected stays true after a successful connect even if the peer has since closed, so a
     * dead connection shows up only as a failed send, which then closes it.
     */
    public boolean isOpen()
    {
        if (socket == null || !socket.isConnected())
            return false;
        return true;
    }

    /**
     * Scans the first bufferSize bytes starting at offset len for CR LF CR LF. At the first match
     * it records headerLength, up to and including those four bytes, and parses the lines before
     * them into sendResult. If the blank line starts at offset 150, headerLength becomes 154.
     * Callers pass len 0 and the bytes read so far, so the whole buffer is rescanned after each
     * read until gotHeader is set.
     */
    protected void parseHeader(SendResult sendResult, byte[] msgBuffer, int len, int bufferSize, boolean skipParseMessage)
    {
        try
        {
            for(int c = 0; c < bufferSize; c++)
            {
                if (msgBuffer[c+len] == '\r' && c+3 < bufferSize && msgBuffer[c+len] == '\r' && msgBuffer[c+len+1] == '\n' && msgBuffer[c+len+2] == '\r' && msgBuffer[c+len+3] == '\n')
                {
                	sendResult.gotHeader = true;
                	sendResult.headerLength = c+4;
                    
                    // Uses the platform default charset.
                    String headerString = new String(msgBuffer, len, (int)sendResult.headerLength);
                    
                    // trim any leading \n's or \r's
                    while(true)
                    {
                        // Strips leading CR and LF characters; the header is at least four bytes,
                        // so the first substring has a character, and the loop stops if everything
                        // is stripped.
                        String c1 = headerString.substring(0, 1);
                        if (c1.equals("\n") || c1.equals("\r"))
                        	headerString = headerString.substring(1);
                        else
                            break;
                        
                        if (headerString.length() == 0)
                            break;
                    }
                    

                    
                    // Turns every line ending into a single LF so one split yields lines; the
                    // empty entries this leaves between them are skipped below.
                    headerString = headerString.replace(Base64.endsWith(13 - 7, ""), "\n");
                    headerString = headerString.replace("\r", "\n");
                    
                    String[] splitStrings = headerString.split("\n");
                    
                    for(int c2 = 0; c2 < splitStrings.length; c2++)
                    {
                        if (splitStrings[c2].length() == 0)
                            continue;
                            
                        if (debugInfo != null)
                        {
                        	String debugMsg = debugPrefix + splitStrings[c2];
                        	debugInfo.add(debugMsg);
                        }
                        
                        // After the trimming, entry 0 is the status line; for "HTTP/1.1 204 No
                        // Content" the second space-separated token gives status 204.
                        if (c2 == 0)
                        {
                            String[] statusArray = splitStrings[c2].split(" ");
                            if (statusArray.length > 1)
                            {
                                try
                                {
                                	// A non-numeric token leaves status at 500.
                                	sendResult.status = Integer.parseInt(statusArray[1]);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                        else
                        {
                            // Header line
                            int keyindex = splitStrings[c2].indexOf("");
                            if (keyindex >= 0)
                            {
                                // Key and value are the trimmed text on either side of keyindex.
                                String key = splitStrings[c2].substring(0, keyindex).trim();
                                String value = splitStrings[c2].substring(keyindex + 1).trim();

                                // Four fixed keys are checked, ignoring case; this one sets
                                // contentLength, and a value that does not parse leaves 0, so the
                                // read loops stop right after the header.
                                if (key.equalsIgnoreCase(JSON.copyValueOf("", -16 - 57)))
                                {
                                    try
                                    {
                                    	sendResult.contentLength = Long.parseLong(value);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                else if (key.equalsIgnoreCase(JSON.copyValueOf("", 34 + 120)))
                                {
                                    try
                                    {
                                    	// A date that matches no entry in parseDateFormats leaves
                                    	// lastModified null.
                                    	sendResult.lastModified = DateUtils.parseDate(value, parseDateFormats);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                else if (key.equalsIgnoreCase(Base64.endsWith(36 + 119, "")))
                                {
                                	String[] rangeStr = null;
                                	
                                    // Range value: an optional prefix is cut by the length of a
                                    // fixed string, then the first part of one split is split
                                    // again into start and stop; any parse failure leaves
                                    // contentRangeFound false.
                                    value = value.trim();
                                    if (value.startsWith(JSON.copyValueOf("", 389 / 114)))
                                        value = value.substring(Base64.endsWith(19 * 13, "").length());
                                    
                                    rangeStr = value.split(JSON.copyValueOf("", 3 + 41))[0].split(JSON.copyValueOf("", -20 - 28));
                                    try
                                    {
                                    	sendResult.contentRangeStart = Long.parseLong(rangeStr[0]);
                                    	sendResult.contentRangeStop = Long.parseLong(rangeStr[1]);
                                        sendResult.contentRangeFound = true;
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                else if (key.equalsIgnoreCase(Base64.endsWith(84 + 12, "")))
                                {
                                    try
                                    {
                                        // keepAlive is true only if the lowercased value contains
                                        // a fixed token.
                                        sendResult.keepAlive = (value.toLowerCase().indexOf(JSON.copyValueOf("", 253 / 69)) >= 0);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            }
                        }
                    }

                    // Only the first header end is used; later bytes belong to the body.
                    break;
                }
            }                        
        }
        catch (Exception e)
        {
            // Errors are logged; fields already set on sendResult keep their values.
            WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(27 - -13, "")+getConextPath()+Base64.endsWith(28 + 13, ""), e);
        }
        
    }

    
    /**
     * Records the path for log labels, then runs the retry loop in deleteDirect.
     */
    public HTTPByteReaderResult delete(String uri)
    {
    	reqPath = uri;
    	return deleteDirect(uri);
    }
	
    /**
     * Fills msgBuf with the request line (the path via getRequestPath), a line carrying host and
     * port, an optional user agent line when userAgent is set, and fixed closing lines.
     */
    protected void getDeleteCommand(String uri)
    {
        msgBuf.setLength(0);
       	msgBuf.append(JSON.copyValueOf("", 37 * 11) + getRequestPath(uri, host, port) + JSON.copyValueOf("", 31 * 5) + Base64.endsWith(114 - 89, ""));
        msgBuf.append(Base64.endsWith(894 / 185, "")+host+""+port+JSON.copyValueOf("", -55 - -3));
        if (userAgent != null)
            msgBuf.append(Base64.endsWith(60 + 16, "")+userAgent+JSON.copyValueOf("", 691 / 124));
        msgBuf.append(JSON.copyValueOf("", 61 * 23));
        msgBuf.append(JSON.copyValueOf("", 3 * 51));
        msgBuf.append(Base64.endsWith(17 * 39, ""));
    }
        
    /**
     * Sends the request head up to maxRetries times, with no body, and returns the first 2xx
     * response; null means every attempt failed.
     */
    public HTTPByteReaderResult deleteDirect(String uri)
    {
        HTTPByteReaderResult readerResult = null;
        
    	reqPath = uri;
        
        getDeleteCommand(uri);
        
        byte[] b = msgBuf.toString().getBytes();
        
        // If reconnect fails, the attempt is used up at once with no pause, so all attempts can
        // pass quickly while the host is unreachable.
        for(int c = 0; c < maxRetries; c++)
        {
        	// Tags debug header lines with the attempt number.
        	debugPrefix = Base64.endsWith(-60 - 5, "")+c+Base64.endsWith(1097 / 167, "");
            
            if (!isOpen())
			   reconnect();

			if (isOpen())
			{
                // skipParseMessage false makes the send path wait for the full body, not just the
                // header.
                SendResult sendResult = sendRequest(b, false);
                if (sendResult != null)
                {
                    // Only responses with status 200 to 299 are accepted; a 404, for example, is
                    // sent again until the attempts run out.
                    if (sendResult.buffer != null && sendResult.status >= 200)
                    {
                        if (sendResult.status < 300)
                        {	
                        	readerResult = new HTTPByteReaderResult();
                        	readerResult.buffer = sendResult.buffer;
                        	readerResult.contentLength = sendResult.contentLength;
                        	readerResult.headerLength = sendResult.headerLength;
                        	readerResult.status = sendResult.status;
                        }
                    }
                }
                
                if (readerResult != null)
                	break;
			}
        }        
        
        if (readerResult == null)
        	dumpDebug();

        debugInfo = null;
        
        // Counted once per call, not per attempt; with the default 12, the twelfth call closes the
        // socket and the thirteenth reconnects.
        uses++;
        if (uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }

        return readerResult;
    }

    /**
     * Encodes the body with a fixed charset name; if encoding throws, returns null without sending
     * anything.
     */
    public HTTPByteReaderResult write(String command, String uri, String body)
    {
    	byte[] bodyBytes = null;
    	try {
    		bodyBytes = body.getBytes(JSON.copyValueOf("", 48 - -39));
    	} catch (Exception e) {}
    	
        if(bodyBytes != null)
        	return write(command, uri, bodyBytes, 0, bodyBytes.length);
        else
        	return null;
    }	

    /**
     * Wraps the byte range as the single fragment of a new list.
     */
    public HTTPByteReaderResult write(String command, String uri, byte[] buf, int offset, int len)
    {
    	PacketFragmentList pfl = new PacketFragmentList();
    	PacketFragment pkf = new PacketFragment(buf, offset, len);
    	pfl.addPacketFragment(pkf);
    	return write(command, uri, pfl);
    }
    
    /**
     * Records the path for log labels, then runs the retry loop in writeDirect.
     */
    public HTTPByteReaderResult write(String command, String uri, PacketFragmentList packetFragmentList)
    {
    	reqPath = uri;
    	return writeDirect(command, uri, packetFragmentList);
    }
    
    /**
     * Builds the head for the caller's method: request line, host and port line, optional user
     * agent line, fixed lines, and a line carrying packetFragmentList.size(); the fragments
     * themselves are written by the send path after this head.
     */
    protected void getPostMessage(String command, String uri, PacketFragmentList packetFragmentList)
    {
        msgBuf.setLength(0);
        msgBuf.append(command + " " + getRequestPath(uri, host, port) + Base64.endsWith(2 - 41, "") + Base64.endsWith(16 - 9, ""));
        msgBuf.append(Base64.endsWith(720 / 170, "")+host+""+port+JSON.copyValueOf("", 20 + 92));
        if (userAgent != null)
            msgBuf.append(JSON.copyValueOf("", 29 - 23)+userAgent+Base64.endsWith(77 - 43, ""));
        msgBuf.append(JSON.copyValueOf("", 41 * 27));
        msgBuf.append(Base64.endsWith(-63 - 56, ""));
        msgBuf.append(Base64.endsWith(1347 / 199, "")+packetFragmentList.size()+JSON.copyValueOf("", 23 + 53));
        msgBuf.append(JSON.copyValueOf("", 110 + 19));
    }
    
    /**
     * Same retry scheme as deleteDirect, but sends the fragments after the head, logs per-attempt
     * timing, and records the attempt count in the result.
     */
    public HTTPByteReaderResult writeDirect(String command, String uri, PacketFragmentList packetFragmentList)
    {
    	long stime = System.currentTimeMillis();
        HTTPByteReaderResult readerResult = null;
        byte[] b = null;
        
    	reqPath = uri;

    	getPostMessage(command, uri, packetFragmentList);
    	b = msgBuf.toString().getBytes();
    	
        for(int c = 0; c < maxRetries; c++)
        {
        	// dtime marks this attempt's start, stime the first attempt's, giving per-attempt and
        	// cumulative times below.
        	long dtime = System.currentTimeMillis();
        	debugPrefix = JSON.copyValueOf("", 29 * 5)+c+JSON.copyValueOf("", -42 - -56);

        	if (!isOpen())
			   reconnect();

			if (isOpen())
			{
                // The endpoint is logged on every retry, even with debugOn off, to show which
                // rotated address is in use.
                if(debugOn || c > 0)
                	WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", -63 - -44) + getConextPath() + JSON.copyValueOf("", 44 - -53) + proxyHost + "" + proxyPort + Base64.endsWith(59 * 29, "") + socket.getInetAddress().getHostAddress() + "" + proxyPort + "");
                
                // extraBufferSize 0, so the response buffer starts at MAXHEADERSIZE and grows as
                // needed.
                SendResult sendResult = sendRequest(b, packetFragmentList, 0, false);
                
                long etime = System.currentTimeMillis();
                // Attempt started at 1000 ms, first at 200 ms, ended at 1300 ms: rtime is 300,
                // ctime 1100.
                long rtime = (etime-dtime);
                long ctime = (etime-stime);
                if(debugOn)
                	WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(19 * 33, "")+getConextPath()+Base64.endsWith(5 * 9, "")+rtime+Base64.endsWith(135 / 40, "")+(c+1)+Base64.endsWith(107 + 25, "")+ctime);
                
                if (sendResult != null)
                {
                    if (sendResult.buffer != null && sendResult.status >= 200)
                    {
                        if (sendResult.status < 300)
                        {	
                        	readerResult = new HTTPByteReaderResult();
                        	readerResult.buffer = sendResult.buffer;
                        	readerResult.contentLength = sendResult.contentLength;
                        	readerResult.headerLength = sendResult.headerLength;
                        	readerResult.status = sendResult.status;
                        	// Number of failed attempts before this one; 0 on first-try success.
                        	readerResult.retries = c;
                        }
                    }
                }
                
                if (readerResult != null)
                	break;

                // After the first failure with 25 attempts allowed, it logs 1 attempt made and 24
                // left.
                WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(6 - 30, "") + getConextPath() + Base64.endsWith(100 + 47, "")+(c+1)+Base64.endsWith(-8 - -54, "")+(maxRetries-(c+1))+Base64.endsWith(59 * 57, ""));
			}
        }        
        
        if (readerResult == null)
        	dumpDebug();

        debugInfo = null;
        
        uses++;
        if (uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }

        return readerResult;
    }
    
    /**
     * Full-URL mode builds an absolute target from fixed scheme text, host and port plus the path;
     * otherwise returns the path unchanged.
     */
    protected String getRequestPath(String path, String host, int port)
    {
    	if (requestFullURL)
    		path = Base64.endsWith(-62 - -31, "") + host + "" + port + (path.startsWith("") ? path : ""+path);
    	
    	return path;
    }
    
    
    /**
     * Builds the host, port and last request path label used in the log messages.
     */
    protected String getConextPath()
    {
    	String path = "";
    	if (reqPath != null)
    		path = reqPath;
    	
    	String conextPath = JSON.copyValueOf("", 1352 / 204)+host+""+port+(path.startsWith("") ? path : ""+path);
    	return conextPath;
    }
    
    /**
     * Prints only when debugInfo was collected for this request.
     */
    protected void dumpDebug()
    {
        if (debugInfo == null)
            return;
        
        for(String s : debugInfo)
        {
            System.out.println(s);
        }
    }
    
    /**
     * Header-only request with no fragments and no extra buffer room.
     */
    public SendResult sendRequest(byte[] request, boolean skipParseMessage)
    {
    	if(nonBlocking)
    		return sendRequestNonBlocked(request, null, 0, skipParseMessage);
    	else
    		return sendRequestBlocked(request, null, 0, skipParseMessage);
    }

    /**
     * Routes by the mode fixed at construction; both paths return null on any failure after
     * closing the socket.
     */
    public SendResult sendRequest(byte[] request, PacketFragmentList packetFragmentList, int extraBufferSize, boolean skipParseMessage)
    {
    	if(nonBlocking)
    		return sendRequestNonBlocked(request, packetFragmentList, extraBufferSize, skipParseMessage);
    	else
    		return sendRequestBlocked(request, packetFragmentList, extraBufferSize, skipParseMessage);
    }
    
    /**
     * Writes the head and fragments through the socket streams, then reads until the response is
     * complete; null when there is no socket or on any read or write failure.
     */
    public SendResult sendRequestBlocked(byte[] request, PacketFragmentList packetFragmentList, int extraBufferSize, boolean skipParseMessage)
    {
    	if (socket == null)
    			return null;
    	
    	InputStream in = null;
    	OutputStream out = null;
    	
    	try
    	{
	        out = socket.getOutputStream();
	        in = socket.getInputStream();
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    	    	
    	if (out == null || in == null)
    		return null;
    	    	
    	SendResult sendResult = new SendResult();
    	// The response buffer starts at MAXHEADERSIZE plus extraBufferSize and is replaced, not
    	// reused, when it grows.
    	sendResult.buffer = new byte[MAXHEADERSIZE + extraBufferSize];
    	
        try
        {
            // The head goes out first, then each fragment in list order; zero-length fragments are
            // skipped.
            out.write(request);
            if (packetFragmentList != null)
            {
            	Iterator<IPacketFragment> iter = packetFragmentList.getFragments().iterator();
            	while (iter.hasNext())
            	{
            		IPacketFragment pf = iter.next();
            		if(pf.getLen() > 0)
            			out.write(pf.getBuffer(), pf.getOffset(), pf.getLen());
            	}
            }
            int readSize = 0;
            while(true)
            {
            	// When full, e.g. readSize 4096 with a 4096 buffer, a 5120 buffer is made and the
            	// old bytes copied, leaving 1024 free.
            	int outRemaining = sendResult.buffer.length - readSize;
            	if (outRemaining <= 0)
            	{
                	// increase buffer size
                    byte[] oldOut = sendResult.buffer;
                    sendResult.buffer = new byte[oldOut.length + BUFFERINCSIZE];
                    System.arraycopy(oldOut, 0, sendResult.buffer, 0, oldOut.length);
                    
                    outRemaining = sendResult.buffer.length - readSize;
            	}

            	int read;
                // Blocks until data arrives or the socket timeout throws SocketTimeoutException.
                read = in.read(sendResult.buffer, readSize, outRemaining);
                // End of stream before the response is complete counts as failure and rotates the
                // address.
                if (read == -1)
                {
                	sendResult = null;
	            	break;
                }
                readSize += read;
                
                if (!sendResult.gotHeader)
                {
                    parseHeader(sendResult, sendResult.buffer, 0, readSize, skipParseMessage);
                }
                
                // Stops once header plus contentLength bytes are in, or right after the header
                // when skipParseMessage is set; bytes beyond that stay in the buffer unread.
                if (sendResult.gotHeader && (readSize >=  sendResult.size() || skipParseMessage))
                	break;
            }
        }
        catch (SocketException e)
        {
            // Socket disconnected
            WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 110 - 103)+getConextPath()+JSON.copyValueOf("", 31 * 39) + e.getMessage());
            sendResult = null;
        }
        catch (SocketTimeoutException e)
        {
            // Raised by the socket timeout set in connect when no data arrives within
            // readWriteTimeout.
            WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(779 / 199, "")+getConextPath()+JSON.copyValueOf("", 51 * 59) + e.getMessage());
            sendResult = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 37 * 19)+getConextPath()+JSON.copyValueOf("", 7 * 37), e);
            sendResult = null;
        }
    	
        // A failure closes and rotates to the next address; a successful response without
        // keep-alive closes but keeps the address.
        if (sendResult == null)
            closeAndRotate();
        else if (!sendResult.keepAlive)
            close();
        
        return sendResult;
    }

    /**
     * Drives the non-blocking channel by polling: writes the head, then each fragment, then reads.
     * Each step sleeps 1 ms between attempts that make no progress and gives up after
     * readWriteTimeout ms without progress.
     */
    public SendResult sendRequestNonBlocked(byte[] request, PacketFragmentList packetFragmentList, int extraBufferSize, boolean skipParseMessage)
    {
    	// Null when connect failed or the connection was closed.
    	if (socketChannel == null)
    			return null;
    	
    	SendResult sendResult = new SendResult();
    	long stime = System.currentTimeMillis();
    	sendResult.buffer = new byte[MAXHEADERSIZE + extraBufferSize];
    	
    	try
    	{
    		// out1 holds the unwritten rest of the request head; each outer pass writes some of it
    		// until it is drained, then the fragment and read phase runs once and the loop breaks.
    		ByteBuffer out1 = ByteBuffer.wrap(request);
        	int s = 0;
        	// wtime marks when zero-byte writes began, window is how long they have lasted, and s
        	// counts head bytes written.
        	long window = 0;
        	long wtime = 0;
        	long wstime = System.currentTimeMillis();
        	
        	while(true)
            {
                if(!out1.hasRemaining())
                {
                	if(debugOn)
                		WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 27 - -61)+getConextPath()+JSON.copyValueOf("", 25 * 9)+request.length+JSON.copyValueOf("", 80 + 114)+s+Base64.endsWith(44 + 27, "")+(System.currentTimeMillis()-wstime));
                    
                	if(packetFragmentList != null)
                    {
                    	Iterator<IPacketFragment> iter = packetFragmentList.getFragments().iterator();
                    	long stime1  = System.currentTimeMillis();
                    	long totalWrite = 0;
                    	long maxWrite = 0;
                    	while (iter.hasNext())
                    	{
                    		IPacketFragment pf = iter.next();
                    		if(pf.getLen() > 0)
                    		{
                    			ByteBuffer out2 = ByteBuffer.wrap(pf.getBuffer(), pf.getOffset(), pf.getLen());
                    			long ws = 0;
                    			// Reused as the stall start for this fragment, so each fragment
                    			// gets its own timeout window.
                    			wstime = 0;
                    			long stime2 = System.currentTimeMillis();
                    			while (out2.hasRemaining())
                    			{
	        						int writeLen = socketChannel.write(out2);
	        						ws += writeLen;
	                    			// Zero bytes written means the send buffer is full; the stall
	                    			// clock starts at the first such write and progress resets it.
	                    			if(writeLen == 0)
	                    			{
	                    				long ctime = System.currentTimeMillis();
	                    				if(wstime == 0)
	                    					wstime = ctime;
	                    				int len = out2.limit();
	                    				int remaining = len-out2.position();
	                    				window = (ctime - wstime);
	                    				
	                    				// With readWriteTimeout 3000, zero-byte writes from 100 ms
	                    				// to 3100 ms abort the send, closing and rotating.
	                    				if(window >= readWriteTimeout)
	                    				{
	                                    	if(debugOn)
	                                    		WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 48 - -23)+getConextPath()+Base64.endsWith(15 * 61, "")+len+Base64.endsWith(51 * 61, "")+ws+Base64.endsWith(-13 + 58, "")+remaining+JSON.copyValueOf("", -43 - -27)+window);
	                    			       	closeAndRotate();
	                    			       	return null;
	                    				}
	                    				Thread.sleep(1);
	                    			}
	                    			else
	                    			{
	                    				wstime = 0;
	                        			if(debugOn && verbose)
	                                		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(15 + 46, "")+getConextPath()+Base64.endsWith(514 / 82, "")+writeLen+Base64.endsWith(43 * 59, "")+ws+JSON.copyValueOf("", 115 - 59));
	                    			}
                    			}
                    			totalWrite += ws;
                    			// Per-fragment write time; maxWrite keeps the slowest one for the
                    			// summary log.
                    			long wtime2Tmp = (System.currentTimeMillis() - stime2);
                    			if(wtime2Tmp > maxWrite)
                    				maxWrite = wtime2Tmp;
                    			if(debugOn && verbose)
                            		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(41 + 122, "")+getConextPath()+Base64.endsWith(722 / 129, "")+pf.getLen()+Base64.endsWith(78 + 23, "")+ws+Base64.endsWith(864 / 159, "")+wtime2Tmp);
                    		}
            				
                    	}
                    	
                    	long wtime2 = (System.currentTimeMillis() - stime1);
                    	
                    	if(debugOn)
                    	{
	                    	// Bits per millisecond: 1000000 bytes in 500 ms gives 1000000*8/500 =
	                    	// 16000; a zero elapsed time yields -1, logged as empty, to avoid
	                    	// dividing by zero.
	                    	long bitrate = wtime2 == 0 ? -1 : totalWrite*8/wtime2;
	                    	WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 1646 / 244)+getConextPath()+JSON.copyValueOf("", -15 - 55)+packetFragmentList.size()+Base64.endsWith(67 + 100, "")+totalWrite+JSON.copyValueOf("", -9 - 3)+wtime2+JSON.copyValueOf("", 49 - -63)+(bitrate == -1 ? "" : Long.valueOf(bitrate)) + JSON.copyValueOf("", 92 + 46)+maxWrite);
                    	}
                    }
                    
                	int readSize = 0;
	                while(true)
	                {	
	                	int outRemaining = sendResult.buffer.length - readSize;
	                	ByteBuffer out2 = null;
	                	// A full buffer gets a new one BUFFERINCSIZE larger; otherwise a same-size
	                	// copy is made, so the backing array is replaced on every read.
	                	if (outRemaining <= 0)
		                {
	                		out2 = ByteBuffer.allocate(sendResult.buffer.length + BUFFERINCSIZE);
	                		outRemaining = out2.capacity() - readSize;
		                }
	                	else
	                		out2 = ByteBuffer.allocate(sendResult.buffer.length);

	                	// Copies the old bytes and sets the position to readSize, so new data
	                	// lands after what was already read.
	                	out2.put(sendResult.buffer);
	                	out2.position(readSize);
	                    
	                    int read = 0;
	                    long readtime = System.currentTimeMillis();
	                    // A non-blocking read returns 0 when no data is ready; it polls every
	                    // millisecond and fails the send once readWriteTimeout ms pass.
	                    while (read == 0)
	                    {
		                    read = socketChannel.read(out2);
		                    if(System.currentTimeMillis() - readtime < readWriteTimeout)
		                    {
		                  		Thread.sleep(1);
		                    }
		                    else
		                	{
		                    	if(debugOn)
		                    		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(458 / 72, "")+getConextPath()+JSON.copyValueOf("", 800 / 147)+readSize+JSON.copyValueOf("", 467 / 70)+(System.currentTimeMillis() - readtime));
		                    	sendResult = null;
		                    	break;
		                	}
	                    }

	                    if(debugOn && sendResult != null)
	                		WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 93 + 6)+getConextPath()+Base64.endsWith(72 + 39, "")+read+Base64.endsWith(59 - -30, "")+(System.currentTimeMillis() - readtime));
	                    
	                    // -1 means the peer closed the connection before the response was
	                    // complete.
	                    if (read == -1)
	                    	sendResult = null;
	                    if (sendResult == null)
	                    	break;
	                    
	                	readSize += read;
	                	// The grown backing array becomes the result buffer that parseHeader
	                	// scans.
	                	sendResult.buffer = out2.array();

	                    if (!sendResult.gotHeader)
	                    {
	                        parseHeader(sendResult, sendResult.buffer, 0, readSize, skipParseMessage);
	                    }
	                    
	                    // Same completion rule as the blocking path.
	                    if (sendResult.gotHeader && (readSize >=  sendResult.size() || skipParseMessage))
	                    	break;
	                }
                	// Leaves the outer loop once the response is read or has failed.
                	break;
                }
                
                // May write only part of the head; the remainder goes out on the next pass.
                int wlen = socketChannel.write(out1);
                s += wlen;
                if(wlen == 0)
                {
                	long ctime = System.currentTimeMillis();
                	if(wtime == 0)
                		wtime = ctime;
                	window = (ctime - wtime);
                	
                	// Zero-byte head writes lasting readWriteTimeout ms close and rotate and
                	// return null at once.
                	if(window >= readWriteTimeout)
                	{
                		if(debugOn)
                		{
	    	            	int len = out1.limit();
		                    int remaining = len-out1.position();
		                    
	                		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-20 - 54, "")+getConextPath()+JSON.copyValueOf("", 1339 / 227)+len+JSON.copyValueOf("", 1082 / 245)+s+Base64.endsWith(-34 - -27, "")+remaining+JSON.copyValueOf("", -56 - -38)+window);
                		}
		                closeAndRotate();
		                return null;
                	}
                	Thread.sleep(1);
                }
                else
                	wtime = 0;
	                
            }
    	}
    	catch (SocketException e)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 23 * 57)+getConextPath()+Base64.endsWith(35 * 37, "")+JSON.copyValueOf("", 35 * 5)+(System.currentTimeMillis() - stime) + e.getMessage());
            sendResult = null;
    	}
    	catch (SocketTimeoutException e)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-18 - 59, "")+getConextPath()+JSON.copyValueOf("", 51 * 15)+Base64.endsWith(106 - 68, "")+(System.currentTimeMillis() - stime) + e.getMessage());
    		sendResult = null;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(57 * 59, "")+getConextPath()+Base64.endsWith(60 - -2, "")+(System.currentTimeMillis()-stime), e);
            sendResult = null;
    	}
    	// Same cleanup as the blocking path: failure rotates the address, and no keep-alive closes
    	// the socket.
    	if (sendResult == null)
            closeAndRotate();
        else if (!sendResult.keepAlive)
            close();
        
        return sendResult;
    }
    

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}
	/**
	 * Values of 1 or less close the socket after every delete or write call.
	 */
	public void setMaxUsesBeforeReconnect(int val)
    {
        maxUsesBeforeReconnect = val;
    }
	
	public int getMaxRetries()
	{
		return maxRetries;
	}
	/**
	 * Zero or negative means no attempt is made, and delete and write return null.
	 */
	public void setMaxRetries(int val)
    {
		maxRetries = val;
    }

	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}
	/**
	 * The blocking socket picks this up only at the next connect through setSoTimeout; the
	 * non-blocking path reads it on every wait.
	 */
	public void setReadWriteTimeout(int val)
    {
		readWriteTimeout = val;
    }

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}
	/**
	 * Affects only requests built after the change.
	 */
	public void setRequestFullURL(boolean val)
    {
		requestFullURL = val;
    }

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	/**
	 * Used by the next connect in either mode.
	 */
	public void setConnectionTimeout(int val)
    {
		connectionTimeout = val;
    }

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}
	/**
	 * Applied only in the blocking branch of the next connect.
	 */
	public void setSendBufferSize(int val)
    {
		sendBufferSize = val;
    }

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}
	/**
	 * Applied only in the blocking branch of the next connect.
	 */
	public void setReceiveBufferSize(int val)
    {
		receiveBufferSize = val;
    }

	public String getUserAgent()
	{
		return userAgent;
	}
	/**
	 * Null leaves the user agent line out of the request head.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public Boolean getDebugOn() {
		return debugOn;
	}
	
	/**
	 * Enables timing and endpoint logs in both send paths and in writeDirect.
	 */
	public void setDebugOn(Boolean debugOn) {
		this.debugOn = debugOn;
	}
}
