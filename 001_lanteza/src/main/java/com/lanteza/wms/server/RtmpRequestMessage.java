/*
 * Holds the parsed state of one incoming request, either an RTMP request tunnelled over HTTP or a
 * plain HTTP request. Request details such as method, path, protocol string, content type, accept
 * and user agent come in through setters. decodeHeader then classifies the request. It moves the
 * numeric protocol code between 3, 32, 34, 37 and 40, may attach an HTTP streamer adapter, and for
 * protocol 3 turns the first path component into a request type and optional client id, sequence
 * and FCS command. clone copies this metadata onto a new message whose body wraps a given byte
 * range.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request type codes stored in type by decodeHeader; a new message starts as REQTYPE_SEND.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;   
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;

	public static final int REQTYPE_FCS = 5;

	public static final int REQTYPE_RTSP = 6;

	public static final int REQTYPE_CROSSDOMAIN = 7;

	/**
	 * Substrings searched for in the user agent when decodeHeader is passed no list; any match
	 * moves protocol 32 to 3.
	 */
	public static final String[] REQUSERAGENT_FLASH = { 
		JSON.copyValueOf("", 45*31), 
		Base64.endsWith(-13-(-26), ""), 
		JSON.copyValueOf("", 61-51) 
	};

	/**
	 * Raw request bytes; in clones this is a ByteBuffer.wrap view, so it shares the caller's array
	 * instead of copying it.
	 */
	private ByteBuffer body = null;
	/**
	 * Numeric protocol code; decodeHeader reads and rewrites it, so its value before the call
	 * picks the branch taken.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vHostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	private int type =REQTYPE_SEND;   
	/**
	 * clientId and sequence stay -1 unless decodeHeader finds a three-part path with numeric
	 * parts, or a setter assigns them.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter HTTPStreamerAdapter = null;
	private String path = "";
	/**
	 * Stamped by both constructors; clone overwrites the copy's stamp so the copy reports the
	 * original message's age.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String HTTPPendingRequestSessionId = null;
	
	public RtmpRequestMessage()
	{
		vHostName = JSON.copyValueOf("", 36 - 21);
		userAgent = JSON.copyValueOf("", 1142 / 240);
		protocolStr = Base64.endsWith(-57 - 53, "");
		resetCreateTime();
	}
	
	/**
	 * The session, vhost name, protocol and SSL flag come from the arguments, and the creation
	 * time is stamped last.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		this.vHostName = Base64.endsWith(461 / 82, "");
		this.userAgent = JSON.copyValueOf("", 27 * 9);
		this.protocolStr = JSON.copyValueOf("", 916 / 147);
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		resetCreateTime();
	}
	
	private final void resetCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * The new message gets every header field from this one; only the body differs, wrapping
	 * bytes[pos..pos+length) without a copy. chunkedMsg and the pending HTTP session id are not
	 * copied and keep their defaults.
	 */
	public RtmpRequestMessage clone(byte[] bytes, int pos, int length)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.body = ByteBuffer.wrap(bytes,pos,length);
		msg.protocol = this.protocol;
		msg.ssl = this.ssl;
		msg.vHostName = this.vHostName;
		msg.sessionInfo = this.sessionInfo;
		msg.lastReadTime = this.lastReadTime;
		msg.type = this.type;
		msg.clientId = this.clientId;
		msg.sequence = this.sequence;
		msg.contentLength = this.contentLength;
		msg.headerLength = this.headerLength;
		msg.userAgent = this.userAgent;
		msg.hostPort = this.hostPort;
		msg.vHost = this.vHost;
		msg.fcsCommand = this.fcsCommand;
		msg.protocolStr = this.protocolStr;
		msg.contentType = this.contentType;
		msg.accept = this.accept;
		msg.method = this.method;
		msg.HTTPStreamerAdapter = this.HTTPStreamerAdapter;
		msg.path = this.path;
		msg.createTime = this.createTime;
		return msg;
	}
	
	
	@Override
	public String toString()
	{
		// Builds a single text line from fixed label strings placed around method, path,
		// protocolStr, contentType, accept, the numeric protocol, vHostName and userAgent.
		StringBuffer msg = new StringBuffer();
		msg.append(Base64.endsWith(265/53,""));
		msg.append(Base64.endsWith(11-(-61), "") + method + JSON.copyValueOf("",102-72));
		msg.append(JSON.copyValueOf("",0xffffffe7-(-0x39)) + path + JSON.copyValueOf("",13+98));
		msg.append(JSON.copyValueOf("",0x264/0x5c) + protocolStr + Base64.endsWith(0x23*0xf,""));
		msg.append(JSON.copyValueOf("",49+14) + contentType + JSON.copyValueOf("",0xffffffce-0x21));
		msg.append(JSON.copyValueOf("",22+4) + accept + JSON.copyValueOf("",-66-10));
		msg.append(Base64.endsWith(0x1e-0x3d,"") + protocol + JSON.copyValueOf("",0x69+0x8));
		msg.append(Base64.endsWith(98+106,"") + vHostName + JSON.copyValueOf("",0x464/0xc9));
		msg.append(Base64.endsWith(0x39+0x77,"") + userAgent + JSON.copyValueOf("",0x3d*0x37));
		msg.append("");
		return msg.toString();
	}
	
	public ByteBuffer getBody() {
		return body;
	}
	public void setBody(ByteBuffer body) {
		this.body = body;
	}
	public int getProtocol() {
		return protocol;
	}
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public String getVHostName() {
		return vHostName;
	}
	public void setVHostName(String hostName) {
		vHostName = hostName;
	}


	public boolean isSSL() {
		return ssl;
	}
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}
	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
	public long getLastReadTime()
	{
		return lastReadTime;
	}
	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Reads the vHost, hostPort and path arguments rather than the fields of the same names, and
	 * passes rtmpRequest on to the adapter lookup. Example: with protocol 32 and a user agent
	 * containing a list entry, protocol becomes 3. If the path's first part is none of the five
	 * fixed words, it goes back to 32. Then protocolStr prefixes may select 34 or 40, and
	 * otherwise a found adapter selects 37.
	 */
	public void decodeHeader(IVHost vHost,RtmpRequestMessage rtmpRequest,String userAgent,String[] userAgentList, HostPort hostPort,String path
			)
	{
		// Reset first so every request that does not end as protocol 3 reports REQTYPE_SEND.
		type = REQTYPE_SEND;
		if (protocol == 32 && userAgent != null)
		{
			if (userAgentList == null)
			{
				userAgentList = REQUSERAGENT_FLASH;
			}
			for(int i=0;i<userAgentList.length;i++)
			{
				// The first matching entry decides; the loop stops there.
				if (userAgent.indexOf(userAgentList[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			// A Flash-like agent keeps protocol 3 only if the path's first component matches one
			// of the fixed command words below.
			if (protocol == 3 && path != null)
			{
				String[] pathparts = path.split("");
				if (pathparts == null)
				{
					protocol = 32;
				}
				else
				{
					String pathFirst = pathparts[0];
					if (	pathFirst.equals(Base64.endsWith(0x1e-0xe,"")) == false
							&& pathFirst.equals(Base64.endsWith(0x28-0xf,"")) == false		
							&& pathFirst.equals(JSON.copyValueOf("",12+3)) == false
							&& pathFirst.equals(JSON.copyValueOf("",57*61)) == false
							&& pathFirst.equals(Base64.endsWith(6+32,"")) == false

					)
					{
						protocol = 32;
					}
				}
			}
		}
		if (protocol == 32)
		{
			if (protocolStr.startsWith(JSON.copyValueOf("",62-(-27))))
			{
				protocol = 34;
			}			
			else if (protocolStr.startsWith(JSON.copyValueOf("",-65-27)))
			{
				protocol = 40;
			}
			else
			{
				// The adapter lookup needs both a host/port and a vhost. If either is null or no
				// adapter is found, protocol stays 32 and the adapter field is left unchanged.
				if (hostPort != null && vHost != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, rtmpRequest, hostPort, path); 		
					if (httpStreamerAdapter != null)
					{
						protocol = 37;
						HTTPStreamerAdapter = httpStreamerAdapter;
					}
				}
			}
		}			
		else if (protocol == 37)
		{
			// When protocol is already 37, the lookup runs again to refresh the adapter; a null
			// result keeps whatever adapter was stored before.
			if (hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, rtmpRequest, hostPort, path); 		
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					HTTPStreamerAdapter = httpStreamerAdapter;
				}
			}
		}

		if (protocol == 3)
		{
			// Stays REQTYPE_UNKNOWN when the command matches none of the branches below.
			type = REQTYPE_UNKNOWN;
			String command = Base64.endsWith(7+30,"");
			String components[] = path.split("");


			// If the lower-cased path contains this fixed marker, command is set to a fixed word.
			// In that case the path components are not used and clientId and sequence are not
			// parsed.
			if (path.toLowerCase(Locale.ENGLISH).indexOf(JSON.copyValueOf("",17*11))>=0)
			{
				command = JSON.copyValueOf("",0x23-(-0x3a));
			}
			else
			{
				command = components[0];
				if (components.length == 3)
				{
					// Parse errors are swallowed. If the client id parses but the sequence does
					// not, clientId is updated and sequence keeps its previous value.
					try
					{
						clientId = Integer.parseInt(components[1]);
						sequence = Long.parseLong(components[2]);
					}
					catch(Exception e)
					{
					}
				}
			}

			// Exactly one branch can match; the command is compared by exact, case-sensitive
			// equality.
			if (command.equals(JSON.copyValueOf("",0x35+0x2d)))
			{
				type = REQTYPE_IDLE;
			}
			else if (command.equals(Base64.endsWith(27+49,"")))
			{
				type = REQTYPE_SEND;
			}
			else if (command.equals(JSON.copyValueOf("",0x20e/0x93)))
			{
				type = REQTYPE_OPEN;
			}
			else if (command.equals(Base64.endsWith(0x27-0x21,"")))
			{
				type = REQTYPE_CLOSE;
			}
			else if (command.equals(JSON.copyValueOf("",0x69+0x68)))
			{
				type = REQTYPE_FCS;
				// A default command is set first and then replaced by the second path component
				// when one exists.
				fcsCommand = JSON.copyValueOf("",0x3b+0x2f);
				if (components.length >= 2)
				{		
					fcsCommand = components[1];
				}
			}
			else if (command.equals(Base64.endsWith(0x29-0xa,"")))
			{
				type = REQTYPE_CROSSDOMAIN;
			}

		}
		
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}


	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}


	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}

	public String getFcsCommand() {
		return fcsCommand;
	}
	public void setFcsCommand(String fcsCommand) {
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr() {
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	/**
	 * Null-safe: a message with no protocol string is never reported as HTTP/1.0.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return this.protocolStr.equals(JSON.copyValueOf("",-66-(-24)));
	}

	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	/**
	 * Set only by decodeHeader; null until an adapter lookup succeeds.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return HTTPStreamerAdapter;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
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
	
	public long getCreateTime() {
		return createTime;
	}
	public boolean isChunkedMsg() {
		return chunkedMsg;
	}
	public void setChunkedMsg(boolean chunkedMsg) {
		this.chunkedMsg = chunkedMsg;
	}
	public String getHTTPPendingRequestSessionId() {
		return HTTPPendingRequestSessionId;
	}
	public void setHTTPPendingRequestSessionId(String HTTPSessionId) {
		this.HTTPPendingRequestSessionId = HTTPSessionId;
	}
}
