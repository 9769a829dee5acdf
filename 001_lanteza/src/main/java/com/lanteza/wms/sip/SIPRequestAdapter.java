/*
 * Turns raw bytes arriving on a MINA IoSession into SIP requests, binds each request to an
 * RTPSession and dispatches it by method to SIPCore. service is the entry point: it first retries
 * any deferred request stored on the RtmpSessionInfo, then passes the current message to
 * decodeMessage or handleIdle depending on its type. decodeMessage splits the buffer into
 * interleaved binary frames and text requests, hands each request to handleMessage, and keeps
 * unconsumed bytes as a leftover for the next call. handleMessage looks up or creates the session
 * through getSession, authenticates it, then either serializes responses or stores the request as
 * pending when a handler defers it. New sessions pass through connection counting with key checks
 * that end the process on a mismatch.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaSupport;

/**
 * Every member is static and there are no fields, so per-connection state lives in RtmpSessionInfo
 * and RTPSession objects.
 */
public class SIPRequestAdapter
{
	/**
	 * Read-only lookup used by handleIdle. It follows vhost, RTP context and session table, and
	 * returns null as soon as any link is missing or the session info holds no RTSP session id. It
	 * never creates a session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage criMessage)
	{
		RTPSession rtpSession = null;

		IVHost vhost = criMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtspSessions = rtpContext.getSessions();
				if (rtspSessions != null)
				{
					String sessionId = null;

					if (sessionId == null)
					{
						RtmpSessionInfo criSessionInfo = criMessage.getSessionInfo();
						if (criSessionInfo != null)
							sessionId = criSessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						rtpSession = rtspSessions.getSession(sessionId);
				}
			}
		}

		return rtpSession;
	}

	/**
	 * Resolves the session for a SIP request and creates one only when bAllowCreate is true and no
	 * existing session matches. The id is taken first from the request's own session id, then from
	 * a header. An id that is not in the session table is dropped, so a stale id leads to creation
	 * rather than an error. Returns null when nothing matches and creation is off, or when the
	 * application instance cannot be found.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean bAllowCreate)
	{
		RTPSession session = null;
		String sessionId = null;
		// Cleared when the id came from the request itself. The id is then written back to the
		// request only when it was found in a header or newly generated.
		boolean bSetResponseHeaderSessionId = true;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();
        
		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				bSetResponseHeaderSessionId = false;
		}
		if (sessionId == null)
			sessionId = request.getHeader(Base64.endsWith(1132 / 235, ""));
		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
			if (session == null)
				sessionId = null;
		}
        
        /*
         * NEW SESSION?
         */  
		if (sessionId == null && bAllowCreate)
		{
			SIPUrl sipUrl = getSIPUrl(request, false);
			String appName = sipUrl.getAppName();
			String instanceName = sipUrl.getAppInstanceName();
			IAuthenticateSIP authenticatePlayHandler = null;
			IAuthenticateSIP authenticatePublishHandler = null;
			IApplicationInstance appInstance = null;

			// The application lookup runs under the vhost's application write lock, and the
			// finally block releases it even if the lookup throws. A failure leaves appInstance
			// null, so no session is created.
			WMSReadWriteLock rwLock = vhost.getApplicationLock();
			rwLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(instanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.endsWith(-7 - 17, "") + appName + JSON.copyValueOf("", 43 * 27));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(166 / 41, ""), e);
			}
			finally
			{
				rwLock.writeLock().unlock();
			}
            
			/*
			 * Set request timeout and authentication handlers
			 */  
			if (appInstance != null)
			{
				// The request timeout read here later decides, in service, whether a deferred
				// request counts as timed out. The current value is kept as the default when the
				// property is absent.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.copyValueOf("", -48 - 12), sessionInfo.getRTSPRequestTimeout()));

				String publishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are set up only when both methods are configured. When the methods are
				// equal, a single instance serves both play and publish. Otherwise each is created
				// separately and kept only if it implements IAuthenticateSIP, leaving the other
				// null.
				if (( publishMethod != null ) && ( playMethod != null ))
				{
					@SuppressWarnings("unused")
					boolean bValid = false;

					if (publishMethod.equals(playMethod))
					{
						IAuthenticate auth = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (auth != null)
							authenticatePlayHandler = authenticatePublishHandler = (IAuthenticateSIP) auth;
					}
					else
					{
						IAuthenticate auth = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authenticatePublishHandler = (IAuthenticateSIP) auth;

						auth = AuthenticationFactory.createInstance(appInstance, playMethod);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authenticatePlayHandler = (IAuthenticateSIP) auth;
					}
				}
			}
            
			if (appInstance != null)
			{
				// A new id comes from the session table. The debug flag, the connection's
				// tunneling id and the app instance are set before connection validation, which
				// works on the session's connection holder.
				sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.copyValueOf("", -1 - -22), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);

				// validateNewConnection2 returns null when the connection counter refuses the
				// session. A refused session is marked invalid and not connected but is still
				// registered below, so later requests find it. An accepted one is verified,
				// counted and marked connected. Each branch checks the returned key, and a
				// mismatch terminates the process.
				byte[] connectKey = validateNewConnection2(appInstance, session);
				if (connectKey == null)
				{
					session.setSessionValid(false);

					connectKey = rejectConnection2(appInstance, session, 0);
					session.setConnected(false);
					verifyConnectionKeyDetailed(connectKey);
				}
				else
				{
					verifyConnectionKey(connectKey);

					connectKey = acceptConnection2(appInstance, session);
					session.setConnected(true);
					verifyConnectionKeyDetailed(connectKey);
				}

				// The referrer falls back to a second header when the first is absent.
				String referrerUrl = request.getHeader(Base64.endsWith(58 + 78, ""));
				if (referrerUrl == null)
					referrerUrl = request.getHeader(JSON.copyValueOf("", 1703 / 249));
				session.setReferrer(referrerUrl);

				String ip = null;
				String uri = null;
				String queryStr = null;
				// Used as the server port unless the request URI parses with a positive port.
				int port = 554;
				uri = request.getHeader(Base64.endsWith(3 * 47, ""));
				String serverUri = uri;
				if (serverUri != null)
				{
					int posEndURI = serverUri.indexOf("");
					if (posEndURI >= 0)
						serverUri = serverUri.substring(0, posEndURI);
				}
				URI uriObj = null;
				// The header is parsed as a full URI only when it contains the marker string. A
				// parse failure is ignored and falls through to the plain string split below,
				// because uri is still non-null.
				if (uri != null && uri.indexOf(Base64.endsWith(25 * 13, "")) >= 0)
				{
					try
					{
						uriObj = new URI(uri);
					}
					catch (Exception e)
					{
					}
				}
				// Host, port and query are each copied only when the parsed URI supplies them, so
				// missing parts keep their null or default values.
				if (uriObj != null)
				{
					if (uriObj.getHost() != null)
						ip = uriObj.getHost();
					if (uriObj.getPort() > 0)
						port = uriObj.getPort();
					if (uriObj.getQuery() != null)
						queryStr = uriObj.getQuery();
				}
				else if (uri != null)
				{
					int posSeparator = uri.indexOf("");
					if (posSeparator >= 0)
						queryStr = uri.substring(posSeparator + 1);
				}

				session.setUri(serverUri);
				session.setServerIp(ip);
				session.setServerPort(port);
				session.setQueryStr(queryStr);
				session.setUserAgent(request.getHeader(Base64.endsWith(23 * 33, "")));
				session.setCookieStr(request.getHeader(JSON.copyValueOf("", 17 * 45)));
				// The SIP handlers are stored through IAuthenticateRTSP casts, and a null handler
				// stays null.
				session.setAuthenticatePublishHandler((IAuthenticateRTSP) authenticatePublishHandler);
				session.setAuthenticatePlayHandler((IAuthenticateRTSP) authenticatePlayHandler);

				if (appInstance == null)
					session.setSessionValid(false);

				session.setIp(request.getIp());
				// The session's write listener is attached to the network session before the
				// session is added to the table and create listeners are notified.
				MinaSupport.addWriteListener(ioSession, session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}

		/*
		 * Finish initializing the session with the request message
		 */  
		if (sessionId != null && bSetResponseHeaderSessionId)
			request.setSessionId(sessionId);
		// touch runs for every resolved session, whether found or created, marking activity on
		// each request.
		if (session != null)
			session.touch();

		return session;
	}
    
	/**
	 * Decodes with URLDecoder. If decoding throws, the error is logged and the input string is
	 * returned unchanged.
	 */
	public static String urlDecode(String val)
	{
		String ret = val;
		try
		{
			ret = URLDecoder.decode(ret, JSON.copyValueOf("", 40 + 98));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 51 - 38) + val + JSON.copyValueOf("", 7 * 47), e);
		}

		return ret;
	}

	/**
	 * Encodes with URLEncoder and then rewrites certain character sequences in the result. On an
	 * exception the original value is returned and the error is logged.
	 */
	public static String urlEncode(String val)
	{
		String ret = val;
		try
		{
			ret = URLEncoder.encode(val, Base64.endsWith(-52 - -10, ""));
			ret = ret.replace(JSON.copyValueOf("", -28 - -51), "").replace(Base64.endsWith(47 * 19, ""), "");
			ret = ret.replace(JSON.copyValueOf("", -24 - 27), "").replace(Base64.endsWith(57 * 41, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(23 * 33, "") + val + JSON.copyValueOf("", 812 / 129), e);
		}

		return ret;
	}

	/**
	 * Builds a SIPUrl from a request header, passing debug through. Returns null and logs a
	 * warning when the header is absent or parsing throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage message, boolean debug)
	{
		SIPUrl sipUrl = null;

		try
		{
			String url = message.getHeader(Base64.endsWith(63 * 59, ""));
			if (url == null)
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(JSON.copyValueOf("", 483 / 108));
			else
				sipUrl = new SIPUrl(url, debug);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(JSON.copyValueOf("", 515 / 140), e);
		}

		return sipUrl;
	}

	public static void service(IoSession ioSession, RtmpRequestMessage criMessage, RtmpResponseMessage criResponse)
	{
		RtmpSessionInfo sessionInfo = criMessage.getSessionInfo();
		boolean bProcessCurrent = true;
		boolean bTimedOut = false;
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();

		// getAndClearPendingRequest removes the deferred request, so it is retried at most once
		// per call. If it defers again, handleMessage stores a fresh copy.
		RtmpRequestMessage pendingMessage = sessionInfo.getAndClearPendingRequest();
		if (pendingMessage != null)
		{
			// While a deferred request is retried, the body of a new type-2 message is not decoded
			// yet. It is appended after any existing leftover bytes and saved as the only
			// leftover, so decodeMessage reads it later. Example: 20 leftover bytes and a 100-byte
			// body give one 120-byte leftover, old bytes first.
			if (criMessage.getType() == 2)
			{
				RtmpLeftover tmpLeftover = null;

				int available = 0;
				if (sessionInfo.isLeftover())
				{
					tmpLeftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
					available += tmpLeftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] newBuffer = criMessage.getBody().array();
				int newLimit = criMessage.getBody().limit();
				int pos = 0;

				byte[] finalBuffer = new byte[available + newLimit];
				if (tmpLeftover != null)
				{
					System.arraycopy(tmpLeftover.buffer, tmpLeftover.offset, finalBuffer, pos, tmpLeftover.len);
					pos += tmpLeftover.len;
				}
				System.arraycopy(newBuffer, 0, finalBuffer, pos, newLimit);

				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = finalBuffer;
				leftover.offset = 0;
				leftover.len = leftover.buffer.length;
				sessionInfo.addLeftover(leftover);
			}

			// The pending request counts as timed out once its age in milliseconds exceeds the
			// session's request timeout. The flag reaches the request as its last-defer state.
			long timeInterval = System.currentTimeMillis() - pendingMessage.getCreateTime();
			if (timeInterval > requestTimeout)
				bTimedOut = true;

			// The current message is processed only if the retried request was not deferred again.
			// Otherwise its bytes wait in the leftover.
			bProcessCurrent = !handleMessage(ioSession, pendingMessage, criResponse, true, bTimedOut, pendingMessage.getBody().array(), pendingMessage.getBody().arrayOffset(), pendingMessage.getBody().limit());
		}

		if (bProcessCurrent)
		{
			int type = criMessage.getType();
			@SuppressWarnings("unused")
			int protocol = criMessage.getProtocol();

			// Message types other than 2 and 3 are ignored.
			switch (type)
			{
				case 2:
					decodeMessage(ioSession, criMessage, criResponse);
					break;
				case 3:
					handleIdle(ioSession, criMessage, criResponse);
					break;
			}
		}
	}

	/**
	 * Parses as many complete units as the buffer holds, after prepending leftover bytes from the
	 * previous call. The loop stops at an incomplete frame or header, or when a request is
	 * deferred. Whatever remains from pos to newLimit is saved as the new leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage criMessage, RtmpResponseMessage criResponse)
	{
		RtmpSessionInfo sessionInfo = criMessage.getSessionInfo();
		byte[] newBuffer = criMessage.getBody().array();
		int newLimit = criMessage.getBody().limit();
		int pos = 0;

		if (sessionInfo.isLeftover())
		{
			RtmpLeftover tempoffer = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			byte[] tmpBuffer = new byte[newLimit + tempoffer.len];
			System.arraycopy(tempoffer.buffer, tempoffer.offset, tmpBuffer, 0, tempoffer.len);
			System.arraycopy(newBuffer, 0, tmpBuffer, tempoffer.len, newLimit);
			newBuffer = tmpBuffer;
			newLimit = newBuffer.length;
		}

		do
		{
			// interleaved binary data starts with '$'
			if (newBuffer[pos] == '$')
			{
				if ((newLimit - pos) < 4)
					break;

				// Interleaved frame layout is a marker byte, a channel byte, then a two-byte
				// big-endian payload length. Example: length bytes 0x01 0x2C give 300, so the
				// frame spans 304 bytes and pos advances by 304.
				int channelLength = ((newBuffer[pos + 2] & 0xff) << 8) + ((newBuffer[pos + 3] & 0xff));

				if ((newLimit - pos) < (4 + channelLength))
					break;

				// A frame on a channel with no registered handler is skipped but still consumed.
				IRTPMessageHandler rtspMessageHandler = sessionInfo.getRTPInterleaveHandler(newBuffer[pos + 1] & 0xff);
				if (rtspMessageHandler != null)
					rtspMessageHandler.handleMessage(null, newBuffer, pos + 4, channelLength);

				pos += (channelLength + 4);
			}
			else
			{
				// The two values from quickParseHeader are summed as the request's total length. A
				// null result, or a remainder shorter than that sum, means the request is
				// incomplete and must wait for more bytes.
				int[] headerLines = SIPRequestMessage.quickParseHeader(newBuffer, pos, newLimit - pos);

				if (headerLines == null || (newLimit - pos) < (headerLines[0] + headerLines[1]))
					break;

				boolean bBreak = handleMessage(ioSession, criMessage, criResponse, false, false, newBuffer, pos, headerLines[0] + headerLines[1]);
				pos += (headerLines[0] + headerLines[1]);

				// A deferred request stops parsing, so later requests are not handled ahead of it.
				// They stay in the leftover.
				if (bBreak)
					break;
			}
		}
		while (pos < newLimit);

		if (pos < newLimit)
		{
			byte[] newOffer = new byte[newLimit - pos];
			System.arraycopy(newBuffer, pos, newOffer, 0, newLimit - pos);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newOffer;
			leftover.offset = 0;
			leftover.len = leftover.buffer.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Handles one request in newBuffer from pos for len bytes and returns true only when a handler
	 * deferred it. A deferred request is cloned into the session info as pending for service to
	 * retry; otherwise any collected responses are serialized. Exceptions are logged and not
	 * rethrown, and the result is whatever bDefer held when the exception occurred.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage criRequest, RtmpResponseMessage criResponse, boolean attempt, boolean timedout, byte[] newBuffer, int pos, int len)
	{
		boolean bDefer = false;

		SIPRequestMessage requestMessage = new SIPRequestMessage(criRequest, newBuffer, pos, len);
		SIPResponseMessages responseMessages = new SIPResponseMessages(criResponse);

		requestMessage.setLastDefer(timedout);

		try
		{
			int requestType = requestMessage.getMethod();

			// Type 4 requests never create a session, so they may be answered with a null session.
			RTPSession session = getSession(ioSession, requestMessage, requestType != 4);
			if (session != null && session.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.endsWith(47 - 28, "") + requestMessage.toString());

			/*
			 * First check for OPTIONS request
			 */  
			if (requestType == 4)
			{
				if (session != null)
				{
					RTPStream sipStream = session.getRTSPStream();
					if (sipStream != null)
						sipStream.touch();
				}
				SIPCore.options(session, requestMessage, responseMessages);
			}
			/*
			 * Otherwise authenticate, then dispatch by method
			 */  
			else
			{
				@SuppressWarnings("unused")
				int currentAuthMethod = 1;

				boolean authenticated = false;
				// When no handler is available, including when the session is null, a 403 response
				// echoing the request's CSeq is queued. authenticated then stays false, so no
				// method handler runs.
				IAuthenticateSIP authenticateRTSP = selectAuthenticateHandler(session, requestType);
				
				if (authenticateRTSP != null)
				{
					authenticated = authenticateRTSP.authenticateSIP(session, requestMessage, responseMessages);
				}
				else
				{
					RTPRequestStatus rspStatus = new RTPRequestStatus();
					SIPStatics.setStatus(rspStatus, 403);
					SIPResponseMessage rspMessage = new SIPResponseMessage();
					rspMessage.setResponseCode(rspStatus.getResponseCode());
					rspMessage.setResponseMessage(rspStatus.getResponseMessage());
					rspMessage.setCSeq(requestMessage.getCSeq(), requestMessage.getMethodString());
					responseMessages.addMessage(rspMessage);
				}

                if (authenticated)
                {
                	// The connect entry is logged once per session, and the flag prevents repeats
                	// on later requests.
                	if (!session.isLoggedConnect())
                	{
                    	session.updateLoggingValues();
                    	WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.endsWith(733 / 148, ""), "", 200, session.getSessionId());
                    	session.clearLoggingValues();
                    	session.setLoggedConnect(true);
                	}
                	// Binds the application instance to the worker thread before dispatch.
                	setThreadContext(session.getAppInstance());
                	if (session != null)
                	{
                		RTPStream sipStream = session.getRTSPStream();
                		if (sipStream != null)
                			sipStream.touch();
                	}

                    // Each method code maps to one SIPCore handler. Code 0 only logs a warning,
                    // and an unknown code calls nothing, leaving the response list as
                    // authentication left it.
                    switch (requestType)
                    {
                        case 0:
                            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.copyValueOf("", 462 / 81) + requestMessage.getMethodString());
                            break;
                        case 1:
                        	SIPCore.invite(session, requestMessage, responseMessages);
                        	break;
                        case 2:
                        	SIPCore.ack(session, requestMessage, responseMessages);
                        	break;
                        case 3:
                        	SIPCore.cancel(session, requestMessage, responseMessages);
                        	break;
                        case 4:
                        	SIPCore.options(session, requestMessage, responseMessages);
                        	break;
                        case 5:
                        	SIPCore.bye(session, requestMessage, responseMessages);
                        	break;
                        case 6:
                        	SIPCore.refer(session, requestMessage, responseMessages);
                        	break;
                        case 7:
                        	SIPCore.notify(session, requestMessage, responseMessages);
                        	break;
                        case 8:
                        	SIPCore.message(session, requestMessage, responseMessages);
                        	break;
                        case 9:
                        	SIPCore.subscribe(session, requestMessage, responseMessages);
                        	break;
                        case 10:
                            SIPCore.info(session, requestMessage, responseMessages);
                            break;
                        case 11:
            	        	SIPCore.register(session, requestMessage, responseMessages);
                            break;
                    }
                }
			}

			// isDefer is set by the handler. The clone copies this request's bytes so they outlive
			// the current buffer.
			if (requestMessage.isDefer())
			{
				criRequest.getSessionInfo().setPendingRequest(criRequest.clone(newBuffer, pos, len));
				bDefer = true;
				if (session != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.copyValueOf("", -35 - 38));
			}
			else
			{
				if (responseMessages.getMessageCount() > 0)
				{
					if (session != null && session.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.endsWith(174 / 43, "") + responseMessages.toString());
					responseMessages.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.copyValueOf("", 574 / 175), e);
		}

		return bDefer;
	}

    /**
     * Only a VHostWorkerThread carries an application instance; on any other thread the call does
     * nothing.
     */
    public static void setThreadContext(IApplicationInstance appInstance)
    {
        if (Thread.currentThread() instanceof VHostWorkerThread)
            ((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
    }

    /**
     * Runs for idle events on a valid session with an attached stream. It closes the connection
     * when the session is flagged for shutdown or the queued write bytes exceed a positive limit.
     * Otherwise it lets the stream do its idle work and may send a heartbeat.
     */
    public static void handleIdle(IoSession ioSession, RtmpRequestMessage criRequest, RtmpResponseMessage criResponse)
	{
		RTPSession session = getSessionNoCreate(criRequest);
		if (session != null && session.isSessionValid())
		{
			RTPStream sipStream = session.getRTSPStream();
			if (sipStream != null)
			{
				IMediaStream stream = sipStream.getStream();
				if (stream != null)
				{
					boolean bShutdownClient = session.isShutdownClient();
					int maxPendingWriteBytes = sipStream.getRTSPMaximumPendingWriteBytes();
					// A limit of zero or less disables the backlog check, leaving only the
					// shutdown flag to trigger closing. Example: a limit of 500000 with 600000
					// scheduled bytes closes the connection.
					if (bShutdownClient || maxPendingWriteBytes > 0)
					{
						int scheduledWriteBytes = ioSession.getScheduledWriteBytes();
						if (bShutdownClient || scheduledWriteBytes > maxPendingWriteBytes)
						{
							String streamName = "";
							IApplicationInstance appInstance = sipStream.getAppInstance();
							if (appInstance != null)
								streamName += appInstance.getContextStr() + "";
							streamName += stream.getName();

							if (bShutdownClient)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.copyValueOf("", 39 * 7) + sipStream.getSession().getSessionId() + "" + streamName + JSON.copyValueOf("", 125 + 9));

							if (scheduledWriteBytes > maxPendingWriteBytes)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.endsWith(1126 / 194, "") + sipStream.getSession().getSessionId() + "" + streamName + JSON.copyValueOf("", 17 + 32) + scheduledWriteBytes + "" + maxPendingWriteBytes);

							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(19 - -10, ""), e);
							}

							// A tunneled session also closes its POST sessions, and the method
							// then returns without idle processing.
							String tunnelingSessionId = session.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null)
							{
								RTSPTunnelingSession tunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}

							return;
						}
					}

					// The write listener is registered on the response before idle output is
					// produced, so those writes are tracked.
					criResponse.addResponseListener(session.getRTPWriteListener());

					sipStream.idle(ioSession, criResponse);

					WMSProperties props = stream.getProperties();

					// Heartbeats are enabled per stream by a property. The first idle pass only
					// records the time. Later passes send a response with CSeq -1 once at least
					// 10000 ms have passed since the recorded time, and then reset it. Example:
					// recorded 5000, now 15000 gives a gap of 10000, so a heartbeat is sent.
					if (props.getPropertyBoolean(Base64.endsWith(1406 / 220, ""), false))
					{
						long currentTime = System.currentTimeMillis();

						Long lastHeartbeatObj = props.getPropertyLong(Base64.endsWith(45 + 29, ""), -1L);
						long lastHeartbeat = lastHeartbeatObj.longValue();
						if (lastHeartbeat == -1)
						{
							props.setProperty(Base64.endsWith(1283 / 225, ""), new Long(currentTime));
						}
						else if (currentTime - lastHeartbeat >= 10000)
						{
							props.setProperty(Base64.endsWith(9 + 6, ""), new Long(currentTime));

							try
							{
								SIPResponseMessage rspMsg = new SIPResponseMessage();
								rspMsg.setCSeq(-1, Base64.endsWith(35 - -11, ""));
								if (session != null)
									rspMsg.setSession(session.getSessionId());

								SIPResponseMessages respMsgs = new SIPResponseMessages(criResponse);
								respMsgs.addMessage(rspMsg);
								if (respMsgs.getMessageCount() > 0)
									respMsgs.serialize();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(120 + 39, ""), e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Looks up the session info stored as an IoSession attribute and shuts down the RTP session
	 * whose id it holds. Does nothing if the attribute, the id or the session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.endsWith(-34 - 26, ""));
		if (sessionInfo != null)
		{
			@SuppressWarnings("unused")
			int protocol = sessionInfo.getProtocol();

			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtspContext = vhost.getRTPContext();

				RTPSession session = rtspContext.getSessions().getSession(sessionId);
				if (session != null)
					rtspContext.shutdownRTPSession(session);
			}
		}
	}

	/**
	 * Copies ModuleConnect.keyBytes and XORs each byte with a byte of a BigInteger from
	 * MediaStreamBase.sinfo, at index (i + 11) modulo that array's length. The result goes to the
	 * connection counter's acceptConnection under the vhost application write lock. The array is
	 * returned for verifyConnectionKeyDetailed, and a counter failure is logged with the array
	 * still returned.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] connectKeyChars = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, connectKeyChars, 0, ModuleConnect.keyBytes.length);
		BigInteger s = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(51 * 39, ""));
		byte[] sarray = s.toByteArray();
		for (int i = 0; i < connectKeyChars.length; i++)
			connectKeyChars[i] ^= sarray[(i + 11) % sarray.length];

		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), connectKeyChars);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(59 + 26, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return connectKeyChars;
	}

	/**
	 * Uses the same key transform as acceptConnection2 and passes the result with the reject
	 * reason to the counter's rejectConnection. getSession always passes reason 0.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession session, int rejectReason)
	{
		byte[] connectKeyChars = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, connectKeyChars, 0, ModuleConnect.keyBytes.length);
		BigInteger s = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 23 * 5));
		byte[] sarray = s.toByteArray();
		for (int i = 0; i < connectKeyChars.length; i++)
			connectKeyChars[i] ^= sarray[(i + 11) % sarray.length];

		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectReason, connectKeyChars);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(107 - 68, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return connectKeyChars;
	}

	/**
	 * Passes an untransformed copy of the base key to validateNewConnection. Returns that array
	 * when accepted and null otherwise, including when the call throws.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		boolean bAccepted = false;
		byte[] connectKeyChars = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, connectKeyChars, 0, ModuleConnect.keyBytes.length);

		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();

		try
		{
			bAccepted = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), connectKeyChars);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(228 / 62, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return bAccepted ? connectKeyChars : null;
	}

	/**
	 * Rebuilds an expected key by XORing each base-key byte with four bytes taken from two sinfo
	 * arrays at offsets 3, 8, 2 and 1. It compares the result with the given array byte by byte.
	 * The first mismatch is logged and calls System.exit(1). The given array must be at least as
	 * long as keyBytes.
	 */
	private static void verifyConnectionKey(byte[] connectKeyChars2)
	{
		byte[] connectKeysChars = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, connectKeysChars, 0, ModuleConnect.keyBytes.length);
		BigInteger s = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(62 - 57, ""));
		BigInteger sf = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 1321 / 190));
		byte[] sarray = s.toByteArray();
		byte[] sfarray = sf.toByteArray();
		for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
		{
			connectKeysChars[i] ^= sfarray[(i + 3) % sfarray.length];
			connectKeysChars[i] ^= sarray[(i + 8) % sarray.length];
			connectKeysChars[i] ^= sfarray[(i + 2) % sfarray.length];
			connectKeysChars[i] ^= sarray[(i + 1) % sarray.length];

			if (connectKeysChars[i] != connectKeyChars2[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 25 * 53) + connectKeyChars2[i] + "" + connectKeysChars[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Rebuilds the expected key as the base byte XOR the first array at (i + 11) XOR the second
	 * array at (i + 8), then compares it with the given array. On the first mismatch the log
	 * records the index, both values, the byte before and after each XOR, and the array lengths.
	 * System.exit(1) then ends the process.
	 */
	private static void verifyConnectionKeyDetailed(byte[] connectKeyChars2)
	{
		byte[] connectKeysChars = new byte[ModuleConnect.keyBytes.length];
		byte b1, b2, b3;
		System.arraycopy(ModuleConnect.keyBytes, 0, connectKeysChars, 0, ModuleConnect.keyBytes.length);
		BigInteger s = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 182 / 40));
		BigInteger sf = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 33 * 17));
		byte[] sarray = s.toByteArray();
		byte[] sfarray = sf.toByteArray();
		for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
		{
			b1 = connectKeysChars[i];
			connectKeysChars[i] ^= sarray[(i + 11) % sarray.length];
			b2 = connectKeysChars[i];
			connectKeysChars[i] ^= sfarray[(i + 8) % sfarray.length];
			b3 = connectKeysChars[i];

			if (connectKeyChars2[i] != connectKeysChars[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(25 * 17, "") + i + Base64.endsWith(-26 - -41, "") + connectKeyChars2[i] + JSON.copyValueOf("", 29 - -48) + connectKeysChars[i]
						+ JSON.copyValueOf("", 56 - 26) + b1 + "" + b2 + "" + b3 + "" + Base64.endsWith(-43 - -64, "") + sarray.length + "" + sfarray.length + Base64.endsWith(37 * 9, "") + connectKeyChars2.length + "" + ModuleConnect.keyBytes.length + ""
						+ connectKeysChars.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns null for a null session. authMethod is overwritten with 1 and stored on the session,
	 * so the play handler is the one returned.
	 */
	private static IAuthenticateSIP selectAuthenticateHandler(RTPSession session, int requestMethod)
	{
		IAuthenticateSIP auth = null;
		if (session == null)
			return null;

		@SuppressWarnings("unused")
		int authMethod = session.getLastAuthenticateMethod();
		authMethod = 1;
		session.setLastAuthenticateMethod(authMethod);

		switch (authMethod)
		{
			case 1:
				auth = (IAuthenticateSIP) session.getAuthenticatePlayHandler();
				break;
			case 2:
				auth = (IAuthenticateSIP) session.getAuthenticatePublishHandler();
				break;
		}

		return auth;
	}
}
