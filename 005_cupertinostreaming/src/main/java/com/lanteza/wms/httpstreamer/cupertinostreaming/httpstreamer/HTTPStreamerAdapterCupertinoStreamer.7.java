package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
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
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	public void onSubtitleChunk(long now, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{

		RequestInfo reqInfo = new RequestInfo();
		
		reqInfo.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.copyValueOf("", 19 * 5));	
		
		HTTPStreamerCupertinoRequestContext context = new HTTPStreamerCupertinoRequestContext();
		
		context.setRequestType(5);
		context.setRequest(req);
		
		// leaving this block without marking the request handled ends in a 404 or a pending request
		processing:
		{
		try
		{
			if(reqInfo.parseRequest(req, Base64.endsWith(-8 - -4, "")))
			{
				if (reqInfo.appContext != null)
				{
					context.setRelativePlaylistItems(reqInfo.appContext.isRelativePlaylistItems());
					context.setRelativePlaylistPlaylists(reqInfo.appContext.isRelativePlaylistPlaylists());
				}
				
				setThreadContext(reqInfo.appInstance);
				
				String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);

				boolean isLive = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);
				boolean isDvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);	
				String dvrStreamName = determineDvrId(isDvr, isRepeater);

				TimedTextRequest timedTextRequest = buildTimedTextRequest(reqInfo);
				String httpSessionId = parseSessionId(reqInfo.requestUrl);
				
				boolean isHTTPOriginStream = reqInfo.appContext.isHTTPOriginOn();
				if (isHTTPOriginStream)
				{
					if ( (lastHTTPOriginLicenseCheck < 0L || now-lastHTTPOriginLicenseCheck > 5000) )
					{
						lastHTTPOriginLicenseCheck = now;
						
						try
						{
							String licKey = (String)MediaStreamBase.sinfo.get("");
							String licData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licKey);

							if (licData.indexOf(Base64.endsWith(-3 - -22, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
									licData.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(184 / 57, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception err)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));						
						}
					}
				}
				
				HTTPSessionGetResponse httpSessionGetResponse = this.getOrCreateSession(req, this, reqInfo.appContext, httpSessionId, streamDomainStr, isHTTPOriginStream, isDvr, now);
				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean isFirstRequest = httpSessionGetResponse.didCreate;
	
				IHTTPStreamerSession phantomHTTPSession = createPhantomSessionIfNeeded(httpSession, req);
				HTTPStreamerStreamNameParts validName = resolveStreamName(phantomHTTPSession, reqInfo.appInstance, isRepeater, reqInfo.streamName);
				
				if (validName.resolvedName == null)
					break processing;
				
				if (isFirstRequest)
				{
					httpSession.setStreamExt(validName.streamExt);
					httpSession.setStreamName(validName.resolvedName);
				}
				if (isDvr)
				{
					if(httpSession != null && (isFirstRequest || httpSession.getDvrSessionInfo() == null))
						httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStreamName));
				}
				
				HTTPStreamerSessionValid httpStreamerSessionValid = null;

				boolean isValidated = false;
				boolean isValidHTTPSession = true;
				
				int sessionType = 0;
				
				if (httpSession != null)
				{
					httpStreamerSessionValid = markSessionValid(reqInfo.appInstance, validName.resolvedName, validName.streamExt, reqInfo.queryStr, Base64.endsWith(30 - -48, ""), httpSession, req.getRemoteAddr(), now, isDvr, isLive);
					isValidated = httpStreamerSessionValid.isValidated;
					isValidHTTPSession = httpStreamerSessionValid.isActive;
					sessionType = httpSession.getSessionType();
					httpSession.addHTTPSessionToTCPSession(reqInfo.rtmpSessionInfo, reqInfo.appContext);
				}

				
				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							Base64.endsWith(49 * 23, "") + 
							reqInfo.requestUrl + JSON.copyValueOf("", -14 - 62));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.isHandled = true;
					return;
				}
				
				if (!isValidHTTPSession)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.isHandled = true;
					return;
				}
				
				if (httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, reqInfo.appInstance);
				
				notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, reqInfo.appInstance, context);
				
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && reqInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							Base64.endsWith(27 + 42, "") + 
							reqInfo.requestUrl + JSON.copyValueOf("", 57 * 15) + streamDomainStr + Base64.endsWith(21 * 29, "") + httpSession.validStreamDomainToString());
					
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.isHandled = true;
					return;
				}
				
				if (httpSession != null && httpSession.isAcceptSession() == false)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							Base64.endsWith(1090 / 168, "") + 
							reqInfo.requestUrl + Base64.endsWith(67 - 16, ""));
	
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.isHandled = true;
					return;
				}			
				
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(logClass).info(
							JSON.copyValueOf("", -44 - 46)
							+ reqInfo.requestUrl + Base64.endsWith(63 * 39, "")
							+ httpSession.getSessionId() + Base64.endsWith(27 + 65, "")
							+ httpSession.getRedirectSessionURL());
	
					httpSession.doSessionRedirect(resp);
					reqInfo.isHandled = true;	
					return;			
				}
				
				String subPath = reqInfo.requestUrl;
				int ti = subPath.lastIndexOf("");
				if (ti < 0)
					break processing;
				
				subPath = subPath.substring(ti+1);
				
				ti = subPath.indexOf("");
				if (ti >= 0)
					subPath = subPath.substring(0, ti);
				
				if (sessionType == 0)
					sessionType = this.determineSessionType(isLive, isDvr);

				long playStart = (httpSession != null) ? httpSession.getPlayStart() : 0;				
				long playDuration = (httpSession != null) ? httpSession.getPlayDuration() : -1;
				long playSeek = (httpSession != null) ? httpSession.getPlaySeek() : 0;
				String vodTranscodeNGRP = (httpSession != null) ? httpSession.getVODTranscodeNGRP() : null;
				String ngrpStr = reqInfo.queryParams.get(ngrpQueryParameter);
				if (ngrpStr != null)
					vodTranscodeNGRP = ngrpStr;
				
				HTTPStreamerStreamNameParts renditionValidName = validName;
				String renditionName2 = reqInfo.streamName;
				
				if (reqInfo.bitrate > 0)
				{
					int contentType = reqInfo.appInstance.getMediaReaderContentType(validName.streamExt);
	
					if (contentType == 2)
					{
						IHTTPStreamerCupertinoIndex ci = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, validName.streamExt, validName.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
						if (ci != null)
						{
							if (httpSession != null)
							{
								httpSession.addStreamDomainStrs(ci.getStreamNamesRaw());
								
								if(isRepeater && !isDvr)
									httpSession.lockRepeaterStreams(ci.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
								else if(isDvr && isRepeater)
									httpSession.lockRepeaterStreams(ci.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
							}

							String streamName2 = ci.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
							if (streamName2 != null)
							{
								renditionName2 = streamName2;
								renditionValidName = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, renditionName2);
							}
						}
					}
				}
				
				String httpSessionId2 = extractSessionId(reqInfo.requestUrl);			
				String subtitleChunk = "";
				
				if (sessionType != 3)
				{
					if (sessionType == 2)
					{
						IHTTPStreamerCupertinoIndex ci = (httpSession == null) ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, renditionName2, renditionValidName.streamExt, renditionValidName.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
						if (ci == null)
							break processing;
						
						subtitleChunk = ci.getSubtitleChunk(subPath, httpSessionId2, ((HTTPStreamerRequest)req).isByteRangeRequest());
					}
					else
					{
						MediaStreamMap mediaStreamMap = reqInfo.appInstance.getStreams();
						
						if (isRepeater)
							startLiveStreamRepeat(reqInfo.appContext, renditionValidName.repeaterName);
						
						ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(renditionValidName.resolvedName, this.liveStreamPacketizer, false);						
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
								reqInfo.isSecure = true;
							else
								WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(593 / 154, "") + reqInfo.requestUrl + JSON.copyValueOf("", 107 + 4) + validName.resolvedName);
						}
						else
							subtitleChunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitleChunk(subPath, httpSessionId2, ((HTTPStreamerRequest)req).isByteRangeRequest());
					}
				}
				
				String body = "";
				
				if (!StringUtils.isEmpty(subtitleChunk))
					body += subtitleChunk;
				
				if (httpSession != null)
					httpSession.addUserHTTPHeaders(resp);
				
				resp.setHeader(JSON.copyValueOf("", 2 + 32), "");
				resp.setHeader(JSON.copyValueOf("", 94 + 64), reqInfo.appContext.getCacheControlPlaylist());
				resp.setHeader(Base64.endsWith(18 - -19, ""), getHTTPDate());
				
				byte[] content = body.getBytes(Base64.endsWith(-25 + 105, ""));
				
				if (content != null)
				{
					setResponseBody(content, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
					
					if (!req.isHeadRequest())
					{
						if (content != null && httpSession != null)
							httpSession.getIOPerformanceCounter().incrementMessagesOut(resp.getHeaderSize() + content.length, 1);
					}
				}
				
				reqInfo.isHandled = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 590 / 113), e);
		}
		}
		
		if (reqInfo.isHandled == false)
		{
			if (reqInfo.isSecure)
				reqInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, reqInfo.appContext);
			}
		}
	}

	protected String ngrpQueryParameter = JSON.copyValueOf("", 7 * 33);
}
