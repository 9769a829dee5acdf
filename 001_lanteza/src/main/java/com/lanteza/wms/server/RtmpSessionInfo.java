/*
 * Holds the state of one network connection across reads, and is stored as an attribute on the
 * IoSession, as the class comment says. The byte constants are the codes kept in the protocol
 * field. Header fields collect a request as it is parsed, and resetHeader clears them before the
 * next request. A parsed request moves between callers through the atomic pendingRequest slot. The
 * HTTP streamer session set and the RTP interleave map each lock on their own collection, so every
 * access to them goes through these methods.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-connection state, stored as an attribute on the IoSession
 * 
 */
public class RtmpSessionInfo {
	/**
	 * Codes are grouped by their high nibble: 0x0X for the first group, 0x1X for MEDIACASTER and
	 * NETCONNECTION, and 0x2X for the HTTP, RTSP, MMSH and SIP group. The protocol field is an
	 * int, so these bytes widen when they are compared.
	 */
	public final static byte PROTOCOL_UNKNOWN = 0x00;
	public final static byte PROTOCOL_RTMP = 0x01;
	public final static byte PROTOCOL_RTMPT = 0x03;
	public final static byte PROTOCOL_WOWZ = 0x04;

	public final static byte PROTOCOL_MEDIACASTER = 0x10;
	public final static byte PROTOCOL_NETCONNECTION = 0x11;

	public final static byte PROTOCOL_UNKNOWNHTTP = 0x20;
	public final static byte PROTOCOL_HTTP = 0x21;
	public final static byte PROTOCOL_RTSP = 0x22;
	public final static byte PROTOCOL_RTSPHTTP = 0x23;
	public final static byte PROTOCOL_MMSH = 0x24;
	public final static byte PROTOCOL_HTTPSTREAMER = 0x25;
	public final static byte PROTOCOL_RTSPTUNNELINGGET = 0x26;
	public final static byte PROTOCOL_RTSPTUNNELINGPOST = 0x27;
	public final static byte PROTOCOL_SIP = 0x28;

	private boolean open = false;
	private boolean closed = false;
	private int reqIndex = 0;
	/**
	 * Stays at -1 until setClientId is called.
	 */
	private int clientId = -1;
	private int protocol = 0;
	private int headerLength = 0;
	private int contentLength = 0;
	private boolean idleRunning = false;
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	private int inHandler = 0;
	/**
	 * Raw list of requests in arrival order, where null entries are allowed; addMessageQueue
	 * limits how nulls are added.
	 */
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	private String protocolStr = JSON.subSequence("", 49 * 45);
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private boolean rtspPacket = false;

	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();

	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	private IVHost vHost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	private boolean closeOnIdle = false;

	/**
	 * Atomic so that getAndClearPendingRequest hands a given request to exactly one caller.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = new AtomicReference<RtmpRequestMessage>(null);

	/**
	 * The byte counters and timecode below start at -1 until their setters are first called.
	 */
	private long lastBytesWrittenBytes = -1;

	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	/**
	 * Read only through getHTTPSession and changed only under its own lock in addHTTPSession.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();

	private int rtspRequestTimeout = 10000;

	private int lowLevelIsSending = 0;
	
	private RtmpChunkedInfo chunkedInfo = null;
	/**
	 * Read by resetHeader to decide whether chunkedInfo survives the reset.
	 */
	private boolean chunkedMsgDone = false;
	
	public RtmpSessionInfo(boolean ssl, String ipAddress) {
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}
	
    public void addHTTPSession(IHTTPStreamerSession httpStreamerSession){
    	addHTTPSession(httpStreamerSession, 0);
    }
    
    /**
     * A maxHTTPSessions of zero or less means no cap. For example, with a cap of 2 and two
     * sessions already held, a third is dropped without any error. Adding a session already in the
     * set changes nothing.
     */
    public void addHTTPSession(IHTTPStreamerSession httpStreamerSession, int maxHTTPSessions){
    	synchronized(httpSessions)
    	{
    		if (maxHTTPSessions <= 0 || httpSessions.size() < maxHTTPSessions)
    			httpSessions.add(httpStreamerSession);
    	}
    }
    
    
    /**
     * Copies the set under the lock and returns the copy, so callers can iterate it while other
     * threads add sessions, and changes to the copy do not reach the stored set.
     */
    public Set<IHTTPStreamerSession> getHTTPSession()
    {
    	Set<IHTTPStreamerSession> set = new HashSet<IHTTPStreamerSession>();
    	synchronized(httpSessions)
    	{
    		set.addAll(httpSessions);
    	}
    	return set;
    }
    
	/**
	 * Takes the request and leaves null in one atomic step; it returns null when no request is
	 * pending.
	 */
	public RtmpRequestMessage getAndClearPendingRequest() {
		return pendingRequest.getAndSet(null);
	}

	public RtmpRequestMessage getPendingRequest() {
		return pendingRequest.get();
	}

	public void setPendingRequest(RtmpRequestMessage request) {
		pendingRequest.set(request);
	}

	public boolean isPendingRequest() {
		return (pendingRequest.get() != null);
	}
	
