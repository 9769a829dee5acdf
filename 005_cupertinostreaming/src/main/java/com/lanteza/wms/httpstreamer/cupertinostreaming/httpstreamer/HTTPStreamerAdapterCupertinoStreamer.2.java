package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Map;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;

	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

	protected String playlistMimeType = Base64.endsWith(42 - -9, "");

	/**
	 * Handle an incoming request message; idle messages retry pending requests and expire idle sessions
	 * 
	 * @param session the MINA session
	 * @param message the request message
	 * @param responseMessage the response message
	 */
	public void service(IoSession session, RtmpRequestMessage message, RtmpResponseMessage responseMessage)
	{
		long now = System.currentTimeMillis();
		if (message.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(76 - 40, ""));
			RtmpRequestMessage rtmpRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (rtmpRequestMessage != null)
			{
				serviceMsg(now, session, rtmpRequestMessage, responseMessage);

				if (rtmpSessionInfo.isPendingRequest() && now - rtmpRequestMessage.getCreateTime() > requestTimeout)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(1250 / 231, "") + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					responseMessage.setResponseCode(404);
				}
			}
			else
			{
				long lastIoEvent = now - session.getLastIoTime();
				long writeBytes = session.getScheduledWriteBytes();
				boolean clientClose = false;
				if (writeBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIoEvent >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (lastIoEvent >= tcpKeepAliveTimeout)
					{
						session.close();
						clientClose = true;
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// pending bytes have not moved since the last check
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == writeBytes)
					{
						long deltaTime = now - lastBytesToWriteTimecode;
						if (deltaTime > tcpKeepAliveTimeout)
						{
							session.close();
							clientClose = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(writeBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
				}

				if (!clientClose)
				{
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			serviceMsg(now, session, message, responseMessage);
		}
	}

	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 57 * 21));

			String request = rtmpRequestMessage.getPath();
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(logClass).debug(Base64.endsWith(10 - -54, "") + request);
			}

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequestMessage);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponseMessage);
			if (!checkValidRequest(httpRequest, httpResponse))
			{
				return;
			}

			IVHost vhost = rtmpRequestMessage.getVHost();

			String connection = httpRequest.getHeader(JSON.copyValueOf("", 961 / 239));
			boolean closeOnIdle = false;
			if (connection != null && connection.equalsIgnoreCase(Base64.endsWith(57 * 3, "")))
			{
				closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int qsIdx = request.indexOf("");
			if (qsIdx >= 0)
			{
				request = request.substring(0, qsIdx);
			}

			boolean isValidPlayListReq = request.endsWith(JSON.copyValueOf("", 412 / 65)) || request.endsWith(JSON.copyValueOf("", 4 + 45));

			boolean preliminaryResourceScan = false;
			HTTPStreamerByteRange byteRange = httpRequest.getByteRange();
			if (isValidPlayListReq && byteRange != null)
			{
				preliminaryResourceScan = isValidByteRange(byteRange);
			}

			if (preliminaryResourceScan)
			{
				onCheckPlaylistAvailability(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
			}
			else
			{
				if (isSubtitlePlaylist(request))
				{
					onSubtitlelist(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
				}
				else if (isValidPlayListReq)
				{
					onPlaylist(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
				}
				else if (request.endsWith(Base64.endsWith(125 + 54, "")))
				{
					onEncKey(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
				}
				else if (request.endsWith(Base64.endsWith(119 - 115, "")) || request.endsWith(Base64.endsWith(51 * 45, "")) || request.endsWith(Base64.endsWith(-52 - 51, "")) || request.endsWith(Base64.endsWith(43 * 45, "")))
				{
					onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
				}
				else if (request.endsWith(Base64.endsWith(38 - 25, "")))
				{
					onSubtitleChunk(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(408 / 126, ""), e);
		}
	}

	private final boolean isSubtitlePlaylist(String req)
	{
		return (req.endsWith(Base64.endsWith(1272 / 249, "")) && req.contains(JSON.copyValueOf("", 52 - 51)));
	}

	private final boolean isValidByteRange(HTTPStreamerByteRange byteRange)
	{
		long rangeEnd = byteRange.getRangeStart() + byteRange.getRangeLen() - 1;
		return byteRange != null && byteRange.getRangeStart() >= 0 && rangeEnd <= JSON.copyValueOf("", 117 + 55).length() - 1;
	}

	public void onCheckPlaylistAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo ri = new RequestInfo();
		ri.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 6 - -60));

		checkPlaylist:
		{
			try
			{
				if (ri.parseRequest(req, JSON.copyValueOf("", -65 - -29)))
				{
					setThreadContext(ri.appInstance);

					boolean isTranscoder = isLive(ri.appInstance);
					boolean isRepeater = isRepeater(ri.appInstance);
					boolean isPlaylist = isDvr(ri.appInstance, ri.queryParams);
					String dvrStreamVersion = determineDvrId(isPlaylist, isRepeater);

					HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), ri.appInstance, isRepeater, ri.streamName);

					if (nameParts.resolvedName != null)
					{
						((HTTPStreamerRequest) req).getByteRange();
						String bodyResponse = "";

						int ext = ri.appInstance.getMediaReaderContentType(nameParts.streamExt);
						if (ext == 2)
						{
							if (!doesFileExist(ri.appContext, ri.streamName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
								break checkPlaylist;
							bodyResponse = Base64.endsWith(-61 - -5, "");
						}
						else if (isPlaylist)
						{
							boolean isPlaylistInited = ri.appInstance.getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 37 - 62), false);

							if (isRepeater)
								startDvrRepeat(ri.appContext, nameParts.repeaterName);

							String streamName = nameParts.resolvedName;
							IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrStreamVersion, streamName, !isRepeater);
							if (streamMgr == null)
							{
								if (!isRepeater && !isPlaylistInited)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 15 * 25), Base64.endsWith(37 * 59, ""), ri.requestUrl, streamName));
									break checkPlaylist;
								}
								ri.isSecure = true;
								break checkPlaylist;
							}

							dvrStreamVersion = getOrDetermineDvrStreamVersion(streamMgr, createPhantomSessionIfNeeded(null, req), streamName);

							IDvrStreamStore streamStore = streamMgr.getStreamStore(dvrStreamVersion);
							if (streamStore == null || !streamStore.isLoaded())
							{
								if (isRepeater)
								{
									ri.isSecure = true;
									break checkPlaylist;
								}
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-59 - 36, ""), Base64.endsWith(21 * 59, ""), ri.requestUrl, dvrStreamVersion));
								break checkPlaylist;
							}
							bodyResponse = JSON.copyValueOf("", 57 * 35);
						}
						else if (isTranscoder)
						{
							MediaStreamMap streamMap = ri.appInstance.getStreams();

							if (isRepeater)
								startLiveStreamRepeat(ri.appContext, nameParts.repeaterName);

							if (streamMap.getLiveStreamPacketizer(nameParts.resolvedName, liveStreamPacketizer, false) == null)
							{
								if (isRepeater)
								{
									ri.isSecure = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(logClass).warn(
											Base64.endsWith(23 + 7, "") + ri.requestUrl + Base64.endsWith(-12 - -31, "") + nameParts.resolvedName);
								}
								break checkPlaylist;
							}
							bodyResponse = Base64.endsWith(90 + 13, "");
						}
						else
						{
							if (!doesFileExist(ri.appContext, ri.streamName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
								break checkPlaylist;
							bodyResponse = Base64.endsWith(35 + 80, "");

						}

						Map<String, String> headers = ri.appContext.getUserHTTPHeaders();
						Set<String> hkeys = headers.keySet();
						for (String hk : hkeys)
							resp.setHeader(hk, headers.get(hk));

						resp.setHeader(JSON.copyValueOf("", 45 * 27), this.playlistMimeType);

						resp.setHeader(Base64.endsWith(-20 - -21, ""), ri.appContext.getCacheControlPlaylist());
						resp.setHeader(Base64.endsWith(749 / 131, ""), getHTTPDate());

						if (bodyResponse != null)
							setResponseBody(bodyResponse.getBytes(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
						ri.isHandled = true;
					}

				} // end parseRequest
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 23 * 41), e);
			}
		}

		// 404, or keep the request pending for a retry
		if (!ri.isHandled)
		{
			if (ri.isSecure)
			{
				ri.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, ri.appContext);
			}
		}

	}

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		IHTTPStreamerSession session = httpStreamerSession;
		if (session == null)
		{
			session = new HTTPStreamerSessionCupertino();
			if (req != null)
				session.extractHTTPRequestInfo(req);
		}
		return session;
	}

}
