/*
 * Serves HTTP requests for ranges of recorded DVR chunks, packaging them into one serialized body
 * that a repeater can pull. service receives every message on a connection: type 3 messages either
 * retry the request left pending on the connection or close idle and stalled TCP sessions, and all
 * others go to serviceMsg. serviceMsg validates the request and records close-on-idle before
 * onDvrChunk resolves the application context, gets or creates an HTTP session (reused per
 * application instance through sessionIdMap), validates it and builds the body with canRepeat and
 * collectChunks. Most rejections answer 403, and a request that no branch answers ends with 404.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Passed as the session factory to getOrCreateSession, so sessions it creates come from
 * createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> selfClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Set in init from adapter and vhost properties, and forced on when debug logging is enabled
	 * for this class.
	 */
	protected boolean debugLog = false;
	/**
	 * Minimum gap in milliseconds between license checks in onDvrChunk, measured against
	 * lastHTTPOriginLicenseCheck.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Milliseconds a pending request may wait before service gives up and answers 404.
	 */
	protected int requestTimeout = 8000;

	/**
	 * Milliseconds without I/O after which a close-on-idle connection with nothing queued is
	 * closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds without I/O for keep-alive connections, and also how long the queued write byte
	 * count may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Content type sent with chunk responses; init may replace it from properties.
	 */
	protected String chunkMimeType = JSON.copyValueOf("", 325 / 89);

	/**
	 * Maps an application instance context string to the session id created for it, so later
	 * requests from that instance reuse the same session; a newly created session overwrites the
	 * entry.
	 */
	protected Map<String,String> sessionIdMap = new HashMap<String,String>();

	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}

	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(5);

		// Each property read uses the current field value as its default, so the initializers
		// above apply when a property is absent.
		chunkMimeType = getProperties().getPropertyStr(JSON.copyValueOf("", -31 - 39), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.endsWith(-2 + 8, ""), requestTimeout);

		tcpTimeToLive = getProperties().getPropertyInt(JSON.copyValueOf("", 25 * 19), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith(19 * 39, ""), tcpKeepAliveTimeout);

		// The three reads chain, each taking the previous result as default, so a value found in a
		// later read wins; the logger check then can only turn it on.
		debugLog = getProperties().getPropertyBoolean(Base64.endsWith(4 + 117, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.endsWith(15 * 23, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.endsWith(17 * 7, ""), debugLog);
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}
	
    /**
     * Determines if this adapter handles requests for a particular URI.
     * @param uri request URI
     * @return boolean 
     */
	@Override
	public boolean canHandle(String uri)
	{
		int p = uri.indexOf("");
		if (p>=0)
			uri = uri.substring(0, p);
		// If the base adapter rejects the URI, a substring match against a fixed marker can still
		// accept it.
		boolean rc = super.canHandle(uri);
		if (!rc)
			rc = uri.indexOf(JSON.copyValueOf("", 62 - 38))>=0;

		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 59 * 53) + uri + Base64.endsWith(-46 - 34, "") + rc);

		return rc;
	}

	@Override
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage msg)
	{
		long now = System.currentTimeMillis();
		// Type 3 messages carry no new request: this branch either retries the request left
		// pending on the connection or manages idle timeouts.
		if (requestMessage.getType()==3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 809 / 208));
			// Taking and clearing the pending request lets serviceMsg store it again if it still
			// cannot be answered.
			RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequestMessage != null)
			{
				serviceMsg(now, session, pendingRequestMessage, msg);
				// After the retry, if a request is pending again and the original is older than
				// requestTimeout, it is dropped with a 404; with 8000 ms, a request created at
				// 1000 and checked at 9500 is 8500 ms old and times out.
				if (rtmpSessionInfo.isPendingRequest() && (now-pendingRequestMessage.getCreateTime())>requestTimeout)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(69 - 59, "") + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					msg.setResponseCode(404);
				}
			}
			else
			{
				// Milliseconds since the last read or write on this connection.
				long lastIOTime = now - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean isClosed = false;
				if (bytesToWrite<=0)
				{
					// Nothing is queued, so the write-progress tracker is reset to -1 for the next
					// stall check.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIOTime>=tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (lastIOTime >= tcpKeepAliveTimeout)
						{
							session.close();
							isClosed = true;
						}
					}
				}
				else
				{
					// Stall detection: the queued byte count and the time it was first seen are
					// kept, and the timer restarts whenever the count changes; 4096 bytes queued
					// at 0 and still 4096 at 5001 exceeds the default 5000 ms and closes the
					// connection.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else
					{
						if ((now - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							isClosed = true;
						}
					}
				}
				// Touching keeps every HTTP session attached to this connection alive while the
				// connection stays open.
				if (!isClosed)
				{
					for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(now);
					}
				}
			}
		}
		else
			serviceMsg(now, session, requestMessage, msg);
	}

	public void serviceMsg(long now, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage msg)
	{
		try
		{
			// Per-connection state is stored as an attribute on the socket session and shared with
			// service and onDvrChunk.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 96 - 55));

			String uri = requestMessage.getPath();
			// A single trailing character is removed when the path ends with the fixed suffix.
			if (uri.endsWith(Base64.endsWith(-20 - -21, "")))
				uri = uri.substring(0, uri.length() - 1);
			if (debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(362 / 109, "") + uri);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(msg);
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());

			// When checkValidRequest returns false it has already set the response.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;

			IVHost vhost = requestMessage.getVHost();

			// Close-on-idle is decided per request by comparing a header case-insensitively with a
			// fixed value; service reads the flag on later idle messages.
			String connectionType = httpRequest.getHeader(JSON.copyValueOf("", 439 / 88));
			boolean isCloseOnIdle = connectionType != null && connectionType.equalsIgnoreCase(JSON.copyValueOf("", 995 / 158));
			rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);

			int pi = uri.indexOf("");
			if (pi >= 0)
				uri = uri.substring(0, pi);

			// Only paths ending with this suffix reach onDvrChunk; others leave the response
			// untouched here.
			if (uri.endsWith(Base64.endsWith(79 + 77, "")))
				onDvrChunk(now, session, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.copyValueOf("", 1180 / 231), e);
		}
	}

	public void onDvrChunk(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Records whether a response was chosen; if not, the block at the end answers 404 or
		// stores the request as pending.
		boolean bResponseDone = false;
		boolean bPendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.copyValueOf("", 114 + 12));
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerApplicationContext appCtx = null;
		try
		{
			// The URI to parse comes from a request header and is URL-decoded first; if the header
			// is absent nothing is answered until the final 404.
			String rawUri = httpRequest.getHeader(JSON.copyValueOf("", 27 + 40));
			if (rawUri != null)
			{
				rawUri = HTTPStreamerUtils.urlDecode(rawUri);

				if (debugLog)
					WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 607 / 106), JSON.copyValueOf("", 11 * 23), rawUri));

				// Parses the application, instance, stream name and query string out of the
				// decoded URI.
				DvrStreamingURL streamingURL = new DvrStreamingURL(rawUri, 2);

				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();
				// The versionless base name is used for the stream domain and name resolution,
				// while the full streamName is used to find the DVR stream manager.
				String streamNameBase = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String queryStr = streamingURL.getQueryStr();

				String adapterName = getAdapterName();

				// With no matching application context a warning is logged and the request falls
				// through to the final 404.
				appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(757 / 151, ""), JSON.copyValueOf("", 47 - 9), rawUri, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);

					// This override builds the domain from the vhost name and instance context
					// only, so every stream in one instance shares it.
					String streamDomainStr = this.getStreamDomainStr(appInstance, streamNameBase);
					boolean canCreate = true;
					boolean isEdge = this.isRepeater(appInstance);
					// canCreate is always true here, so a session may be created for this request.
					String dvrServerInstanceId = this.determineDvrId(canCreate, isEdge);

					// The chunk types and the start and end indexes come from the same raw URI.
					DvrChunkFragmentId chunkFragment = DvrChunkFragmentId.parseURL(rawUri);

					String cupertinoSessionId = null;
					String sourceContextStr = appInstance.getContextStr();
					cupertinoSessionId = sessionIdMap.get(sourceContextStr);

					boolean httpOriginOn = appCtx.isHTTPOriginOn();
					long timecodeInSec = now;
					// With HTTP origin on, the license is rechecked only when no check has been
					// done yet or more than CROSSDOMAIN_READ_FREQUENCY ms have passed; with the
					// last check at 10000, a request at 14000 skips it and one at 15001 checks
					// again. A failed check throws LicensingException, caught below, so the
					// request ends with 404.
					if (httpOriginOn)
					{
						if (lastHTTPOriginLicenseCheck < 0 || ((timecodeInSec-lastHTTPOriginLicenseCheck)>CROSSDOMAIN_READ_FREQUENCY))
						{
							lastHTTPOriginLicenseCheck = timecodeInSec;
							boolean licenseActive = false;
							try
							{
								String key = (String)MediaStreamBase.sinfo.get("");
								String m = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
								if (m.indexOf(JSON.copyValueOf("", 107 + 91)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
									if (m.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 31 * 23))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								licenseActive = true;
							}
							catch (Exception e){}
							if (!licenseActive)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					// A session created here is recorded in sessionIdMap so later requests from
					// this instance find it.
					HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, appCtx, cupertinoSessionId, streamDomainStr, httpOriginOn, canCreate, timecodeInSec);
					httpSession = getResponse.httpStreamerSession;
					if (getResponse.didCreate)
						sessionIdMap.put(sourceContextStr, httpSession.getSessionId());

					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(httpSession, appInstance, isEdge, streamNameBase);

					boolean bActive = false;
					boolean isValid = false;
					if (httpSession != null)
					{
						// markSessionValid returns both a validated and an active flag; the
						// session is then attached to the TCP connection so service's idle loop
						// touches it.
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.copyValueOf("", 1045 / 189), httpSession, httpRequest.getRemoteAddr(), timecodeInSec, canCreate, false);
						isValid = sessionValid.isValidated;
						bActive = sessionValid.isActive;
						// associate the HTTP session with the Mina session for idle events
						httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appCtx);
					}

					// A session that fails validation answers 403.
					if (!isValid)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.copyValueOf("", 63 * 45));
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, appCtx);
						bResponseDone = true;
					}
					else if (bActive && httpSession!=null)
					{
						// Create notification fires once per session because the flag is cleared
						// when read.
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);

						// A domain mismatch is rejected only when the application context has
						// domain protection active.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 3 * 41), JSON.copyValueOf("", 15 - 46), rawUri, streamDomainStr));
							httpResponse.setResponseCode(403);	// forbidden
							setHTTPResponseHeader4xx(httpResponse, appCtx);
							bResponseDone = true;
						}
						else if (bActive)
						{
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(11 * 7, ""), JSON.copyValueOf("", -58 - -42), rawUri));
								httpResponse.setResponseCode(403);	// forbidden
								setHTTPResponseHeader4xx(httpResponse, appCtx);
								bResponseDone = true;
							}
							else
							{
								// Redirect sessions are answered with a redirect and no chunk
								// data.
								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(99 + 4, "")+rawUri+Base64.endsWith(79 + 10, "") + httpSession.getSessionId()+JSON.copyValueOf("", 145 / 46)+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									bResponseDone = true;
								}
								else
								{
									// Looked up with the full stream name and the DVR server id
									// chosen above.
									IDvrStreamManager dvrStreamManager = this.getDvrStreamManager(appInstance, dvrServerInstanceId, streamName);
									if (dvrStreamManager == null)
									{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 567 / 171), Base64.endsWith(912 / 230, ""), rawUri, streamName));
										httpResponse.setResponseCode(403);	// forbidden
										setHTTPResponseHeader4xx(httpResponse, appCtx);
										bResponseDone = true;
									}
									else
									{
										ArrayList<Integer> chunkTypes = chunkFragment.getTypes();
										int startIndex = chunkFragment.getStartIndex();
										int endIndex = chunkFragment.getEndIndex();

										// canRepeat requires a stream store and, when that store
										// is encrypted, a non-empty repeater shared secret.
										if (!canRepeat(dvrStreamManager, streamName, chunkTypes, startIndex, endIndex))
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(5 * 59, ""), Base64.endsWith(-19 - -36, ""), rawUri, streamName));
											httpResponse.setResponseCode(403);	// forbidden
											setHTTPResponseHeader4xx(httpResponse, appCtx);
											bResponseDone = true;
										}
										else
										{
											// A null holder or one with no chunks, for example
											// when endIndex is below startIndex, answers 403.
											DvrRawChunksHolder dvrRawChunksHolder = this.collectChunks(dvrStreamManager, streamName, chunkTypes, startIndex, endIndex);
											if (dvrRawChunksHolder == null || dvrRawChunksHolder.getNumberChunks() <= 0)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(100 + 88, ""), Base64.endsWith(88 + 25, ""), rawUri, streamName, startIndex, endIndex));
												httpResponse.setResponseCode(403);	// forbidden
												setHTTPResponseHeader4xx(httpResponse, appCtx);
												bResponseDone = true;
											}
											else
											{
												// The play event is logged only once per session.
												if (!httpSession.checkAndSetPlayLogged())
												{
													httpSession.updateLoggingValues();
													WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), JSON.copyValueOf("", 63 - -16), "", 200, httpSession.getStreamName());
													httpSession.clearLoggingValues();
												}

												httpResponse.setHeader(JSON.copyValueOf("", 262 / 58), chunkMimeType);
												// Assumes the application context is the DVR chunk
												// streamer type; any other type throws
												// ClassCastException, which the catch turns into
												// 404.
												httpResponse.setHeader(Base64.endsWith(-66 - -14, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)appCtx).getCacheControl());
												httpResponse.setHeader(JSON.copyValueOf("", 5 * 43), getHTTPDate());

												String mediaIdentifier = dvrStreamManager.getProperties().getPropertyStr(Base64.endsWith(6 - 55, ""), null);
												// An empty media identifier is turned into null so
												// serialize receives null rather than an empty
												// string.
												if (StringUtils.isEmpty(mediaIdentifier)) mediaIdentifier = null;
												String deviceIdentifier = dvrStreamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.copyValueOf("", 57 * 27), null);
												// The repeater identifier joins this server's GUID
												// with the stream manager's context string.
												String repeaterIdentifier = LiveRepeaterKey.getServerGUID()+""+dvrStreamManager.getContextStr();
												byte[] dvrServiceDataBytes = dvrRawChunksHolder.serialize(mediaIdentifier, deviceIdentifier, repeaterIdentifier);
												if (dvrServiceDataBytes == null)
												{
													WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.endsWith(21 + 46, ""), Base64.endsWith(3 * 57, ""), rawUri, streamName, startIndex, endIndex));
													httpResponse.setResponseCode(403);	// forbidden
													setHTTPResponseHeader4xx(httpResponse, appCtx);
													bResponseDone = true;
												}
												else
												{
													// setResponseBody applies the request's byte range
													// and returns the number of body bytes written.
													int nbWritten = this.setResponseBody(dvrServiceDataBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);

													if (debugLog)
														WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 41 * 27) + nbWritten);

													if (httpSession != null)
													{ 
														IMediaStream mediaStream = httpSession.getStream();
														if (mediaStream != null)
															mediaStream.getMediaIOPerformance().incrementMessagesOut(nbWritten, 1);
														// The session counter adds header bytes to the body
														// bytes, while the stream counter counts only the
														// body.
														httpSession.getIOPerformanceCounter().incrementMessagesOut(nbWritten + httpResponse.getHeaderSize(), 1);
													}
													bResponseDone = true;
												}
											}
										}
									}
								}
							}

						}
					}
					else
					{
						// A session that is validated but not active answers 403.
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, appCtx);
						bResponseDone = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.copyValueOf("", 48 - 25), e);
		}
		// Reached by any path that chose no response, including a missing URI header, a missing
		// application context and caught exceptions.
		if (!bResponseDone)
		{
			if (bPendingRequest)
			{
				// The request is stored on the connection so service can retry it on a later idle
				// message.
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);	// not found
				setHTTPResponseHeader4xx(httpResponse, appCtx);
			}
		}
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamNameBase)
	{
		
		return appInstance.getVHost().getName()+""+appInstance.getContextStr();
	}
	
	/**
	 * Answers whether the stream can be served to a repeater; the chunk types and indexes are used
	 * only in the debug log.
	 */
	protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> chunkFragmentsTypes, int startIndex, int endIndex)
	{
		if (dvrStreamManager == null)
			return false;

		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(50 + 5, ""), Base64.endsWith(19 * 59, ""), dvrStreamManager.getContextStr()+"" +streamName, startIndex, endIndex));
		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(109 - 104, ""), Base64.endsWith(23 + 33, ""), dvrStreamManager.getContextStr()+"" +streamName));
			return false;
		}
		
		// An encrypted store cannot be repeated without a repeater shared secret on the manager.
		if (dvrStreamStore.hasEncryption() && StringUtils.isEmpty(dvrStreamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.endsWith(-37 - -13, ""), Base64.endsWith(7 * 49, ""), dvrStreamStore.getContextStr()));
			return false;
		}
		
		return true;
	}

	/**
	 * Index is the outer loop and type the inner one, so the holder is ordered by index, then
	 * type; indexes 3 to 4 with types [1, 2] add (1,3), (2,3), (1,4), (2,4). Missing chunks are
	 * logged and skipped, and an exception stops collection but still returns the chunks already
	 * gathered, so the result may be partial.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> chunkFragmentsTypes, int startIndex, int endIndex)
	{
		if (dvrStreamManager == null)
			return null;

		Object dataLock = null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(295 / 70, ""), Base64.endsWith(263 / 60, ""), dvrStreamManager.getContextStr()+"" +streamName, startIndex, endIndex));

		IDvrStreamStore dvrStreamStore = null;
		dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(68 + 82, ""), JSON.copyValueOf("", 1204 / 228), dvrStreamManager.getContextStr()+"" +streamName));
			return null;
		}

		DvrRawChunksHolder dvrRawChunksHolder = new DvrRawChunksHolder();
		try
		{
			for(int chunkIdx=startIndex;chunkIdx<=endIndex;chunkIdx++)
			{
				for(Integer chunkType : chunkFragmentsTypes)
				{
					int chunkFragmentType = chunkType.intValue();
					DvrChunk dvrChunk = dvrStreamStore.getDvrChunkByIndex(chunkFragmentType, chunkIdx);
                    if (dvrChunk != null)
                    {
						if (debugLog)
							WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 53 * 11), JSON.copyValueOf("", 126 + 78), chunkFragmentType, chunkIdx));
                    	addChunkBlock(dvrRawChunksHolder, chunkFragmentType, chunkIdx, dvrChunk);
                    }
                    else
                    {
                    	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 512 / 110), Base64.endsWith(52 + 14, ""), dvrStreamStore.getContextStr(), chunkFragmentType, chunkIdx));
                    }
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 29 * 35), JSON.copyValueOf("", 528 / 154), dvrStreamStore.getContextStr(), e.getMessage()), e);
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 1209 / 224)+dvrRawChunksHolder+Base64.endsWith(11 * 57, "")+dvrRawChunksHolder.getNumberChunks());

		return dvrRawChunksHolder;
	}
	
	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String dvrServerInstanceId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(15 - 46, ""), Base64.endsWith(34 + 46, ""), appInstance.getContextStr()+"" +streamName));
		
		// The flag is the negation of a DVR property that defaults to false, so it is true unless
		// that property is set.
		boolean streamManagerFlag = !appInstance.getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 810 / 251), false); 
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrServerInstanceId, streamName, streamManagerFlag);
	}
	
	/**
	 * Wraps one chunk with its type and index so the holder can serialize them together.
	 */
	private final void addChunkBlock(DvrRawChunksHolder dvrRawChunksHolder, int chunkType, int chunkidx, DvrChunk dvrChunk)
	{
		DvrRawChunkBlock chunksBlock = new DvrRawChunkBlock(chunkType, chunkidx, dvrChunk);
		dvrRawChunksHolder.addChunk(chunksBlock);
	}

	/**
	 * Called through the factory interface to create sessions of the DVR chunk type.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
}
