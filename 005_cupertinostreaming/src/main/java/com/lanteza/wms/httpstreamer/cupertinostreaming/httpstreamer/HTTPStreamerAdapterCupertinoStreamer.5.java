package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;

	protected String videoMimeType = Base64.endsWith(-62 - 43, "");
	protected String audioAACMimeType = Base64.endsWith(53 * 17, "");
	protected String audioMP3MimeType = JSON.copyValueOf("", 39 - 42);
	protected String audioAC3MimeType = JSON.copyValueOf("", 30 - -45);

	//
	// This is an HTTP request for an Media File
	//
	@Override
	public void onMediaFile(long requestTime, IoSession session, IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 93 - 81));

		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequestType(3);
		requestContext.setRequest(req);

		handleRequest:
		try
		{
			if (requestInfo.parseRequest(req, Base64.endsWith(9 * 31, "")))
			{
				if (requestInfo.appContext != null)
				{
					requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
					requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				}

				setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvr = applyDvrPlaylistSettings(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				String dvrId = determineDvrId(isDvr, isRepeater);
				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
				String httpSessionId = parseSessionId(requestInfo.requestUrl);
				boolean needValidate = requestInfo.appContext.isHTTPOriginOn();

				// HTTP origin license check, repeated at most every 5 seconds
				if (needValidate)
				{
					if (lastHTTPOriginLicenseCheck < 0 || (requestTime - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = requestTime;
						try
						{
							String nkey = (String) (MediaStreamBase.sinfo.get(""));
							String n = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), nkey);
							if (n.indexOf(Base64.endsWith(35 - 38, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && n.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(37 + 53, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception ex)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, requestInfo.appContext, httpSessionId, streamDomainStr, needValidate, isDvr, requestTime);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean httpSessionWasCreated = sessionResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);

				if (streamNameParts.resolvedName != null)
				{
					if (httpSessionWasCreated)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
					}

					if (isDvr)
					{
						if (httpSession != null && (httpSessionWasCreated || httpSession.getDvrSessionInfo() == null))
							httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
					}

					boolean isValidSession = false;
					boolean isSessionToPlay = true;
					int httpSessionType = 0;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.endsWith(-18 - 20, ""), httpSession, req.getRemoteAddr(), requestTime, isDvr, isLive);
						isValidSession = httpSessionValid.isValidated;
						isSessionToPlay = httpSessionValid.isActive;
						httpSessionType = httpSession.getSessionType();
						httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
					}

					if (!isValidSession)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", -18 - 56) + requestInfo.requestUrl + Base64.endsWith(854 / 166, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.isHandled = true;
					}
					else if (!isSessionToPlay)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.isHandled = true;
					}
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, requestInfo.appInstance);

						notifyStreamerRequest((HTTPStreamerSessionCupertino) httpSession, requestInfo.appInstance, requestContext);

						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 59 - 49) + requestInfo.requestUrl + Base64.endsWith(-1 - 42, "") + streamDomainStr + Base64.endsWith(1004 / 188, "") + httpSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, requestInfo.appContext);
							requestInfo.isHandled = true;
						}
						else if (httpSession != null && !httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 63 * 31) + requestInfo.requestUrl + JSON.copyValueOf("", 53 * 29));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, requestInfo.appContext);
							requestInfo.isHandled = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 244 / 71) + requestInfo.requestUrl + JSON.copyValueOf("", 100 - 51) + httpSession.getSessionId() + JSON.copyValueOf("", 14 + 8) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							requestInfo.isHandled = true;
						}
						else
						{
							int idx = requestInfo.requestUrl.lastIndexOf("");

							if (idx >= 0)
							{
								String chunkFilename = requestInfo.requestUrl.substring(idx + 1);
								idx = chunkFilename.indexOf("");
								if (idx >= 0)
									chunkFilename = chunkFilename.substring(0, idx);

								if (httpSessionType == 0)
									httpSessionType = determineSessionType(isLive, isDvr);

								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
								String vodTranscodeFileTemplateName = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

								if (requestInfo.ngrpStr != null)
									vodTranscodeFileTemplateName = requestInfo.ngrpStr;
								if (requestInfo.playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(requestInfo.playStartStr);
									}
									catch (Exception e)
									{
									}
								}
								if (requestInfo.playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(requestInfo.playDurationStr);
									}
									catch (Exception e)
									{
									}
								}
								if (requestInfo.playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(requestInfo.playSeekStr);
									}
									catch (Exception e)
									{
									}
								}

								HTTPStreamerStreamNameParts mediaFileStreamNameParts = streamNameParts;
								String mediaFileStreamName = requestInfo.streamName;
								
								if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeFileTemplateName);
									if (index != null)
									{
										if (httpSession != null)
										{
											httpSession.addStreamDomainStrs(index.getStreamNamesRaw());

											if (isRepeater && !isDvr)
												httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											else if (isDvr && isRepeater)
												httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
										}

										String bitrateMatchedStreamName = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
										if (bitrateMatchedStreamName != null)
										{
											mediaFileStreamName = bitrateMatchedStreamName;
											mediaFileStreamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, mediaFileStreamName);
										}
									}
								}
								
								LiveStreamPacketizerCupertinoChunk chunk = null;
								
								if (httpSessionType == 3)
								{
									if (isRepeater)
										startDvrRepeat(requestInfo.appContext, mediaFileStreamNameParts.repeaterName);
									
									boolean dvrRecorderRequiresInit = requestInfo.appInstance.getDvrProperties().getPropertyBoolean(Base64.endsWith(782 / 230, ""), false);
									String dvrStreamName = mediaFileStreamNameParts.resolvedName; 
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, dvrStreamName, !dvrRecorderRequiresInit);
									if (streamManager == null)
									{
										if (!dvrRecorderRequiresInit)
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(12 - -31, ""), JSON.copyValueOf("", 396 / 64), requestInfo.requestUrl, dvrStreamName));

										break handleRequest;
									}

									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
									
									if (dvrStreamStore != null && dvrStreamStore.isLoaded())
									{
										IDvrMbrPlaylistAlignment mbrAlignment = null;
										
										if (httpSession != null)
										{
											mbrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
												dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams));
										}
										
										chunk = getDvrCupertinoFragments(requestInfo.appContext, dvrStreamStore, chunkFilename, mbrAlignment);
									}
									else
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 524 / 118), JSON.copyValueOf("", 91 - 85), requestInfo.requestUrl, dvrStreamName, dvrStreamVersion));
										break handleRequest;
									}
								}
								else if (httpSessionType == 2)
								{
									IHTTPStreamerCupertinoIndex index = null;
									if (httpSession != null)
									{
										index = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, mediaFileStreamName, mediaFileStreamNameParts.streamExt, mediaFileStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeFileTemplateName);
									}

									if (index != null)
									{
										HTTPStreamerRequest httpRequest = (HTTPStreamerRequest) req;
										boolean isByteRangeRequest = httpRequest.isByteRangeRequest();
										
										chunk = index.getChunk(chunkFilename, requestInfo.rendition, requestInfo.bitrate, isByteRangeRequest);

										if (!requestInfo.rendition.isKeyFrameOnly())
											((HTTPStreamerSessionCupertino) httpSession).logVODChunk(chunk);
									}
								}
								else
								{
									MediaStreamMap streams = requestInfo.appInstance.getStreams();

									if (isRepeater)
										startLiveStreamRepeat(requestInfo.appContext, mediaFileStreamNameParts.repeaterName);
									
									ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(mediaFileStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (livePacketizer == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 44 - -50) + requestInfo.requestUrl + Base64.endsWith(160 / 32, "") + mediaFileStreamNameParts.resolvedName);
										break handleRequest;
									}

									switch (requestInfo.rendition.getRendition())
									{
										case 1:
											chunk = ((LiveStreamPacketizerCupertino) livePacketizer).getChunkAudioByFilename(chunkFilename);
											break;
										case 2:
											chunk = ((LiveStreamPacketizerCupertino) livePacketizer).getChunkVideoByFilename(chunkFilename);
											break;
										case 3:
											chunk = ((LiveStreamPacketizerCupertino) livePacketizer).getChunkByFilename(chunkFilename);
											break;
										default:
											WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(3 * 13, "") + requestInfo.requestUrl + JSON.copyValueOf("", 787 / 127) + requestInfo.rendition.toString());
											break;
									}

									if (chunk != null)
										((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(chunk);
								}

								if (chunk != null)
								{
									int responseOnIncompleteChunk;

									if (!chunk.isFillSuccessful() && (responseOnIncompleteChunk = requestInfo.appContext.getResponseOnIncompleteChunk()) > 0)
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 16 - 48) + requestInfo.requestUrl + Base64.endsWith(1212 / 222, "") + responseOnIncompleteChunk);
										resp.setResponseCode(responseOnIncompleteChunk);
										setHTTPResponseHeader4xx(resp, requestInfo.appContext);
										requestInfo.isHandled = true;
									}
									else
									{
										if (!httpSession.checkAndSetPlayLogged())
										{
											httpSession.updateLoggingValues();
											WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.endsWith(216 / 45, ""), "", 200, httpSession.getStreamName());
											httpSession.clearLoggingValues();
										}
										
										String contentType = videoMimeType;
										switch (chunk.getStreamMode())
										{
											case 2:
												contentType = audioMP3MimeType;
												break;
											case 3:
												contentType = audioAACMimeType;
												break;
											case 4:
												contentType = audioAC3MimeType;
												break;
										}

										if (httpSession != null)
											httpSession.addUserHTTPHeaders(resp);

										resp.setHeader(JSON.copyValueOf("", 899 / 161), contentType);
										resp.setHeader(JSON.copyValueOf("", 85 + 9), chunk.isCacheable() ? JSON.copyValueOf("", 61 * 51) : requestInfo.appContext.getCacheControlMediaChunk());
										resp.setHeader(JSON.copyValueOf("", 681 / 218), getHTTPDate());
										
										HTTPStreamerRequest httpRequest = (HTTPStreamerRequest) req;
										int byteCount = setResponseBody(chunk.getBlockList(), httpRequest.getByteRange(), (HTTPStreamerResponse) resp);

										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(200 / 54, "") + byteCount);

										if (httpSession != null)
										{
											IMediaStream stream = httpSession.getStream();
											if (stream != null)
												stream.getMediaIOPerformance().incrementMessagesOut(byteCount, 1L);

											httpSession.getIOPerformanceCounter().incrementMessagesOut(byteCount + resp.getHeaderSize(), 1L);
										}

										requestInfo.isHandled = true;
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(49 * 7, ""), e);
		}

		if (!requestInfo.isHandled)
		{
			if (requestInfo.isSecure)
			{
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}

}