	/**
	 * Call this between requests. chunkedInfo is dropped only if the chunked message was marked
	 * done, so a chunked body that spans several requests keeps its state. For example, with
	 * chunkedInfo set and chunkedMsgDone false, inChunkedMessage is still true after the reset;
	 * after setChunkedMsgDone(true), the next reset clears it.
	 */
	public void resetHeader() 
	{
		headerLength = 0;
		contentLength = 0;
		path = "";
		userAgent = null;
		if (chunkedMsgDone)
			chunkedInfo = null;
		chunkedMsgDone = false;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public int getReqIndex() {
		return reqIndex;
	}

	public void setReqIndex(int reqIndex) {
		this.reqIndex = reqIndex;
	}

	public int incReqIndex() {
		return ++reqIndex;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}
	
	/**
	 * The two RTSP tunneling protocols count as having a header even when headerLength is still 0;
	 * every other protocol needs a parsed header length.
	 */
	public boolean gotHeader()
	{
		return(headerLength > 0 || protocol == PROTOCOL_RTSPTUNNELINGGET || protocol == PROTOCOL_RTSPTUNNELINGPOST);
	}

	/**
	 * Total bytes the current request needs. For example, a 200-byte header with a 1000-byte body
	 * gives 1200.
	 */
	public int getReqSize() {
		return headerLength + contentLength;
	}

	public boolean isIdleRunning() {
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning) {
		this.idleRunning = idleRunning;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getInHandler() {
		return inHandler;
	}

	/**
	 * Both counter methods return the value after the change, so a caller can tell from a result
	 * of 0 on decrement that it was the last one inside.
	 */
	public int incInHandler() {
		return ++inHandler;
	}

	public int decInHandler() {
		return --inHandler;
	}

	/**
	 * Removes and returns the oldest entry, which may be null. On an empty queue ArrayList throws
	 * IndexOutOfBoundsException, so check isMessageQueueEmpty first.
	 */
	public Object getFirstMessageQueue() {
		return messageQueue.remove(0);
	}

	public boolean isMessageQueueEmpty() {
		return messageQueue.size() == 0;
	}

	/**
	 * For example, with the queue [A, null], adding null leaves it as [A, null], and adding B then
	 * null gives [A, null, B, null]. An empty queue accepts a first null.
	 */
	public void addMessageQueue(Object request) {
		boolean addMessage = true;
		// a null is not queued right after another null
		if (request == null) {
			if (messageQueue.size() > 0)
				addMessage = (messageQueue.get(messageQueue.size() - 1) != null);
		}
		if (addMessage)
			messageQueue.add(request);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public IServer getServer() {
		return server;
	}

	public void setServer(IServer server) {
		this.server = server;
	}

	public HostPort getHostPort() {
		return hostPort;
	}
	
	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public boolean isDidNotifySessionOpen() {
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen) {
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getRTSPSessionId() {
		return rtspSessionId;
	}

	public void setRTSPSessionId(String sessionId) {
		this.rtspSessionId = sessionId;
	}

	public boolean isRTSPPacket() {
		return rtspPacket;
	}

	public void setRTSPPacket(boolean rtspPacket) {
		this.rtspPacket = rtspPacket;
	}

	public void addLeftover(RtmpLeftover rtmpLeftover) {
		leftovers.add(rtmpLeftover);
	}

	public boolean isLeftover() {
		return (leftovers.size() > 0);
	}

	public void clearLeftover() {
		leftovers.clear();
	}

	/**
	 * Returns the stored list itself rather than a copy, so callers see and share later additions
	 * and clears.
	 */
	public List<RtmpLeftover> getLeftovers() {
		return leftovers;
	}

	/**
	 * Returns null when no handler is registered for the channel.
	 */
	public IRTPMessageHandler getRTPInterleaveHandler(int channelId) {
		synchronized (rtpInterleaveHandlers) {
			return rtpInterleaveHandlers.get(new Integer(channelId));
		}
	}

	/**
	 * A second handler for the same channel replaces the first.
	 */
	public void addRTPInterleaveHandler(int channelId, IRTPMessageHandler handler) {
		synchronized (rtpInterleaveHandlers) {
			rtpInterleaveHandlers.put(new Integer(channelId), handler);
		}
	}

	/**
	 * Removes the handlers for every channel at once, under the same lock that lookups use.
	 */
	public void clearRTPInterleaveHandler() {
		synchronized (rtpInterleaveHandlers) {
			rtpInterleaveHandlers.clear();
		}
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isCloseOnIdle() {
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle) {
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes() {
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes) {
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode() {
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode) {
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public int getRTSPRequestTimeout() {
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int requestTimeout) {
		rtspRequestTimeout = requestTimeout;
	}

	public int getLowLevelIsSending() {
		return lowLevelIsSending;
	}

	public void setLowLevelIsSending(int lowLevelIsSending) {
		this.lowLevelIsSending = lowLevelIsSending;
	}

	public String getRTSPTunnelingSessionId() {
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String sessionId) {
		this.rtspTunnelingSessionId = sessionId;
	}
	
	public String getLocalIpAddress() {
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress) {
		this.localIpAddress = localIpAddress;
	}

	public long getLastBytesWrittenBytes() {
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long lastBytesWrittenBytes) {
		this.lastBytesWrittenBytes = lastBytesWrittenBytes;
	}

	public RtmpChunkedInfo getChunkedInfo() {
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo) {
		this.chunkedInfo = chunkedInfo;
	}
	
	/**
	 * True from setChunkedInfo with a non-null value until resetHeader runs after the message is
	 * marked done, or until setChunkedInfo(null) is called.
	 */
	public boolean inChunkedMessage(){
		return (chunkedInfo != null);
	}

	public boolean isChunkedMsgDone() {
		return chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone) {
		this.chunkedMsgDone = chunkedMsgDone;
	}
	
}
