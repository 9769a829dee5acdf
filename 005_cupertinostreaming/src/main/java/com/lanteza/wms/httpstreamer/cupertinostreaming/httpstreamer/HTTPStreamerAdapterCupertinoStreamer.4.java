package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String keyMimeType = Base64.endsWith(331 / 52, "");
	protected String playStartQueryParameter = Base64.endsWith(11 * 49, "");
	protected String dvrPlaylistStartQueryParameter = Base64.endsWith(11 * 35, "");
	protected String playDurationQueryParameter = JSON.copyValueOf("", -19 - -61);
	protected String playSeekQueryParameter = JSON.copyValueOf("", 17 * 63);
	protected String dvrPlaylistDurationQueryParameter = Base64.endsWith(39 * 15, "");
	protected String ngrpQueryParameter = JSON.copyValueOf("", 7 * 33);

	public String getCaptionFileName(IHTTPStreamerCupertinoIndex index)
	{
		if (index instanceof HTTPStreamerCupertinoIndexPlaylist)
		{
			HTTPStreamerCupertinoIndexPlaylist indexPl = (HTTPStreamerCupertinoIndexPlaylist) index;
			List<HTTPStreamerCupertinoIndexPlaylist.CaptionNode> captionNodes = indexPl.getCaptionNodes().values();
			if (!captionNodes.isEmpty())
			{
				String outputName = captionNodes.get(0).getStreamName();
				return outputName;
			}
		}
		return null;
	}

	// Answers an encryption key request: validates the session, resolves the stream and its
	// encryption info, and writes the key or an error.
	public void onEncKey(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(55 * 5, ""));
		IHTTPStreamerSession httpStreamerSession = null;
		new HTTPStreamerCupertinoRequestContext();

		handleRequest:
		try
		{
			if (!requestInfo.parseRequest(req, Base64.endsWith(59 * 33, "")))
			{
				break handleRequest;
			}

			setThreadContext(requestInfo.appInstance);

			if (!requestInfo.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 457 / 107) + requestInfo.requestUrl + Base64.endsWith(-53 + 67, ""));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.isHandled = true;
				return;
			}

			String hostPort = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

			boolean streamExists = isLive(requestInfo.appInstance);
			boolean isOrigin = isRepeater(requestInfo.appInstance);

			boolean isDvr = applyDvrPlaylistSettings(requestInfo.appInstance, requestInfo.queryParams, requestInfo);

			String streamManagerName = determineDvrId(isDvr, isOrigin);
			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

			String sessionIdStr = parseSessionId(requestInfo.requestUrl);

			boolean grabOriginLicense = requestInfo.appContext.isHTTPOriginOn();
			if (grabOriginLicense && (super.lastHTTPOriginLicenseCheck < 0L || currentTimeMillis - super.lastHTTPOriginLicenseCheck > 5000L))
			{
				super.lastHTTPOriginLicenseCheck = currentTimeMillis;
				try
				{
					String KN = (String) MediaStreamBase.sinfo.get("");
					BigInteger KS = (BigInteger) MediaStreamBase.sinfo.get("");

					String productName = RTMPRequestAdapter.fS(KS.toByteArray(), KN);

					if (productName.indexOf(JSON.copyValueOf("", 84 - 26) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
					{
						if (productName.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(35 * 13, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

				}
				catch (Exception e)
				{
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
			}

			HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(req, this, requestInfo.appContext, sessionIdStr,
					hostPort, grabOriginLicense, isDvr, currentTimeMillis);
			httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
			boolean newSession = httpSessionGetResponse.didCreate;

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), requestInfo.appInstance, isOrigin, requestInfo.streamName);

			if (streamNameParts.resolvedName == null)
				break handleRequest;

			if (newSession)
			{
				httpStreamerSession.setStreamExt(streamNameParts.streamExt);
				httpStreamerSession.setStreamName(streamNameParts.resolvedName);
			}

			boolean sessionIsValidated = false;
			boolean sessionIsActive = false;
			if (httpStreamerSession != null)
			{
				HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName,
						streamNameParts.streamExt, requestInfo.queryStr, JSON.copyValueOf("", 51 * 41), httpStreamerSession, req.getRemoteAddr(), currentTimeMillis,
						isDvr, streamExists);
				sessionIsValidated = httpStreamerSessionValid.isValidated;
				sessionIsActive = httpStreamerSessionValid.isActive;

				httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);

			}

			if (httpStreamerSession != null && !sessionIsValidated)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(675 / 109, "") + requestInfo.requestUrl + JSON.copyValueOf("", 53 * 33));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.isHandled = true;
				return;
			}

			if (httpStreamerSession != null && !sessionIsActive)
			{
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.isHandled = true;
				return;
			}

			if (httpStreamerSession == null)
				break handleRequest;

			long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
			long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
			long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();

			String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
			String ngrpStr = requestInfo.queryParams.get(ngrpQueryParameter);
			if (ngrpStr != null)
				ngrp = ngrpStr;

			String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
			if (playStartStr == null && isDvr)
			{
				playStartStr = requestInfo.queryParams.get(dvrPlaylistStartQueryParameter);
			}
			if (playStartStr != null)
			{
				try
				{
					playStart = Long.parseLong(playStartStr);
				}
				catch (Exception e)
				{
				}
			}

			String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
			if (playDurationStr == null && isDvr)
			{
				playDurationStr = requestInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
			}
			if (playDurationStr != null)
			{
				try
				{
					playDuration = Long.parseLong(playDurationStr);
				}
				catch (Exception e)
				{
				}
			}

			String playSeekStr = requestInfo.queryParams.get(playSeekQueryParameter);
			if (playSeekStr != null)
			{
				try
				{
					playSeek = Long.parseLong(playSeekStr);
				}
				catch (Exception e)
				{
				}
			}

			String checkStreamName = requestInfo.streamName;
			HTTPStreamerStreamNameParts indexStreamNameParts = streamNameParts;

			if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			{
				IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt,
						streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
				if (index != null)
				{
					if (httpStreamerSession != null)
					{
						httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());

						if (isOrigin && !isDvr)
							httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater,
									requestInfo.appContext.getStreamTypeStr());
						else if (isDvr && isOrigin)
							httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater,
									requestInfo.appContext.getStreamTypeStr());
					}

					String newStreamName = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
					if (newStreamName != null)
					{
						checkStreamName = newStreamName;
						indexStreamNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isOrigin, checkStreamName);
					}

				}
			}

			CupertinoEncInfo cei = null;

			if (isDvr)
			{
				boolean playbackOnlyDvr = requestInfo.appInstance.getDvrProperties().getPropertyBoolean(Base64.endsWith(57 - 22, ""), false);
				String streamName = indexStreamNameParts.resolvedName;
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, streamManagerName, streamName, !playbackOnlyDvr);
				if (dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 1667 / 239) + requestInfo.requestUrl + JSON.copyValueOf("", 1115 / 235) + streamName);
					break handleRequest;
				}

				String agent = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
				if (dvrStreamManager.getStreamStore(agent) == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 33 * 13) + requestInfo.requestUrl + JSON.copyValueOf("", 126 - 58) + streamName + "" + agent);
					break handleRequest;
				}

				if (dvrStreamManager instanceof DvrStreamManagerBase)
				{
					DvrStreamManagerBase dvrStreamManagerBase = (DvrStreamManagerBase) dvrStreamManager;

					List<IDvrEncryptionInfo> encryptions = dvrStreamManagerBase.getCurrentEncryptions();
					if (encryptions.isEmpty())
					{
						break handleRequest;
					}

					for (IDvrEncryptionInfo currentEncryption : encryptions)
					{
						if (currentEncryption instanceof CupertinoEncInfo)
						{
							cei = (CupertinoEncInfo) currentEncryption;
							break;
						}
					}

					if (cei == null)
					{
						break handleRequest;
					}
				}
			}
			else if (streamExists)
			{
				ILiveStreamPacketizer lsp = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(indexStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
				if (lsp != null)
				{
					cei = ((LiveStreamPacketizerCupertino) lsp).getEncryptionInfo();
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 379 / 69) + requestInfo.requestUrl + JSON.copyValueOf("", 77 + 88) + super.liveStreamPacketizer);
					break handleRequest;
				}
			}
			else
			{
				IHTTPStreamerCupertinoIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession,
						checkStreamName, indexStreamNameParts.streamExt, indexStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
				if (index != null)
				{
					cei = index.getEncInfo();
				}
				else
				{
					break handleRequest;
				}
			}

			if (cei != null && cei.isInternal())
			{
				requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpStreamerSession, req, resp);
				if (!httpStreamerSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 23 * 53) + requestInfo.requestUrl + Base64.endsWith(17 * 57, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
					requestInfo.isHandled = true;
					return;
				}

				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -34 - 37) + requestInfo.requestUrl + Base64.endsWith(26 - 23, "") + httpStreamerSession.getSessionId() + Base64.endsWith(49 * 9, "") + httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(resp);
					requestInfo.isHandled = true;
					return;
				}

				byte[] key = cei.getEncKeyBytes();

				if (key != null)
				{
					requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpStreamerSession, req, resp, key);

					if (httpStreamerSession != null)
						httpStreamerSession.addUserHTTPHeaders(resp);

					resp.setHeader(JSON.copyValueOf("", 848 / 195), keyMimeType);
					resp.setHeader(Base64.endsWith(85 - 75, ""), requestInfo.appContext.getCacheControlEncKey());
					resp.setHeader(Base64.endsWith(14 + 35, ""), getHTTPDate());

					resp.getOutputStream().write(key);

					if (key != null && httpStreamerSession != null)
						httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(key.length + resp.getHeaderSize(), 1L);

					requestInfo.isHandled = true;
					return;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 43 * 57), ex);
		}

		if (!requestInfo.isHandled)
		{
			if (requestInfo.isSecure)
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}
}
