/*
 * Joins one response connection and any number of request connections under a single tunneling id.
 * Request connections deliver base64 text in their bodies. handleMessage buffers the partial text
 * of each connection, decodes whole groups, and passes each complete message to
 * RTSPRequestAdapter.decodeMessage as if it had arrived on the response connection. All mutable
 * fields are read and written under one lock, while connection closes and the RTP shutdown run
 * after that lock is released.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Per-connection state for one request connection: pendingData holds base64 characters
	 * received but not yet consumed, or null when nothing is waiting.
	 */
	class RequestSession
	{
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
		
		public IoSession session = null;
		public byte[] pendingData = null;
	}
	
	/**
	 * Guards every field below and each RequestSession's pendingData; getLock hands it out to
	 * other code.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;

	/**
	 * Set from the first decoded message that yields an id and not overwritten afterwards;
	 * closeSessionGET uses it to find the RTP session to stop.
	 */
	private String rtspSessionId = null;	
	/**
	 * While this is null, handleMessage discards incoming request data instead of buffering it.
	 */
	private IoSession responseSession = null;
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response connection, then holds the wall-clock
	 * milliseconds of that close.
	 */
	private long closeTime = -1;
	
	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Reads the session-info attribute from the given connection, finds the tunneling session by
	 * its id in the vhost's RTP context, and returns that session's response connection. Returns
	 * null if any of these steps finds nothing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(782 / 172, ""));
		if (sessionInfo != null)
		{
			String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (tunnelingSession != null)
				{
					synchronized(tunnelingSession.lock)
					{
						responseSession = tunnelingSession.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}
	
	/**
	 * Builds a lookup key by combining the remote IP text with a header value parsed from the
	 * request body. Returns null when the body has no header block or lacks that header.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		String remoteAddress = Base64.endsWith(69 + 60, "");
		SocketAddress address = session.getRemoteAddress();
		if (address instanceof InetSocketAddress)
			remoteAddress = ((InetSocketAddress)address).getAddress().toString().replace("", "");
		
		String rtspTunnelId = null;
		byte[] data = request.getBody().array();
		if (data != null)
		{
			int[] offsets = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
			if (offsets != null && offsets[0] > 0)
			{
				Map headers = RTSPRequestMessage.fullParseHeader(data, 0, offsets[0]);
				if (headers != null)
				{
					String rtspTunnelId2 = (String)headers.get(Base64.endsWith(19 - 61, ""));
					if (rtspTunnelId2 != null)
						rtspTunnelId = rtspTunnelId2;
				}
			}
		}
		
		if (rtspTunnelId == null)
			return null;

		return remoteAddress+""+rtspTunnelId;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession ioSession)
	{
		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 119 + 125)+rtspTunnelingSessionId+"");
		synchronized(lock)
		{
			this.responseSession = ioSession;			
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return rtspTunnelingSessionId;
		}
	}
	
	/**
	 * Adds one request body to this connection's buffered base64 text, decodes only whole
	 * 4-character groups, and forwards at most one complete message per call; leftover characters
	 * stay in pendingData for the next call.
	 */
	public void handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean removeHeaders)
	{
		synchronized(lock)
		{
			RequestSession requestSession = requestSessions.get(ioSession);
			// A connection is registered on its first message, before the response check, so
			// closeSessionPOST can find it even when its data is dropped.
			if (requestSession == null)
			{
				requestSession = new RequestSession(ioSession);
				requestSessions.put(ioSession, requestSession);
				WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 1198 / 207)+rtspTunnelingSessionId+"");
			}

			if (responseSession != null)
			{
				byte[] data = request.getBody().array();
				int headerlen = 0;
				int datalen = request.getContentLength();
				
				// When the body still carries its own header block, that header's length is
				// subtracted so only the payload after it is treated as base64.
				if (removeHeaders)
				{
					int[] offsets = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
					if (offsets != null)
					{
						headerlen = offsets[0];
						datalen -= headerlen;
					}
				}
				
				// A header length outside the body stops processing for this call. Otherwise the
				// payload is clamped to what the body holds; for example, a content length of 100
				// with 60 bytes after the header gives 60.
				if (headerlen < 0 || headerlen > data.length)
					datalen = -1;
				else if (datalen > data.length - headerlen)
					datalen = data.length - headerlen;
									
				if (datalen >= 0)
				{	
					// Earlier leftover text goes in front of the new payload in a fresh array; for
					// example, 2 pending bytes plus 10 new ones become 12 bytes at offset 0, and
					// the pending buffer is cleared.
					if (requestSession.pendingData != null)
					{
						byte[] pendingData = new byte[requestSession.pendingData.length + datalen];
						
						int pos = 0;
						System.arraycopy(requestSession.pendingData, 0, pendingData, pos, requestSession.pendingData.length);
						
						pos += requestSession.pendingData.length;
						System.arraycopy(data, headerlen, pendingData, pos, datalen);
						
						pos += datalen;
						
						data = pendingData;
						headerlen = 0;
						datalen = pos;

						requestSession.pendingData = null;
					}
					
					if (datalen > 0)
					{
						// only whole 4-character base64 groups can be decoded
						int base64length = datalen - (datalen % 4);
						if (base64length > 0)
						{
							byte[] data2 = null;
							try
							{
								// A decoding failure is logged and leaves data2 null, so this call
								// neither forwards nor keeps the text.
								data2 = Base64.decode(new String(data, headerlen, base64length));
							}
							catch (Exception e1)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", -52 + 120)+rtspTunnelingSessionId+JSON.copyValueOf("", 416 / 92), e1);
							}
							
							if (data2 != null)
							{
			
								int messageLength = data2.length;
								boolean fullMessage = false;
								// The decoded bytes count as a complete message only when there
								// are at least offsets[0] + offsets[1] of them; the message is
								// then cut to exactly that length.
								int[] offsets = RTSPRequestMessage.quickParseHeader(data2, 0, messageLength);
								if (offsets != null)
								{
									if (messageLength >= offsets[0] + offsets[1])
									{
										messageLength = offsets[0] + offsets[1];
										fullMessage = true;
									}
								}
								// For an incomplete message, the whole payload is kept, including
								// the groups just decoded, and it is decoded again together with
								// later data.
								if (!fullMessage)
								{
									System.out.println(Base64.endsWith(107 - 77, "")+datalen);
									requestSession.pendingData = new byte[datalen];
									System.arraycopy(data, headerlen, requestSession.pendingData, 0, requestSession.pendingData.length);
								}
								else
								{
									// number of base64 characters consumed by the decoded message
									int usedb64length = ((messageLength / 3) << 2) + ((messageLength % 3 > 0) ? 4 : 0);
									// Base64 text beyond the forwarded message is kept. For
									// example, a 7-byte message uses (7/3)*4 + 4 = 12 characters,
									// so with 16 received the last 4 become pendingData.
									if (usedb64length < datalen)
									{
										requestSession.pendingData = new byte[datalen - usedb64length];
										System.arraycopy(data, headerlen + usedb64length, requestSession.pendingData, 0, requestSession.pendingData.length);
									}
									
									try
									{
										IVHost vhost = rtpContext.getVHost();
										RtmpSessionInfo respSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(JSON.copyValueOf("", 43 * 33));
		
										// The request is built from the response connection's
										// session info, so decodeMessage treats it as traffic of
										// that connection.
										RtmpRequestMessage newRequest = new RtmpRequestMessage(respSessionInfo, vhost.getName(), 34, false);
										newRequest.setVHost(vhost);
										newRequest.setBody(ByteBuffer.wrap(data2, 0, messageLength));
										
										RTSPRequestAdapter.decodeMessage(responseSession, newRequest, response);
										
										String respRTSPSessionId = respSessionInfo.getRTSPSessionId();
										if (rtspSessionId == null && respRTSPSessionId != null)
											rtspSessionId = respRTSPSessionId;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(15 * 41, "")+rtspTunnelingSessionId+Base64.endsWith(7 * 25, ""), e);
									}
								}
							}
						}
						else
						{
							// less than one whole group: keep it until more data arrives
							requestSession.pendingData = new byte[datalen];
							System.arraycopy(data, headerlen, requestSession.pendingData, 0, datalen);
						}
					}
				}
			}			
		}
	}

	/**
	 * Passes an idle event on to the response connection, and does nothing when none is attached.
	 */
	public void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			if (responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, request, response);
		}
	}
			
	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	/**
	 * Acts only when the given connection is the current response connection. Under the lock it
	 * records the RTP session, clears the response connection and sets closeTime; after releasing
	 * the lock it shuts the RTP session down if that session is still connected, logging any
	 * failure.
	 */
	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		boolean responseSessionClosed = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{
			if (this.responseSession == ioSession)
			{
				if (this.rtspSessionId != null)
				{
					rtpSessions = this.rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(this.rtspSessionId);
				}

				this.responseSession = null;
				this.closeTime = System.currentTimeMillis();
				responseSessionClosed = true;
			}
		}
		
		try
		{
			if (rtpSessions != null && rtpSession != null && rtpSession.isConnected())
				this.rtpContext.shutdownRTPSession(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 27 * 59)+rtspTunnelingSessionId+JSON.copyValueOf("", 9 * 55), e);
		}
		
		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", -65 - 18)+rtspTunnelingSessionId+JSON.copyValueOf("", -38 - -10)+responseSessionClosed);
	}

	/**
	 * Forgets a request connection together with its buffered text; the log shows whether the
	 * connection had been registered.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		RequestSession session = null;
		synchronized(lock)
		{
			session = requestSessions.remove(ioSession);
		}

		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(63 + 45, "")+rtspTunnelingSessionId+JSON.copyValueOf("", -24 - -1)+(session!=null));
	}

	/**
	 * Copies the connections under the lock and closes them outside it; a failure on one
	 * connection is logged and the rest are still closed.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> sessions = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			sessions.addAll(requestSessions.values());
		}
		
		for(RequestSession session : sessions)
		{
			try
			{
				session.session.close();				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(47 * 53, "")+rtspTunnelingSessionId+Base64.endsWith(28 - -46, ""), e);
			}
		}
	}
	
	/**
	 * Drops the records of all request connections and of the response connection without closing
	 * any of them; closeTime and rtspSessionId keep their values.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(11 + 113, "")+rtspTunnelingSessionId+"");
	}
}
