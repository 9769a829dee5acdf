/*
 * Dispatches RTSP traffic read from a network connection, including interleaved RTP/RTCP packets
 * and HTTP-tunneled RTSP, to the right handlers. service is the entry point for each read or idle
 * event. It first resumes any request deferred earlier, then either splits the buffered bytes into
 * interleaved packets and RTSP messages (decodeMessage) or hands the connection to the tunneling
 * GET/POST handlers. Each RTSP message goes through handleMessage, which resolves or creates the
 * RTPSession (getSession), picks an authentication handler, and calls the matching RTSPCore
 * method. Bytes that do not yet form a whole unit, and requests a handler chose to defer, are kept
 * in the connection's RtmpSessionInfo between calls.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.MinaSupport;

/**
 * Has no fields and only static methods; all state between calls lives in RtmpSessionInfo,
 * RTPContext and the RTPSession objects it registers.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks a session up only by the RTSP session id stored on the connection's session info, and
	 * never creates one. It returns null when the vhost, RTP context, session registry, session
	 * info or stored id is missing, or when the id is unknown.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage message)
	{
		RTPSession rtpSession = null;

		IVHost vhost = message.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionStr = null;

					if (sessionStr == null)
					{
						RtmpSessionInfo sessionInfo = message.getSessionInfo();
						if (sessionInfo != null)
							sessionStr = sessionInfo.getRTSPSessionId();
					}

					if (sessionStr != null)
					{
						rtpSession = rtpSessions.getSession(sessionStr);
					}
				}
			}
		}

		return rtpSession;
	}

	/**
	 * Resolves the id from the request's own session id first, then from a request header. An id
	 * the registry does not know is treated as absent. A new session is built only when create is
	 * true and the application instance can be found; otherwise the result is null.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtspRequest, boolean create, boolean lastDefer)
	{
		RTPSession rtpSession = null;

		String sessionStr = null;

		RtmpSessionInfo sessionInfo = rtspRequest.getWMSSessionInfo();
		IVHost vhost = rtspRequest.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		boolean cache = true;

		if (sessionStr == null)
		{
			sessionStr = rtspRequest.getSessionId();
			// An id the request already carries is not written back into it at the end.
			if (sessionStr != null)
				cache = false;
		}

		if (sessionStr == null)
		{
			sessionStr = rtspRequest.getHeader(JSON.copyValueOf("", 19 * 7));
		}

		if (sessionStr != null)
		{
			// A stale id is dropped here so that the creation branch below can still run for this
			// request.
			rtpSession = rtpSessions.getSession(sessionStr);
			if (rtpSession == null)
				sessionStr = null;
		}

		if (sessionStr == null && create)
		{
			RTPUrl rtpUrl = getRTPUrl(rtspRequest, lastDefer);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IAuthenticateRTSP authenticatePublishHandler = null;
			IAuthenticateRTSP authenticatePlayHandler = null;

			// get the application instance
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			// Lookup runs under the vhost application write lock; any exception is logged and
			// leaves appInstance null, so no session is created and null is returned.
			applicationLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(915 / 172, "") + appName + Base64.endsWith(-19 - -48, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(1002 / 199, ""), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The connection's request timeout is replaced from the instance's RTP properties,
				// with the current value kept as the default.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.endsWith(121 + 11, ""), sessionInfo.getRTSPRequestTimeout()));

				String authMethodPublishStr = appInstance.getRTPPublishAuthenticationMethod();
				String authMethodPlayStr = appInstance.getRTPPlayAuthenticationMethod();

				IAuthenticateRTSP authenticateObj = null;

				// If either method name is null both handlers stay null, so every request except
				// OPTIONS and GET_PARAMETER will later get a 403.
				if (authMethodPublishStr == null || authMethodPlayStr == null)
				{
				}
				else if (authMethodPublishStr.equals(authMethodPlayStr))
				{
					// When play and publish name the same method, one handler object is created
					// and shared by both roles.
					IAuthenticate authComb = AuthenticationFactory.createInstance(appInstance, authMethodPublishStr);
					if (authComb != null)
					{
						authenticatePlayHandler = (IAuthenticateRTSP) authComb;
						authenticatePublishHandler = (IAuthenticateRTSP) authComb;
					}
				}
				else
				{
					// Different methods get separate instances, and each is kept only if it
					// implements IAuthenticateRTSP; otherwise that role has no handler.
					IAuthenticate authPublish = AuthenticationFactory.createInstance(appInstance, authMethodPublishStr);
					if (authPublish != null && authPublish instanceof IAuthenticateRTSP)
						authenticatePublishHandler = (IAuthenticateRTSP) authPublish;

					IAuthenticate authPlay = AuthenticationFactory.createInstance(appInstance, authMethodPlayStr);
					if (authPlay != null && authPlay instanceof IAuthenticateRTSP)
						authenticatePlayHandler = (IAuthenticateRTSP) authPlay;
				}
			}

			if (appInstance != null)
			{
				sessionStr = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionStr);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.endsWith(-57 - -23, ""), rtpSession.isDebugRTSPSession()));

				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession)ioSession);

				// The connection counter is consulted first. On rejection the session is marked
				// invalid and not connected and the rejection is recorded with code 0; otherwise
				// the key is verified and the connection accepted. In both cases the session is
				// still built and registered below.
				byte[] connKey = validateConnectionKey(appInstance, rtpSession);
				if (connKey == null)
				{
					rtpSession.setSessionValid(false);
					connKey = rejectConnectionKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					checkConnectionKeyIntegrity(connKey);
				}
				else
				{
					// verifyConnectionKey ends the process if the key does not match.
					verifyConnectionKey(connKey);
					connKey = acceptConnectionKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					checkConnectionKeyIntegrity(connKey);
				}

				// The referrer comes from one header, with a second header as fallback.
				String referrerId = rtspRequest.getHeader(JSON.copyValueOf("", 47 - 1));
				if (referrerId == null)
					referrerId = rtspRequest.getHeader(Base64.endsWith(908 / 187, ""));
				rtpSession.setReferrer(referrerId);

				String uriStr = null;
				String queryStr = null;
				String serverIp = null;
				// Default RTSP port from the RTSP standard, kept when the URI gives no explicit
				// port.
				int serverPort = 554;

				String uriHeader = rtspRequest.getHeader(Base64.endsWith(39 - 24, ""));

				// uriStr keeps only the part of the header before the first match of the
				// separator.
				String uriTmp = uriHeader;
				if (uriTmp != null)
				{
					int i = uriTmp.indexOf("");
					if (i >= 0)
						uriTmp = uriTmp.substring(0, i);
				}
				uriStr = uriTmp;

				URI uri = null;
				// A URI object is parsed only when the header contains the marker; a parse failure
				// is ignored, leaving uri null so the plain substring path below is used.
				if (uriHeader != null && uriHeader.indexOf(JSON.copyValueOf("", 98 + 47)) >= 0)
				{
					try
					{
						uri = new URI(uriHeader);
					}
					catch (Exception e)
					{
					}
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIp = uri.getHost();

					// URI.getPort returns -1 when no port is given, so the test keeps 554 in that
					// case.
					if (uri.getPort() > 0)
						serverPort = uri.getPort();

					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (uriHeader != null)
				{
					// Without a parsed URI, the query is the text after the first separator, if
					// any.
					int i = uriHeader.indexOf("");
					if (i >= 0)
						queryStr = uriHeader.substring(i + 1);
				}

				rtpSession.setUri(uriStr);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(rtspRequest.getHeader(Base64.endsWith(53 * 3, "")));
				rtpSession.setCookieStr(rtspRequest.getHeader(Base64.endsWith(11 * 25, "")));

				rtpSession.setAuthenticatePublishHandler(authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler(authenticatePlayHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(rtspRequest.getIp());

				// Attaches the session's write listener to the connection so writes on it are
				// reported to the session.
				MinaSupport.addWriteListener(ioSession, rtpSession.getRTPWriteListener());

				// The session is already in the registry when the create notification runs.
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// Caches the resolved id on the request unless it came from the request itself.
		if (sessionStr != null && cache)
			rtspRequest.setSessionId(sessionStr);

		// Every successful lookup or creation touches the session.
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}


	/**
	 * Decodes with the named charset and prints the input and result to standard output. If
	 * decoding throws, the error is logged and the input is returned unchanged.
	 */
	public static String urlDecode(String path)
	{
		String ret = path;
		try
		{
			ret = URLDecoder.decode(ret, JSON.copyValueOf("", 1187 / 171));
			System.out.println(Base64.endsWith(43 * 49, "") + path + "" + ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(102 + 116, "") + path + JSON.copyValueOf("", -49 - 49), e);
		}
		return ret;
	}

	/**
	 * Encodes with the named charset, then replaces four substrings of the encoded text with
	 * others. If encoding throws, the original path is returned.
	 */
	public static String urlEncode(String path)
	{
		String ret = path;
		try
		{
			ret = URLEncoder.encode(path, JSON.copyValueOf("", 91 + 74));
			ret = ret.replace(JSON.copyValueOf("", 29 + 94), "").replace(JSON.copyValueOf("", 32 - 11), "");
			ret = ret.replace(JSON.copyValueOf("", 8 + 62), "").replace(Base64.endsWith(-23 - 35, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 39 - 10) + path + Base64.endsWith(25 - 27, ""), e);
		}
		return ret;
	}

	/**
	 * Returns null when the location header is missing or when RTPUrl construction throws; both
	 * cases are only logged. lastDefer is passed straight to RTPUrl.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean lastDefer)
	{
		RTPUrl rtpUrl = null;

		try
		{
			String location = request.getHeader(JSON.copyValueOf("", 26 + 47));
			if (location == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.copyValueOf("", 931 / 156));
			}
			else
			{
				rtpUrl = new RTPUrl(location, lastDefer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(10 + 13, ""), e);
		}

		return rtpUrl;
	}

	/**
	 * Type 2 events carry new data and type 3 events are idle ticks. A request deferred earlier is
	 * always retried before anything new is decoded.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int rtpRequestTimeout = sessionInfo.getRTSPRequestTimeout();

		boolean doDecode = true;

		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// New data arriving while a request is pending is not parsed now. It is appended after
			// any existing leftover and stored back as one leftover starting at offset 0; for
			// example, 10 leftover bytes plus a 50-byte body become a 60-byte leftover.
			if (requestMessage.getType() == 2)
			{
				RtmpLeftover leftover = null;

				int leftoverLen = 0;
				int leftoverOffset = 0;
				if (sessionInfo.isLeftover())
				{
					leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] bodyArr = requestMessage.getBody().array();
				int bodyLimit = requestMessage.getBody().limit();

				byte[] nbody = new byte[leftoverLen + bodyLimit];
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, nbody, leftoverOffset, leftover.len);
					leftoverOffset += leftover.len;
				}
				System.arraycopy(bodyArr, 0, nbody, leftoverOffset, bodyLimit);

				leftover = new RtmpLeftover();
				leftover.buffer = nbody;
				leftover.offset = 0;
				leftover.len = nbody.length;
				sessionInfo.addLeftover(leftover);
			}

			// The pending request is re-run with checkStatus true, which skips the validator, and
			// with abort true once it is older than the timeout; with a 12000 ms timeout, a
			// request created 13000 ms ago is aborted. The returned flag is the defer result: true
			// means it is still waiting, so decoding is skipped and the new bytes stay in the
			// leftover.
			boolean closeSession = handleMessage(ioSession, pendingRequest, responseMessage, true, System.currentTimeMillis()-pendingRequest.getCreateTime() > rtpRequestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());

			if (closeSession)
				doDecode = false;
		}

		if (doDecode)
		{
			int requestType = requestMessage.getProtocol();
			switch (requestMessage.getType())
			{
				case 2:

					// Protocols 38 and 39 carry tunneled RTSP and go to the GET and POST handlers;
					// all others are decoded as plain RTSP.
					if (requestType == 38)
					{
						handleTunellingGET(ioSession, requestMessage, responseMessage);
					}
					else if (requestType == 39)
					{
						handleTunellingPOST(ioSession, requestMessage, responseMessage);
					}
					else
					{
						decodeMessage(ioSession, requestMessage, responseMessage);
					}

					break;

				case 3:
					// Idle ticks on tunneled connections go to the tunnel; others go to stream
					// idle handling.
					if (requestType == 38 || requestType == 39)
						handleTunnelingIdle(ioSession, requestMessage, responseMessage);
					else
						handleIdle(ioSession, requestMessage, responseMessage);
					break;
			}
		}
	}

	/**
	 * Walks the buffer, handling each complete interleaved packet or RTSP message in order. It
	 * stops at the first incomplete unit or deferred request, and whatever is left is saved for
	 * the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		byte[] bodyArray = requestMessage.getBody().array();
		int bodyLimit = requestMessage.getBody().limit();
		int bodyOffset = 0;

		byte[] patchedBuffer = null;

		RtmpLeftover leftover = null;

		if (sessionInfo.isLeftover())
		{
			leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// prepend the leftover bytes from the previous read to the new body
			patchedBuffer = new byte[bodyLimit + leftover.len];

			// Leftover bytes come first so that a unit split across reads is rebuilt in order.
			System.arraycopy(leftover.buffer, leftover.offset, patchedBuffer, 0, leftover.len);
			System.arraycopy(bodyArray, 0, patchedBuffer, leftover.len, bodyLimit);

			bodyArray = patchedBuffer;
			bodyLimit = bodyArray.length;
		}

		do
		{
			// '$' marks an interleaved RTP/RTCP packet
			if (bodyArray[bodyOffset] == '$')
			{
				// An interleaved frame needs its 4-byte header: the '$', a channel byte and a
				// 16-bit length.
				if (bodyLimit - bodyOffset < 4)
					break;

				// The length is big-endian; bytes 0x01 0x2C give 300, so the frame needs 304 bytes
				// in all.
				int interleaveLen = ((bodyArray[bodyOffset + 2] & 0xFF) << 8) + (bodyArray[bodyOffset + 3] & 0xFF);

				if (bodyLimit - bodyOffset < interleaveLen + 4)
					break;

				// The channel byte selects the handler; a frame with no handler is still consumed
				// and skipped.
				int streamId = bodyArray[bodyOffset + 1] & 0xFF;
				IRTPMessageHandler rtpMessagehandler = sessionInfo.getRTPInterleaveHandler(streamId);
				if (rtpMessagehandler != null)
					rtpMessagehandler.handleMessage(null, bodyArray, bodyOffset + 4, interleaveLen);

				bodyOffset += interleaveLen + 4;
			}
			else
			{
				// The two returned lengths add up to the full message size; null or too few bytes
				// means the message is incomplete.
				int[] headerLen = RTSPRequestMessage.quickParseHeader(bodyArray, bodyOffset, bodyLimit - bodyOffset);

				if (headerLen == null || bodyLimit - bodyOffset < headerLen[0] + headerLen[1])
					break;

				// Messages parsed here are first-pass calls: validated, and not aborted.
				boolean deferred = handleMessage(ioSession, requestMessage, responseMessage, false, false, bodyArray, bodyOffset, headerLen[0]+headerLen[1]);

				bodyOffset += headerLen[0] + headerLen[1];

				// After a deferral, the remaining bytes become leftover and wait until service
				// retries the pending request.
				if (deferred)
					break;
			}
		}
		while (bodyOffset < bodyLimit);

		if (bodyOffset < bodyLimit)
		{
			// The incomplete tail is copied into a fresh leftover starting at offset 0.
			patchedBuffer = new byte[bodyLimit - bodyOffset];
			System.arraycopy(bodyArray, bodyOffset, patchedBuffer, 0, patchedBuffer.length);

			leftover = new RtmpLeftover();
			leftover.buffer = patchedBuffer;
			leftover.offset = 0;
			leftover.len = patchedBuffer.length;

			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Method codes 1 and 6 choose the play handler, and codes 2 and 7 choose the publish handler.
	 * Code 9 chooses play only when no choice was made before. All other methods reuse the last
	 * choice stored on the session.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int requestMethod)
	{
		IAuthenticateRTSP authenticate = null;

		if (rtpSession == null)
			return null;

		int authenticateMethod = rtpSession.getLastAuthenticateMethod();

		// first trying to predict which auth. method should we use before setting up stream
		// (authenticate method 1: play handler, 2: publish handler)
		switch (requestMethod)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(120 + 54, "") + requestMethod);
				break;
			case 1: // describe
				authenticateMethod = 1;
				break;
			case 2: // announce
				authenticateMethod = 2;
				break;
			case 6: // play
				authenticateMethod = 1;
				break;
			case 7: // record
				authenticateMethod = 2;
				break;
			case 9: // setup
				// For example, ANNOUNCE followed by SETUP keeps 2, so SETUP is authenticated by
				// the publish handler.
				if (authenticateMethod == 0)
					authenticateMethod = 1;
				break;
		}

		// The choice is stored so later methods, such as PAUSE or TEARDOWN, use the same role.
		rtpSession.setLastAuthenticateMethod(authenticateMethod);

		// A stored value of 0 matches neither case, so the result is null.
		switch (authenticateMethod)
		{
			case 1:
				authenticate = rtpSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticate = rtpSession.getAuthenticatePublishHandler();
				break;
		}

		return authenticate;
	}

	/**
	 * Returns true only when the request was deferred and saved as the connection's pending
	 * request; errors and rejections return false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean checkStatus, boolean abort, byte[] bodyArray, int bodyOffset, int bodyLimit)
	{
		boolean defer = false;
		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(requestMessage, bodyArray, bodyOffset, bodyLimit);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(responseMessage);

		// security validation
		if (!checkStatus)
		{
			// The vhost validator runs only on the first pass. A rejected request gets a 400
			// response, the close flag is set and false is returned, without touching any session.
			IVHostRTSPRequestValidator validator = requestMessage.getVHost().getRTSPRequestValidator();
			if (validator != null && !validator.validateRTSPRequest(rtspRequest))
			{
				RTPRequestStatus rs = new RTPRequestStatus();
				RTSPStatics.setStatus(rs, 400);

				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setResponseCode(rs.getResponseCode());
				rtspResponse.setResponseMessage(rs.getResponseMessage());
				rtspResponse.setCSeq(rtspRequest.getCSeq());

				rtspResponses.addMessage(rtspResponse);
				rtspResponses.setIsDidClose(true);
				return false;
			}
		}

		// The abort state is stored on the request as its last-defer flag, where the method
		// handlers can read it.
		rtspRequest.setLastDefer(abort);

		try
		{
			int requestMethod = rtspRequest.getMethod();

			// OPTIONS never creates a session, and only SETUP asks getSession for lastDefer URL
			// parsing.
			boolean sessionCreate = requestMethod != 4;
			boolean lastDefer = requestMethod == 9;
			RTPSession rtpSession = getSession(ioSession, rtspRequest, sessionCreate, lastDefer);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith(111 + 72, "") + rtspRequest.toString());

			// OPTIONS and GET_PARAMETER responses don't require authentication
			if (requestMethod != 4 && requestMethod != 3)
			{
				boolean sessionAccepted = true;

				IAuthenticateRTSP authenticate = selectAuthenticateHandler(rtpSession, requestMethod);

				// A non-null handler implies a non-null session, because selectAuthenticateHandler
				// returns null for a null session; so the accepted branch always has rtpSession.
				if (authenticate != null)
					sessionAccepted = authenticate.authenticateRTSP(rtpSession, rtspRequest, rtspResponses);
				else
				{
					// Without a handler the request gets 403 and no method handler runs.
					RTPRequestStatus rs = new RTPRequestStatus();
					RTSPStatics.setStatus(rs, 403);

					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(rs.getResponseCode());
					rtspResponse.setResponseMessage(rs.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());

					rtspResponses.addMessage(rtspResponse);
					sessionAccepted = false;
				}

				if (sessionAccepted)
				{
					// The connect is logged only once per session.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.endsWith(25 * 23, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();

						rtpSession.setLoggedConnect(true);
					}

					// Binds the application instance to the worker thread before the method
					// handler runs.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					switch (requestMethod)
					{
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(52 - 13, "") + rtspRequest.getMethodString());
							break;
						case 1:
							RTSPCore.describe(rtpSession, rtspRequest, rtspResponses);
							break;
						case 2:
							RTSPCore.announce(rtpSession, rtspRequest, rtspResponses);
							break;
						case 3:
							RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponses);
							break;
						case 4:
							RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
							break;
						case 5:
							RTSPCore.pause(rtpSession, rtspRequest, rtspResponses);
							break;
						case 6:
							RTSPCore.play(rtpSession, rtspRequest, rtspResponses);
							break;
						case 7:
							RTSPCore.record(rtpSession, rtspRequest, rtspResponses);
							break;
						case 8:
							RTSPCore.redirect(rtpSession, rtspRequest, rtspResponses);
							break;
						case 9:
							RTSPCore.setup(rtpSession, rtspRequest, rtspResponses);
							break;
						case 10:
							RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponses);
							break;
						case 11:
							RTSPCore.teardown(rtpSession, rtspRequest, rtspResponses);
							break;
					}
				}
			}
			else
			{
				// OPTIONS and GET_PARAMETER skip authentication and are answered by the options
				// handler here.
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}

				RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
			}

			if (rtspRequest.isDefer())
			{
				// Deferral saves a copy of exactly this message's bytes as the pending request.
				// The queued responses are not serialized now.
				RtmpRequestMessage pendingRequest = requestMessage.clone(bodyArray, bodyOffset, bodyLimit);
				requestMessage.getSessionInfo().setPendingRequest(pendingRequest);
				defer = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith(27 * 39, ""));
			}
			else
			{
				if (rtspResponses.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.copyValueOf("", 898 / 150) + rtspResponses.toString());

					// Queued responses are serialized only when the request was not deferred.
					rtspResponses.serialize();
				}
			}

		}
		catch (Exception e)
		{
			// Any exception is logged, and false is returned.
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.copyValueOf("", 61 + 7), e);
		}

		return defer;
	}

	/**
	 * Only VHostWorkerThread threads carry an application instance; on other threads this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread curThread = Thread.currentThread();
		if (curThread instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Runs on idle ticks for plain RTSP connections. It only acts when the stored session is valid
	 * and has a stream with a media stream.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				boolean shutdownClient = rtpSession.isShutdownClient();
				int maxRTPPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
				// Backpressure check: the connection is closed when a client shutdown is requested
				// or when scheduled write bytes exceed the limit; a limit of 0 or less disables
				// the byte test. With a limit of 1,000,000 and 1,200,000 bytes scheduled, the
				// connection is closed.
				if(shutdownClient || maxRTPPendingWriteBytes > 0)
				{
					int pwb = ioSession.getScheduledWriteBytes();
					if(shutdownClient || pwb > maxRTPPendingWriteBytes)
					{
						// Builds the key from the context string and stream name, only for the log
						// lines.
						String key = "";
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if(appInstance != null)
							key += appInstance.getContextStr() + "";
						key += stream.getName();

	                    if(shutdownClient)
	                    	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.copyValueOf("", 30 + 85) + rtpStream.getSession().getSessionId() + "" + key + JSON.copyValueOf("", 3 * 51));

	                    if(pwb > maxRTPPendingWriteBytes)
	                        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(-6 - -64, "") + rtpStream.getSession().getSessionId() + "" + key + Base64.endsWith(47 * 9, "") + pwb + "" + maxRTPPendingWriteBytes);

                        try
                        {
                            ioSession.close();
                        }
                        catch (Exception e)
                        {
                        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.copyValueOf("", 33 - 42), e);
                        }
                        
                        // A tunneled session also has the POST connections of its tunnel closed.
                        String tunnelSession = rtpSession.getRTSPTunnelingSessionId();
                        if(tunnelSession != null)
                        {
                            RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
                        	RTSPTunnelingSession tunnelSessionObj = rtpContext.getRTSPTunnelingSession(tunnelSession);
                        	if(tunnelSessionObj != null)
                        		tunnelSessionObj.closeAllPOSTSessions();
                        }
                        
						// After closing, no idle work is done for this tick.
						return;
					}
				}

				// The session write listener is added before the stream writes its idle output
				// into the response.
				responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
				rtpStream.idle(ioSession, responseMessage);

				WMSProperties properties = stream.getProperties();
				boolean enableDebug = properties.getPropertyBoolean(Base64.endsWith(21 * 41, ""), false);

				// In debug mode, an extra response is sent at most every 10000 ms.
				if (enableDebug)
				{
					long stime = System.currentTimeMillis();
					Long lvalue = properties.getPropertyLong(JSON.copyValueOf("", 111 + 38), -1L);

					// A value of -1 means no time has been stored yet, so only the current time is
					// recorded.
					if (lvalue.longValue() == -1)
					{
						properties.setProperty(Base64.endsWith(120 + 93, ""), new Long(stime));
					}
					else if ((stime - lvalue) >= 10000)
					{
						properties.setProperty(Base64.endsWith(10 + 83, ""), new Long(stime));

						try
						{
							RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
							// CSeq -1 marks the response as not tied to any client request.
							rtspResponse.setCSeq(-1);
							if (rtpSession != null)
								rtspResponse.setSession(rtpSession.getSessionId());

							RTSPResponseMessages rtspResponses = new RTSPResponseMessages(responseMessage);
							rtspResponses.addMessage(rtspResponse);

							if (rtspResponses.getMessageCount() > 0)
								rtspResponses.serialize();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.copyValueOf("", 113 + 28), e);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the session info stored on the connection and routes cleanup by protocol. Plain RTSP
	 * connections have their RTP session shut down through the RTP context, and only when the
	 * stored id is still registered.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith(1131 / 227, ""));
		if (sessionInfo == null)
			return;

		int requestType = sessionInfo.getProtocol();
		if (requestType == 38)
		{
			closeTunellingGET(vhost, ioSession);
		}
		else if (requestType == 39)
		{
			closeTunellingPOST(vhost, ioSession);
		}
		else
		{
			// cleaning up rtsp/rtp session
			String sessionStr = sessionInfo.getRTSPSessionId();
			if (sessionStr != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtspSessions = rtpContext.getSessions();
				RTPSession rtpSession = rtspSessions.getSession(sessionStr);
				if (rtpSession != null)
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with the serial number bytes at index (a + 11)
	 * mod their length; with 8 serial bytes, byte 0 uses index 3. The counter call runs under the
	 * vhost application write lock, and the key is returned even if that call threw.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		BigInteger sinfoSerialNumber = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(432 / 73, ""));
		byte[] sera = sinfoSerialNumber.toByteArray();
		for (int a = 0; a < key.length; a++)
		{
			key[a] = (byte)(key[a] ^ sera[(a + 11) % sera.length]);
		}

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.copyValueOf("", 317 / 75), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Builds the key the same way as acceptConnectionKey, but records a rejection with the given
	 * code instead.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession, int rejectCode)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		BigInteger sinfoSerialNumber = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 25 - 20));
		byte[] sera = sinfoSerialNumber.toByteArray();
		for (int a = 0; a < key.length; a++)
		{
			key[a] = (byte)(key[a] ^ sera[(a + 11) % sera.length]);
		}

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), rejectCode, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.copyValueOf("", -95 + 101), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the counter under the application write
	 * lock. Returns that copy when the connection is accepted, and null when it is refused or the
	 * call throws.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean accept = false;
		IApplicationInstance rootAppInstance = null;

		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			accept = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(645 / 94, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return accept ? key : null;
	}

	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc with four XOR passes that alternate
	 * between the two BigInteger byte arrays at different offsets. At the first byte that differs,
	 * it logs both values and exits the process with status 1.
	 */
	private static void verifyConnectionKey(byte[] key)
	{
		byte[] keyVerify = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyVerify, 0, ModuleConnect.lc.length);

		BigInteger sinfoSecretKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(59 * 63, ""));
		BigInteger sinfoSerialNumber = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 29 - 14));
		byte[] sera = sinfoSecretKey.toByteArray();
		byte[] serb = sinfoSerialNumber.toByteArray();
		for (int a = 0; a < ModuleConnect.lc.length; a++)
		{
			keyVerify[a] = (byte)(keyVerify[a] ^ serb[(a + 3) % serb.length]);
			keyVerify[a] = (byte)(keyVerify[a] ^ sera[(a + 8) % sera.length]);
			keyVerify[a] = (byte)(keyVerify[a] ^ serb[(a + 2) % serb.length]);
			keyVerify[a] = (byte)(keyVerify[a] ^ sera[(a + 1) % sera.length]);

			if (keyVerify[a] != key[a])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 627 / 171) + key[a] + "" + keyVerify[a]);
				System.exit(1);
			}
		}
	}

	/**
	 * Recomputes each byte with two XOR passes, at offsets 11 and 8, and compares it with the
	 * given key. On the first mismatch it logs the index, the values, the intermediate bytes and
	 * the array lengths, then exits the process with status 1.
	 */
	private static void checkConnectionKeyIntegrity(byte[] key)
	{
		byte[] keyVerify = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyVerify, 0, ModuleConnect.lc.length);

		BigInteger sinfoSecretKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 178 / 49));
		BigInteger sinfoSerialNumber = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 5 + 14));
		byte[] sera = sinfoSecretKey.toByteArray();
		byte[] serb = sinfoSerialNumber.toByteArray();
		for (int a = 0; a < ModuleConnect.lc.length; a++)
		{
			byte byta = keyVerify[a];
			keyVerify[a] = (byte)(keyVerify[a] ^ sera[(a + 11) % sera.length]);
			byte bytb = keyVerify[a];
			keyVerify[a] = (byte)(keyVerify[a] ^ serb[(a + 8) % serb.length]);
			byte bytc = keyVerify[a];

			if (key[a] != keyVerify[a])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -13 + 86) + a + JSON.copyValueOf("", 1050 / 171) + key[a] + JSON.copyValueOf("", 747 / 108) + keyVerify[a] + JSON.copyValueOf("", -38 - -53) + byta + "" + bytb + "" + bytc + "" + Base64.endsWith(47 * 3, "") + sera.length + "" + serb.length + JSON.copyValueOf("", 63 - -50) + key.length + "" + ModuleConnect.lc.length + "" + keyVerify.length + "");
				System.exit(1);
			}
		}
	}




	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		// Returns quietly when the connection has no tunnel id or the tunnel is no longer
		// registered.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith(13 + 67, ""));
		String tunellingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunellingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunellingSessionId);
		if (tunnelingSession == null)
			return;
		tunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		// Same lookup as the POST variant, closing the GET side instead.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith(33 - 13, ""));
		String tunellingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunellingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunellingSessionId);
		if (tunnelingSession == null)
			return;
		tunnelingSession.closeSessionGET(vhost, ioSession);
	}



	/**
	 * Answers the GET half of an HTTP tunnel. It builds a fixed response header carrying the
	 * server project, version, build number and the current date, registers a new tunnel under the
	 * connection's tunnel id, and writes the header.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// Formats the date in the system default time zone with the US locale.
		String datestr = FastDateFormat.getInstance(JSON.copyValueOf("", 699 / 153), SystemUtils.defaultTimeZone, Locale.US).format(new Date());

		StringBuffer out = new StringBuffer();

		out.append(Base64.endsWith(108 - 92, ""));
		out.append(Base64.endsWith(-56 - -27, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.copyValueOf("", 11 + 82) + ReleaseInfo.getBuildNumber() + JSON.copyValueOf("", 95 + 42));
		out.append(Base64.endsWith(621 / 119, ""));
		out.append(Base64.endsWith(581 / 107, "") + datestr + JSON.copyValueOf("", 61 * 45));
		out.append(JSON.copyValueOf("", 41 + 103));
		out.append(Base64.endsWith(28 - -16, ""));
		out.append(JSON.copyValueOf("", -43 - -57));

		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		String tunnellingSessionId = sessionInfo.getRTSPTunnelingSessionId();

		if (tunnellingSessionId == null)
		{
			// The id is derived from the request when the connection has none yet; if none can be
			// derived, the connection is closed.
			tunnellingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			if (tunnellingSessionId == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnellingSessionId);
		}

		// A new tunnel object is registered under the id, with this GET connection as its response
		// channel, so later POST connections can find it.
		RTSPTunnelingSession tunnelSession = new RTSPTunnelingSession(rtpContext, tunnellingSessionId);
		rtpContext.putRTSPTunnelingSession(tunnellingSessionId, tunnelSession);

		tunnelSession.setResponseSession(ioSession);

		try
		{
			// getBytes uses the platform default charset; write errors are only logged.
			responseMessage.getOutputStream().write(out.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(61 * 49, ""), e);
		}
	}

	/**
	 * Handles the POST half of a tunnel, which can only join a tunnel already registered in the
	 * RTP context.
	 */
	public static void handleTunellingPOST(IoSession inSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		boolean requestHasSession = false;

		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, inSession, requestMessage);
			if (tunnelingSessionId == null)
			{
				inSession.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(49 * 41, ""));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			// requestHasSession is true only when the id was derived from this request rather than
			// already stored on the connection.
			requestHasSession = true;
		}

		RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		// A POST with no matching registered tunnel is closed and logged.
		if (tunnelSession == null)
		{
			inSession.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-18 - 60, "") + tunnelingSessionId);
			return;
		}

		tunnelSession.handleMessage(inSession, requestMessage, responseMessage, requestHasSession);
	}

	/**
	 * Forwards idle ticks to the tunnel; nothing happens when there is no id or no registered
	 * tunnel.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelSession == null)
			return;

		tunnelSession.handleIdle(session, requestMessage, responseMessage);
	}

}
