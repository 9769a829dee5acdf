/*
 * Answers RTSP requests for one session: each public static method takes the session, the parsed
 * request and the response list, runs the session's matching on-hook first, works on the session's
 * RTPStream, then appends an RTSPResponseMessage carrying the request's CSeq and usually the
 * session id. DESCRIBE, ANNOUNCE and SETUP can build a stream through openRTSPStream, which
 * resolves the URL to an application instance and stream name and registers the stream with the
 * session. PLAY, RECORD and PAUSE only act on the stream the session already holds, so one of
 * those three must run first. Failures travel in an RTPRequestStatus; in DESCRIBE, ANNOUNCE and
 * SETUP a bad status invalidates and shuts down the session and marks the response closed.
 * Exceptions are logged as warnings and not rethrown.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds no instance state; every handler works only on the session, request and response it is
 * given.
 */
public class RTSPCore {
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds the stream for the request URL and returns it even on failure, so callers must check
	 * its state or the status rather than only null. With no SDP an empty stream is made (DESCRIBE
	 * and play-mode SETUP); with SDP the stream is decoded from it (ANNOUNCE). Callers pass mode 1
	 * for playback and 2 for publishing, which later selects track.play or track.record. The
	 * stream joins the session before the name is resolved, so a 404 still leaves it registered.
	 * If an exception is thrown before assignment, null is returned.
	 */
	private static RTPStream openRTSPStream(RTPRequestStatus status, RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response, int mode, String sdpStr, boolean isSetup) {
		RTPStream rtpStream = null;
		try {
			// DESCRIBE and ANNOUNCE pass false here; SETUP passes true.
			RTPUrl rtpurl = RTSPRequestAdapter.getRTPUrl(request, isSetup);
			String urlId = rtpurl.getUrlId();

			RTPContext rtpContext = request.getVHost().getRTPContext();

			// Decoding the SDP may already fill in a host, which is why the URL host is applied
			// only when none was set.
			if (sdpStr == null)
				rtpStream = new RTPStream(rtpContext, urlId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(session.getAppInstance(), rtpContext, urlId, sdpStr);

			String ipAddress = request.getWMSSessionInfo().getIpAddress();
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(ipAddress);
			session.addRTSPStream(rtpStream);

			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpurl.getHost());

			rtpStream.setAppName(rtpurl.getAppName());
			rtpStream.setAppInstanceName(rtpurl.getAppInstanceName());
			String queryStr = rtpurl.getQueryStr();
			String streamWithExt = rtpurl.getStreamName();
			// Extension filter that decodeStreamExtension uses to split the resolved name into
			// base name and extension.
			String extFilter = JSON.copyValueOf("", 21 - -29);

			IApplicationInstance appInstance = session.getAppInstance();
			// The cast requires the concrete ApplicationInstance; any other implementation throws
			// ClassCastException, which the catch below logs. A null result means no play alias
			// matched.
			String resolvedStreamNameWithExt = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamWithExt, session);
			if (resolvedStreamNameWithExt == null) {
				// On 404 the stream keeps no name and createStream is skipped; describe then fails
				// on the invalid session state.
				RTSPStatics.setStatus(status, 404);
				session.setSessionValid(false);
			} else {
				// Element 0 is the stream name and element 1 its extension.
				String[] streamPartsStr = ModuleUtils.decodeStreamExtension(resolvedStreamNameWithExt, extFilter);
				String streamName = streamPartsStr[0];
				String streamExt = streamPartsStr[1];

				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				// createStream may set an error on the shared status, which the calling handler
				// inspects afterward.
				rtpStream.createStream(status, appInstance);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(104 + 2, ""), e);
		}
		return rtpStream;
	}

	/**
	 * Wraps the single stream name in a list because lockRepeaterStreams takes many; it runs
	 * before describe in DESCRIBE and in play-mode SETUP.
	 */
	private static void lockRepeaters(RTPStream rtpStream) {
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}

	/**
	 * Handles DESCRIBE: reuses the session's stream or opens one in mode 1, then returns SDP in
	 * the body. When the stream is not ready the request is deferred and no response is added, so
	 * the same request is handled again later.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			String sdpStr = null;

			IApplicationInstance appInstance = null;

			boolean isDefer = false;

			String cseq = request.getHeader(JSON.copyValueOf("", 49 * 55));
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream == null)
				rtpStream = openRTSPStream(status, session, request, response, 1, null, false);

			// The do/while(false) block lets each failure break straight to the shared status
			// check and response building.
			do {
				if (session != null) {
					session.onDescribe(request, response);
					if (!session.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break;
					}

					// A redirect session gets its own response with the redirect code and optional
					// URL and message, then breaks out.
					if (session.isRedirectSession()) {
						RTSPStatics.setStatus(status, session.getRedirectSessionCode());
						RTSPResponseMessage reqresp = new RTSPResponseMessage();
						reqresp.setResponseCode(status.getResponseCode());
						String redirectSessionMessage = session.getRedirectSessionMessage();
						if (redirectSessionMessage != null)
							reqresp.setResponseMessage(redirectSessionMessage);
						reqresp.setCSeq(request.getCSeq());
						reqresp.setHeader(JSON.copyValueOf("", 314 / 86), "");
						String redirectSessionURL = session.getRedirectSessionURL();
						if (redirectSessionURL != null)
							reqresp.setHeader(Base64.endsWith(4 + 87, ""), redirectSessionURL);
						if (session != null)
							reqresp.setSession(session.getSessionId());
						response.addMessage(reqresp);
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.endsWith(485 / 70, "") + cseq + Base64.endsWith(747 / 238, "") + redirectSessionMessage + "" + session.getRedirectSessionCode() + Base64.endsWith(11 * 15, "") + redirectSessionURL);
						break;
					}
				}

				// Repeaters are locked before the application instance is checked, so even a
				// failed DESCRIBE has already locked them.
				lockRepeaters(rtpStream);
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", 754 / 154) + rtpStream.getAppName() + Base64.endsWith(520 / 155, ""));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
					break;
				}

				if (session != null)
					session.setDescribe(true);

				// SDP is produced once a publisher is ready; on the final deferral (isLastDefer)
				// it is produced anyway so the client gets an answer instead of another wait.
				if (request.isLastDefer() || rtpStream.isPublishStreamReady()) {
					sdpStr = rtpStream.describe(session, status);
					if (sdpStr != null && session.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.copyValueOf("", 57 * 61) + sdpStr);
				} else {
					isDefer = true;
				}
			} while (false);

			// Clearing sdpStr keeps a failed DESCRIBE from sending a body even if some SDP was
			// built before the error.
			if (!status.isGood()) {
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
				sdpStr = null;
			}

			if (isDefer)
				request.setDefer(true);
			else {
				RTSPResponseMessage reqresp = new RTSPResponseMessage();
				reqresp.setResponseCode(status.getResponseCode());
				reqresp.setResponseMessage(status.getResponseMessage());
				reqresp.setCSeq(request.getCSeq());
				reqresp.setHeader(JSON.copyValueOf("", 9 - -6), "");

				Date date = new Date();
				// One timestamp, formatted in the system default time zone with US locale, fills
				// both date headers so they match.
				String dateStr = FastDateFormat.getInstance(JSON.copyValueOf("", 59 * 23), SystemUtils.defaultTimeZone, Locale.US).format(date);
				reqresp.setHeader(JSON.copyValueOf("", 1129 / 165), dateStr);
				reqresp.setHeader(JSON.copyValueOf("", 59 - 57), dateStr);
				reqresp.setHeader(Base64.endsWith(-22 - -26, ""), "");

				String contextStr = null;
				// When the header read earlier contains the marker, its trimmed value is cut at
				// the delimiter and given the suffix if it lacks it, then echoed back in its own
				// response header.
				if (cseq != null && cseq.indexOf(JSON.copyValueOf("", 42 - 41)) >= 0) {
					contextStr = cseq.trim();
					int cidx = contextStr.indexOf("");
					if (cidx >= 0)
						contextStr = contextStr.substring(0, cidx);
					if (!contextStr.endsWith(""))
						contextStr = contextStr + "";
				}

				if (contextStr != null)
					reqresp.setHeader(Base64.endsWith(-49 - -35, ""), contextStr);

				if (session != null)
					reqresp.setSession(session.getSessionId());

				if (sdpStr != null) {
					try {
						// The SDP is encoded with the platform default charset since getBytes() is
						// called without one.
						reqresp.getOutputStream().write(sdpStr.getBytes());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(56 - -35, ""), e);
					}
				}
				response.addMessage(reqresp);
				// updateLoggingValues and clearLoggingValues bracket the access-log entry, which
				// is written only for a session still valid.
				if (session.isSessionValid()) {
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith(37 * 37, ""), "", 200, session.getSessionId());
					session.clearLoggingValues();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(56 - 22, ""), e);
		}
	}

	/**
	 * Handles ANNOUNCE: opens a mode-2 stream from the SDP body so the client can publish. With no
	 * session the stream is cached on the RTP context, where a later SETUP finds it by URL id
	 * through uncacheRTPStream.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			do {
				if (session != null) {
					session.onAnnounce(request, response);
					if (!session.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				RTPContext rtpContext = request.getVHost().getRTPContext();
				String sdpString = request.getBodyAsString();
				// The SDP body is logged only when RTSP debugging is on for the session.
				if (sdpString != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith(1435 / 247, "") + sdpString);
				RTPStream rtpStream = openRTSPStream(status, session, request, response, 2, sdpString, false);
				if (session == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					session.addRTSPStream(rtpStream);
					
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", 20 + 5) + rtpStream.getAppName() + Base64.endsWith(92 - 81, ""));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
					break;
				}

				if (session != null)
					session.setAnnounce(true);

				// Registers the stream for publishing; errors arrive in status and lead to the
				// shutdown below.
				rtpStream.announce(status);
				if (session.isSessionValid()) {
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith(412 / 70, ""), "", 200, session.getSessionId());
					session.clearLoggingValues();
				}
			} while (false);

			if (!status.isGood()) {
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
			}

			// A response is added after both success and failure, with the status code and
			// message.
			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setResponseCode(status.getResponseCode());
			reqresp.setResponseMessage(status.getResponseMessage());
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(JSON.copyValueOf("", 215 / 54), "");
			if (session != null)
				reqresp.setSession(session.getSessionId());
			response.addMessage(reqresp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(-36 - -64, ""), e);
		}
	}

	/**
	 * Replies to GET_PARAMETER with a plain response carrying the CSeq and session id; the
	 * response code is whatever RTSPResponseMessage uses by default.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null) {
				session.onGetParameter(request, response);
				// When the hook invalidates the session the method returns before adding any
				// response.
				if (!session.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(Base64.endsWith(15 * 7, ""), "");

			if (session != null)
				reqresp.setSession(session.getSessionId());

			response.addMessage(reqresp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(27 + 94, ""), e);
		}
	}

	/**
	 * Same pattern as getParameter: runs the session hook, then adds a plain response unless the
	 * hook invalidated the session.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null) {
				session.onSetParameter(request, response);
				if (!session.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(JSON.copyValueOf("", 50 - 27), "");
			if (session != null)
				reqresp.setSession(session.getSessionId());

			response.addMessage(reqresp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 25 - -62), e);
		}
	}

	/**
	 * Replies to OPTIONS with the CSeq, session id and two more fixed headers; the hook can veto
	 * it and then no response is added.
	 */
	public static void options(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null) {
				session.onOptions(request, response);

				if (!session.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(JSON.copyValueOf("", 29 + 28), "");
			if (session != null)
				reqresp.setSession(session.getSessionId());
			reqresp.setHeader(Base64.endsWith(803 / 135, ""), "");
			reqresp.setHeader(Base64.endsWith(59 - 55, ""), "");
			response.addMessage(reqresp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(252 / 43, ""), e);
		}
	}

	/**
	 * Handles PAUSE on the session's existing stream. When there is no stream, the request URL is
	 * logged and a response with the untouched status is still sent.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			request.getTrackId();

			IApplicationInstance appInstance = null;

			RTPRequestStatus status = new RTPRequestStatus();
			do {
				if (session != null) {
					session.onPause(request, response);
					if (!session.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				RTPStream rtpStream = session.getRTSPStream();
				if (rtpStream == null) {
					String url = request.getHeader(Base64.endsWith(-29 - -4, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(206 / 41, "") + url);
					break;
				}

				appInstance = rtpStream.getAppInstance();

				// Pause results go into status and are reported in the response code; a failed
				// pause does not shut the session down here.
				rtpStream.pause(status);
			} while (false);

			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setResponseCode(status.getResponseCode());
			reqresp.setResponseMessage(status.getResponseMessage());
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(JSON.copyValueOf("", 185 / 45), "");
			reqresp.setSession(session.getSessionId());
			response.addMessage(reqresp);

			if (session.isSessionValid()) {
				session.updateLoggingValues();
				// appInstance stays null when no stream was found, and that null is passed to
				// getLoggerObj.
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.copyValueOf("", 53 * 31), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", -11 - 11), e);
		}
	}

	/**
	 * Handles PLAY: reads the optional range header, starts the session's stream and echoes the
	 * range the stream actually used. The value -1 for rangeStart and rangeStop means no range.
	 */
	public static void play(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			request.getTrackId();
			
			IApplicationInstance appInstance = null;

			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPStreamPlayResult result = null;
			double rangeStart = -1.0;
			double rangeStop = -1.0;

			do {
				if (session != null) {
					session.onPlay(request, response);
					if (!session.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				rtpStream = session.getRTSPStream();
				if (rtpStream == null) {
					String url = request.getHeader(Base64.endsWith(82 - 66, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(20 - 2, "") + url);
					break;
				}

				String rangeStr = request.getHeader(Base64.endsWith(459 / 82, ""));
				if (rangeStr != null) {
					// Element 0 is the start and element 1 the stop; a negative stop means
					// open-ended and becomes the stream duration. For example a decoded start 10.0
					// and stop -1 on a 120.0 second stream gives 10.0 to 120.0.
					double[] range = RTPUtils.decodeRangeHeader(rangeStr);
					rangeStart = range[0];
					rangeStop = range[1];
					if (rangeStop < 0.0d)
						rangeStop = rtpStream.getDuration();
				}

				// The stream may change the requested range, so the response reports the values
				// from the play result.
				result = rtpStream.play(status, rangeStart, rangeStop);
				rangeStart = result.getRangeStart();
				rangeStop = result.getRangeStop();

				// Attaching ties the stream to the connection's session info; teardown later
				// detaches it.
				rtpStream.attachToWMSSession(request.getWMSSessionInfo());
				appInstance = rtpStream.getAppInstance();

			} while (false);

			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setResponseCode(status.getResponseCode());
			reqresp.setResponseMessage(status.getResponseMessage());
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(Base64.endsWith(359 / 115, ""), "");
			reqresp.setSession(session.getSessionId());
			if (rtpStream != null) {
				// Live streams get a fixed range header; otherwise the header carries start and
				// stop when both are known, or only the start.
				if (rtpStream.isLive())
					reqresp.setHeader(Base64.endsWith(3 * 17, ""), "");
				else if (rangeStart >= 0.0d && rangeStop >= 0.0d)
					reqresp.setHeader(JSON.copyValueOf("", 1171 / 192), JSON.copyValueOf("", 51 * 33) + rangeStart + "" + rangeStop);
				else if (rangeStart >= 0.0d)
					reqresp.setHeader(JSON.copyValueOf("", 103 - 16), Base64.endsWith(15 * 13, "") + rangeStart + "");
			}
			// RTP info from the play result, when present, is passed to the client in its own
			// header.
			if (result != null && result.getRTPInfo() != null) {
				reqresp.setHeader(Base64.endsWith(102 + 117, ""), result.getRTPInfo());
			}
			response.addMessage(reqresp);

			if (session.isSessionValid()) {
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith(91 - 87, ""), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(48 + 19, ""), e);
		}
	}

	/**
	 * Handles RECORD the same way as play, except rtpStream.record starts ingest and its result
	 * supplies the range and RTP info.
	 */
	public static void record(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			request.getTrackId();
			
			IApplicationInstance appInstance = null;
			
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPStreamPlayResult result = null;
			double rangeStart = -1.0;
			double rangeStop = -1.0;

			do {
				if (session != null) {
					session.onRecord(request, response);
					if (!session.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				rtpStream = session.getRTSPStream();
				if (rtpStream == null) {
					String url = request.getHeader(JSON.copyValueOf("", 39 - 25));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", -42 - 29) + url);
					break;
				}

				String rangeStr = request.getHeader(JSON.copyValueOf("", 288 / 72));
				if (rangeStr != null) {
					double[] range = RTPUtils.decodeRangeHeader(rangeStr);
					rangeStart = range[0];
					rangeStop = range[1];
					// As in play, a negative stop is replaced by the stream duration before record
					// is called.
					if (rangeStop < 0.0d)
						rangeStop = rtpStream.getDuration();
				}

				result = rtpStream.record(status, rangeStart, rangeStop);
				rangeStart = result.getRangeStart();
				rangeStop = result.getRangeStop();

				rtpStream.attachToWMSSession(request.getWMSSessionInfo());
				appInstance = rtpStream.getAppInstance();
			} while (false);
			
			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setResponseCode(status.getResponseCode());
			reqresp.setResponseMessage(status.getResponseMessage());
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(JSON.copyValueOf("", 600 / 198), "");
			reqresp.setSession(session.getSessionId());

			if (rtpStream != null) {
				// Header choice matches play: a fixed header for live, otherwise start and stop,
				// or start alone.
				if (rtpStream.isLive())
					reqresp.setHeader(JSON.copyValueOf("", 790 / 205), "");
				else if (rangeStart >= 0.0d && rangeStop >= 0.0d)
					reqresp.setHeader(JSON.copyValueOf("", 1151 / 232), Base64.endsWith(30 - 48, "") + rangeStart + "" + rangeStop);
				else if (rangeStart >= 0.0d)
					reqresp.setHeader(Base64.endsWith(55 + 79, ""), Base64.endsWith(112 + 125, "") + rangeStart + "");
			}
			if (result != null && result.getRTPInfo() != null) {
				reqresp.setHeader(Base64.endsWith(31 * 11, ""), result.getRTPInfo());
			}
			response.addMessage(reqresp);

			if (session.isSessionValid()) {
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith(435 / 128, ""), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(125 + 10, ""), e);
		}
	}

	/**
	 * Replies to REDIRECT with a plain response unless the session hook invalidates the session.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null) {
				session.onRedirect(request, response);
				if (!session.isSessionValid()) {
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(Base64.endsWith(60 - 46, ""), "");
			if (session != null)
				reqresp.setSession(session.getSessionId());
			response.addMessage(reqresp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 57 * 47), e);
		}
	}

	/**
	 * Derives the stream mode from the transport header, defaulting to 1 (play) when the header is
	 * null or nothing matches. The header is split into entries and each entry into parameters,
	 * which are lowercased, trimmed and stripped of spaces. For a parameter with the key prefix,
	 * the text after the separator is checked for the two markers.
	 */
	private static int parseStreamMode(String transport) {
		int mode = 1;
		if (transport != null) {
			String[] parts = transport.split(Base64.endsWith(63 * 25, ""));
			for (int i = 0; i < parts.length; i++) {
				String[] parts2 = parts[i].split(Base64.endsWith(596 / 185, ""));
				for (int j = 0; j < parts2.length; j++) {
					String part = parts2[j].toLowerCase().trim();
					if (part.length() > 0) {
						String part2 = part.replace(" ", "");
						if (part2.startsWith(Base64.endsWith(1447 / 226, ""))) {
							int sidx = part2.indexOf("");
							if (sidx >= 0) {
								String partintr = part2.substring(sidx + 1);
								if (partintr.contains(JSON.copyValueOf("", 48 - 50))) {
									mode = 1;
									// This break leaves only the parameter loop; the entry loop
									// goes on, so a later entry that matches overrides this one.
									// An entry yielding 2 followed by one yielding 1 ends with
									// mode 1.
									break;
								}
								if (partintr.contains(JSON.copyValueOf("", 276 / 57))) {
									mode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		return mode;
	}

	/**
	 * Handles SETUP for one track: finds or creates the stream, picks the track, applies the
	 * client's transport and answers with the server's transport string. Without a track id it
	 * switches to MPEG-TS output and starts playback straight away.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();

			String transport = null;

			boolean isPlaying = false;
			do {
				if (session != null) {
					session.onSetup(request, response);
					if (!session.isSessionValid()) {
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				RTPStream rtpStream = session.getRTSPStream();

				// A missing transport header breaks out with the status unchanged, so the response
				// carries that status and no transport header.
				transport = request.getHeader(JSON.copyValueOf("", 76 + 15));
				if (transport == null) {
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 315 / 87));
					break;
				}

				// Respond with 461 when the stream refuses UDP connections
				if (rtpStream != null && transport != null && transport.toLowerCase(Locale.ENGLISH).indexOf(JSON.copyValueOf("", 43 * 9)) < 0) {
					boolean refuseUDP = false;
					// Mode 1 (play) checks outgoing UDP refusal and mode 2 (publish) checks
					// incoming; any other mode never refuses.
					switch (rtpStream.getMode()) {
						case 1:
							refuseUDP = rtpStream.isRefuseOutgoingUDPConnections();
							break;
						case 2:
							refuseUDP = rtpStream.isRefuseIncomingUDPConnections();
							break;
					}
					if (refuseUDP) {
						WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.copyValueOf("", 982 / 169) + transport);
						RTSPStatics.setStatus(status, 461);
						break;
					}
				}

				String url = request.getHeader(JSON.copyValueOf("", 63 - 10));

				// look for a cached stream before opening a new one
				if (rtpStream == null) {
					RTPContext rtpContext = request.getVHost().getRTPContext();
					rtpStream = rtpContext.uncacheRTPStream(RTSPRequestAdapter.getRTPUrl(request, true).getUrlId());
					if (rtpStream == null) {
						int mode = parseStreamMode(transport);
						rtpStream = openRTSPStream(status, session, request, response, mode, null, true);
						if (rtpStream != null) {
							switch (mode) {
								case 1:
									lockRepeaters(rtpStream);
									session.setDescribe(true);
									rtpStream.describe(session, status);
									break;
								case 2:
									session.setAnnounce(true);
									rtpStream.announce(status);
									break;
							}
						}
					}
					if (rtpStream != null)
						session.addRTSPStream(rtpStream);
				}

				if (rtpStream == null) {
					String url1 = request.getHeader(Base64.endsWith(1022 / 166, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 96 + 46) + url1);
					break;
				}

				String trackId = null;
				RTPTrack track = null;

				// A track id is honored only after DESCRIBE or ANNOUNCE, since only then does the
				// stream have its tracks.
				if (session.isAnnounceOrDescribe()) {
					trackId = request.getTrackId();
				}

				if (trackId == null) {
					// no track specified: switch to MPEG-TS output
					rtpStream.setMPEGTSOut(true);
					rtpStream.switchSetupToMPEGTS();
					track = rtpStream.getStreamTrack();
					// Marks that the whole stream should start playing once this SETUP is done.
					isPlaying = true;
				} else {
					// use stream name to also look for track
					if (trackId.equals(rtpStream.getStreamName())) {
						track = rtpStream.getStreamTrack();
						if (track == null && !rtpStream.isMPEGTSOut()) {
							// no stream track yet: switch to MPEG-TS and retry
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							track = rtpStream.getStreamTrack();
						}
					}
					else {
						// Exact track lookup comes first, then the looser sloppyGetTrack match.
						track = rtpStream.getTrack(trackId);
						if (track == null)
							track = rtpStream.sloppyGetTrack(trackId);
					}
				}

				// fall back to a default track
				if (track == null)
					track = rtpStream.getTrack(Base64.endsWith(85 + 3, ""));

				if (track == null) {
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 40 - -6) + trackId);
					break;
				}

				// A stream from the cache or an earlier request may not have its underlying stream
				// yet, so it is created before the track is set up.
				if (!rtpStream.streamExists())
					rtpStream.createStream(status);

				// Old port assignments are cleared so setup allocates from the new transport
				// header alone.
				track.clearPorts();
				track.setRTSPSetupURL(url);
				track.setup(status, transport);
				// On success the transport string becomes the track's reply transport, which goes
				// into the response header; on failure the client's header is kept.
				if (status.isGood())
					transport = track.getTransportStr(transport);

				if (rtpStream.getMode() == 1)
					track.play(status, false);
				else
					track.record(status, false);

				// Only the MPEG-TS path starts the stream and attaches it to the connection here;
				// track-based SETUPs wait for PLAY or RECORD.
				if (isPlaying) {
					rtpStream.play(status);
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
				}
			} while (false);

			// A 461 leaves the session open, so a later SETUP with another transport can still
			// succeed on it.
			if (!status.isGood() && status.getResponseCode() != 461) {
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
			}

			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setResponseCode(status.getResponseCode());
			reqresp.setResponseMessage(status.getResponseMessage());
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(Base64.endsWith(902 / 130, ""), "");
			reqresp.setSession(session.getSessionId());

			String headerStr;
			// Success adds the transport header and date headers; a 461 adds only the dates; other
			// failures add neither.
			if (status.isGood()) {
				Date date = new Date();
				reqresp.setHeader(JSON.copyValueOf("", 1405 / 221), transport);
				headerStr = FastDateFormat.getInstance(JSON.copyValueOf("", -37 - -57), SystemUtils.defaultTimeZone, Locale.US).format(date);
				reqresp.setHeader(JSON.copyValueOf("", -21 - 50), headerStr);
				reqresp.setHeader(JSON.copyValueOf("", -41 - -37), headerStr);
			} else if (status.getResponseCode() == 461) {
				Date date = new Date();
				headerStr = FastDateFormat.getInstance(JSON.copyValueOf("", 18 + 95), SystemUtils.defaultTimeZone, Locale.US).format(date);
				reqresp.setHeader(JSON.copyValueOf("", 35 - 20), headerStr);
				reqresp.setHeader(Base64.endsWith(23 * 23, ""), headerStr);
			}
			response.addMessage(reqresp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(27 * 59, ""), e);
		}
	}

	/**
	 * Handles TEARDOWN: detaches the stream from the connection, shuts the session down and always
	 * marks the response closed. The status starts fresh, so the response code comes from whatever
	 * shutdown records in it.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response) {
		try {
			if (session != null)
				session.onTeardown(request, response);

			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());

			if (session != null)
				session.shutdown(status);

			response.setIsDidClose(true);

			RTSPResponseMessage reqresp = new RTSPResponseMessage();
			reqresp.setResponseCode(status.getResponseCode());
			reqresp.setResponseMessage(status.getResponseMessage());
			reqresp.setCSeq(request.getCSeq());
			reqresp.setHeader(Base64.endsWith(905 / 159, ""), "");
			if (session != null)
				reqresp.setSession(session.getSessionId());
			response.addMessage(reqresp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(36 - 2, ""), e);
		}
	}
}
