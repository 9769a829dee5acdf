package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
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
	protected String playlistMimeType = Base64.endsWith(42 - -9, "");

	public void onSubtitlelist(long inTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();

		info.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.copyValueOf("",45*11));

		HTTPStreamerCupertinoRequestContext context = new HTTPStreamerCupertinoRequestContext();
		context.setRequestType(4);
		context.setRequest(req);

		handleRequest:
		{
			try
			{
				if (!info.parseRequest(req, JSON.copyValueOf("",27 - -40)))
					break handleRequest;

				if(info.appContext != null)
				{
					context.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
					context.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
				}

				setThreadContext(info.appInstance);
				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);            
				boolean isDVR = applyDvrPlaylistSettings(info.appInstance, info.queryParams, info);
				determineDvrId(isDVR, isRepeater);
				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
				String fileSessionId = parseSessionId(info.requestUrl, info.queryStr);
				boolean doCrossOriginLicensing = info.appContext.isHTTPOriginOn();
				if (doCrossOriginLicensing && (lastHTTPOriginLicenseCheck < 0 || inTime - lastHTTPOriginLicenseCheck > 5000))
				{
					lastHTTPOriginLicenseCheck = inTime;
					try
					{
						String licBuf = (String) MediaStreamBase.sinfo.get("");
						String licenseStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), licBuf);
						if (licenseStr.indexOf(Base64.endsWith(407/76,"") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.copyValueOf("",33*57)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
					}
					catch (Exception e)
					{
						throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
					}
				}

				HTTPSessionGetResponse getSessionResponse = getOrCreateSession(req, this, info.appContext, fileSessionId, streamDomainStr, doCrossOriginLicensing, isDVR, inTime);

				IHTTPStreamerSession httpStreamerSession = getSessionResponse.httpStreamerSession;
				boolean createdNewSession = getSessionResponse.didCreate;

				long playStart = 0, playDuration = 0, playSeek = 0;

				HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), info.appInstance, isRepeater, info.streamName);
				if (streamParts.resolvedName == null)
					break handleRequest;

				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(587/143,"") + info.requestUrl + JSON.copyValueOf("",33*53) + info.appName + "" + info.appInstanceName);
				}
				else
				{
					if (createdNewSession)
					{
						httpStreamerSession.setStreamExt(streamParts.streamExt);
						httpStreamerSession.setStreamName(streamParts.resolvedName);
					}

					String queryStrForSubs = HTTPUtils.assembleQueryStr(filterPlaylistQueryParameters(info.appInstance, info.queryParams));
					if (httpStreamerSession != null)
						httpStreamerSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
					boolean sessionIsValid = false, sessionIsActive = false;
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, streamParts.resolvedName, streamParts.streamExt, info.queryStr, Base64.endsWith(45*61,""), httpStreamerSession, req.getRemoteAddr(), inTime, isDVR, isLive);
						sessionIsValid =sessionValid.isValidated;
						sessionIsActive = sessionValid.isActive;
					}

					if (!sessionIsValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("",29*25) + info.requestUrl + Base64.endsWith(7 - -43,""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.isHandled = true;
					}
					else if (!sessionIsActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.isHandled = true;
					}
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, info.appInstance);
						notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, info.appInstance, context);
						playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
						playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
						playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
						String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
						if (info.ngrpStr != null)
							ngrp = info.ngrpStr;
						if (info.playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(info.playStartStr);
							}
							catch (Exception e) {}
						}
						if (info.playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(info.playDurationStr);
							}
							catch (Exception e) {}
						}
						if (info.playSeekStr != null)
						{
							try
							{
								playSeek = Long.parseLong(info.playSeekStr);
							}
							catch (Exception e) {}
						}

						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(5*9,"") + info.requestUrl + JSON.copyValueOf("",1588/246) + httpStreamerSession.getSessionId() + "");
							resp.setResponseCode(403); // forbidden
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.isHandled = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(37*29,"") + info.requestUrl + Base64.endsWith(39+21,"") + httpStreamerSession.getSessionId() + Base64.endsWith(7-13,"") + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(resp);
							info.isHandled = true;
						}
						else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(780/114,"") + info.requestUrl + JSON.copyValueOf("",268/58) + httpStreamerSession.getSessionId() + JSON.copyValueOf("",32-54) + streamDomainStr + JSON.copyValueOf("",-28-41) + httpStreamerSession.validStreamDomainToString());
							resp.setResponseCode(403); // forbidden due to unknown/restricted domain origin
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.isHandled = true;
						}
						else
						{
							byte[] b = null;
							String playlist = "";
							int deleted = 0;
							boolean isSubmanifest = true;
							int gzipMinSize = 4000;
							// session id carried in the request URL, if any
							String sessionParam = extractSessionId(info.requestUrl);
							
							HTTPStreamerStreamNameParts xParts = streamParts;
							String portableStreamName = info.streamName;
							TimedTextRequest ttRequest = buildTimedTextRequest(info);
							
							// if a bitrate was specified, switch to the stream name of the matching rendition
							if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration, playSeek, ttRequest, ngrp);
								if (index != null)
								{	
									if (httpStreamerSession != null)
									{
										httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
										
										if (isRepeater && !isDVR)
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
										else if (isDVR && isRepeater)
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
									}
									
									String renditionStreamName = index.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);	
									if (renditionStreamName != null)
									{
										portableStreamName = renditionStreamName;
										xParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, portableStreamName);
									}
								}
							}
							
							ILiveStreamPacketizer liveStreamPacketizerCupertino = null;
							if (isDVR)
							{
								// no subtitle playlist is built for DVR
							}
							else if (isLive)
							{
								MediaStreamMap streams = info.appInstance.getStreams();
								if (isRepeater)
									startLiveStreamRepeat(info.appContext, xParts.repeaterName);

								liveStreamPacketizerCupertino = streams.getLiveStreamPacketizer(xParts.resolvedName, liveStreamPacketizer, false);
								if (liveStreamPacketizerCupertino == null)
								{
									// with a repeater the packetizer may not exist yet, so the request is left pending
									if (isRepeater)
										info.isSecure = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("",-22-28) + info.requestUrl + Base64.endsWith(10-57,"") + portableStreamName);
								}
								else
									playlist = ((LiveStreamPacketizerCupertino)liveStreamPacketizerCupertino).getSubtitlelistStr(sessionParam);
							}
							else
							{
								if (!doesFileExist(info.appContext, portableStreamName, xParts.streamExt, xParts.resolvedName, httpStreamerSession))
									break handleRequest;
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, portableStreamName, xParts.streamExt, xParts.resolvedName, playStart, playDuration, playSeek, ttRequest, ngrp);

								if (index == null)
									break handleRequest;

								playlist = index.getSubtitlelistStr(sessionParam, info);
							}

							if (playlist != null && playlist.length() > 0)
							{
								sessionParam = "";
								if (!doCrossOriginLicensing)
								{
									String SID = JSON.copyValueOf("",31 - -51);
									if (fileSessionId == null)
										sessionParam = SID + httpStreamerSession.getSessionId();
									else
										sessionParam = SID + fileSessionId;
								}

								playlist = playlist.replace(Base64.endsWith(3*27,""), sessionParam);
								if (isSubmanifest)
								{
									playlist = playlist.replace(JSON.copyValueOf("",39*23), info.playlistBaseUrl).replace(Base64.endsWith(11-5,""), HTTPStreamerUtils.urlEncode(info.appName)).replace(JSON.copyValueOf("",29*63), HTTPStreamerUtils.urlEncode(info.appInstanceName)).replace(JSON.copyValueOf("",5*21), HTTPStreamerUtils.urlEncode(info.streamName)).replace(Base64.endsWith(464/116,""), info.bitrate > 0 ? JSON.copyValueOf("",24 - -13) + info.bitrate : "").replace(JSON.copyValueOf("",101-68), (info.playStartStr != null) ? Base64.endsWith(1592/244,"") + info.playStartStr : "").replace(JSON.copyValueOf("",66-15), (info.playDurationStr != null) ? JSON.copyValueOf("",5+80) + info.playDurationStr : "").replace(JSON.copyValueOf("",45+66), (info.playSeekStr != null) ? Base64.endsWith(589/187,"") + info.playSeekStr : "").replace(JSON.copyValueOf("",-24-56), isDVR ? Base64.endsWith(53*11,"") : "");

									String transmuxingMode = "";
									if (info.rendition.isAudioOnly())
										transmuxingMode = JSON.copyValueOf("",-39 - -33);
									else if (info.rendition.isVideoOnly())
										transmuxingMode = JSON.copyValueOf("",3*39);
									else if (info.rendition.isKeyFrameOnly())
										transmuxingMode = JSON.copyValueOf("",43*49);
									playlist = playlist.replace(Base64.endsWith(15*61,""), transmuxingMode);
									
									// NGRP playback parameter
									playlist = playlist.replace(Base64.endsWith(-49 - -54,""), (info.ngrpStr != null) ? Base64.endsWith(45*43,"") + info.ngrpStr : "");
								
									// token based security
									String tokenStr = com.lanteza.wms.security.ModuleCoreSecurity.getTokenBase64(info.appInstance, req);
									playlist = playlist.replace(Base64.endsWith(32-48,""), (tokenStr != null) ? Base64.endsWith(15*43,"") + tokenStr : "");
									if (queryStrForSubs.length() == 0)
										playlist = playlist.replace(Base64.endsWith(40 - -10,""), queryStrForSubs).replace(Base64.endsWith(94-5,""), queryStrForSubs);
									else
										playlist = playlist.replace(Base64.endsWith(2 - -6,""), queryStrForSubs);
								}

								if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(resp);
								
								boolean acceptsGZIP = acceptsGzipEncoding(req);
								boolean doZip = deleted != 0 && playlist.length() > gzipMinSize;
								if (acceptsGZIP && doZip)
									resp.setHeader(JSON.copyValueOf("",1478/250), "");
								resp.setHeader(Base64.endsWith(14 - -31,""), playlistMimeType);
								resp.setHeader(Base64.endsWith(78-4,""), info.appContext.getCacheControlPlaylist());
								resp.setHeader(JSON.copyValueOf("",740/150), getHTTPDate());
								b = playlist.getBytes();
								if (b != null)
								{
									if (acceptsGZIP && doZip)
									{
										byte[] gzipbuf = ZipUtils.toGzip(b);
										b = gzipbuf;
										resp.setHeader(Base64.endsWith(47-22,""), "");
									}

									HTTPStreamerRequest httpReq = (HTTPStreamerRequest)req;
									setResponseBody(b, httpReq.getByteRange(), (HTTPStreamerResponse)resp);

									if (!req.isHeadRequest() && b != null)
									{
										if (httpStreamerSession != null)
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(b.length + resp.getHeaderSize(), 1);
									}
								}

								info.isHandled = true;
							}
							else if (isRepeater)
								info.isSecure = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(63*11,""), e);
			}
		}

		if (!info.isHandled)
		{
			if (!info.isSecure)
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
			else
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
		}
	}
}
