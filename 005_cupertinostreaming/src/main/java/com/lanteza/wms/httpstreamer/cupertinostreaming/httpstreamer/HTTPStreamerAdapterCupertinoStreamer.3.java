package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String playlistMimeType = Base64.endsWith(42 - -9, "");

	public void onPlaylist(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 9 * 41));
		
		HTTPStreamerCupertinoRequestContext ctx = new HTTPStreamerCupertinoRequestContext();
		ctx.setRequest(httpRequest);
		
		// every early exit below falls through to the not-found / pending handling at the end
		process:
		{
		try
		{
			// parse the request
			if(!requestInfo.parseRequest(httpRequest, Base64.endsWith(897 / 210, "")))
				break process;
						
			if(requestInfo.appContext != null)
			{
				ctx.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
				ctx.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
			}
			
			if(requestInfo.streamingUrl.isChunkList())
				ctx.setRequestType(2);
			else
				ctx.setRequestType(1);
			
			setThreadContext(requestInfo.appInstance);
			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			String sessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
			boolean isHttpOriginOn = requestInfo.appContext.isHTTPOriginOn();
			
			if(isHttpOriginOn)
			{
				if(super.lastHTTPOriginLicenseCheck < 0 || curTimeMillis - super.lastHTTPOriginLicenseCheck > 5000)
				{
					super.lastHTTPOriginLicenseCheck = curTimeMillis;
					try
					{
						String k = (String)MediaStreamBase.sinfo.get("");
						String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), k);
						if(s.indexOf(Base64.endsWith(1295 / 205, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
								s.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(3 + 104, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			boolean isMasterPlaylist = !requestInfo.streamingUrl.isChunkList();
			
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);
			boolean isDvr = applyDvrPlaylistSettings(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			String dvrId = determineDvrId(isDvr, isRepeater);
			boolean isDvrHoststream = requestInfo.appInstance.getDvrProperties().getPropertyBoolean(Base64.endsWith(56 - -25, ""), false);
			
			HTTPSessionGetResponse hsgr = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, isHttpOriginOn, isDvr, curTimeMillis);
			IHTTPStreamerSession httpSession = hsgr.httpStreamerSession;
			boolean newSession = hsgr.didCreate;
						
			DvrPlaylistRequest dvrPlaylistRequest = null;
			IDvrMbrPlaylistAlignment mbrAlignment = null;

			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

			HTTPStreamerStreamNameParts namesHolder = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
			
			if(namesHolder.resolvedName == null)
				break process;
			
			if(httpSession == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-48 - 46, "") + requestInfo.requestUrl + Base64.endsWith(25 * 15, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
				break process;
			}
			
			if(isDvr && isRepeater)
			{
				if(requestInfo.appInstance.getMediaReaderContentType(namesHolder.streamExt) == 2)
				{
					HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
					IHTTPStreamerCupertinoIndex streamIndex = httpSessionCupertino.getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, 0, 0, 0, timedTextRequest, null);
					
					if(streamIndex != null)
					{
						List<String> matchedStreamNameList = streamIndex.getStreamNames();
						for(int i=0; i<matchedStreamNameList.size(); i++)
						{
							String streamName = matchedStreamNameList.get(i);
							HTTPStreamerStreamNameParts matchedNames = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), requestInfo.appInstance, isRepeater, streamName);
							if(matchedNames.resolvedName == null)
								break;
							if(isRepeater)
								startDvrRepeat(requestInfo.appContext, matchedNames.repeaterName);
						}
					}
				}
				else
				{
					if(namesHolder.resolvedName == null)
						break process;
					
					if(isRepeater)
						startDvrRepeat(requestInfo.appContext, namesHolder.repeaterName);
				}
			}
						
			if(isDvr)
			{
				if(!newSession)
				{
					if(httpSession != null)
					{
						DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
						if(dvrSessionInfo != null)
						{
							dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
							mbrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
						}
					}
				}
				else if(requestInfo.appInstance.getMediaReaderContentType(namesHolder.streamExt) == 2)
				{
					if(doesFileExist(requestInfo.appContext, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, httpSession))
					{
						HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
						IHTTPStreamerCupertinoIndex streamIndex = httpSessionCupertino.getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, 0, 0, 0, timedTextRequest, null);
						
						List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
						List<Long> manifestBitrateList = new ArrayList<Long>();
						
						if(streamIndex != null)
						{
							List<Long> matchedStreamBitrateList = streamIndex.getStreamBitrates();
							List<String> matchedStreamNameList = streamIndex.getStreamNames();
							for(int i=0; i<matchedStreamNameList.size(); i++)
							{
								String streamName = matchedStreamNameList.get(i);
								long streamBitrate = matchedStreamBitrateList.get(i);
		
								IDvrStreamManager storeManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, !isDvrHoststream);
								if(storeManager == null)
								{
									if(!isRepeater && !isDvrHoststream)
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(41 * 13, ""), Base64.endsWith(541 / 79, ""), requestInfo.requestUrl, streamName));
									else
										requestInfo.isSecure = true;
								}
								else
								{
									String versionName = getOrDetermineDvrStreamVersion(storeManager, httpSession, streamName);
									IDvrStreamStore dvrStreamStore = storeManager.getStreamStore(versionName);
									if(dvrStreamStore != null && dvrStreamStore.isLoaded())
									{
										storeList.add(dvrStreamStore);
										manifestBitrateList.add(streamBitrate);
									}
									else if(isRepeater)
										requestInfo.isSecure = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(76 + 88, ""), Base64.endsWith(-18 - 8, ""), requestInfo.requestUrl, streamName, versionName));
								}
							}

							if(!storeList.isEmpty())
							{
								if(dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, storeList, requestInfo.queryParams);
								if(mbrAlignment == null)
									mbrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, manifestBitrateList, storeList);
							}
						}
					}
				}
				else
				{
					String streamName = namesHolder.resolvedName;
					IDvrStreamManager storeManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, !isDvrHoststream);
					if(storeManager == null)
					{
						if(!isRepeater && !isDvrHoststream)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 246 / 69), JSON.copyValueOf("", 90 - 29), requestInfo.requestUrl, streamName));
							break process;
						}
						requestInfo.isSecure = true;
						break process;
					}
					String versionName = getOrDetermineDvrStreamVersion(storeManager, httpSession, streamName);
					IDvrStreamStore dvrStreamStore = storeManager.getStreamStore(versionName);
					if(dvrStreamStore == null || !dvrStreamStore.isLoaded())
					{
						if(isRepeater)
							requestInfo.isSecure = true;
						else
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 330 / 56), Base64.endsWith(51 - -24, ""), requestInfo.requestUrl, streamName, versionName));
						break process;
					}
					
					if(dvrPlaylistRequest == null)
						dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);
				}
				if(requestInfo.isSecure)
					break process;
			} // isDVR
			
			if(newSession)
			{
				httpSession.setStreamExt(namesHolder.streamExt);
				httpSession.setStreamName(namesHolder.resolvedName);
			}
			
			if(isDvr && httpSession != null && (newSession || httpSession.getDvrSessionInfo() == null))
			{
				String mbrAlignmentId = null;
				if(mbrAlignment != null)
					mbrAlignmentId = mbrAlignment.getId();
				httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, dvrPlaylistRequest, mbrAlignmentId));
			}
			
			String queryStr = HTTPUtils.assembleQueryStr(filterPlaylistQueryParameters(requestInfo.appInstance, requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));

			if(httpSession != null)
				httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);

			if(isDvr && isRepeater && requestInfo.appInstance.getMediaReaderContentType(namesHolder.streamExt) != 2)
			{
				if(isRepeater)
					startDvrRepeat(requestInfo.appContext, namesHolder.repeaterName);

				String streamName = namesHolder.resolvedName;
				IDvrStreamManager storeManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, false);
				if(storeManager == null)
				{
					if(!isRepeater && !isDvrHoststream)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(6 - -51, ""), JSON.copyValueOf("", 69 + 118), requestInfo.requestUrl, streamName));
						break process;
					}
					requestInfo.isSecure = true;
					break process;
				}
				String versionName = getOrDetermineDvrStreamVersion(storeManager, httpSession, streamName);
				IDvrStreamStore dvrStreamStore = storeManager.getStreamStore(versionName);
				if(dvrStreamStore == null || !dvrStreamStore.isLoaded())
				{
					if(isRepeater)
						requestInfo.isSecure = true;
					else
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 125 - 119), JSON.copyValueOf("", 59 * 21), requestInfo.requestUrl, streamName, versionName));
					break process;
				}
			}
			else if (isLive && (isRepeater && requestInfo.appInstance.getMediaReaderContentType(namesHolder.streamExt) != 2))
			{
				MediaStreamMap streams = requestInfo.appInstance.getStreams();

				if(isRepeater)
					startLiveStreamRepeat(requestInfo.appContext, namesHolder.repeaterName);
				
				if(streams.getLiveStreamPacketizer(namesHolder.resolvedName, super.liveStreamPacketizer, false) == null)
				{
					if(isRepeater)
						requestInfo.isSecure = true;
					else
						WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 582 / 101) + requestInfo.requestUrl + JSON.copyValueOf("", 49 * 51) + namesHolder.resolvedName);
					break process;
				}
			}
			
			// Validate session
			boolean isValid = false;
			boolean sessionIsActive = false;
			if (httpSession != null)
			{
				HTTPStreamerSessionValid hssv = markSessionValid(requestInfo.appInstance, namesHolder.resolvedName, namesHolder.streamExt, requestInfo.queryStr, Base64.endsWith(-41 - -63, ""), httpSession, httpRequest.getRemoteAddr(), curTimeMillis, isDvr, isLive);
				isValid = hssv.isValidated;
				sessionIsActive = hssv.isActive;
			}
								
			if (!isValid)
			{				
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(678 / 97, "") + requestInfo.requestUrl + JSON.copyValueOf("", 40 + 111));
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
				requestInfo.isHandled = true;
				break process;
			}
			
			if (!sessionIsActive)
			{
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
				requestInfo.isHandled = true;
				break process;
			}
			
			if (httpSession.getAndClearNotifyCreate())
				notifySessionCreate(httpSession, requestInfo.appInstance);
			
			notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, requestInfo.appInstance, ctx);

			long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
			long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
			long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
			String playNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

			if (requestInfo.ngrpStr != null)
				playNGRP = requestInfo.ngrpStr;
			if (requestInfo.playStartStr != null)
			{
				try { playStart = Long.parseLong(requestInfo.playStartStr); } catch (Exception e) {}
			}
			if (requestInfo.playDurationStr != null)
			{
				try {playDuration = Long.parseLong(requestInfo.playDurationStr); } catch (Exception e) {}
			}			
			if (requestInfo.playSeekStr != null)
			{
				try {playSeek = Long.parseLong(requestInfo.playSeekStr); } catch (Exception e) {}
			}
			
			if(!httpSession.isAcceptSession())
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 9 * 17) + requestInfo.requestUrl + Base64.endsWith(298 / 54, "") + httpSession.getSessionId() + "");
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);	    					
				requestInfo.isHandled = true;
			}
			else if (httpSession.isRedirectSession())
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(103 + 117, "") + requestInfo.requestUrl + JSON.copyValueOf("", 912 / 222) + httpSession.getSessionId() + JSON.copyValueOf("", 33 * 57) + httpSession.getRedirectSessionURL());
				httpSession.doSessionRedirect(httpResponse);
				requestInfo.isHandled = true;
			}
			else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 63 * 25) + requestInfo.requestUrl + Base64.endsWith(21 * 11, "") + httpSession.getSessionId() + Base64.endsWith(35 * 25, "") + streamDomainStr + Base64.endsWith(-50 - 11, "") + httpSession.validStreamDomainToString());
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);	    					
				requestInfo.isHandled = true;
			}
			else
			{			
				String playlistStr = "";
				boolean overrideBaseChunkUrl = false;
				boolean liveEmptyPlaylist = false;
				boolean allowGZIP = false;
				int minGZIPSize = 4000;

				IHTTPStreamerCupertinoIndex streamIndex = null;
				
				if(requestInfo.appInstance.getMediaReaderContentType(namesHolder.streamExt) == 2)
				{						
					if(!doesFileExist(requestInfo.appContext, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, httpSession))
						break process;
					
					HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
					streamIndex = httpSessionCupertino.getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP);
					if(streamIndex == null)
						break process;
					
					if(httpSession != null)
					{
						httpSession.addStreamDomainStrs(streamIndex.getStreamNamesRaw());
						if(isRepeater && !isDvr)
							httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
						else if(isDvr && isRepeater)
							httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
					}
				}
										
				if(requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(namesHolder.streamExt) == 2)
				{
					String userQueryStr = httpSession.getUserQueryStr();
					if(userQueryStr != null)
					{
						if(queryStr.length()>0)
							queryStr += "";
						queryStr += userQueryStr;
					}
					
					if(streamIndex == null)
						break process;
					
					// add the caption file name to the timed text request and the query string
					String captionFileName = getCaptionFileName(streamIndex);
					if(captionFileName != null)
					{
						timedTextRequest.setFilename(captionFileName);
	                	if(queryStr.length()>0)
	                		queryStr += "";
	                	queryStr += JSON.copyValueOf("", 53 - -34) + captionFileName;
					}
					playlistStr = streamIndex.getPlaylistStr(requestInfo.rendition);
					overrideBaseChunkUrl = true;
				}
				else
				{
					if(isMasterPlaylist)
					{
						String userQueryStr = httpSession.getUserQueryStr();
						if(userQueryStr != null)
						{
							if(queryStr.length()>0)
								queryStr += "";
							queryStr += userQueryStr;
						}
						
						boolean autoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
						boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
						boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
						boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
						boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
						boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
						boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();						
						boolean setPlaylistNameToStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
						boolean createKeyFrameOnlyPlaylist = !isLive && !isDvr && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist();
						
						boolean enableAverageBandwidth = requestInfo.appContext.isEnableAverageBandwidth();
						int extXVersion = requestInfo.appContext.getExtXVersion();
						boolean enableExtXVersionInMasterPlaylist = requestInfo.appContext.isEnableExtXVersionInMasterPlaylist();
						int codecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
						requestInfo.appContext.isFloatingPointDurations();
						
						int videoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
						int audioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
						int videoOnlyBitrate = requestInfo.appContext.getDefaultVideoBitrate();
						int keyFrameOnlyBitrate = 0;
						int videoBitrateAverage = 0;
						int videoOnlyBitrateAverage = 0;
						int dvrAudioTotalBitrate = audioBitrate;
						int dvrVideoTotalBitrate = videoBitrate;
						
		                String chunklistName = JSON.copyValueOf("", 35 * 29).replace("", requestInfo.appContext.getChunklistName());
						
						int calculatedMaxAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
						int calculatedMaxVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
						int calculatedAdjustBitrate = requestInfo.appContext.getBitrateAdjustmentFactor(); 
						
						int programId = requestInfo.appContext.getPlaylistProgramId();
						String closedCaptionStr = requestInfo.appContext.getClosedCaptionValue();						
						
						String RESOLUTIONStr = "";
						String CODECSStr = "";
						String AUDIOCodecsStr = "";
						String VIDEOCodecsStr = "";
						String SUBTITLESStr = "";
						String CLOSEDCAPTIONSStr = "";
						String playreadyKidStr = "";						
						
						if(closedCaptionStr != null)
						{
							String ccStr = closedCaptionStr;
							if(!ccStr.toLowerCase(Locale.ENGLISH).equals(JSON.copyValueOf("", -32 - -9)))
								ccStr = "" + ccStr + "";
			
							CLOSEDCAPTIONSStr = Base64.endsWith(-40 - 58, "") + ccStr;
						}

						ITimedTextProviderWebVTT webVTTCaptionProvider = null;
						ITimedTextProviderCEA608 cea608CaptionProvider = null;
						List<String> captionLanguages = null;

						TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
						if(transcoderVODSession != null)
						{							
							HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
							if(httpSessionCupertino.getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP) != null)
							{
								Object lock = transcoderVODSession.getLock();								
								StringBuffer buf = new StringBuffer();
								
						        buf.append(Base64.endsWith(-31 - -28, ""));		        
						        if(extXVersion > 0 && enableExtXVersionInMasterPlaylist)
						        	buf.append(JSON.copyValueOf("", 7 + 32).replace("", extXVersion+"") + "\n");
						        synchronized(lock)
								{								
									List<String> destinationOrder = httpSession.getTranscoderVODIndexDestinationsOrder();
									Map<String,HTTPStreamerCupertinoTranscoderVODDestinationIndex> destIndexMap = httpSession.getTranscoderVODIndexDestinationsMap();
									
									for(String destName : destinationOrder)
									{
										HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)destIndexMap.get(destName);
				        				if(destIndex == null)
				        					continue;

						            	String destCodecStr = destIndex.codecStr;
						            	String destResolution = destIndex.resolutionStr;

						            	if(destCodecStr.length()>0)
						            		destCodecStr = Base64.endsWith(733 / 149, "") + destCodecStr + "";

					            		if(destResolution.length()>0)
					            			destResolution = Base64.endsWith(11 * 45, "") + destResolution;
						            	
										String destProgramId = "";
										if(programId >= 0)
											destProgramId = JSON.copyValueOf("", 23 * 49) + programId + "";
				
										buf.append(Base64.endsWith(989 / 206, "") + destProgramId + JSON.copyValueOf("", -16 - -31) + destName + destCodecStr + destResolution + "\n");
										
										String relativePlaylistStr;
				                		if(!relativePlaylistPlaylists)
				                			relativePlaylistStr = JSON.copyValueOf("", 10 + 56);
				                		else
				                			relativePlaylistStr = JSON.copyValueOf("", 301 / 66);
				                		relativePlaylistStr = relativePlaylistStr.replace(JSON.copyValueOf("", 102 + 6), chunklistName + JSON.copyValueOf("", 589 / 175)).replace(JSON.copyValueOf("", -2 - -33), Base64.endsWith(-60 - -22, "") + destName);
				                		
				                		String qsDestName = "";
				                		if(destIndex.addAudioOnlyParam)
				                			qsDestName = JSON.copyValueOf("", 29 * 33);
				                		else if(destIndex.addVideoOnlyParam)
				                			qsDestName = JSON.copyValueOf("", -21 - 13);
				                		else if(destIndex.addKeyFrameOnlyParam)
				                			qsDestName = JSON.copyValueOf("", 95 - 11);
				                		
				        				relativePlaylistStr = relativePlaylistStr.replace(JSON.copyValueOf("", 315 / 76), qsDestName).replace(Base64.endsWith(5 - -48, ""), "").replace(Base64.endsWith(47 * 9, ""), "");
										buf.append(relativePlaylistStr + "\n");
									}
								}
					        	playlistStr = buf.toString();
								overrideBaseChunkUrl = true;
							}
						}
						else
						{
					        LiveStreamPacketizerCupertino lspc = null;
					        boolean sourceVideoAndAudio = true;
							boolean sourceAudioOnly = false;
					        boolean sourceVideoOnly = false;
					        
					        IHTTPStreamerCupertinoIndex streamIndexTmp = null;
					        if(autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
					        {
								if(isDvr)
								{
									if(isRepeater)
										startDvrRepeat(requestInfo.appContext, namesHolder.repeaterName);
									
									String streamName = namesHolder.resolvedName;
									IDvrStreamManager storeManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, !isDvrHoststream);
									
									if(storeManager == null)
									{
										if(!isRepeater && !isDvrHoststream)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 41 * 7), JSON.copyValueOf("", 190 / 47), requestInfo.requestUrl, streamName));
											if(!requestInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
											{
												httpResponse.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
												setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
												return;
											}
										}
										else
											requestInfo.isSecure = true;
									}
									else
									{
										String versionName = getOrDetermineDvrStreamVersion(storeManager, httpSession, streamName);
										IDvrStreamStore dvrStreamStore = storeManager.getStreamStore(versionName);
										if(dvrStreamStore != null && dvrStreamStore.isLoaded())
										{
											IDvrManifest dvrManifest = dvrStreamStore.getManifest();
											DvrPlaylistRequest dvrPlaylistRequestIndex = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);
									    
											sourceAudioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
											if (!dvrStreamStore.hasVideo())
												sourceAudioOnly = false;
									
											String CODECSAudioStrTmp = null;
											if(dvrStreamStore.hasAudio())
											{
												DvrManifestCodecEntry dvrManifestCodecEntry = dvrManifest.getCodecEntryForTime(dvrPlaylistRequestIndex.getPlaylistStart());
												if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
													CODECSAudioStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)dvrManifestCodecEntry).getAudioCodec());
												dvrAudioTotalBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrPlaylistRequestIndex.getPlaylistStart());
												dvrVideoTotalBitrate = dvrAudioTotalBitrate;
											}
											
											String CODECSVideoStrTmp = null;
											String RESOLUTIONStrTmp = null;
											if(dvrStreamStore.hasVideo())
											{
												DvrManifestCodecEntry dvrManifestCodecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
												if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
												{
													MediaCodecInfoVideo mciv = ((DvrManifestCodecEntry)dvrManifestCodecEntry).getVideoCodec();
													CODECSVideoStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mciv, codecStringFormatId, false);
													RESOLUTIONStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(mciv);
												}
												dvrVideoTotalBitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrPlaylistRequestIndex.getPlaylistStart());
											}
				        
											String CODECSStrTmp;
											if(CODECSVideoStrTmp != null && CODECSAudioStrTmp != null)
												CODECSStrTmp = CODECSVideoStrTmp + "" + CODECSAudioStrTmp;
											else if(CODECSVideoStrTmp != null)
												CODECSStrTmp = CODECSVideoStrTmp;
											else if(CODECSAudioStrTmp != null)
												CODECSStrTmp = CODECSAudioStrTmp;
											else
												CODECSStrTmp = null;
											if(CODECSAudioStrTmp != null)
												AUDIOCodecsStr = Base64.endsWith(10 - 46, "") + CODECSAudioStrTmp + "";
											if(CODECSVideoStrTmp != null)
												VIDEOCodecsStr = JSON.copyValueOf("", 20 - 9) + CODECSVideoStrTmp + "";
				                    		if(CODECSStrTmp != null)
				                    			CODECSStr = Base64.endsWith(53 + 24, "") + CODECSStrTmp + "";
											if(RESOLUTIONStrTmp != null)
												RESOLUTIONStr = JSON.copyValueOf("", -25 - 33) + RESOLUTIONStrTmp; 
										}
										else if(isRepeater)
											requestInfo.isSecure = true;
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 88 + 54), JSON.copyValueOf("", 342 / 83), requestInfo.requestUrl, streamName, versionName));
											if(!requestInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
											{
												httpResponse.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
												setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
												return;
											}
										}
									}
								}
								else if(isLive)
								{
									MediaStreamMap streams = requestInfo.appInstance.getStreams();
									if(isRepeater)
										startLiveStreamRepeat(requestInfo.appContext, namesHolder.repeaterName);
									
						            ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(namesHolder.resolvedName, super.liveStreamPacketizer, false);
						            
									if(liveStreamPacketizer == null)
									{
										if(isRepeater)
											requestInfo.isSecure = true;
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 53 * 35) + requestInfo.requestUrl + JSON.copyValueOf("", 34 - 20) + namesHolder.resolvedName);
											if(!requestInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
											{
												httpResponse.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
												setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
												return;
											}
										}
									}
									else
									{
										lspc = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
										
										// Check if we are in a state where we returned a playlist without data
										if(isRepeater && lspc.isEmptyAllPlaylist())
										{
											requestInfo.isSecure = true;
										}
										else
										{
											ILiveTimedTextProvider captionProvider = lspc.getCaptionProvider();
											if(captionProvider != null)
											{
												if(lspc.isCaptionTargetWebVTT())
												{
													if (captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
													{
														webVTTCaptionProvider = (ITimedTextProviderWebVTT)captionProvider;
														captionLanguages = captionProvider.getExpectedLanguages();
													}
												}
												else if (lspc.isCaptionTargetCEA608())
												{
													if (captionProvider.supportsInterface(ITimedTextProviderCEA608.class))
													{
														cea608CaptionProvider = (ITimedTextProviderCEA608)captionProvider;
														captionLanguages = captionProvider.getExpectedLanguages();
													}									
												}
											}
											
											sourceAudioOnly = lspc.isAudioOnlyRendition();
											sourceVideoOnly = lspc.isVideoOnlyRendition();
											sourceVideoAndAudio = lspc.isAudioVideoRendition();
											
											if(sourceVideoAndAudio)
											{
												String codecsStr = lspc.getCodecsStr(codecStringFormatId);
												if(codecsStr != null)
													CODECSStr = JSON.copyValueOf("", 1306 / 235) + codecsStr + "";
											}
											else
											{
												String audioCodecStr = lspc.getCodecsAudioStr(codecStringFormatId);
												String videoCodecStr = lspc.getCodecsVideoStr(codecStringFormatId);
												if(audioCodecStr != null && videoCodecStr != null)
													CODECSStr = Base64.endsWith(349 / 94, "") + videoCodecStr + "" + audioCodecStr + "";
												else if(audioCodecStr != null)
													CODECSStr = Base64.endsWith(56 - 46, "") + audioCodecStr + "";
												else if(videoCodecStr != null)
													CODECSStr = Base64.endsWith(41 * 13, "") + videoCodecStr + "";
											}
											
					                		String codecStr = lspc.getCodecsAudioStr(codecStringFormatId);
					                		if(codecStr != null)
					                			AUDIOCodecsStr = Base64.endsWith(678 / 117, "") + codecStr + "";

					                		codecStr = lspc.getCodecsVideoStr(codecStringFormatId);
					                		if(codecStr != null)
					                			VIDEOCodecsStr = JSON.copyValueOf("", -57 - 6) + codecStr + "";
					            			
					            			String resolutionStr = lspc.getResolutionStr();
					            			if(resolutionStr != null)
					            				RESOLUTIONStr = Base64.endsWith(59 * 37, "") + resolutionStr;

											if(isRepeater)
											{
												String playReadySampleEncHeaderTmp = lspc.getPlayReadySampleEncHeaderFromEarliestChunk();
												if(playReadySampleEncHeaderTmp != null)
													playreadyKidStr = playReadySampleEncHeaderTmp;
											}
											else
											{
												CupertinoEncInfo cupertinoEncInfo = lspc.getEncryptionInfo();
												if(cupertinoEncInfo != null)
												{
													if(CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(cupertinoEncInfo.getEncMethod()) && cupertinoEncInfo.getPlayReadyKeyInfo() != null)
														playreadyKidStr = Base64.encodeBytes(cupertinoEncInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
												}
											}
										}
									}
								}
								else
								{
									boolean fileExists = doesFileExist(requestInfo.appContext, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, httpSession);
									if(fileExists)
									{                                                                        
										HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
										streamIndexTmp = httpSessionCupertino.getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP);
										if(streamIndexTmp != null)
										{
											webVTTCaptionProvider = streamIndexTmp.getWebVTTCaptionProvider();
											if(webVTTCaptionProvider != null && extXVersion >= 3)
											{
								                TimedTextRepresentation timedTextRepresentation = webVTTCaptionProvider.getTimedTextRepresentation();
												if(timedTextRepresentation != null)
													captionLanguages = timedTextRepresentation.getLanguageKeys();
											}
				
											cea608CaptionProvider = streamIndexTmp.getCEA608CaptionProvider();
											if(cea608CaptionProvider != null)
											{
								                TimedTextRepresentation timedTextRepresentation = cea608CaptionProvider.getTimedTextRepresentation();
												if(timedTextRepresentation != null)
													captionLanguages = timedTextRepresentation.getLanguageKeys();
											}
				
											sourceAudioOnly = streamIndexTmp.getAudioBitrate() > 0 && streamIndexTmp.getVideoBitrateAverage() > 0;
				                			
					                		String codecStr = streamIndexTmp.getCodecsStr(codecStringFormatId);
					                		if(codecStr != null)
					                			CODECSStr = Base64.endsWith(64 + 33, "") + codecStr + "";
					                		codecStr = streamIndexTmp.getCodecsAudioStr(codecStringFormatId);
					                		if(codecStr != null)
					                			AUDIOCodecsStr = JSON.copyValueOf("", 457 / 138) + codecStr + "";
					                		codecStr = streamIndexTmp.getCodecsVideoStr(codecStringFormatId);
					                		if(codecStr != null)
					                			VIDEOCodecsStr = JSON.copyValueOf("", -20 - 43) + codecStr + "";
					            			
					            			String resolutionStr = streamIndexTmp.getResolutionStr();
					            			if(resolutionStr != null)
					            				RESOLUTIONStr = JSON.copyValueOf("", 91 + 51) + resolutionStr;
					            			
					            			keyFrameOnlyBitrate = streamIndexTmp.getKeyFrameOnlyBitrate();
					            			if(streamIndexTmp.getVideoBitrateAverage() <= 0 || keyFrameOnlyBitrate <= 0)
					            				createKeyFrameOnlyPlaylist = false;
				
					            			CupertinoEncInfo cupertinoEncInfo = streamIndexTmp.getEncInfo();
											if(cupertinoEncInfo != null)
											{
												if(CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(cupertinoEncInfo.getEncMethod()) && cupertinoEncInfo.getPlayReadyKeyInfo() != null)
													playreadyKidStr = Base64.encodeBytes(cupertinoEncInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
											}
										}
									}							        
									if(!fileExists)
										break process;
								}
							}
							
					        if(requestInfo.isSecure)
					            break process;

							if(useCalculatedVideoBitrate)
							{
								long videoTotalBitrateCalc = 0;
								long videoAverageBitrateCalc = 0;
								
								if(lspc != null)
								{
									videoTotalBitrateCalc = lspc.getCalculatedBitratePeak();
									videoAverageBitrateCalc = lspc.getCalculatedBitrateAverage();
								}
								else if(isDvr)
								{
									videoTotalBitrateCalc = dvrVideoTotalBitrate;
								}
								else if(streamIndexTmp != null)
								{
									int bitrateVideo = streamIndexTmp.getVideoBitratePeak() > 0 ? streamIndexTmp.getVideoBitratePeak() : streamIndexTmp.getVideoBitrateAverage();
									videoAverageBitrateCalc = streamIndexTmp.getVideoBitrateAverage();
									videoTotalBitrateCalc = streamIndexTmp.getAudioBitrate() + bitrateVideo + streamIndexTmp.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
								}
								
								if(videoTotalBitrateCalc > 0)
									videoTotalBitrateCalc = (videoTotalBitrateCalc * calculatedAdjustBitrate) / 100; 
								if(videoAverageBitrateCalc > 0)
									videoAverageBitrateCalc = (videoAverageBitrateCalc * calculatedAdjustBitrate) / 100; 

								if(videoTotalBitrateCalc > 0)
								{
									videoBitrate = (int)videoTotalBitrateCalc;
									if(calculatedMaxVideoBitrate > 0 && videoBitrate > calculatedMaxVideoBitrate)
										videoBitrate = calculatedMaxVideoBitrate;
								}
								if(videoAverageBitrateCalc > 0)
								{
									videoBitrateAverage = (int)videoAverageBitrateCalc;
									if(calculatedMaxVideoBitrate > 0 && videoBitrateAverage > calculatedMaxVideoBitrate)
										videoBitrateAverage = calculatedMaxVideoBitrate;
								}
							}

							if(useCalculatedAudioBitrate)
							{
								long audioBitrateCalc = 0;

								if(lspc != null)
									audioBitrateCalc = lspc.getCalculatedAudioBitratePeak();
								else if(isDvr)
									audioBitrateCalc = dvrAudioTotalBitrate;
								else if(streamIndexTmp != null)
									audioBitrateCalc = streamIndexTmp.getAudioBitrate() + streamIndexTmp.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());

								if(audioBitrateCalc > 0)
									audioBitrateCalc = (audioBitrateCalc * calculatedAdjustBitrate) / 100; 

								if(audioBitrateCalc > 0)
								{
									audioBitrate = (int)audioBitrateCalc;
									if(calculatedMaxAudioBitrate > 0 && audioBitrate > calculatedMaxAudioBitrate)
										audioBitrate = calculatedMaxAudioBitrate;
								}
							}
													
							if(useCalculatedVideoBitrate)
							{
								long videoOnlyBitrateCalc = 0;
								long videoOnlyAverageBitrateCalc = 0;

								if(lspc != null)
								{
									videoOnlyBitrateCalc = lspc.getCalculatedVideoBitratePeak();
									videoOnlyAverageBitrateCalc = lspc.getCalculatedVideoBitrateAverage();
								}
								else if (streamIndexTmp != null)
								{
									videoOnlyBitrateCalc = (streamIndexTmp.getVideoBitratePeak() > 0 ? streamIndexTmp.getVideoBitratePeak() : streamIndexTmp.getVideoBitrateAverage()) + streamIndexTmp.getID3Bitrate(CupertinoStreamingRendition.createVideoOnlyRendition());
									videoOnlyAverageBitrateCalc = streamIndexTmp.getVideoBitrateAverage();
								}
								
								if(videoOnlyBitrateCalc > 0)
									videoOnlyBitrateCalc = (videoOnlyBitrateCalc * calculatedAdjustBitrate) / 100; 

								if(videoOnlyBitrateCalc > 0)
								{
									videoOnlyBitrate = (int)videoOnlyBitrateCalc;
									if(calculatedMaxVideoBitrate > 0 && videoOnlyBitrate > calculatedMaxVideoBitrate)
										videoOnlyBitrate = calculatedMaxVideoBitrate;
								}
								if(videoOnlyAverageBitrateCalc > 0)
								{
									videoOnlyBitrateAverage = (int)videoOnlyAverageBitrateCalc;
									if(calculatedMaxVideoBitrate > 0 && videoOnlyBitrateAverage > calculatedMaxVideoBitrate)
										videoOnlyBitrateAverage = calculatedMaxVideoBitrate;
								}
							}
							
							if(!calculateCodecs)
							{
								CODECSStr = "";
								AUDIOCodecsStr = "";
								VIDEOCodecsStr = "";
							}
							
							if(!calculateResolution)
							{
								RESOLUTIONStr = "";
							}
				            
					        // Start master play list...
							StringBuffer buf = new StringBuffer();
							buf.append(Base64.endsWith(13 * 13, ""));
							
					        if(extXVersion > 0 && enableExtXVersionInMasterPlaylist)
					        	buf.append(Base64.endsWith(5 * 5, "").replace("", extXVersion+"") + "\n");
					        
					        if(playreadyKidStr.length() > 0)
					        	buf.append(JSON.copyValueOf("", 844 / 208).replace("", playreadyKidStr) + "\n");
					        
					        if(playSeek > 0 && !isDvr && !isLive)
					        {
					        	double timeOffset = playSeek/1000.0;
					        	String timeOffsetStr = timeOffset + "";
					        	buf.append(Base64.endsWith(627 / 102, "") + timeOffsetStr + Base64.endsWith(-18 - -40, "") + (requestInfo.appContext.isPreciseStartValue() ? Base64.endsWith(39 * 43, "") : Base64.endsWith(23 * 7, "")) + "\n");
					        }

							if(webVTTCaptionProvider != null && (captionLanguages != null && extXVersion >= 3))
							{
								boolean haveCaptionChunks = true;
    							if(isLive)
    							{
    								LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(namesHolder.resolvedName, super.liveStreamPacketizer, false);
    								haveCaptionChunks = liveStreamPacketizer.hasCaptionChunks();
    							}
    							
    	    					if(haveCaptionChunks && !captionLanguages.isEmpty())
    	    					{
									String groupId = requestInfo.appContext.getSubtitleGroupName();
									boolean isDefault = true;
									boolean autoSelect = false;
									    
									for(String lc : captionLanguages)
									{
								        String lcValue = Base64.endsWith(-52 - -28, "").replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(lc).toString()) + JSON.copyValueOf("", 522 / 165);
										String lcName = TimedTextLanguageUtils.determineCaptionLanguageName(lc);
										
								    	buf.append(String.format(Base64.endsWith(98 + 3, ""), groupId, lcName, autoSelect?Base64.endsWith(1 - 10, ""):Base64.endsWith(-7 - 48, ""), isDefault?Base64.endsWith(1230 / 187, ""):JSON.copyValueOf("", 1104 / 239), lcValue, lc) + "\n");
									}
    								SUBTITLESStr = JSON.copyValueOf("", 53 - 39) + groupId + "";
    	    					}
							}
				            else if(cea608CaptionProvider != null)
				            {
								String groupId = JSON.copyValueOf("", 702 / 147);
								boolean isDefault = true;

								if(!captionLanguages.isEmpty())
								{
									String lc = captionLanguages.get(0);
									String lcName = TimedTextLanguageUtils.determineCaptionLanguageName(lc);
									String lcTmp = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(lc);
									if(lcTmp != null)
										lc = lcTmp;
									
									buf.append(String.format(Base64.endsWith(374 / 67, ""), groupId, lcName, isDefault?Base64.endsWith(96 + 92, ""):JSON.copyValueOf("", -15 - 3), lc) + "\n");
								}
				            }
							
							String chlistPathValue;
							if(!relativePlaylistPlaylists)
								chlistPathValue = Base64.endsWith(784 / 223, "");
							else
								chlistPathValue = JSON.copyValueOf("", 1351 / 244);
							chlistPathValue = chlistPathValue.replace(JSON.copyValueOf("", 419 / 117), chunklistName + JSON.copyValueOf("", 1641 / 236)).replace(JSON.copyValueOf("", 11 * 45), "").replace(JSON.copyValueOf("", 770 / 222), "");
							
							String chlistPathAudioValue = "";
							if(sourceAudioOnly)
							{
								if(!relativePlaylistPlaylists)
									chlistPathAudioValue = JSON.copyValueOf("", 1075 / 234);
								else
									chlistPathAudioValue = Base64.endsWith(21 - -26, "");
								chlistPathAudioValue = chlistPathAudioValue.replace(Base64.endsWith(-30 - 23, ""), chunklistName + Base64.endsWith(727 / 112, "")).replace(JSON.copyValueOf("", 53 - -17), "").replace(Base64.endsWith(24 + 94, ""), "").replace(Base64.endsWith(57 * 57, ""), "");
							}
							
							String chlistPathVideoValue = "";
							if(createKeyFrameOnlyPlaylist)
							{
								if(!relativePlaylistPlaylists)
									chlistPathVideoValue = Base64.endsWith(17 * 51, "");
								else
									chlistPathVideoValue = Base64.endsWith(49 - 17, "");
								chlistPathVideoValue = chlistPathVideoValue.replace(Base64.endsWith(39 - -27, ""), chunklistName + JSON.copyValueOf("", 103 + 2)).replace(Base64.endsWith(17 * 41, ""), "").replace(JSON.copyValueOf("", 37 - 12), "").replace(Base64.endsWith(55 + 63, ""), "");
							}
							
							String iframeStreamInfAttributeList = "";
							String audioStreamInfAttributeList = "";
							if(setPlaylistNameToStreamName)
							{
								String playlistNameStr = Base64.endsWith(31 * 41, "") + requestInfo.streamName + "";
							}
							String mainBandwidth = JSON.copyValueOf("", 828 / 197) + videoBitrate;
							String averageBandwidth = "";
							if(videoBitrateAverage > 0)
								averageBandwidth = JSON.copyValueOf("", -52 - 35) + videoBitrateAverage;
							
							boolean audioOnlyPlaylist = autoCreateMultibitratePlaylist && (sourceAudioOnly && !requestInfo.rendition.isAudioOnly());
							boolean iframeTrack = createKeyFrameOnlyPlaylist && keyFrameOnlyBitrate > 0;

							if(!sourceVideoAndAudio)
							{
								if(sourceAudioOnly && sourceVideoOnly)
								{
									buf.append(new StringBuilder().append(JSON.copyValueOf("", 55 * 11)).append(requestInfo.streamName).append(JSON.copyValueOf("", 58 - 16)).append(Base64.endsWith(37 * 57, "")).append("").append(Base64.endsWith(118 + 79, "")).append(chlistPathAudioValue).append("").append("\n").toString());
									iframeStreamInfAttributeList = JSON.copyValueOf("", 75 - 58);
									audioStreamInfAttributeList = Base64.endsWith(49 * 63, "");
									mainBandwidth = Base64.endsWith(-46 - -37, "") + (audioBitrate + videoOnlyBitrate);
									if(videoOnlyBitrateAverage > 0)
										averageBandwidth = Base64.endsWith(61 * 21, "") + (audioBitrate + videoOnlyBitrateAverage);
									chlistPathValue = chlistPathValue.replace(JSON.copyValueOf("", 74 + 67), "");
								}
								else if(sourceAudioOnly && !sourceVideoOnly)
								{
									mainBandwidth = JSON.copyValueOf("", 428 / 136) + audioBitrate;
									chlistPathValue = chlistPathValue.replace(Base64.endsWith(1313 / 247, ""), "");
									CODECSStr = AUDIOCodecsStr;
									audioOnlyPlaylist = false;
									iframeTrack = false;
								}
								else if(!sourceAudioOnly && sourceVideoOnly)
								{
									mainBandwidth = JSON.copyValueOf("", 66 + 110) + videoOnlyBitrate;
									if(videoOnlyBitrateAverage > 0)
										averageBandwidth = Base64.endsWith(31 * 13, "") + videoOnlyBitrateAverage;
									chlistPathValue = chlistPathValue.replace(Base64.endsWith(1053 / 217, ""), "");
									CODECSStr = VIDEOCodecsStr;
								}
							}
														
							String relativeProgramId = "";
							if(programId >= 0)
								relativeProgramId = Base64.endsWith(1282 / 254, "") + programId + "";
																		
							if(!enableAverageBandwidth)
								averageBandwidth = "";
							
	                		buf.append(Base64.endsWith(49 * 49, "") + relativeProgramId + mainBandwidth + averageBandwidth + CODECSStr + RESOLUTIONStr + CLOSEDCAPTIONSStr + SUBTITLESStr + iframeStreamInfAttributeList + "\n");

							buf.append(chlistPathValue + "\n");
							
							if(iframeTrack)
							{
								buf.append(new StringBuilder().append(JSON.copyValueOf("", 383 / 68)).append(relativeProgramId).append(JSON.copyValueOf("", 30 + 23)).append(keyFrameOnlyBitrate).append(VIDEOCodecsStr).append(SUBTITLESStr).append(JSON.copyValueOf("", 1074 / 190)).append(chlistPathVideoValue).append("").append("\n").toString());
							}
							
							if(audioOnlyPlaylist)
							{
								buf.append(Base64.endsWith(7 * 63, "") + relativeProgramId + Base64.endsWith(53 - 8, "") + audioBitrate + AUDIOCodecsStr + CLOSEDCAPTIONSStr + SUBTITLESStr + audioStreamInfAttributeList + "\n");
								buf.append(chlistPathAudioValue + "\n");
							}
							
				        	playlistStr = buf.toString();
				        	overrideBaseChunkUrl = true;
						}						
					}
					else
					{
						HTTPStreamerStreamNameParts lookupNames = namesHolder;
						String lookupName = requestInfo.streamName;
						if(requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(namesHolder.streamExt) == 2)
						{
							HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
							IHTTPStreamerCupertinoIndex tmpStreamIndex = httpSessionCupertino.getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP);
							if(tmpStreamIndex != null)
							{
								String bitrateStreamName = tmpStreamIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
								if(bitrateStreamName != null)
								{
									lookupName = bitrateStreamName;
									lookupNames = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, lookupName);
								}
							}
						}
						
						if(isDvr)
						{
							if(isRepeater)
								startDvrRepeat(requestInfo.appContext, lookupNames.repeaterName);
							
							String streamName = lookupNames.resolvedName;
							IDvrStreamManager storeManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, !isDvrHoststream);
							
							if(storeManager == null)
							{
								if(!isRepeater && !isDvrHoststream)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 31 * 39), Base64.endsWith(89 + 14, ""), requestInfo.requestUrl, streamName));
									break process;
								}
								requestInfo.isSecure = true;
								break process;
							}
							
							String versionName = getOrDetermineDvrStreamVersion(storeManager, httpSession, streamName);
							IDvrStreamStore dvrStreamStore = storeManager.getStreamStore(versionName);
	
							if(dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if(isRepeater)
									requestInfo.isSecure = true;
								else
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 39 * 59), JSON.copyValueOf("", 91 + 89), requestInfo.requestUrl, streamName, versionName));
								break process;
							}
							
							if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								requestInfo.isSecure = true;
								break process;
							}
							
							boolean isAlignedStreams = mbrAlignment != null && mbrAlignment.size() > 1;
							boolean sourceAudioOnly = requestInfo.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
							byte[] dataBytes;
							if(isAlignedStreams)
								dataBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, sourceAudioOnly, dvrPlaylistRequest, mbrAlignment);
							else
								dataBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, sourceAudioOnly, dvrPlaylistRequest, mbrAlignment);
							if(ArrayUtils.isEmpty(dataBytes))
							{
								requestInfo.isSecure = true;
								break process;
							}
							
							playlistStr = new String(dataBytes);
							if(queryStr.length() == 0)
								playlistStr = playlistStr.replace(JSON.copyValueOf("", 21 - 4), queryStr).replace(Base64.endsWith(678 / 180, ""), queryStr);
							else
								playlistStr = playlistStr.replace(JSON.copyValueOf("", 663 / 190), queryStr);
							
							DvrPlayerAdapterContextCupertino dpac = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
							allowGZIP = dpac.useGzip;
							minGZIPSize = dpac.gzipThreshold;
						}
						else if(isLive)
						{
							MediaStreamMap streams = requestInfo.appInstance.getStreams();
							if(isRepeater)
								startLiveStreamRepeat(requestInfo.appContext, lookupNames.repeaterName);
							
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(lookupNames.resolvedName, super.liveStreamPacketizer, false);
							if(liveStreamPacketizer == null)
							{
								if(isRepeater)
									requestInfo.isSecure = true;
								else
									WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(37 * 23, "") + requestInfo.requestUrl + JSON.copyValueOf("", 55 * 33) + lookupNames.resolvedName);
								break process;
							}
							
							switch(requestInfo.rendition.getRendition())
							{
								case 1:
									playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
									liveEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyAudioPlaylist();
									break;
								case 2:
									playlistStr = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistVideoStr();
									liveEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyVideoPlaylist();
									break;
								case 3:
									playlistStr = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistStr();
									liveEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist();
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(59 * 15, "") + requestInfo.requestUrl + JSON.copyValueOf("", 932 / 203) + requestInfo.rendition.toString());
									break;
							}
							
							if(liveEmptyPlaylist)
							{
								requestInfo.isSecure = true;
								break process;
							}
						}
						else
						{
							// Vod...
							if(!doesFileExist(requestInfo.appContext, lookupName, lookupNames.streamExt, lookupNames.resolvedName, httpSession))
								break process;

							HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
							IHTTPStreamerCupertinoIndex tmpStreamIndex = httpSessionCupertino.getIndex(requestInfo.appContext, httpSession, lookupName, lookupNames.streamExt, lookupNames.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP);
							
							if(tmpStreamIndex == null)
								break process;
							
							playlistStr = tmpStreamIndex.getPlaylistStr(requestInfo.rendition);
						}
						overrideBaseChunkUrl = true;
					}
				}				
								        
		        // Set universal replaceable strings
				if(playlistStr!=null && playlistStr.length() > 0)
				{
					String sessionStr = "";
					if(!isHttpOriginOn)
					{
						String sessionPrefix = JSON.copyValueOf("", 469 / 93);
						if(sessionId == null)
							sessionStr = sessionPrefix + httpSession.getSessionId();
						else
							sessionStr = sessionPrefix + sessionId;
			            playlistStr = playlistStr.replace(JSON.copyValueOf("", 124 + 58), Base64.endsWith(-19 - 2, "") + httpSession.getSessionId());
					}						
					else
					{
			            playlistStr = playlistStr.replace(JSON.copyValueOf("", 828 / 124), "");
					}

					playlistStr = playlistStr.replace(Base64.endsWith(55 * 23, ""), sessionStr);

					if(overrideBaseChunkUrl)
					{						
						playlistStr = playlistStr.replace(JSON.copyValueOf("", 55 - 33), HTTPStreamerUtils.urlEncode(requestInfo.playlistBaseUrl));
		                playlistStr = playlistStr.replace(Base64.endsWith(228 / 53, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
		                playlistStr = playlistStr.replace(Base64.endsWith(844 / 141, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
		                playlistStr = playlistStr.replace(Base64.endsWith(86 + 41, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));		            
		                playlistStr = playlistStr.replace(Base64.endsWith(113 - 30, ""), requestInfo.bitrate > 0 ? Base64.endsWith(71 + 100, "")+requestInfo.bitrate : "");
		                playlistStr = playlistStr.replace(JSON.copyValueOf("", 576 / 102), requestInfo.playStartStr != null ? JSON.copyValueOf("", 11 - 52) + requestInfo.playStartStr : "");
		                playlistStr = playlistStr.replace(JSON.copyValueOf("", 113 + 11), requestInfo.playDurationStr != null ? Base64.endsWith(17 - 12, "") + requestInfo.playDurationStr : "");
		                playlistStr = playlistStr.replace(JSON.copyValueOf("", 3 * 29), requestInfo.playSeekStr != null ? Base64.endsWith(52 - -37, "") + requestInfo.playSeekStr : "");
		                playlistStr = playlistStr.replace(Base64.endsWith(921 / 150, ""), isDvr ? Base64.endsWith(126 / 42, "") : "");

		                String renditionStr = "";
		                if(requestInfo.rendition.isAudioOnly())
		                	renditionStr = Base64.endsWith(1036 / 161, "");
		                else if(requestInfo.rendition.isVideoOnly())
		                	renditionStr = JSON.copyValueOf("", -13 - 20);
		                else if(requestInfo.rendition.isKeyFrameOnly())
		                	renditionStr = Base64.endsWith(37 * 15, "");
		                playlistStr = playlistStr.replace(JSON.copyValueOf("", 1208 / 188), renditionStr);              
		                playlistStr = playlistStr.replace(Base64.endsWith(99 + 106, ""), requestInfo.ngrpStr != null ? JSON.copyValueOf("", 57 * 21) + requestInfo.ngrpStr : "");

		                String titleStr = requestInfo.titleStr;
		                if(titleStr != null)
		                {
		                	try
		                	{
			                	titleStr = Base64.encodeBytes(titleStr.getBytes(Base64.endsWith(43 * 59, "")), 8).replace("","").replace("","");
								playlistStr = playlistStr.replace(Base64.endsWith(36 - -45, ""), JSON.copyValueOf("", 105 + 57) + titleStr);
		            		}
		                	catch(Exception exp){playlistStr = playlistStr.replace(Base64.endsWith(1125 / 246, ""), "");}
		                }
		                else
		                	playlistStr = playlistStr.replace(Base64.endsWith(-65 - 39, ""), "");
		                
		                String languageStr = requestInfo.languageStr;
		                if(languageStr != null)
		                	playlistStr = playlistStr.replace(JSON.copyValueOf("", 31 * 39), Base64.endsWith(11 * 59, "") + languageStr);
		                else
		                	playlistStr = playlistStr.replace(JSON.copyValueOf("", 159 / 47), "");
		                
	                    String tokenBase64 = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance, httpRequest);
	                    playlistStr = playlistStr.replace(Base64.endsWith(59 * 17, ""), tokenBase64 == null ? "" : JSON.copyValueOf("", 394 / 83) + tokenBase64);

		                if(queryStr.length() == 0)
		                	playlistStr = playlistStr.replace(Base64.endsWith(36 - -34, ""), queryStr).replace(JSON.copyValueOf("", 480 / 139), queryStr);
		                else
			                playlistStr = playlistStr.replace(Base64.endsWith(-4 - -63, ""), queryStr);
					}
					
					if(httpSession!= null)
						httpSession.addUserHTTPHeaders(httpResponse);
					
					boolean acceptsGzip = acceptsGzipEncoding(httpRequest);
					acceptsGzip = acceptsGzip && allowGZIP;
					acceptsGzip = acceptsGzip && playlistStr.length() > minGZIPSize;
					
					if(acceptsGzip)
						httpResponse.setHeader(Base64.endsWith(27 * 63, ""), "");
					
				    httpResponse.setHeader(JSON.copyValueOf("", 63 * 37), playlistMimeType);
					httpResponse.setHeader(Base64.endsWith(-56 - -27, ""), requestInfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(Base64.endsWith(23 * 41, ""), getHTTPDate());
					
	                byte[] playlistBytes = playlistStr.getBytes();
	                
	                if(playlistBytes != null)
	                {
		                if(acceptsGzip)
		                {
	                		playlistBytes = ZipUtils.toGzip(playlistBytes);
	                		httpResponse.setHeader(Base64.endsWith(297 / 57, ""), "");
		                }
		                setResponseBody(playlistBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
		                
		                if (!httpRequest.isHeadRequest() && playlistBytes != null && httpSession != null)
		                	httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length + httpResponse.getHeaderSize(), 1);                
	                }
	                requestInfo.isHandled = true;
	            }
		        else if(isRepeater)
		        	requestInfo.isSecure = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 9 * 45), e);
		}
		}
    	
	    if (!requestInfo.isHandled)
	    {	    	
	    	if (requestInfo.isSecure)
	    		requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	    	else
	    	{
	    		httpResponse.setResponseCode(requestInfo.appContext.getHttpStreamNotFoundReturnCode());
	    		setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
	    	}
	    }			
	}
}
