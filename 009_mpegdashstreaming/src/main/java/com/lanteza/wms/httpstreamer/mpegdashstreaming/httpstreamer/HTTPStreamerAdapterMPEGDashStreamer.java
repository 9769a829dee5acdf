/*
 * Serves MPEG-DASH manifests and media chunks over HTTP connections carried on MINA sessions, and
 * doubles as the factory for the DASH session objects it uses. service() is the entry point: it
 * either routes a request by path suffix through serviceMsg() to onManifest() or onMediaFile(),
 * or, on a type 3 call, retries a parked request and enforces TCP idle and stalled-write limits.
 * Both handlers resolve the application context, look up or create an HTTP streamer session,
 * validate it, and then answer, redirect, reject, or park the request on the shared
 * RtmpSessionInfo when its stream is not ready yet. Parked requests are retried on later type 3
 * calls until requestTimeout elapses, then answered with 404.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger category shared by every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> LOG_CLASS = HTTPStreamerAdapterMPEGDashStreamer.class;

	/**
	 * Turns on the extra info and debug logging calls; init() can set it from adapter properties,
	 * from two vhost properties, or from the logger's own debug level.
	 */
	protected boolean debugLog = false;

	/**
	 * Adapter-wide defaults for session redirects; onManifest applies them, after per-application
	 * overrides, only when HTTP origin mode is off.
	 */
	protected boolean httpRedirectEnabled = false;
	protected int httpRedirectDefaultStatusCode = 307;
	protected boolean httpRedirectDisableStatusCode302Override = false;

	/**
	 * Milliseconds a parked request may wait before service() drops it and answers 404.
	 */
	protected int requestTimeout = 8000;	// wait as much as 8 seconds for a pending request
	protected int tcpTimeToLive = 500;	// after 0.5 second of TCP inactivity we will close the TCP socket
	protected int tcpKeepAliveTimeout = 5000;	// after 5 seconds of HTTP inactivity we will close the TCP socket
	/**
	 * Names of the query parameters the handlers read for play start, play duration, play seek and
	 * ngrp. The playlist MIME type and caption language parameter are kept alongside them; init()
	 * can override all but the caption parameter from adapter properties.
	 */
	protected String playStartQueryParameter = JSON.copyValueOf("", -56 - -11);
	protected String playDurationQueryParameter = Base64.endsWith(115 - 95, "");
	protected String playSeekQueryParameter = JSON.copyValueOf("", 124 - 67);
	protected String ngrpQueryParameter = Base64.endsWith(322 / 54, "");
	protected String playlistMimeType = JSON.copyValueOf("", 29 * 25);
    protected String captionLanguageQueryParameter = Base64.endsWith(33 * 21, "");

	@Override
	public void init()
	{
		// The base init must run first so getProperties() and super.vhost are ready for the
		// lookups below.
		super.init();

		// Tags the sessions this adapter serves with protocol id 4.
		setSessionProtocol(4);

		// Each lookup passes the current field value as the default, so a missing property keeps
		// the initializer value above.
		playlistMimeType = getProperties().getPropertyStr(Base64.endsWith(-21 - 47, ""), playlistMimeType);

		requestTimeout = getProperties().getPropertyInt(JSON.copyValueOf("", 555 / 87), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.copyValueOf("", 33 * 37), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith(-3 - 14, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.endsWith(51 * 31, ""),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.endsWith(11 * 7, ""),playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.endsWith(55 * 13, ""),playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.copyValueOf("", 1259 / 226),ngrpQueryParameter);

		httpRedirectEnabled = getProperties().getPropertyBoolean(JSON.copyValueOf("", 17 * 15),httpRedirectEnabled);
		httpRedirectDefaultStatusCode = getProperties().getPropertyInt(JSON.copyValueOf("", 803 / 171),httpRedirectDefaultStatusCode);
		httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(Base64.endsWith(63 - 8, ""),httpRedirectDisableStatusCode302Override);

		debugLog = getProperties().getPropertyBoolean(JSON.copyValueOf("", 15 * 37),debugLog);

		// Two vhost-level properties can override the adapter-level debug setting in turn, and the
		// last one read wins; a logger already at debug level forces logging on regardless of
		// properties.
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", 39 - 62),debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(15 * 7, ""),debugLog);
		if(WMSLoggerFactory.getLogger(LOG_CLASS).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Computes the chunk duration target in milliseconds from the application's HTTP streamer
	 * properties. The first property defaults to 10000 and that result is the default for the
	 * second, so the second wins when both are set; with neither set the result is 10000, and with
	 * only the first set to 4000 it is 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties appInstanceHTTPProps = appInstance.getHTTPStreamerProperties();
		int propChunkDuration = appInstanceHTTPProps.getPropertyInt(Base64.endsWith(47 * 27, ""), 10000);
		return appInstanceHTTPProps.getPropertyInt(Base64.endsWith(47 - 5, ""), propChunkDuration);
	}

	@Override
	public boolean canHandle(String path)
	{
		// Cuts the path at the marker's position before the base class match, so only the part
		// ahead of it decides whether this adapter handles the request.
		int pos = path.indexOf("");
		if(pos >= 0)
			path = path.substring(0, pos);
		boolean result = super.canHandle(path);

		if(debugLog)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.endsWith(-33 - -60, "")+path+JSON.copyValueOf("", 7 * 3)+result);

		return result;
	}

	/**
	 * Entry point for every call on a TCP session. A type 3 call carries no new request to parse;
	 * it either retries the request parked on the session or runs the idle and stall checks. Any
	 * other type is a fresh request and goes straight to serviceMsg with the current time.
	 */
	public void service(IoSession session, RtmpRequestMessage httpSessionReq, RtmpResponseMessage httpSessionResp)
	{
		long currentTimeMillis = System.currentTimeMillis();

		if(httpSessionReq.getType() == 3)
		{
			// The RtmpSessionInfo attribute holds per-connection state shared with the handlers:
			// the parked request, the close-on-idle flag, write-progress tracking and the set of
			// HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", -56 - 21));
			// Taking and clearing the parked request up front means a handler that is still not
			// ready must park it again. That is why isPendingRequest() is checked again after the
			// retry.
			RtmpRequestMessage pendingRtmpRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if(pendingRtmpRequest != null)
			{
				// The retry is handled exactly like a fresh request, with the current time passed
				// in place of the license-check timestamp parameter.
				serviceMsg(currentTimeMillis, session, pendingRtmpRequest, httpSessionResp);

				// recheck
				if(rtmpSessionInfo.isPendingRequest())
				{
					// The age counts from the parked request's creation time, not from this retry.
					// For example, a request created at t=1000 and still pending at t=9500 is 8500
					// ms old, which exceeds the default 8000, so it is dropped and answered 404.
					long pendingTime = currentTimeMillis - pendingRtmpRequest.getCreateTime();
					if(pendingTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.copyValueOf("", 127 - 120)+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						httpSessionResp.setResponseCode(404);
					}
				}
			}
			else
			{
				// The idle time is measured from the session's last I/O of any kind, not only from
				// the client's last request.
				long timeSinceClientLastSentTime = currentTimeMillis - session.getLastIoTime();

				boolean sessionClosed = false;

				//check if the session is still sending data
				do
				{
					long nBytesToWrite = session.getScheduledWriteBytes();
					if(nBytesToWrite <= 0)
					{
						// With nothing queued, the write-progress marker is reset to -1, so the
						// next time bytes are queued tracking starts fresh.
						rtmpSessionInfo.setLastBytesToWriteBytes(-1);

						// Connections flagged close-on-idle by serviceMsg use the short
						// tcpTimeToLive limit (500 ms by default). Other connections get
						// tcpKeepAliveTimeout (5000 ms by default).
						if (rtmpSessionInfo.isCloseOnIdle())
						{
							// if true then either bytesToWrite is 0, or session has gone idle
							// either way close the connection
							if(timeSinceClientLastSentTime >= tcpTimeToLive)
								session.close();
						}
						else
						{
							// if idle time exceeds tcpKeepAliveTimeout, close the connection
							if(timeSinceClientLastSentTime >= tcpKeepAliveTimeout)
							{
								session.close();
								sessionClosed = true;
								break;
							}
						}
					}
					else
					{
						//data is being queued up we need to check if the amount of bytes being sent is increasing
						long lastChkNBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
						long lastChkTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

						// A changed queue size counts as progress and restarts the stall clock;
						// the first sighting after a reset (-1) also starts it.
						if(lastChkNBytesToWrite == -1 || lastChkNBytesToWrite != nBytesToWrite)
						{
							rtmpSessionInfo.setLastBytesToWriteBytes(nBytesToWrite);
							rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
						}
						else // bytesToWrite has not changed, check the last bytes changed timecode
						{
							// A queue size that stays the same means the client is not draining
							// data. For example, 4096 bytes queued at t=1000 and still 4096 at
							// t=6200 gives 5200 ms, over the 5000 default, so the connection is
							// closed.
							long timeSinceLastBytesToWriteChanged = currentTimeMillis - lastChkTimecode;
							if(timeSinceLastBytesToWriteChanged > tcpKeepAliveTimeout)
							{
								session.close();
								sessionClosed = true;
								break;
							}
						}
					}
				} while(false);

				if(!sessionClosed)
				{
					// touch all related HTTP Sessions
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					// Refreshing each HTTP session attached to this TCP connection with the
					// current time keeps it active while the connection is alive. The sessions are
					// attached by addHTTPSessionToTCPSession in the handlers.
					for(IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(currentTimeMillis);
					}
				}
			}
		}
		else
			serviceMsg(currentTimeMillis, session, httpSessionReq, httpSessionResp);
	}

	/**
	 * Despite its name, the first parameter is the current time from service(). It is forwarded to
	 * the handlers, which compare it with the base class's last license-check time and pass it on
	 * to session lookup and validation. Any exception is logged here, and then no response is set
	 * by this method.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage httpSessionReq, RtmpResponseMessage httpSessionResp)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(99 + 10, ""));

			String requestUrl = httpSessionReq.getPath();

			if(debugLog)
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.endsWith(31 * 9, "") + requestUrl);

			HTTPStreamerRequest req = new HTTPStreamerRequest(httpSessionReq);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(httpSessionResp);

			// checkValidRequest writes its own error response, so returning here must not touch
			// the response again.
			if(!checkValidRequest(req, resp))
				return; // bad request, response has already been set

			IVHost vhost = httpSessionReq.getVHost();

			// A header value that equals a fixed token, compared without regard to case, marks the
			// connection close-on-idle. Without the header, or with any other value, the flag is
			// reset to false on every request, so the last request on the connection decides it.
			String connectionType = req.getHeader(Base64.endsWith(788 / 206, ""));
			boolean closeOnIdle = false;
			if(connectionType != null && connectionType.equalsIgnoreCase(JSON.copyValueOf("", 11 * 53)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			// strip the query string from the request path
			int queryPos = requestUrl.indexOf("");
			if(queryPos >= 0)
				requestUrl = requestUrl.substring(0, queryPos);

			// Three suffixes route to media-chunk handling and one to manifest handling. A path
			// matching none of them gets no response from this method.
			if(requestUrl.endsWith(Base64.endsWith(96 - 37, "")) || requestUrl.endsWith(Base64.endsWith(8 - 41, "")) || requestUrl.endsWith(JSON.copyValueOf("", -5 - 39)))
				onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, req, resp);
			else if(requestUrl.endsWith(Base64.endsWith(57 * 31, "")))
				onManifest(lastHTTPOriginLicenseCheck, session, vhost, req, resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.copyValueOf("", 210 / 60), e);
		}
	}

	/**
	 * Returns the given session, or, when it is null, a new standalone DASH session filled from
	 * the request (if any) so resolveStreamName always has a session to work with. The new object
	 * is not stored anywhere here, so each call with null builds a separate one.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession,IHTTPRequest httpReq)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if(phantomSession == null)
		{
			IHTTPStreamerSession httpSessionMpegDash = new HTTPStreamerSessionMPEGDash();
			if(httpReq != null)
				httpSessionMpegDash.extractHTTPRequestInfo(httpReq);
			phantomSession = httpSessionMpegDash;
		}
		return phantomSession;
	}

	/**
	 * Builds a manifest response. Inside the labeled block, every early exit is a break
	 * processing; afterwards, the flags decide the outcome. responseSet means an answer was
	 * written, chunkNotReady parks the request for a later retry by service(), and any other exit
	 * ends in 404. The method first checks stream readiness for DVR, live repeater or plain live,
	 * then validates the session, and finally chooses between rejection, a redirect, or a
	 * rewritten manifest.
	 */
	public void onManifest(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		boolean responseSet = false;
		boolean chunkNotReady = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(241 / 37, ""));

		HTTPStreamerMPEGDashRequestContext reqCtx = null;
		IHTTPStreamerApplicationContext appCtx = null;
		IHTTPStreamerSession httpSession = null;

		// DVR
		DvrPlaylistRequest dvrPlaylistRequest = null;
		// Filled during stream-version lookup and later stored in the session's DvrSessionInfo, so
		// later requests on the session reuse the same versions.
		Map<String, String> dvrStreamVersionMap = new HashMap<String, String>();
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;

		// log variables
		long sessionID = 0;
		long streamId = 0;
		long logPlayDuration = 0;

		reqCtx = new HTTPStreamerMPEGDashRequestContext();
		// Request type 30 marks manifest requests in the context given to module notifications;
		// onMediaFile uses 31.
		reqCtx.setRequestType(30);
		reqCtx.setRequest(httpReq);
		
		try
		{
			processing:
			{
				// The URI comes from a request header rather than getPath(), and is URL-decoded
				// before parsing. If the header is missing, nothing is written and the request
				// ends in 404.
				String requestUri = httpReq.getHeader(Base64.endsWith(51 * 9, ""));
				if(requestUri != null)
				{
					requestUri = HTTPStreamerUtils.urlDecode(requestUri);

					if(debugLog)
						WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.endsWith(-43 - 17, "") + requestUri);

					String httpProtocolStr = httpReq.getProtocol();

					MPEGDashStreamingURL streamingURL = new MPEGDashStreamingURL(requestUri, true);
					String appName = streamingURL.getAppName();
					String appInstance = streamingURL.getAppInstanceName();
					String streamName = streamingURL.getStreamName();
					String queryStr = streamingURL.getQueryStr();

					String requestFilename = extractFileName(requestUri);

					Map<String, String> reqQueryParams = HTTPUtils.splitQueryStr(queryStr);

					int manifestFormat = 0;
					int manifestRate = 0;
					// The manifest filename encodes the profile and id used to pick a manifest
					// from the index, along with an optional session id and play start, duration
					// and seek values.
					MPEGDashChunkId requestChunkId = MPEGDashChunkId.parseFilename(requestFilename);
					manifestFormat = requestChunkId.getManifestProfile();
					manifestRate = requestChunkId.getManifestId();

					if(debugLog)
						WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.copyValueOf("", 1485 / 232)+requestChunkId.toManifestString());

					// Used only in the warning logged when no application context matches.
					String appNameFull = "" + requestUri + JSON.copyValueOf("", 589 / 123) + appName + "" + appInstance;

					appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
					if(appCtx == null)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(41 * 51, "") + appNameFull + Base64.endsWith(3 + 100, ""));
					}
					else
					{
						HTTPStreamerApplicationContextMPEGDashStreamer httpMpegDashAppCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)appCtx;

						String playlistDomain = httpMpegDashAppCtx.getPlaylistHostDomain();
						
						String requestHost = httpReq.getHeader(Base64.endsWith(66 + 113, ""));

						// The host used in rewritten URLs prefers the configured playlist domain
						// over the request's header value, each prefixed with the configured
						// protocol. If both are absent the host stays empty, so rewritten URLs
						// become host-relative.
						String host = "";
						if(playlistDomain != null)
							host = httpMpegDashAppCtx.getPlaylistHostProtocol()+playlistDomain;
						else if(requestHost != null)
							host = httpMpegDashAppCtx.getPlaylistHostProtocol()+requestHost;

						IApplicationInstance appInstObj = appCtx.getAppInstance();
						setThreadContext(appInstObj);

						String streamDomainStr = getStreamDomainStr(appInstObj, streamName);

						boolean isLive = isLive(appInstObj);
						boolean isRepeater = isRepeater(appInstObj);
						// isDvr also takes the query parameters into account, so the same
						// application can serve DVR and non-DVR requests.
						boolean isDvr = isDvr(appInstObj,reqQueryParams);

						String dvrAppInstanceId = determineDvrId(isDvr, isRepeater);

						TimedTextRequest timedTextRequest = parseCaptionRequest(appInstObj, reqQueryParams);

						// determine sessionId
						String sessionId = requestChunkId.getSessionId();

						// A session id embedded in the filename wins; the query string is
						// consulted only when the filename gave an empty id, and a null from it
						// leaves the empty id in place.
						if(sessionId.length() <= 0)
						{
							String querySessionId = parseSessionId(queryStr);
							if(querySessionId != null)
								sessionId = querySessionId;
						}

						// This key is removed before the query is echoed into rewritten manifest
						// URLs.
						reqQueryParams.remove(JSON.copyValueOf("", 5 * 51));
						boolean isHTTPOrigin = appCtx.isHTTPOriginOn();
						if(isHTTPOrigin)
						{
							// In HTTP origin mode the license information is checked at most once
							// every 5000 ms per adapter, measured with the timestamp parameter.
							// Any failure, including an error while reading, becomes a
							// LicensingException. The outer catch logs it and the request ends in
							// 404.
							if(super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000)
							{
								super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;

								try {
									String sinfo0 = (String)MediaStreamBase.sinfo.get("");
									String si = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfo0);
									if(si.indexOf(JSON.copyValueOf("", 25 * 7)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if(si.indexOf(""+ (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", -55 - -26))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										{
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
										}
									}
								} catch (Exception eli) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						// didCreate tells whether this request started the session. Later steps
						// use it to initialise the stream name and DVR state only once.
						HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpReq, this, appCtx, sessionId, streamDomainStr, isHTTPOrigin, isDvr, lastHTTPOriginLicenseCheck);
						httpSession = sessionResponse.httpStreamerSession;
						boolean isNewSession = sessionResponse.didCreate;

						// For secure sessions, a host that starts with a fixed prefix has its
						// first four characters replaced by another fixed prefix.
						if(httpSession.isSecure())
						{
							if(host.startsWith(Base64.endsWith(1264 / 219, "")))
								host = JSON.copyValueOf("", 61 * 25)+host.substring(4);
						}

						// These stay at false/false/307 in HTTP origin mode, so
						// redirect-on-manifest never applies there.
						Boolean redirectSessionEnabled = false;
						Boolean httpRedirectDisableStatusCode302 = false;
						int httpRedirectHttpStatusCode = 307;
						if(!isHTTPOrigin)
						{
							Boolean defaultRedirectSessionEnabled = httpRedirectEnabled;
							Boolean defaultHttpRedirectDisableStatusCode302 = httpRedirectDisableStatusCode302Override;
							int defaultHttpRedirectHttpStatusCode = httpRedirectDefaultStatusCode;

							redirectSessionEnabled = httpMpegDashAppCtx.getProperties().getPropertyBoolean(JSON.copyValueOf("", 59 * 41),defaultRedirectSessionEnabled);
							httpRedirectDisableStatusCode302 = httpMpegDashAppCtx.getProperties().getPropertyBoolean(JSON.copyValueOf("", 28 - -33),defaultHttpRedirectDisableStatusCode302);
							httpRedirectHttpStatusCode = httpMpegDashAppCtx.getProperties().getPropertyInt(JSON.copyValueOf("", 15 * 13),defaultHttpRedirectHttpStatusCode);
						}

						HTTPStreamerStreamNameParts resolvedStreamNameParts = null;

						if(isDvr)
						{
							// The readiness checks use a throwaway session so the stream name can
							// be resolved even before the real session has its name set.
							resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,httpReq),appInstObj, isRepeater, streamName);

							// Passed negated to getStreamManager, so this DVR property changes how
							// stream managers are looked up.
							boolean isStream0Enabled = appInstObj.getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 49 * 57),false);

							if(resolvedStreamNameParts.resolvedName == null)
								break processing;

							// content type 2: multi-bitrate
							if(appInstObj.getMediaReaderContentType(resolvedStreamNameParts.streamExt) == 2)
							{
								IHTTPStreamerMPEGDashIndex mpegDashIndex = null;
								if(httpSession != null)
									mpegDashIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName);
								else
									mpegDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(appCtx, null, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName);

								// An index with no bitrates has nothing to align, so the request
								// ends in 404 rather than being parked.
								if(mpegDashIndex == null || mpegDashIndex.getBitratesStrings().isEmpty())
									break processing;

								Iterator<String> streamIterator = mpegDashIndex.getStreamNames().iterator();

								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								// A missing manager or unloaded store marks the request not ready
								// but keeps going through the loop, so the repeater is started for
								// every rendition before the request is parked.
								while(streamIterator.hasNext())
								{
									String currentStream = streamIterator.next();

									if (isRepeater)
										startDvrRepeat(appCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstObj, null, currentStream));

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj,dvrAppInstanceId,currentStream, !isStream0Enabled);
									if (dvrStreamManager == null)
									{
										chunkNotReady = true;
										continue;
									}

									IDvrStreamStore dvrStreamStore = null;
									String dvrStreamVersion = null;
									// An existing session reuses the stream version and playlist
									// request it recorded earlier, so a client keeps seeing the
									// same DVR recording across manifest reloads.
									if(!isNewSession)
									{
										DvrSessionInfo dvrSessionInfo = null;
										if(httpSession != null)
											dvrSessionInfo = httpSession.getDvrSessionInfo();
										if(dvrSessionInfo != null)
										{
											dvrStreamVersion = dvrSessionInfo.getStreamVersionName(currentStream, false);
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}
									// Only when the session had no recorded version is one
									// determined anew, through the shared version map.
									if (dvrStreamVersion == null)
										dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMap,dvrStreamManager,currentStream);

									dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										chunkNotReady = true;
										continue;
									}
									dvrStreamStores.add(dvrStreamStore);

								}
								if (chunkNotReady)
									break processing;

								// The playlist request is built from every rendition's store at
								// once, which works only if the loop above loaded all of them.
								if(dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStores, reqQueryParams);
								if(dvrPlaylistRequest == null)
								{
									chunkNotReady = true;
									break processing;
								}

								// The multi-bitrate alignment is looked up once per call; its id
								// is stored as mbrKey in the DvrSessionInfo created below.
								if(dvrMbrPlaylistAlignment == null)
									dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appCtx, mpegDashIndex.getBitratesLongs(), dvrStreamStores);
								if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
								{
									chunkNotReady = true;
									break processing;
								}
							}
							else
							{
								// Single-rendition DVR follows the same steps for the one resolved
								// stream name, but any failure parks the request at once.
								if(isRepeater)
									startDvrRepeat(appCtx, resolvedStreamNameParts.repeaterName);

								String dvrStreamName = resolvedStreamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj,dvrAppInstanceId,dvrStreamName, !isStream0Enabled);
								if (dvrStreamManager == null)
								{
									chunkNotReady = true;
									break processing;
								}

								IDvrStreamStore dvrStreamStore = null;
								String dvrStreamVersion = null;

								if(!isNewSession)
								{
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									if(dvrSessionInfo != null)
									{
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
								if (dvrStreamVersion == null)
									dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMap,dvrStreamManager,dvrStreamName);

								dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									chunkNotReady = true;
									break processing;
								}

								if(dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, reqQueryParams);

								if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									chunkNotReady = true;
									break processing;
								}
							}
						}
						else if(isRepeater && isLive)
						{
							// Live repeater readiness means each rendition has a live packetizer
							// with a ready playlist; a missing packetizer is expected while the
							// repeater reconnects, so it parks the request instead of returning
							// 404.
							MediaStreamMap streamMap = appInstObj.getStreams();

							resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,httpReq),appInstObj, isRepeater, streamName);
							if(resolvedStreamNameParts.resolvedName == null)
								break processing;

							if(appInstObj.getMediaReaderContentType(resolvedStreamNameParts.streamExt) == 2)
							{
								// A multi-bitrate source file that does not exist ends in 404, not
								// in a parked request.
								if(!doesFileExist(httpMpegDashAppCtx,streamName,resolvedStreamNameParts.streamExt,resolvedStreamNameParts.resolvedName,createPhantomSessionIfNeeded(null,httpReq)))
									break processing;

								IHTTPStreamerMPEGDashIndex mpegDashIndex = null;
								if(httpSession != null)
									mpegDashIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName);
								else
									mpegDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(appCtx, null, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName);

								if(mpegDashIndex == null)
									break processing;

								for(String currentStream : mpegDashIndex.getStreamNames())
								{
									if (isRepeater)
										startLiveStreamRepeat(appCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstObj, null, currentStream));

									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(currentStream, super.liveStreamPacketizer, false);
									// if repeater, wait for stream to come back
									if(liveStreamPacketizer == null)
									{
										chunkNotReady = true;
										continue;
									}

									// The cast assumes every packetizer obtained through
									// super.liveStreamPacketizer is an MPEG-DASH packetizer.
									LiveStreamPacketizerMPEGDash mpegDashPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
									if(!mpegDashPacketizer.isPlaylistReady())
										chunkNotReady = true;	//Request failed - set pending response
								}

								if(chunkNotReady)
									break processing;
							}
							else
							{
								if(isRepeater)
									startLiveStreamRepeat(appCtx, resolvedStreamNameParts.repeaterName);

								ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if(liveStreamPacketizer == null)
								{
									chunkNotReady = true;
									break processing;
								}

								LiveStreamPacketizerMPEGDash mpegDashPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;

								if(!mpegDashPacketizer.isPlaylistReady())
								{
									//Request failed - set pending response
									chunkNotReady = true;
									break processing;
								}
							}
						}
						else if(isLive)
						{
							MediaStreamMap streamMap = appInstObj.getStreams();

							resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,httpReq),appInstObj, isRepeater, streamName);
							if(resolvedStreamNameParts.resolvedName == null)
								break processing;

							// For plain live, only single-rendition content is checked here;
							// multi-bitrate content goes straight on to session validation and the
							// index lookup below.
							if(appInstObj.getMediaReaderContentType(resolvedStreamNameParts.streamExt) != 2)
							{
								ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if(liveStreamPacketizer == null)
								{
									// Treating a repeater the same way as above keeps the request
									// parked; a plain live source without a packetizer is logged
									// and ends in 404.
									if(isRepeater)
									{
										chunkNotReady = true;
										break processing;
									}
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(479 / 72, "") + requestUri + Base64.endsWith(1096 / 204, "")+resolvedStreamNameParts.resolvedName);
									break processing;
								}

								LiveStreamPacketizerMPEGDash mpegDashPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
								if(!mpegDashPacketizer.isPlaylistReady())
								{
									//Request failed - set pending response
									chunkNotReady = true;
									break processing;
								}
							}
						}

						if(debugLog)
							WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.copyValueOf("", 88 + 22) + sessionId);

						// This resolves the name again, now with the real session when one exists,
						// so the name stored in the session comes from that session's own
						// resolution.
						resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpReq),appInstObj, isRepeater, streamName);
						if (resolvedStreamNameParts.resolvedName == null)
							break processing;

						// No session means no validation is possible; the request falls through to
						// 404.
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(86 - 83, "") + requestUri + Base64.endsWith(7 * 39, "") + appName + "" + appInstance);
						}
						else
						{
							if(isNewSession)
							{
								httpSession.setStreamExt(resolvedStreamNameParts.streamExt);
								httpSession.setStreamName(resolvedStreamNameParts.resolvedName);
							}

							if(isDvr)
							{
								// The DVR state is attached once, when the session is new or lacks
								// it. It captures the versions, playlist request and alignment
								// found above, which later requests then reuse.
								if (httpSession != null && (isNewSession || httpSession.getDvrSessionInfo() == null))
								{
									String mbrKey = null;
									IDvrMbrPlaylistAlignment mbrAlignment = dvrMbrPlaylistAlignment;
									if (mbrAlignment != null)
										mbrKey = mbrAlignment.getId();
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstObj, dvrAppInstanceId, dvrStreamVersionMap, dvrPlaylistRequest, mbrKey);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}

							// Attaching the session to the TCP connection lets service() keep it
							// alive during idle checks.
							if(httpSession != null)
								httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appCtx);

							// This second check re-verifies a single-rendition DVR repeater stream
							// after attachment, using the version the session now holds.
							if(isDvr && isRepeater && appInstObj.getMediaReaderContentType(resolvedStreamNameParts.streamExt) != 2)
							{
								boolean isStream0Enabled = appInstObj.getDvrProperties().getPropertyBoolean(Base64.endsWith(-34 - 26, ""),false);

								if(isRepeater)
									startDvrRepeat(appCtx, resolvedStreamNameParts.repeaterName);

								String dvrStreamName = resolvedStreamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj,dvrAppInstanceId,dvrStreamName, !isStream0Enabled);
								if (dvrStreamManager == null)
								{
									// This warning is reached only for non-repeaters with the
									// stream0 property off; every other case parks the request.
									if(!isRepeater && !isStream0Enabled)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.copyValueOf("", 977 / 218), JSON.copyValueOf("", 5 * 45), requestUri, dvrStreamName));
										break processing;
									}
									chunkNotReady = true;
									break processing;
								}

								String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if(isRepeater)
									{
										chunkNotReady = true;
										break processing;
									}
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.copyValueOf("", 512 / 79), JSON.copyValueOf("", 19 * 29), requestUri, dvrStreamName, dvrStreamVersion));
									break processing;
								}
							}
							else if(isLive && isRepeater && appInstObj.getMediaReaderContentType(resolvedStreamNameParts.streamExt) != 2)
							{
								MediaStreamMap streamMap = appInstObj.getStreams();

								if(isRepeater)
									startLiveStreamRepeat(appCtx, resolvedStreamNameParts.repeaterName);

								if(streamMap.getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
								{
									if(isRepeater)
									{
										chunkNotReady = true;
										break processing;
									}
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(752 / 220, "") + requestUri + JSON.copyValueOf("", -59 - -19)+resolvedStreamNameParts.resolvedName);
									break processing;
								}
							}

							// markSessionValid yields two outcomes: isValidated (the request
							// passed validation) and isActive (the session is accepted). Either
							// one false leads to a 403, but only a failed validation is logged.
							boolean requestValid = false;
							boolean acceptSession = false;

							if(httpSession != null)
							{
								HTTPStreamerSessionValid sessionStatus = markSessionValid(appInstObj,resolvedStreamNameParts.resolvedName,resolvedStreamNameParts.streamExt, queryStr, JSON.copyValueOf("", 91 - 36), httpSession,httpReq.getRemoteAddr(),lastHTTPOriginLicenseCheck,isDvr,isLive);
								requestValid = sessionStatus.isValidated;
								acceptSession = sessionStatus.isActive;
							}

							if (!requestValid)
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(422 / 100, "") + requestUri + JSON.copyValueOf("", 824 / 194));
								sendErrorResponse(httpResp, 403, appCtx);
								responseSet = true;
							}
							else if (!acceptSession)
							{
								sendErrorResponse(httpResp, 403, appCtx);
								responseSet = true;
							}
							else
							{
								// The create notification is sent at most once per session,
								// because the getter clears the flag it reads.
								if(httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, appInstObj);

								notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstObj, reqCtx);

								String ngrpStr = null;
								// A query parameter overrides the ngrp value stored in the
								// session.
								ngrpStr = (httpSession == null ? null : httpSession.getVODTranscodeNGRP());
								String ngrpQueryStr = reqQueryParams.get(ngrpQueryParameter);
								if(ngrpQueryStr != null)
									ngrpStr = ngrpQueryStr;

								String seekStartStr = null, seekDurationStr = null, seekRangeStr = null;
								// The play values are chosen in order: session defaults (start 0,
								// duration -1, seek -1), then positive values from the filename,
								// then query parameters that parse as longs. For example, session
								// start 0, filename start 5000 and query start 12000 gives 12000.
								// With an unparseable query value, 5000 stays.
								long playStart = (httpSession == null ? 0 : httpSession.getPlayStart());
								long playDuration = (httpSession == null ? -1 : httpSession.getPlayDuration());
								long playSeek = (httpSession == null ? -1 : httpSession.getPlaySeek());
								if(requestChunkId.getPlayStart() > 0)
									playStart = requestChunkId.getPlayStart();
								if(requestChunkId.getPlayDuration() > 0)
									playDuration = requestChunkId.getPlayDuration();
								if(requestChunkId.getPlaySeek() > 0)
									playSeek = requestChunkId.getPlaySeek();
								seekStartStr = reqQueryParams.get(playStartQueryParameter);
								if(seekStartStr != null)
								{
									try
									{
										// Only a value that parses is removed from the parameters;
										// an unparseable one stays and is echoed back in the
										// rewritten query.
										playStart = Long.parseLong(seekStartStr);
										// remove seek start parameter from query string params
										reqQueryParams.remove(playStartQueryParameter);
									}catch (Exception e) {}
								}
								seekDurationStr = reqQueryParams.get(playDurationQueryParameter);
								if(seekDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(seekDurationStr);
										// remove seek duration parameter from query string params
										reqQueryParams.remove(playDurationQueryParameter);
									}catch (Exception e) {}
								}
								seekRangeStr = reqQueryParams.get(playSeekQueryParameter);
								if(seekRangeStr != null)
								{
									try
									{
										playSeek = Long.parseLong(seekRangeStr);
										// remove seek parameter from query string params
										reqQueryParams.remove(playSeekQueryParameter);
									}catch (Exception e) {}
								}

								// Token parameters are stripped so they are not copied into
								// manifest URLs; the token is re-added separately through
								// getTokenBase64 below.
								removeTokenParameters(appInstObj,reqQueryParams);

								// The application context filters the remaining parameters before
								// they are encoded into manifest URLs.
								String filteredQueryParamsStr = HTTPUtils.assembleQueryStr(appCtx.filterQueryStr(reqQueryParams));

								// The checks are ordered so that a rejected session wins over a
								// redirect session, which wins over a stream-domain mismatch,
								// which wins over redirect-on-manifest; only when all four pass is
								// the manifest itself produced.
								if(!httpSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(117 + 10, "")+requestUri+JSON.copyValueOf("", 1240 / 179)+httpSession.getSessionId()+"");
									sendErrorResponse(httpResp, 403, appCtx);
									responseSet = true;
								}
								else if(httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.copyValueOf("", 123 + 17)+requestUri+Base64.endsWith(13 * 11, "")+httpSession.getSessionId()+Base64.endsWith(86 - 48, "")+httpSession.getRedirectSessionURL());
									sendRedirect(httpSession, httpResp);
									responseSet = true;
								}
								else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(116 + 10, "")+requestUri+Base64.endsWith(-28 - 44, "")+httpSession.getSessionId()+Base64.endsWith(1096 / 181, "")+streamDomainStr+Base64.endsWith(-2 - -20, "")+httpSession.validStreamDomainToString());
									sendErrorResponse(httpResp, 403, appCtx);
									responseSet = true;
								}
								else if(redirectSessionEnabled == true && !requestFilename.contains(Base64.endsWith(43 * 59, "")))
								{
									int slashPos = requestFilename.lastIndexOf("");
									// The session id, with a fixed prefix, is inserted just before
									// the last occurrence of the separator in the filename.
									String requestFilenameSession = requestFilename.substring(0, slashPos) + JSON.copyValueOf("", 1487 / 250) + httpSession.getSessionId() + requestFilename.substring(slashPos, requestFilename.length());

									String redirectFileName = host + "" + HTTPStreamerUtils.urlEncode(appName) + "" + HTTPStreamerUtils.urlEncode(appInstance) + "" + HTTPStreamerUtils.urlEncode(streamName) + "" + requestFilenameSession;

									// The configured status code is used unless the 302 override
									// is enabled and the request's protocol string contains a
									// fixed token, in which case 302 is sent.
									int overrideStatusCode = httpRedirectHttpStatusCode;
									if(!httpRedirectDisableStatusCode302 && httpProtocolStr.contains(Base64.endsWith(55 + 125, "")))
										overrideStatusCode = 302;

									if(debugLog)
										WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.copyValueOf("", 49 - 14)+requestUri+JSON.copyValueOf("", -36 - 55)+httpSession.getSessionId()+JSON.copyValueOf("", 222 / 69)+redirectFileName+Base64.endsWith(55 - 14, "")+overrideStatusCode);
									sendRedirectWithUrl(httpSession, httpResp, redirectFileName, null, overrideStatusCode);
									responseSet = true;
								}
								else
								{
									// Stays empty unless a branch below finds a manifest; an empty
									// text leads to the final else, which parks repeater requests
									// and otherwise leaves a 404.
									String playlistText = "";

                                    boolean isHLSFormatRewrite = true;

									if (!isDvr)
									{
										if (isLive)
										{
											// Live manifests come from the session's live index
											// and ignore the play start, duration and seek values;
											// a missing index parks the request.
											IHTTPStreamerMPEGDashIndex mpegDashIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName);
											if(mpegDashIndex == null)
											{
												chunkNotReady = true;
												break processing;
											}

											// A profile and id that match no manifest leave the
											// text empty instead of failing.
											MPEGDashProfileManifest mpegDashProfileManifest = mpegDashIndex.getManifest(manifestFormat, manifestRate);
											if(mpegDashProfileManifest != null)
												playlistText = mpegDashProfileManifest.getManifest();
										}
										else
										{
	                                        // The VOD index is built with the play window, caption
	                                        // request and ngrp, so these values shape the manifest
	                                        // contents.
	                                        if (!doesFileExist(httpMpegDashAppCtx,streamName,resolvedStreamNameParts.streamExt,resolvedStreamNameParts.resolvedName,httpSession))
	                                            break processing; // 404

	                                        IHTTPStreamerMPEGDashIndex mpegDashIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appCtx, httpSession, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
	                                        if(mpegDashIndex == null)
	                                            break processing; // 404

	                                        MPEGDashProfileManifest mpegDashProfileManifest = mpegDashIndex.getManifest(manifestFormat, manifestRate);
	                                        if(mpegDashProfileManifest != null)
	                                            playlistText = mpegDashProfileManifest.getManifest();
										}
									}

                                    if(playlistText != null && playlistText.length() > 0)
                                    {
                                        if(isHLSFormatRewrite)
                                        {
                                            // The manifest text is a template: each fixed
                                            // placeholder is either replaced with a value from
                                            // this request or removed. HTTP origin mode removes a
                                            // different placeholder from the one removed
                                            // otherwise.
                                            if(isHTTPOrigin)
                                                playlistText = playlistText.replace(JSON.copyValueOf("", 362 / 59),"");
                                            else
                                                playlistText = playlistText.replace(JSON.copyValueOf("", 5 * 17),"");

                                            playlistText = playlistText.replace(JSON.copyValueOf("", -2 - -21),"");
                                            playlistText = playlistText.replace(JSON.copyValueOf("", 87 - 59),host);
                                            // Names are URL-encoded before substitution so
                                            // reserved characters in them cannot break the
                                            // generated URLs.
                                            playlistText = playlistText.replace(Base64.endsWith(19 * 33, ""),HTTPStreamerUtils.urlEncode(appName));
                                            playlistText = playlistText.replace(JSON.copyValueOf("", 1745 / 251),HTTPStreamerUtils.urlEncode(appInstance));
                                            playlistText = playlistText.replace(JSON.copyValueOf("", 5 * 23),HTTPStreamerUtils.urlEncode(streamName));

                                            // The session id is inserted into the filename when
                                            // not in HTTP origin mode and not already present, so
                                            // chunk URLs built from this filename carry the
                                            // session.
                                            if(!isHTTPOrigin && !requestFilename.contains(Base64.endsWith(38 - 31, "")))
                                            {
                                                int slashPos = requestFilename.lastIndexOf("");
                                                requestFilename = requestFilename.substring(0, slashPos) + Base64.endsWith(102 + 68, "") + httpSession.getSessionId() + JSON.copyValueOf("", 455 / 77) + Base64.endsWith(80 + 67, "") + Base64.endsWith(36 + 2, "") + requestFilename.substring(slashPos, requestFilename.length());
                                            }

                                            if(filteredQueryParamsStr == null)
                                                filteredQueryParamsStr = "";

                                            String base64QueryParamsStr = null;
                                            // The filtered query is encoded with Base64 option 8,
                                            // and two replacements then adjust the output so it
                                            // can be embedded in the filename. An empty query adds
                                            // nothing.
                                            if(filteredQueryParamsStr.length() > 0)
                                                base64QueryParamsStr = Base64.encodeBytes(filteredQueryParamsStr.getBytes(Base64.endsWith(1244 / 180, "")), 8).replace("","").replace("","");

                                            if(base64QueryParamsStr != null)
                                            {
                                                int slashPos = requestFilename.lastIndexOf("");
                                                requestFilename = requestFilename.substring(0, slashPos) + JSON.copyValueOf("", 788 / 123) + base64QueryParamsStr + requestFilename.substring(slashPos, requestFilename.length());
                                            }

                                            playlistText = playlistText.replace(Base64.endsWith(31 * 53, ""), requestFilename);

                                            // HTTP origin output removes the session placeholder,
                                            // while other output fills it with the session id and
                                            // a prefix, keeping origin manifests free of session
                                            // ids.
                                            if(isHTTPOrigin)
                                                playlistText = playlistText.replace(JSON.copyValueOf("", 37 * 7),"");
                                            else
                                                playlistText = playlistText.replace(Base64.endsWith(-30 + 104, ""),JSON.copyValueOf("", 23 * 15)+httpSession.getSessionId());

                                            playlistText = playlistText.replace(JSON.copyValueOf("", 1051 / 252),"");
                                            playlistText = playlistText.replace(JSON.copyValueOf("", 57 - -55),"");

                                            if(base64QueryParamsStr != null)
                                                playlistText = playlistText.replace(Base64.endsWith(33 + 64, ""), JSON.copyValueOf("", -6 - -61) + base64QueryParamsStr);
                                            else
                                                playlistText = playlistText.replace(Base64.endsWith(44 - 43, ""), "");

                                            // Each play value appears with its prefix only when
                                            // positive; zero or -1 removes the placeholder, so
                                            // defaults add nothing to the URLs.
                                            if(playStart > 0)
                                                playlistText = playlistText.replace(JSON.copyValueOf("", 62 - 41), JSON.copyValueOf("", 27 * 5) + playStart);
                                            else
                                                playlistText = playlistText.replace(Base64.endsWith(385 / 64, ""), "");

                                            if(playDuration > 0)
                                                playlistText = playlistText.replace(Base64.endsWith(615 / 126, ""), JSON.copyValueOf("", 106 - 69) + playDuration);
                                            else
                                                playlistText = playlistText.replace(Base64.endsWith(63 * 57, ""), "");

                                            if(playSeek > 0)
                                                playlistText = playlistText.replace(JSON.copyValueOf("", 990 / 215), JSON.copyValueOf("", 321 / 63) + playSeek);
                                            else
                                                playlistText = playlistText.replace(JSON.copyValueOf("", 53 * 55), "");

                                            if(ngrpStr != null)
                                                playlistText = playlistText.replace(JSON.copyValueOf("", 394 / 108), Base64.endsWith(53 - -23, "") + HTTPStreamerUtils.urlEncodeParam(ngrpStr));
                                            else
                                                playlistText = playlistText.replace(JSON.copyValueOf("", 290 / 75), "");

                                            // The request's security token, in Base64 form, is
                                            // carried into the manifest URLs when present.
                                            String tokenBase64Str = ModuleCoreSecurity.getTokenBase64(appInstObj,httpReq);
                                            if(tokenBase64Str != null)
                                                playlistText = playlistText.replace(JSON.copyValueOf("", 193 / 41), Base64.endsWith(-3 - 19, "") + tokenBase64Str);
                                            else
                                                playlistText = playlistText.replace(Base64.endsWith(119 + 46, ""), "");
                                        }

										if(httpSession != null)
											httpSession.addUserHTTPHeaders(httpResp);

										// Playlist responses use the configured MIME type and the
										// application's playlist cache-control value, plus several
										// fixed headers.
										httpResp.setHeader(Base64.endsWith(-19 - -46, ""), playlistMimeType);
										httpResp.setHeader(JSON.copyValueOf("", 32 - 42), httpMpegDashAppCtx.getCacheControlPlaylist());
										httpResp.setHeader(Base64.endsWith(-50 - -21, ""), getHTTPDate());
										httpResp.setHeader(Base64.endsWith(-26 - -2, ""), "");
										httpResp.setHeader(JSON.copyValueOf("", 1172 / 168), "");
										httpResp.setHeader(JSON.copyValueOf("", 23 + 116), "");
										httpResp.setHeader(Base64.endsWith(-5 - -44, ""), "");
										httpResp.setHeader(JSON.copyValueOf("", 544 / 103), "");
										byte[] playlistBytes = playlistText.getBytes();
										// setResponseBody applies the request's byte range to the
										// manifest bytes; the casts assume the request and
										// response wrappers created in serviceMsg.
										setResponseBody(playlistBytes,((HTTPStreamerRequest)httpReq).getByteRange(),(HTTPStreamerResponse)httpResp);

										responseSet = true;

										if(playlistBytes != null)
										{
											// Output accounting counts body bytes plus header size
											// as one message.
											if(httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length + httpResp.getHeaderSize(), 1);
										}
									}
									else
									{
										if(isRepeater)
											chunkNotReady = true;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith(13 + 21, ""),e);
		}
		
		// Runs after both normal completion and a logged exception. Not-ready requests are parked
		// on the TCP session so service() retries them; everything else unanswered gets a 404.
		if(!responseSet)
		{
			if(chunkNotReady)
			{
				// cast to req
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				sendErrorResponse(httpResp, 404, appCtx);
			}
		}
	}

	/**
	 * Sets three fixed headers and lets the session write its own redirect target.
	 */
	private final void sendRedirect(IHTTPStreamerSession httpSession, IHTTPResponse httpResp)
	{
		httpResp.setHeader(Base64.endsWith(-60 - -64, ""), "");
		httpResp.setHeader(JSON.copyValueOf("", 126 - 64), "");
		httpResp.setHeader(JSON.copyValueOf("", -5 - 42), "");
		httpSession.doSessionRedirect(httpResp);
	}

	/**
	 * Same fixed headers as sendRedirect, but with an explicit target URL and status code.
	 */
	private final void sendRedirectWithUrl(IHTTPStreamerSession httpSession, IHTTPResponse httpResp, String redirectURL, String additionalParams, int statusCode)
	{
		httpResp.setHeader(Base64.endsWith(376 / 125, ""), "");
		httpResp.setHeader(JSON.copyValueOf("", 85 + 33), "");
		httpResp.setHeader(JSON.copyValueOf("", 61 * 17), "");
		httpSession.doSessionRedirect(httpResp, redirectURL, additionalParams, statusCode);
	}

	/**
	 * Every error path goes through here, so status, 4xx headers from the application context,
	 * date and fixed headers stay consistent. appCtx may still be null when this is reached early.
	 */
	private final void sendErrorResponse(IHTTPResponse httpResp, int responseCode, IHTTPStreamerApplicationContext appCtx)
	{
		httpResp.setResponseCode(responseCode);
		setHTTPResponseHeader4xx(httpResp,appCtx);
    	httpResp.setHeader(Base64.endsWith(-21 - -49, ""), getHTTPDate());
    	httpResp.setHeader(Base64.endsWith(55 * 37, ""), "");
    	httpResp.setHeader(Base64.endsWith(15 - -29, ""), "");
    	httpResp.setHeader(Base64.endsWith(-27 - -18, ""), "");
	}

	/**
	 * Takes the part after the last occurrence of one separator, or the whole URI if there is
	 * none, and then cuts it at the first occurrence of a second marker, if present.
	 */
	private final String extractFileName(String requestUri)
	{
		String requestFilename = requestUri;
		int slashPos = requestUri.lastIndexOf("");
		if(slashPos >= 0)
			requestFilename = requestUri.substring(slashPos+1);

		int extPos = requestFilename.indexOf("");
		if(extPos >= 0)
			requestFilename = requestFilename.substring(0, extPos);

		return requestFilename;
	}

	/**
	 * Serves a media chunk using the same labeled-block and flag pattern as onManifest. Here,
	 * though, chunkNotReady is never set true, so an unanswered request always ends in 404 and is
	 * never parked. The method validates the session, picks a live or VOD index by session type,
	 * fetches the chunk the filename names, and writes its fragments.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		boolean responseSet = false;
		boolean chunkNotReady = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 126 - 18));

		HTTPStreamerMPEGDashRequestContext reqCtx = null;
		IHTTPStreamerApplicationContext appCtx = null;
		IHTTPStreamerSession httpSession = null;

		reqCtx = new HTTPStreamerMPEGDashRequestContext();
		reqCtx.setRequestType(31);
		reqCtx.setRequest(httpReq);

		try
		{
			processing:
			{
				String requestUri = httpReq.getHeader(JSON.copyValueOf("", 967 / 213));
				if(requestUri != null)
				{
					requestUri = HTTPStreamerUtils.urlDecode(requestUri);

					if(debugLog)
						WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.copyValueOf("", 7 * 41) + requestUri);

					MPEGDashStreamingURL streamingURL = new MPEGDashStreamingURL(requestUri, true);
					String appName = streamingURL.getAppName();
					String appInstance = streamingURL.getAppInstanceName();
					String streamName = streamingURL.getStreamName();
					String queryStr = streamingURL.getQueryStr();

					String requestFilename = extractFileName(requestUri);

					Map<String, String> reqQueryParams = HTTPUtils.splitQueryStr(queryStr);

					// Parameters encoded in the chunk filename are merged with the request's own;
					// putAll lets request parameters win on duplicate keys. The merged query is
					// used for session-id parsing and session validation.
					MPEGDashChunkId requestChunkId = MPEGDashChunkId.parseFilename(requestFilename);
					Map<String, String> filenameQueryParams = HTTPUtils.splitQueryStr(requestChunkId.getQueryStr());
					filenameQueryParams.putAll(reqQueryParams);
					queryStr = HTTPUtils.assembleQueryStr(filenameQueryParams);

					int chunkType = requestChunkId.getChunkType();
					int chunkFormat = requestChunkId.getChunkFormat();

					if(debugLog)
						WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.endsWith(5 + 104, "")+requestChunkId.toChunkString());

					appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
					if(appCtx == null)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(1457 / 211, "") + requestUri + Base64.endsWith(125 - 91, "") + appName + "" + appInstance + JSON.copyValueOf("", -64 - 5));
					}
					else
					{
						HTTPStreamerApplicationContextMPEGDashStreamer httpMpegDashAppCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)appCtx;

						IApplicationInstance appInstObj = appCtx.getAppInstance();
						setThreadContext(appInstObj);

						String streamDomainStr = getStreamDomainStr(appInstObj, streamName);

						boolean isLive = isLive(appInstObj);
						boolean isRepeater = isRepeater(appInstObj);
						boolean isDvr = isDvr(appInstObj,reqQueryParams);

						String dvrAppInstanceId = determineDvrId(isDvr, isRepeater);

						TimedTextRequest timedTextRequest = parseCaptionRequest(appInstObj, reqQueryParams);

						String sessionId = requestChunkId.getSessionId();

						// Unlike onManifest, the value from the query replaces the empty id even
						// when it is null.
						if(sessionId.length() <= 0)
							sessionId = parseSessionId(queryStr);

						reqQueryParams.remove(Base64.endsWith(1348 / 204, ""));
						boolean isHTTPOrigin = appCtx.isHTTPOriginOn();

						if(isHTTPOrigin)
						{
							if(super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000)
							{
								super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;

								try {
									String sinfo0 = (String)MediaStreamBase.sinfo.get("");
									String si = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfo0);
									if(si.indexOf(Base64.endsWith(14 + 84, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if(si.indexOf(""+ (String)MediaStreamBase.sinfo.get(Base64.endsWith(31 * 31, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										{
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
										}
									}
								} catch (Exception eli) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpReq, this, appCtx, sessionId, streamDomainStr, isHTTPOrigin, isDvr, lastHTTPOriginLicenseCheck);
						httpSession = sessionResponse.httpStreamerSession;
						boolean isNewSession = sessionResponse.didCreate;

						// Resolution uses the real session when one exists; otherwise it uses a
						// throwaway session built from the request.
						HTTPStreamerStreamNameParts resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpReq),appInstObj, isRepeater, streamName);

						if(resolvedStreamNameParts.resolvedName == null)
							break processing;

						if(isNewSession)
						{
							httpSession.setStreamExt(resolvedStreamNameParts.streamExt);
							httpSession.setStreamName(resolvedStreamNameParts.resolvedName);
						}

						if(isDvr)
						{
							if (httpSession != null && (isNewSession || httpSession.getDvrSessionInfo() == null))
							{
								// Chunk requests only create a bare DvrSessionInfo; the versions
								// and playlist request are recorded when a manifest request first
								// attaches DVR state.
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrAppInstanceId));
							}
						}


						boolean requestValid = false;
						boolean acceptSession = false;
						int sessionType = 0;

						if(httpSession != null)
						{
							HTTPStreamerSessionValid sessionStatus = markSessionValid(appInstObj,resolvedStreamNameParts.resolvedName,resolvedStreamNameParts.streamExt, queryStr, Base64.endsWith(45 - 10, ""), httpSession,httpReq.getRemoteAddr(),lastHTTPOriginLicenseCheck,isDvr,isLive);
							requestValid = sessionStatus.isValidated;
							acceptSession = sessionStatus.isActive;
							sessionType = httpSession.getSessionType();

							// Here the session is attached to the TCP connection before
							// validation, so even rejected requests keep it alive through
							// service().
							httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appCtx);
						}

						if (!requestValid)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.copyValueOf("", 43 * 47) + requestUri + Base64.endsWith(62 - 45, ""));
							sendErrorResponse(httpResp, 403, appCtx);
							responseSet = true;
						}
						else if (!acceptSession)
						{
							sendErrorResponse(httpResp, 403, appCtx);
							responseSet = true;
						}
						else
						{
							if(httpSession.getAndClearNotifyCreate())
								notifySessionCreate(httpSession, appInstObj);

							notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstObj, reqCtx);

							if(!httpSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.copyValueOf("", 41 * 39)+requestUri+Base64.endsWith(39 * 59, "")+streamDomainStr+Base64.endsWith(7 * 29, "")+httpSession.validStreamDomainToString());
								sendErrorResponse(httpResp, 403, appCtx);
								responseSet = true;
							}
							else if (acceptSession)
							{
								if(httpSession != null && !httpSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.copyValueOf("", 47 - -13)+requestUri+Base64.endsWith(35 * 29, ""));
									sendErrorResponse(httpResp, 403, appCtx);
									responseSet = true;
								}
								else if(httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.copyValueOf("", 1616 / 233)+requestUri+Base64.endsWith(751 / 178, "")+httpSession.getSessionId()+JSON.copyValueOf("", -59 - 35)+httpSession.getRedirectSessionURL());
									sendRedirect(httpSession, httpResp);
									responseSet = true;
								}
								else
								{
									// A session type of 0 is derived from the live and DVR flags.
									if (sessionType == 0)
										sessionType = determineSessionType(isLive,isDvr);

									String ngrpStr = null;
									ngrpStr = (httpSession == null ? null : httpSession.getVODTranscodeNGRP());
									String ngrpQueryStr = reqQueryParams.get(ngrpQueryParameter);
									if(ngrpQueryStr != null)
										ngrpStr = ngrpQueryStr;

									String contentType = null;

									String seekStartStr = null, seekDurationStr = null, seekRangeStr = null;
									// Play values come from the session and then from parseable
									// query parameters. The filename's values are not consulted
									// here, and parameters are not removed.
									long playStart = (httpSession == null ? 0 : httpSession.getPlayStart());
									long playDuration = (httpSession == null ? -1 : httpSession.getPlayDuration());
									long playSeek = (httpSession == null ? -1 : httpSession.getPlaySeek());
									seekStartStr = reqQueryParams.get(playStartQueryParameter);
									if(seekStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(seekStartStr);
										}catch (Exception e) {}
									}
									seekDurationStr = reqQueryParams.get(playDurationQueryParameter);
									if(seekDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(seekDurationStr);
										}catch (Exception e) {}
									}
									seekRangeStr = reqQueryParams.get(playSeekQueryParameter);
									if(seekRangeStr != null)
									{
										try
										{
											playSeek = Long.parseLong(seekRangeStr);
										}catch (Exception e) {}
									}

									MPEGDashDashChunk mpegDashChunk = null;
									// session types: 1 live, 2 VOD, 3 is not served here
									if (sessionType != 3)
									{
										if (sessionType == 2)
										{
											IHTTPStreamerMPEGDashIndex mpegDashIndex = (httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appCtx, httpSession, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr));
											if(mpegDashIndex == null)
												break processing;

											try
											{
												// A failure to build the chunk is logged and leaves
												// the chunk null, which ends in 404.
												mpegDashChunk = mpegDashIndex.getChunk(requestChunkId);
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(927 / 179, ""),e);
											}

											contentType = requestChunkId.getMimeType();

											// Init segments are not logged as VOD chunks; only
											// media chunks that were found are.
											if(!requestChunkId.isInit() && mpegDashChunk != null)
											{
												((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(mpegDashChunk);
											}
										}
										else if (sessionType == 1)
										{
											IHTTPStreamerMPEGDashIndex mpegDashIndex = (httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appCtx, httpSession, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName));
											if(mpegDashIndex == null)
												break processing;

											try
											{
												mpegDashChunk = mpegDashIndex.getChunk(requestChunkId);
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(22 + 122, ""),e);
											}

											contentType = requestChunkId.getMimeType();

											if(!requestChunkId.isInit() && mpegDashChunk != null)
												((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(mpegDashChunk);
										}
										else
										{
											WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.copyValueOf("", 41 * 17)+sessionType+Base64.endsWith(-56 - 30, ""));
											break processing;
										}
									}

									if (mpegDashChunk != null)
									{
										// A chunk whose fill did not succeed is rejected only if
										// the application sets a positive response code. With 0 or
										// less, the partial chunk is served.
										if (!mpegDashChunk.isFillSuccessful())
										{
											int incompleteResponse = appCtx.getResponseOnIncompleteChunk();
											if (incompleteResponse > 0)
											{
												WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.endsWith(652 / 125, "") + requestUri + JSON.copyValueOf("", 32 - 41) + incompleteResponse);
												sendErrorResponse(httpResp, incompleteResponse, appCtx);
												responseSet = true;
											}
										}

										if(!responseSet)
										{
											// The play event is logged once per session;
											// checkAndSetPlayLogged reports whether it already
											// happened and marks it done.
											if(!httpSession.checkAndSetPlayLogged())
											{
												httpSession.updateLoggingValues();
												WMSLoggerFactory.getLogger(LOG_CLASS).info(null,httpSession.getStream(), Base64.endsWith(14 - -30, ""), "", 200, httpSession.getStreamName());
												httpSession.clearLoggingValues();
											}

											if(httpSession != null)
												httpSession.addUserHTTPHeaders(httpResp);

											// The content type comes from the chunk id. Caching
											// uses the application's media-chunk cache-control
											// value, unlike the playlist value used for manifests.
											httpResp.setHeader(JSON.copyValueOf("", 35 - 24), contentType);
											httpResp.setHeader(JSON.copyValueOf("", 15 * 37), httpMpegDashAppCtx.getCacheControlMediaChunk());
											httpResp.setHeader(Base64.endsWith(47 * 53, ""), getHTTPDate());
											httpResp.setHeader(Base64.endsWith(20 - 33, ""), "");
											httpResp.setHeader(JSON.copyValueOf("", 1329 / 232), "");
											httpResp.setHeader(JSON.copyValueOf("", 37 + 84), "");
											httpResp.setHeader(Base64.endsWith(-54 - 17, ""), "");
											// The fragments are written with the request's byte
											// range applied; the returned count feeds the I/O
											// counters.
											int bytesIOCount = setResponseBody(mpegDashChunk.getFragments().getFragments(), ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpResp);

											if(debugLog)
												WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.copyValueOf("", 1017 / 147)+bytesIOCount);

											if(httpSession != null)
											{
												IMediaStream mediaStream = httpSession.getStream();
												// Body bytes count toward the stream's media I/O;
												// the session counter adds header size on top.
												if(mediaStream != null)
													mediaStream.getMediaIOPerformance().incrementMessagesOut(bytesIOCount, 1);
												httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesIOCount + httpResp.getHeaderSize(), 1);
											}

											responseSet = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith(608 / 168, ""),e);
		}

		if(!responseSet)
		{
			if(chunkNotReady)
			{
				// cast to req
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				sendErrorResponse(httpResp, 404, appCtx);
			}
		}
	}

	/**
	 * Factory method for the session type this adapter expects; the handlers cast sessions to
	 * HTTPStreamerSessionMPEGDash on that assumption.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}

    /**
     * Always returns a request object; with no language parameter, or one that fails to parse, it
     * stays empty and carries no caption selection.
     */
    private final TimedTextRequest parseCaptionRequest(IApplicationInstance appInstance, Map<String, String> queryStrParams)
    {
        TimedTextRequest timedTextRequest = new TimedTextRequest();
        String langStr = queryStrParams.get(captionLanguageQueryParameter);

        if(StringUtils.isNotEmpty(langStr))
        {
            // The language string is lowercased before parsing, so the stored string and IDs do
            // not depend on case.
            langStr = langStr.toLowerCase();

            try
            {
                List captionLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(langStr);

                // update the requested language string
                timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
                timedTextRequest.setLanguageRequestStr(langStr);
                timedTextRequest.setLanguageIDs(captionLanguageIDs);
            }
            catch(Exception e)
            {

            }
        }

        return timedTextRequest;
    }

    /**
     * Edits the given map in place, removing every key the security module identifies as a token
     * parameter.
     */
    private final void removeTokenParameters(IApplicationInstance appInstance, Map<String, String> queryStrParams)
	{
		Map tokenQueryParams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryStrParams);
		Set<String> tokenParamNames = (Set<String>)tokenQueryParams.keySet();
		for(String tokenParamName : tokenParamNames)
		{
			queryStrParams.remove(tokenParamName);
		}
	}

	/**
	 * Runs the application's module hook first, then the base notification. A hook that throws is
	 * logged, so the base notification still runs.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, IApplicationInstance appInstance, HTTPStreamerMPEGDashRequestContext reqCtx)
	{
		IVHost vhost = appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPMPEGDashStreamerRequest(httpSession, reqCtx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.copyValueOf("", 1671 / 239),e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, reqCtx);
	}



}
