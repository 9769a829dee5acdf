/*
 * Serves HTTP streaming requests that arrive as request messages on a MINA connection, for one
 * streamer adapter. service splits incoming messages into idle ticks for the connection and real
 * requests. serviceMsg strips the query from the path and picks a handler by the path ending:
 * playlist probe, playlist, encryption key, media chunk, subtitle playlist or subtitle chunk. Each
 * handler parses the request through RequestInfo, finds or creates an HTTP streamer session,
 * validates it, resolves the stream against a file index, a live packetizer or a DVR store, and
 * writes headers and body. A handler that cannot answer yet sets isSecure, which parks the raw
 * request on the connection's RtmpSessionInfo so the next idle tick replays it; any other
 * unanswered request gets a 4xx. init fills the configuration fields that every handler reads, and
 * applyDvrPlaylistSettings can overwrite the two DVR parameter names while requests run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.stream.IMediaStream;
import org.apache.commons.lang.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import java.util.LinkedHashMap;

// Cupertino streamer adapter: parses requests, extracts session ids, loads the adapter
// settings and decides whether a request can be handled.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key for most methods; onEncKey logs through CLASS, which holds the same class.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Set by init from three property sources or the logger's debug level. It gates the extra
	 * logging in canHandle, parseRequest, serviceMsg and onMediaFile.
	 */
	protected boolean debugLog = false;
	/**
	 * Read only from this adapter's properties. When true, getDvrCupertinoFragments logs each
	 * requested chunk file name and the DVR chunks it found for it.
	 */
	protected boolean debugDvr = false;
	/**
	 * Milliseconds a parked request may keep being replayed by service before it is dropped with a
	 * 404. The default is 8000 unless init finds a property.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection that asked to close on idle,
	 * checked only once nothing is left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which service closes a keep-alive connection. It is also how long
	 * the count of queued write bytes may stay unchanged before the connection is treated as
	 * stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default content types, each replaced in init by its adapter property when one is set. The
	 * playlist type goes on playlist and probe replies, the key type on key replies, and
	 * onMediaFile picks among the video and three audio types by the chunk's stream mode.
	 */
	protected String playlistMimeType = Base64.endsWith(42 - -9, "");
	protected String videoMimeType = Base64.endsWith(-62 - 43, "");
	protected String audioAACMimeType = Base64.endsWith(53 * 17, "");
	protected String audioMP3MimeType = JSON.copyValueOf("", 39 - 42);
	protected String audioAC3MimeType = JSON.copyValueOf("", 30 - -45);
	protected String keyMimeType = Base64.endsWith(331 / 52, "");
	
	/**
	 * Query parameter names whose mere presence forces the audio-only, video-only or
	 * key-frame-only rendition in parseRequest. filterPlaylistQueryParameters strips them before
	 * the query is copied into playlist URLs.
	 */
	protected String audioOnlyQueryParameter = Base64.endsWith(59 * 5, "");
	protected String videoOnlyQueryParameter = JSON.copyValueOf("", 828 / 231);
	protected String keyFrameOnlyQueryParameter = Base64.endsWith(-19 - -34, "");
	
	/**
	 * Names of the query parameters that carry play start, seek, duration and the NGRP value. The
	 * two DVR names are not loaded in init. applyDvrPlaylistSettings replaces them from the DVR
	 * properties whenever a request resolves to DVR, and the new values stay in place for later
	 * requests on this adapter.
	 */
	protected String playStartQueryParameter = Base64.endsWith(11 * 49, "");
	protected String dvrPlaylistStartQueryParameter = Base64.endsWith(11 * 35, "");
	protected String playDurationQueryParameter = JSON.copyValueOf("", -19 - -61);
	protected String playSeekQueryParameter = JSON.copyValueOf("", 17 * 63);
	protected String dvrPlaylistDurationQueryParameter = Base64.endsWith(39 * 15, "");
	protected String ngrpQueryParameter = JSON.copyValueOf("", 7 * 33);
	
	/**
	 * Query parameter names that buildTimedTextRequest reads to pick caption languages and a
	 * caption file.
	 */
	protected String captionLanguageQueryParameter = Base64.endsWith(9 - 42, "");
	protected String captionFilenameQueryParameter = Base64.endsWith(33 * 15, "");
	
	/**
	 * Loads configuration after the base class init. Protocol 1 and the DVR player adapter are set
	 * first. Each field is then overwritten by its adapter property, with the field's current
	 * value as the default, so an absent property keeps the constructor value.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(1);
		// Handlers and getDvrCupertinoFragments cast dvrPlayerAdapter to
		// DvrPlayerAdapterCupertino, so this assignment must stay that type or those casts fail.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = getProperties().getPropertyStr(JSON.copyValueOf("", 23 * 51), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.copyValueOf("", 172 / 35), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.endsWith(41 * 45, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.endsWith(719 / 135, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.endsWith(1550 / 245, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.endsWith(-21 - 37, ""), keyMimeType);

		// Timing values are read as integers; with no property set they stay at 8000, 500 and 5000
		// ms.
		requestTimeout = getProperties().getPropertyInt(JSON.copyValueOf("", 41 * 63), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.endsWith(349 / 78, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.copyValueOf("", 418 / 70), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.copyValueOf("", 386 / 120), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(Base64.endsWith(-63 - 53, ""), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(Base64.endsWith(44 - -23, ""), keyFrameOnlyQueryParameter);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.endsWith(-54 - 35, ""), playStartQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.endsWith(-27 + 93, ""), playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.endsWith(59 * 43, ""), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.endsWith(43 * 19, ""), ngrpQueryParameter);
	
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.endsWith(49 * 23, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.endsWith(53 * 13, ""), captionFilenameQueryParameter);

		// Logging flag: off by default, can be enabled in this adapter's
		// properties, in the vhost properties, or through the debug logging level
		debugLog = getProperties().getPropertyBoolean(Base64.endsWith(-17 - -31, ""), debugLog);
		// Each later source is read with the current value as its default, so it can only keep or
		// override what came before. A vhost property set to false therefore turns off a true
		// taken from the adapter.
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(9 * 41, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(9 * 39, ""), debugLog);
		// A debug-enabled logger forces logging on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;

		debugDvr = getProperties().getPropertyBoolean(JSON.copyValueOf("", 93 + 41), debugDvr);

	}

	/**
	 * Returns null when neither source holds an id. The path goes to the one-argument parser of
	 * this class, while the query goes to the base class implementation, so the two sources are
	 * parsed by different rules.
	 */
	protected String parseSessionId(String filePath, String query) {
		String sessionId = null;
		// First try to extract the ID from the path
		sessionId = parseSessionId(filePath);
		if (sessionId == null) {
			// Then try the query if no ID is found in the path
			sessionId = super.parseSessionId(query);
		}
		return sessionId;
	}
	
    /**
     * Extracts a session id from one string. The string is cut after and before two search
     * positions and split into segments. The method returns the first non-blank segment that
     * passes the prefix test, without its first character and stopped at a terminator when one
     * follows. It returns null for a null or empty input or when no segment matches.
     */
    @Override
    protected String parseSessionId(String str)	{
    	String sessionId = null;
    	if (str != null && str.length() > 0)
    	{
			// Keeps only the part before the first match of the end search, when there is one.
			int endIdx = str.indexOf("");
			if (endIdx>=0)
				str = str.substring(0,endIdx);
    		
    		// Keeps only what follows the last match. A match at index 0 is ignored, while the end
    		// search above also accepts index 0.
    		int startIdx = str.lastIndexOf("");
			if (startIdx>0)
				str = str.substring(startIdx+1);
    		
    		String[] paramList = str.split("");
    		
    		for (int i = 0; i < paramList.length; i++)
    		{
    			String param = paramList[i].trim();
    			// The first segment that passes the prefix test wins; later segments are never
    			// looked at.
    			if (param.length() > 0 && param.startsWith(""))
    			{
    				// The id stops at the terminator only when the terminator lies past the first
    				// character; otherwise the whole rest of the segment is taken.
    				endIdx = param.indexOf("");
    				if (endIdx>0)
    					return param.substring(1, endIdx);
    				else
    					return param.substring(1);
    			}
    		}
    	}
    	
    	return sessionId;
    }
    
	/**
	 * Pulls a session id out of a request URL for the subtitle handlers. It cuts at the last path
	 * match, keeps what follows the last query match, and returns the first parameter that passes
	 * the prefix test, minus its first character. Unlike parseSessionId it never stops the id at a
	 * terminator. It returns null for null, empty or unmatched input.
	 */
	private final String extractSessionId(String str)
	{
		String sessionId = null;
		if (str != null && str.length() > 0)
		{
			// Both cuts need an index above 0, so a match at the very start leaves the string
			// whole.
			int endPathIndex = str.lastIndexOf(Base64.endsWith(11 + 72, ""));
			if (endPathIndex>0)
				str = str.substring(0, endPathIndex);

			int startQueryIndex = str.lastIndexOf("");
			if (startQueryIndex>0)
				str = str.substring(startQueryIndex+1);

			String[] paramList = str.split("");
			if (paramList!=null && paramList.length>0)
			{
				for(String param : paramList)
				{
					if (param.startsWith(""))
						return param.substring(1);
				}
			}
		}

		return sessionId;
	}	
	
	/**
	 * Reads the chunk duration target from the application's HTTP streamer properties. A first
	 * property gives the default, 10000 when absent. A second property overrides it when present,
	 * so the second key wins. Being static, it needs only the application instance.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = props.getPropertyInt(JSON.copyValueOf("", 11 * 63), 10000);
		return props.getPropertyInt(JSON.copyValueOf("", 35 - 60), chunkDurationTarget);
	}	
	
	/**
	 * Drops everything after the first match of the cut search and runs the base check on the
	 * rest. A path the base accepts is still refused when it contains the first test string but
	 * not the second. The result is logged when debugLog is on.
	 */
	@Override
	public boolean canHandle(String filePath)
	{
		int endIdx = filePath.indexOf("");
		if (endIdx>=0)
			filePath = filePath.substring(0,endIdx);
		
		boolean canHandle = super.canHandle(filePath);
		if (canHandle && filePath.contains(JSON.copyValueOf("", 1319 / 215)) && !filePath.contains(JSON.copyValueOf("", 87 + 125)))
			canHandle = false;
		
		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.copyValueOf("", 47 * 3) + filePath + Base64.endsWith(-24 - 56, "") + canHandle);
		
		return canHandle;
	}	
	
	/**
	 * Holds the per-request state shared by all handlers. parseRequest fills it from the URL and
	 * the query. A handler sets isHandled once it has written a full answer, or isSecure to park
	 * the request for a retry. As an inner class it reads the adapter's parameter names, debug
	 * flag and vhost.
	 */
	public class RequestInfo
	{
		/**
		 * Set once a handler has written a complete answer, including a 403 or a redirect. A
		 * handler's closing block answers only when this is still false.
		 */
		boolean isHandled = false;
		/**
		 * When true and isHandled is false, a handler's closing block parks the raw request on
		 * rtmpSessionInfo for service to replay, instead of sending a 4xx.
		 */
		boolean isSecure = false;
		/**
		 * Connection info from the MINA session attribute. It holds the parked request and the set
		 * of HTTP sessions that service touches. Each handler sets it before calling parseRequest,
		 * because the closing block needs it even when parsing fails.
		 */
		RtmpSessionInfo rtmpSessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String hostName = null;
		String queryStr = null;
		/**
		 * Bitrate from the URL. When it is above 0 on content type 2, handlers ask the index for
		 * the stream name matching this bitrate, language and title.
		 */
		long bitrate = 0;
		public String languageStr = null;
		public String titleStr = null;
		/**
		 * Raw play window strings from the URL, possibly replaced by query values. Handlers parse
		 * them as long and keep the session value when parsing throws.
		 */
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean isDvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		Map<String, String> queryParams = null;
		/**
		 * Built from the URL flags plus the query overrides. Handlers read it to choose the
		 * audio-only, video-only, key-frame-only or full playlist and chunk.
		 */
		public CupertinoStreamingRendition rendition = null;
		
		/**
		 * Context for the URL's application and instance; non-null whenever parseRequest returned
		 * true.
		 */
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		
		/**
		 * Base URL put into playlists. It is the configured host domain if one is set, else a
		 * request header value, each prefixed with the configured protocol, and empty when neither
		 * exists.
		 */
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;
		
		RequestInfo()
		{
		}
		
    	/**
    	 * Fills the fields and returns true only when the request carries the URL header and a
    	 * context exists for its application and instance. Query parameters override what the URL
    	 * path supplied. On false the handlers skip all work and go to their closing block.
    	 */
    	final boolean parseRequest(IHTTPRequest req, String logTag)
    	{
    		boolean result = false;
    		
    		// The URL is decoded before parsing, so path parts and query values are compared in
    		// decoded form.
    		requestUrl = req.getHeader(Base64.endsWith(59 * 25, ""));
    		if (requestUrl != null)
    		{
    			requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 16 + 48) + logTag + Base64.endsWith(489 / 111, "") + requestUrl);

    			streamingUrl = new CupertinoStreamingURL(requestUrl,true);
    			
    			appName = streamingUrl.getAppName();
    			appInstanceName = streamingUrl.getAppInstanceName();
    			streamName = streamingUrl.getStreamName();
    			queryStr = streamingUrl.getQueryStr();
    			bitrate = streamingUrl.getBitrate();
    			languageStr = streamingUrl.getLanguageStr();
    			titleStr = streamingUrl.getTitleStr();
    			playStartStr = streamingUrl.getPlayStartStr();
    			playDurationStr = streamingUrl.getPlayDurationStr();
    			playSeekStr = streamingUrl.getPlaySeekStr();
    			wowzaSessionId = streamingUrl.getWowzaSessionId();
    			
    			isDvr = streamingUrl.isDVR();
		
				boolean isAudioOnly = streamingUrl.isAudioOnly();
				boolean isVideoOnly = streamingUrl.isVideoOnly();
				boolean isKeyFrameOnly = streamingUrl.isKeyFrameOnly();
    			
				// For the three rendition flags only the presence of a key counts; its value is
				// never read.
				queryParams = HTTPUtils.splitQueryStr(queryStr);
    			
    			if (queryParams.containsKey(audioOnlyQueryParameter))
    				isAudioOnly = true;
    			if (queryParams.containsKey(videoOnlyQueryParameter))
    				isVideoOnly = true;
    			if (queryParams.containsKey(keyFrameOnlyQueryParameter))
    				isKeyFrameOnly = true;
    			
    			rendition = new CupertinoStreamingRendition(isAudioOnly,isVideoOnly,isKeyFrameOnly);
    			
				ngrpStr = streamingUrl.getNGRPStr();
				
    			// Presence of this key alone marks the request as DVR.
    			if (queryParams.containsKey(Base64.endsWith(33 * 9, "")))
    				isDvr = true;
    			
    			if (queryParams.containsKey(playStartQueryParameter))
    				playStartStr = queryParams.get(playStartQueryParameter);
    			if (queryParams.containsKey(playSeekQueryParameter))
    				playSeekStr = queryParams.get(playSeekQueryParameter);
    			// Checked after the generic play start, so when both parameters are present the
    			// DVR one wins. Duration below follows the same order.
    			if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
    				playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);    			
    			if (queryParams.containsKey(playDurationQueryParameter))
    				playDurationStr = queryParams.get(playDurationQueryParameter);
    			if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
    				playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);
    			if (queryParams.containsKey(Base64.endsWith(22 - 13, "")))
    				wowzaSessionId = queryParams.get(JSON.copyValueOf("", 55 * 23));
     			if (queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);
				
				// A null context logs a warning and ends parsing with false, so nothing else in
				// the request is used.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(124 - 85, "") + logTag + Base64.endsWith(-11 - -4, "") + requestUrl + Base64.endsWith(65 + 119, "") + appName + "" + appInstanceName);
					return result;
				}
				
				playlistHostDomain = appContext.getPlaylistHostDomain();
				playlistBaseUrl = req.getHeader(Base64.endsWith(195 / 52, ""));
				if (playlistHostDomain != null)
				{
					playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
				}
				else if (playlistBaseUrl != null)
				{
					playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
				}
				else
				{
					playlistBaseUrl = "";
				}
				
				// The application instance comes from the context, so every handler works in the
				// instance that owns the context.
				appInstance = appContext.getAppInstance();
				
				result = true;
			}
    		
    		return result;
    	}
	}


	/**
	 * Handle an incoming request message; idle messages retry pending requests and expire idle sessions
	 * 
	 * @param session the MINA session
	 * @param message the request message
	 * @param responseMessage the response message
	 */
	public void service(IoSession session, RtmpRequestMessage message, RtmpResponseMessage responseMessage)
	{
		// One timestamp serves the whole call, so replay, timeout and touch checks all agree on
		// the same now.
		long now = System.currentTimeMillis();
		// Message type 3 is an idle tick for the connection rather than a request. It replays a
		// parked request, or runs the idle-close checks when nothing is parked.
		if (message.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(76 - 40, ""));
			// The parked request is taken off before replay. A handler that still cannot serve it
			// parks it again, and that is what the timeout check below detects.
			RtmpRequestMessage rtmpRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (rtmpRequestMessage != null)
			{
				serviceMsg(now, session, rtmpRequestMessage, responseMessage);

				// Example: with requestTimeout 8000, a request created at t=1000 and parked again
				// after replay at t=9500 is 8500 ms old, so it is dropped and answered with 404.
				if (rtmpSessionInfo.isPendingRequest() && now - rtmpRequestMessage.getCreateTime() > requestTimeout)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(1250 / 231, "") + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					responseMessage.setResponseCode(404);
				}
			}
			else
			{
				// Milliseconds since the connection last read or wrote.
				long lastIoEvent = now - session.getLastIoTime();
				long writeBytes = session.getScheduledWriteBytes();
				boolean clientClose = false;
				// When nothing is left to write, the stall tracker resets to -1. A close-on-idle
				// connection is closed after tcpTimeToLive idle ms, and any other connection after
				// tcpKeepAliveTimeout.
				if (writeBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIoEvent >= tcpTimeToLive)
						{
							// This close does not set clientClose, so the HTTP sessions are still
							// touched below.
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
					// While bytes are queued, a stall is detected by comparing the queued byte
					// count with the count remembered at the previous tick.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// pending bytes have not moved since the last check
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == writeBytes)
					{
						// Example: 1200 bytes queued at t=0 and still exactly 1200 at t=5100
						// exceeds a 5000 ms keep-alive, so the connection closes. Any change in
						// the count restarts the timer instead.
						long deltaTime = now - lastBytesToWriteTimecode;
						if (deltaTime > tcpKeepAliveTimeout)
						{
							session.close();
							clientClose = true;
						}
					}
					else
					{
						// A first sighting of a count, or a changed count, stores that count and
						// now as the new baseline.
						rtmpSessionInfo.setLastBytesToWriteBytes(writeBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
				}

				// Every HTTP session on this connection is touched with now, unless the connection
				// was closed for inactivity in this tick.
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
			// Any other message type is a real request and is served straight away.
			serviceMsg(now, session, message, responseMessage);
		}
	}

	/**
	 * Routes one request. The first argument is the request time from service, and each handler
	 * receives it as its current time. A request that fails checkValidRequest returns before
	 * dispatch. A path matching no branch gets no answer here, and any exception is logged and
	 * swallowed.
	 */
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

			// The connection header decides closeOnIdle, which service uses to pick tcpTimeToLive
			// over tcpKeepAliveTimeout. It is set again on every request, so a later request
			// without the header clears it.
			String connection = httpRequest.getHeader(JSON.copyValueOf("", 961 / 239));
			boolean closeOnIdle = false;
			if (connection != null && connection.equalsIgnoreCase(Base64.endsWith(57 * 3, "")))
			{
				closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			// The suffix tests below run on the path with its query part removed.
			int qsIdx = request.indexOf("");
			if (qsIdx >= 0)
			{
				request = request.substring(0, qsIdx);
			}

			// Either of two endings makes the path a playlist request.
			boolean isValidPlayListReq = request.endsWith(JSON.copyValueOf("", 412 / 65)) || request.endsWith(JSON.copyValueOf("", 4 + 45));

			boolean preliminaryResourceScan = false;
			HTTPStreamerByteRange byteRange = httpRequest.getByteRange();
			// Only playlist requests are probed. A byte range on any other request is served by
			// its own handler.
			if (isValidPlayListReq && byteRange != null)
			{
				preliminaryResourceScan = isValidByteRange(byteRange);
			}

			// A playlist request whose byte range fits the fixed probe body is answered by
			// onCheckPlaylistAvailability instead of a real playlist.
			if (preliminaryResourceScan)
			{
				onCheckPlaylistAvailability(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
			}
			else
			{
				// The subtitle playlist test runs first, so a path that passes both tests is
				// treated as a subtitle playlist.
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

	/**
	 * A path is a subtitle playlist when it has the given ending and also contains the given
	 * substring.
	 */
	private final boolean isSubtitlePlaylist(String req)
	{
		return (req.endsWith(Base64.endsWith(1272 / 249, "")) && req.contains(JSON.copyValueOf("", 52 - 51)));
	}

	/**
	 * True when the range starts at 0 or later and its last byte lies inside the fixed probe
	 * string, whose length is the bound. Example: with a 10-character bound, start 0 and length 10
	 * give last byte 9 and pass, while start 5 and length 6 give 10 and fail.
	 */
	private final boolean isValidByteRange(HTTPStreamerByteRange byteRange)
	{
		long rangeEnd = byteRange.getRangeStart() + byteRange.getRangeLen() - 1;
		return byteRange != null && byteRange.getRangeStart() >= 0 && rangeEnd <= JSON.copyValueOf("", 117 + 55).length() - 1;
	}

	/**
	 * Answers a ranged probe of a playlist URL with a short fixed body once the content is
	 * confirmed. Content type 2 and plain files must exist, DVR needs a loaded store, and live
	 * needs a packetizer, tested in that order. A missing resource on a repeater parks the request
	 * for a retry; elsewhere the closing block sends 404.
	 */
	public void onCheckPlaylistAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo ri = new RequestInfo();
		ri.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 6 - -60));

		// A labelled block: each break checkPlaylist skips to the closing block with isHandled
		// still false.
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
					// Starts as the id from determineDvrId and is replaced by the store version
					// once a stream manager is found.
					String dvrStreamVersion = determineDvrId(isPlaylist, isRepeater);

					// No session is looked up for a probe, so a throwaway session built from the
					// request serves the name resolution.
					HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), ri.appInstance, isRepeater, ri.streamName);

					if (nameParts.resolvedName != null)
					{
						((HTTPStreamerRequest) req).getByteRange();
						String bodyResponse = "";

						int ext = ri.appInstance.getMediaReaderContentType(nameParts.streamExt);
						// Content type 2 is tested before DVR, so a DVR query on such content is
						// answered from the file check alone.
						if (ext == 2)
						{
							if (!doesFileExist(ri.appContext, ri.streamName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
								break checkPlaylist;
							bodyResponse = Base64.endsWith(-61 - -5, "");
						}
						else if (isPlaylist)
						{
							// Read with default false. When no manager exists on a non-repeater, a
							// false flag fails the probe with a warning and a true flag parks the
							// request instead.
							boolean isPlaylistInited = ri.appInstance.getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 37 - 62), false);

							if (isRepeater)
								startDvrRepeat(ri.appContext, nameParts.repeaterName);

							String streamName = nameParts.resolvedName;
							// The last argument is !isRepeater and is passed through to the
							// manager lookup unchanged.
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
								// A repeater whose store is not loaded yet is parked for a retry;
								// on other apps the probe fails with a warning.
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

							// A null packetizer means no live output exists yet for the resolved
							// name.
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

						// User headers from the context are set first, and the content type, cache
						// control and date headers are set after them.
						Map<String, String> headers = ri.appContext.getUserHTTPHeaders();
						Set<String> hkeys = headers.keySet();
						for (String hk : hkeys)
							resp.setHeader(hk, headers.get(hk));

						resp.setHeader(JSON.copyValueOf("", 45 * 27), this.playlistMimeType);

						resp.setHeader(Base64.endsWith(-20 - -21, ""), ri.appContext.getCacheControlPlaylist());
						resp.setHeader(Base64.endsWith(749 / 131, ""), getHTTPDate());

						// The probe body and the request's byte range are passed to
						// setResponseBody together.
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

	/**
	 * Returns the given session, or, when it is null, a new session that is filled from the
	 * request if the request is non-null. This method does not register the new session, so
	 * callers use it only for lookups such as name resolution.
	 */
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

	/**
	 * Builds a master playlist or a chunk list. After parsing, it runs the license check, finds or
	 * creates the session, resolves the name, starts repeaters, collects DVR state and validates
	 * the session. The body then comes from the index for content type 2 without a bitrate, from a
	 * generated master playlist, or from a DVR, live or file chunk list. Placeholders are filled
	 * and the body may be gzipped before it is sent.
	 */
	public void onPlaylist(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 9 * 41));
		
		// The request context goes to module listeners in notifyStreamerRequest and carries this
		// request's type and relative URL settings.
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
			
			// Request type 2 marks a chunk list and 1 a master playlist for module listeners.
			if(requestInfo.streamingUrl.isChunkList())
				ctx.setRequestType(2);
			else
				ctx.setRequestType(1);
			
			setThreadContext(requestInfo.appInstance);
			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			// Session id from the path or the query. When none is given, the playlist later
			// carries the id of the session found or created below.
			String sessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
			boolean isHttpOriginOn = requestInfo.appContext.isHTTPOriginOn();
			
			// In HTTP origin mode a license check runs at most once every 5000 ms per adapter,
			// timed by the shared lastHTTPOriginLicenseCheck. Any failure inside it, including an
			// unexpected exception, ends in a LicensingException.
			if(isHttpOriginOn)
			{
				// Example: after a check at t=10000, requests up to t=15000 skip it and one at
				// t=15001 runs it again. A negative value forces the first check.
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
			// Besides returning the DVR flag, this call may rewrite the adapter's DVR start and
			// duration parameter names.
			boolean isDvr = applyDvrPlaylistSettings(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			String dvrId = determineDvrId(isDvr, isRepeater);
			// When this DVR property is true, managers are looked up with false as the last
			// argument, and a missing manager parks the request instead of failing it.
			boolean isDvrHoststream = requestInfo.appInstance.getDvrProperties().getPropertyBoolean(Base64.endsWith(56 - -25, ""), false);
			
			// didCreate tells whether this request created the session, and that drives the
			// one-time setup further down.
			HTTPSessionGetResponse hsgr = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, isHttpOriginOn, isDvr, curTimeMillis);
			IHTTPStreamerSession httpSession = hsgr.httpStreamerSession;
			boolean newSession = hsgr.didCreate;
						
			DvrPlaylistRequest dvrPlaylistRequest = null;
			IDvrMbrPlaylistAlignment mbrAlignment = null;

			// Built once from the query and reused by every index lookup in this request.
			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

			HTTPStreamerStreamNameParts namesHolder = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
			
			// An unresolved name ends processing before the null session check, so no session
			// warning is logged for it.
			if(namesHolder.resolvedName == null)
				break process;
			
			if(httpSession == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-48 - 46, "") + requestInfo.requestUrl + Base64.endsWith(25 * 15, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
				break process;
			}
			
			// For DVR on a repeater, repeating must run for each rendition. With content type 2
			// every rendition name from the index is resolved and started, stopping at the first
			// name that fails to resolve.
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
						
			// Collects DVR state. An existing session reuses its stored playlist request and
			// alignment. A new session on content type 2 gathers a loaded store and its bitrate
			// for each rendition in the index. Otherwise the single resolved stream's store
			// supplies the playlist request.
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
		
								// A missing manager or an unloaded store only skips that rendition
								// or marks the request for parking, so the alignment is built from
								// the renditions that are ready.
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
										// Bitrates are added in step with stores, so position i in
										// both lists refers to the same rendition.
										manifestBitrateList.add(streamBitrate);
									}
									else if(isRepeater)
										requestInfo.isSecure = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(76 + 88, ""), Base64.endsWith(-18 - 8, ""), requestInfo.requestUrl, streamName, versionName));
								}
							}

							// The playlist request and alignment are built only when at least one
							// rendition is ready and the session did not already supply them.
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
				// A rendition or store that was not ready parks the whole playlist request, even
				// when others were loaded.
				if(requestInfo.isSecure)
					break process;
			} // isDVR
			
			// A new session records the resolved name and extension, so later requests on it work
			// on the same stream.
			if(newSession)
			{
				httpSession.setStreamExt(namesHolder.streamExt);
				httpSession.setStreamName(namesHolder.resolvedName);
			}
			
			// DVR info is attached once, to a new session or one that lacks it, and carries the
			// alignment id when one was built.
			if(isDvr && httpSession != null && (newSession || httpSession.getDvrSessionInfo() == null))
			{
				String mbrAlignmentId = null;
				if(mbrAlignment != null)
					mbrAlignmentId = mbrAlignment.getId();
				httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, dvrPlaylistRequest, mbrAlignmentId));
			}
			
			// Query copied into playlist URLs: the context filter runs first, then play window,
			// rendition, DVR, NGRP and token parameters are removed.
			String queryStr = HTTPUtils.assembleQueryStr(filterPlaylistQueryParameters(requestInfo.appInstance, requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));

			// Adds the session to the connection's set that service touches on idle ticks.
			if(httpSession != null)
				httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);

			// A further readiness check for DVR repeaters outside content type 2 uses false as the
			// manager's last argument; a missing manager or unloaded store parks the request.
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
				// isValidated says whether access is allowed and isActive whether the session may
				// play. Either being false gives 403 and counts as handled.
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
			
			// The create notification fires once per session, because getAndClearNotifyCreate
			// clears its flag.
			if (httpSession.getAndClearNotifyCreate())
				notifySessionCreate(httpSession, requestInfo.appInstance);
			
			notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, requestInfo.appInstance, ctx);

			// Play window defaults come from the session: start 0, duration -1 and seek 0 when
			// there is no session. URL or query values replace them only when they parse as long.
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
			
			// The order fixes the answer. A rejected session gets 403, a redirect session gets the
			// redirect, and a stream domain mismatch gives 403 only while domain protection is
			// active. Only after these checks is a playlist built.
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
				// Gzip stays off unless the DVR chunk-list branch turns it on; 4000 is the default
				// size threshold.
				int minGZIPSize = 4000;

				IHTTPStreamerCupertinoIndex streamIndex = null;
				
				// For content type 2 the file must exist and the index is loaded with the
				// session's play window. Its raw stream names become valid stream domains for the
				// session, and on repeaters its renditions are locked against the live or DVR
				// repeater.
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
										
				// Without a bitrate, content type 2 returns the index's own playlist for the
				// rendition. The session's user query, and any caption file name, are appended to
				// the query copied into URLs.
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
					// With a bitrate, or for other content, master playlist requests are built
					// here and chunk list requests are served further down from DVR, live or file
					// sources.
					if(isMasterPlaylist)
					{
						String userQueryStr = httpSession.getUserQueryStr();
						if(userQueryStr != null)
						{
							if(queryStr.length()>0)
								queryStr += "";
							queryStr += userQueryStr;
						}
						
						// These context settings decide which lines and attributes the generated
						// master playlist contains.
						boolean autoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
						boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
						boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
						boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
						boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
						boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
						boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();						
						boolean setPlaylistNameToStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
						// A key-frame-only entry is possible only for file content that is neither
						// live nor DVR. It is dropped later if the index reports no average video
						// bitrate or no key-frame bitrate.
						boolean createKeyFrameOnlyPlaylist = !isLive && !isDvr && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist();
						
						boolean enableAverageBandwidth = requestInfo.appContext.isEnableAverageBandwidth();
						int extXVersion = requestInfo.appContext.getExtXVersion();
						boolean enableExtXVersionInMasterPlaylist = requestInfo.appContext.isEnableExtXVersionInMasterPlaylist();
						int codecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
						requestInfo.appContext.isFloatingPointDurations();
						
						// Bitrates start at the configured defaults and are replaced only when the
						// matching useCalculated flag is on and a calculation yields more than 0.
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

						// With a VOD transcoder session, the master playlist lists one entry per
						// destination in the session's destination order. It is built under the
						// transcoder's lock, so the order list and the map are read together.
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
				        				// A destination named in the order but missing from the
				        				// map is skipped.
				        				if(destIndex == null)
				        					continue;

						            	String destCodecStr = destIndex.codecStr;
						            	String destResolution = destIndex.resolutionStr;

						            	// An empty codec or resolution string leaves that
						            	// attribute out of the entry line.
						            	if(destCodecStr.length()>0)
						            		destCodecStr = Base64.endsWith(733 / 149, "") + destCodecStr + "";

					            		if(destResolution.length()>0)
					            			destResolution = Base64.endsWith(11 * 45, "") + destResolution;
						            	
										String destProgramId = "";
										// A negative program id leaves the program attribute out.
										if(programId >= 0)
											destProgramId = JSON.copyValueOf("", 23 * 49) + programId + "";
				
										buf.append(Base64.endsWith(989 / 206, "") + destProgramId + JSON.copyValueOf("", -16 - -31) + destName + destCodecStr + destResolution + "\n");
										
										String relativePlaylistStr;
				                		// The absolute or relative entry template is chosen by
				                		// relativePlaylistPlaylists, then filled with the chunk
				                		// list name, the destination and a rendition parameter.
				                		if(!relativePlaylistPlaylists)
				                			relativePlaylistStr = JSON.copyValueOf("", 10 + 56);
				                		else
				                			relativePlaylistStr = JSON.copyValueOf("", 301 / 66);
				                		relativePlaylistStr = relativePlaylistStr.replace(JSON.copyValueOf("", 102 + 6), chunklistName + JSON.copyValueOf("", 589 / 175)).replace(JSON.copyValueOf("", -2 - -33), Base64.endsWith(-60 - -22, "") + destName);
				                		
				                		String qsDestName = "";
				                		// Each destination adds at most one rendition parameter to
				                		// its URL, checked in the order audio-only, video-only,
				                		// key-frame-only.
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
					        // Without a transcoder session, the master playlist comes from the
					        // source itself. Codec, resolution, caption and bitrate data are
					        // gathered from the DVR store, the live packetizer or the file index,
					        // but only when multibitrate creation or bitrate calculation is on.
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
									
									// A missing manager on a non-repeater without the hoststream
									// flag returns the configured not-found code at once, unless
									// empty playlists are allowed. With empty playlists allowed,
									// building goes on with default values.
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
											// The request's playlist start is converted into the
											// manifest's time scale, so the audio codec entry and
											// the bitrates are taken at that point.
											DvrPlaylistRequest dvrPlaylistRequestIndex = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);
									    
											// Here sourceAudioOnly means an extra audio-only entry
											// is wanted. It follows the multibitrate setting but
											// is forced off when the store has no video.
											sourceAudioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
											if (!dvrStreamStore.hasVideo())
												sourceAudioOnly = false;
									
											String CODECSAudioStrTmp = null;
											if(dvrStreamStore.hasAudio())
											{
												DvrManifestCodecEntry dvrManifestCodecEntry = dvrManifest.getCodecEntryForTime(dvrPlaylistRequestIndex.getPlaylistStart());
												if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
													CODECSAudioStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)dvrManifestCodecEntry).getAudioCodec());
												// Inside the audio branch this result also seeds the
												// video total, and the video branch then adds its
												// own figure, so the video total covers both.
												dvrAudioTotalBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrPlaylistRequestIndex.getPlaylistStart());
												dvrVideoTotalBitrate = dvrAudioTotalBitrate;
											}
											
											String CODECSVideoStrTmp = null;
											String RESOLUTIONStrTmp = null;
											if(dvrStreamStore.hasVideo())
											{
												// Video codec and resolution come from the codec
												// entry at time 0, not from the playlist start used
												// for audio.
												DvrManifestCodecEntry dvrManifestCodecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
												if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
												{
													MediaCodecInfoVideo mciv = ((DvrManifestCodecEntry)dvrManifestCodecEntry).getVideoCodec();
													CODECSVideoStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mciv, codecStringFormatId, false);
													RESOLUTIONStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(mciv);
												}
												dvrVideoTotalBitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrPlaylistRequestIndex.getPlaylistStart());
											}
				        
											// The combined codecs value joins the video and audio
											// strings when both exist, else it uses whichever
											// exists.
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
						            
									// A repeater whose packetizer does not exist yet is parked. A
									// non-repeater follows the same not-found rule as the DVR
									// branch above.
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
											// Captions come from the packetizer's provider only
											// when the packetizer's caption target matches an
											// interface the provider supports. The provider's
											// expected languages become the caption list.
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
											
											// The packetizer reports which rendition kinds exist.
											// An audio-video source uses its single combined
											// codecs string, and other sources combine the
											// separate audio and video strings.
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

											// Repeaters take the protection header from the
											// earliest chunk. Other apps encode it from the
											// packetizer's encryption info, and only for methods
											// reported with that header.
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
									// For file content the index supplies the caption providers,
									// codec and resolution strings, the key-frame-only bitrate and
									// the encryption info. A missing file ends processing.
									boolean fileExists = doesFileExist(requestInfo.appContext, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, httpSession);
									if(fileExists)
									{                                                                        
										HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
										streamIndexTmp = httpSessionCupertino.getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, namesHolder.streamExt, namesHolder.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP);
										if(streamIndexTmp != null)
										{
											webVTTCaptionProvider = streamIndexTmp.getWebVTTCaptionProvider();
											// WebVTT caption languages are used only for playlist
											// version 3 or higher. A CEA-608 provider, when
											// present, replaces the language list.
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

							// The video total is the packetizer's peak, the DVR total, or for
							// files the video peak (the average when there is no peak) plus audio
							// and ID3 bitrates. It is scaled by the adjustment percentage, then
							// capped when the maximum is above 0. Example: 2,000,000 at 110 gives
							// 2,200,000, capped to 2,000,000 by a 2,000,000 maximum.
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

							// Audio follows the same source order, percentage scaling and cap,
							// using the audio maximum.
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
													
							// Video-only bitrates leave audio out. DVR has no video-only source
							// here, so for DVR the defaults stay.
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
							
							// Turning off codec or resolution calculation blanks those attributes
							// even when values were found.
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
					        
					        // The protection header line is written only when header data was
					        // found.
					        if(playreadyKidStr.length() > 0)
					        	buf.append(JSON.copyValueOf("", 844 / 208).replace("", playreadyKidStr) + "\n");
					        
					        // A start-offset line is written only for file playback with a
					        // positive seek, in seconds. For example, a seek of 12500 ms becomes
					        // 12.5. The precise-start setting picks one of two values for the
					        // line's last attribute.
					        if(playSeek > 0 && !isDvr && !isLive)
					        {
					        	double timeOffset = playSeek/1000.0;
					        	String timeOffsetStr = timeOffset + "";
					        	buf.append(Base64.endsWith(627 / 102, "") + timeOffsetStr + Base64.endsWith(-18 - -40, "") + (requestInfo.appContext.isPreciseStartValue() ? Base64.endsWith(39 * 43, "") : Base64.endsWith(23 * 7, "")) + "\n");
					        }

							// Subtitle media lines need a WebVTT provider, a language list and
							// version 3 or higher, and for live the packetizer must already hold
							// caption chunks. Each language gets one line in the subtitle group,
							// and SUBTITLESStr then links the main entry to that group.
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
								// For CEA-608 only the first language is listed. It is shortened
								// to a two-letter code when a conversion exists.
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
							
							// URL template for the main entry, filled with the chunk list name and
							// with its rendition placeholders cleared. The audio-only and
							// key-frame-only templates below are built the same way, but only when
							// needed.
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
							
							// The extra audio-only entry needs multibitrate creation, an
							// audio-only path from the source, and a request that is not itself
							// audio-only. The key-frame entry needs the flag and a positive
							// key-frame bitrate.
							boolean audioOnlyPlaylist = autoCreateMultibitratePlaylist && (sourceAudioOnly && !requestInfo.rendition.isAudioOnly());
							boolean iframeTrack = createKeyFrameOnlyPlaylist && keyFrameOnlyBitrate > 0;

							// For sources that are not combined audio-video: with separate audio
							// and video, the main entry uses audio plus video-only bandwidth and
							// an audio group line is written. Audio alone makes the main entry
							// audio-only and drops the extras. Video alone uses the video-only
							// bandwidth and codecs.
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
																		
							// The average bandwidth attribute is dropped entirely when the context
							// disables it, even when a value was calculated.
							if(!enableAverageBandwidth)
								averageBandwidth = "";
							
	                		// Main entry line followed by its URL. Attributes are concatenated as
	                		// built, and an empty string leaves an attribute out.
	                		buf.append(Base64.endsWith(49 * 49, "") + relativeProgramId + mainBandwidth + averageBandwidth + CODECSStr + RESOLUTIONStr + CLOSEDCAPTIONSStr + SUBTITLESStr + iframeStreamInfAttributeList + "\n");

							buf.append(chlistPathValue + "\n");
							
							// The key-frame entry carries the key-frame bitrate and video codecs,
							// and points at the key-frame template.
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
						// For chunk lists with a bitrate on content type 2, the index picks the
						// stream name matching bitrate, language and title, and every lookup below
						// uses that name.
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
							
							// The DVR playlist is built only once the store can serve the playlist
							// request; until then the request is parked.
							if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								requestInfo.isSecure = true;
								break process;
							}
							
							// More than one aligned stream selects the multi-bitrate builder. An
							// empty result parks the request.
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
							// For DVR playlists the query placeholder is filled here; with an
							// empty query a second placeholder form is cleared too.
							if(queryStr.length() == 0)
								playlistStr = playlistStr.replace(JSON.copyValueOf("", 21 - 4), queryStr).replace(Base64.endsWith(678 / 180, ""), queryStr);
							else
								playlistStr = playlistStr.replace(JSON.copyValueOf("", 663 / 190), queryStr);
							
							DvrPlayerAdapterContextCupertino dpac = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
							// Gzip use and its threshold come from the DVR adapter context, so
							// only DVR chunk lists can be gzipped.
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
							
							// Rendition 1 serves the audio playlist, 2 the video playlist and 3
							// the full one. An unknown value is logged and leaves the body empty.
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
							
							// An empty playlist flag from the packetizer parks the request until
							// chunks exist.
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
					// Outside HTTP origin mode the session parameter is filled, preferring the id
					// that came with the request over the session's own. In origin mode those
					// placeholders are cleared.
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

					// The base URL and names are URL-encoded. The bitrate, play window, DVR,
					// rendition and NGRP placeholders become parameters only when the request had
					// the value; otherwise they are removed.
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

		                // The title is encoded as Base64 from its bytes in the named charset, with
		                // some characters replaced. If encoding throws, the placeholder is just
		                // removed.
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
		                
	                    // A security token, when one exists for the request, is inserted through
	                    // its placeholder; otherwise the placeholder is removed.
	                    String tokenBase64 = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance, httpRequest);
	                    playlistStr = playlistStr.replace(Base64.endsWith(59 * 17, ""), tokenBase64 == null ? "" : JSON.copyValueOf("", 394 / 83) + tokenBase64);

		                // With an empty query both placeholder forms are cleared; otherwise only
		                // the first one is replaced.
		                if(queryStr.length() == 0)
		                	playlistStr = playlistStr.replace(Base64.endsWith(36 - -34, ""), queryStr).replace(JSON.copyValueOf("", 480 / 139), queryStr);
		                else
			                playlistStr = playlistStr.replace(Base64.endsWith(-4 - -63, ""), queryStr);
					}
					
					if(httpSession!= null)
						httpSession.addUserHTTPHeaders(httpResponse);
					
					// Gzip needs all three conditions: the client accepts it, the DVR context
					// allows it, and the body is longer than the threshold.
					boolean acceptsGzip = acceptsGzipEncoding(httpRequest);
					acceptsGzip = acceptsGzip && allowGZIP;
					acceptsGzip = acceptsGzip && playlistStr.length() > minGZIPSize;
					
					if(acceptsGzip)
						httpResponse.setHeader(Base64.endsWith(27 * 63, ""), "");
					
				    httpResponse.setHeader(JSON.copyValueOf("", 63 * 37), playlistMimeType);
					httpResponse.setHeader(Base64.endsWith(-56 - -27, ""), requestInfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(Base64.endsWith(23 * 41, ""), getHTTPDate());
					
	                // The body bytes use the platform default charset.
	                byte[] playlistBytes = playlistStr.getBytes();
	                
	                if(playlistBytes != null)
	                {
		                if(acceptsGzip)
		                {
	                		playlistBytes = ZipUtils.toGzip(playlistBytes);
	                		httpResponse.setHeader(Base64.endsWith(297 / 57, ""), "");
		                }
		                setResponseBody(playlistBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
		                
		                // HEAD requests are not counted in the session's output counter.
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
    	
	    // An empty playlist on a repeater was parked above. The not-found answer here uses the
	    // context's configured code rather than a fixed 404.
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
	/**
	 * Same class as logClass; onEncKey logs through this name.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Returns the stream name of the first caption node of a playlist-based index. It returns null
	 * for any other index kind or when there are no caption nodes.
	 */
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

		// A labelled try. break handleRequest leads to the closing block that parks or answers
		// 404, while the early returns after an answer skip it.
		handleRequest:
		try
		{
			if (!requestInfo.parseRequest(req, Base64.endsWith(59 * 33, "")))
			{
				break handleRequest;
			}

			setThreadContext(requestInfo.appInstance);

			// Key requests are refused with 403 unless the application context enables them.
			if (!requestInfo.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 457 / 107) + requestInfo.requestUrl + Base64.endsWith(-53 + 67, ""));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.isHandled = true;
				return;
			}

			String hostPort = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

			// streamExists holds the live flag and isOrigin the repeater flag, and they choose the
			// live and repeater branches below.
			boolean streamExists = isLive(requestInfo.appInstance);
			boolean isOrigin = isRepeater(requestInfo.appInstance);

			boolean isDvr = applyDvrPlaylistSettings(requestInfo.appInstance, requestInfo.queryParams, requestInfo);

			String streamManagerName = determineDvrId(isDvr, isOrigin);
			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

			// Only the path is searched for the session id here, not the query.
			String sessionIdStr = parseSessionId(requestInfo.requestUrl);

			boolean grabOriginLicense = requestInfo.appContext.isHTTPOriginOn();
			// Same rate-limited license check as the other handlers: at most once per 5000 ms per
			// adapter, and any failure ends in LicensingException.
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

			// A null session skips both 403 checks and ends at the 404 closing block instead.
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
			// Here the generic play start and duration parameters win. The DVR names are read only
			// when the generic one is absent, which is the reverse of the order used in
			// parseRequest.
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

			// A bitrate on content type 2 switches to the matching rendition's name for the
			// lookups below, as in the other handlers.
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

			// Encryption info comes, for DVR, from the first CupertinoEncInfo among the manager's
			// current encryptions, for live from the packetizer, and otherwise from the index.
			// When nothing is found, the request ends at the 404 closing block.
			if (isDvr)
			{
				// With this DVR property true, the manager is looked up with false as the last
				// argument.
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

					// Only the first CupertinoEncInfo in the list is used; other encryption kinds
					// are passed over.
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

			// Only internal keys are served. Modules first get a request callback that may reject
			// or redirect the session, then a data callback with the key bytes before they are
			// written.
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

					// The key goes straight to the output stream; the request's byte range is not
					// passed on here.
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

	//
	// This is an HTTP request for an Media File
	//
	public void onMediaFile(long requestTime, IoSession session, IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{
		// Serves one media chunk after the same parse, license, session and validation steps as
		// onPlaylist. The chunk file name comes from the URL's last segment and is looked up by
		// session type: 3 from a DVR store, 2 from the session's index, anything else from the
		// live packetizer by rendition.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 93 - 81));

		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		// Request type 3 marks a media request for module listeners.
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

					// DVR info is created here without a playlist request; the DVR branch below
					// fills one in from the store when it is still missing.
					if (isDvr)
					{
						if (httpSession != null && (httpSessionWasCreated || httpSession.getDvrSessionInfo() == null))
							httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
					}

					boolean isValidSession = false;
					// isSessionToPlay starts true and isValidSession false, so a null session
					// fails through the validation check.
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

						// Here the stream domain check comes before the accept and redirect
						// checks, unlike the order in onPlaylist.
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
							// The chunk file name is the text after the last match in the URL, cut
							// before the first match of the second search.
							int idx = requestInfo.requestUrl.lastIndexOf("");

							if (idx >= 0)
							{
								String chunkFilename = requestInfo.requestUrl.substring(idx + 1);
								idx = chunkFilename.indexOf("");
								if (idx >= 0)
									chunkFilename = chunkFilename.substring(0, idx);

								// A session type of 0 is replaced by one derived from the live and
								// DVR flags.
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
									
									// When this DVR property is true, a missing stream manager
									// ends the request without a warning.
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
											// A DVR session created by a chunk request has no
											// playlist request yet, so one is built from the store
											// and the query on first use.
											if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
												dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams));
										}
										
										// The session's alignment lets the chunk be taken from
										// whichever aligned store holds that index.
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
									// The index is looked up with the rendition-specific name and
									// play window, and byte-range requests are flagged so the
									// index can shape the chunk.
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

										// Key-frame-only chunks are not logged as VOD chunks.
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

									// Rendition 1 takes the audio chunk, 2 the video chunk and 3
									// the full chunk by file name. An unknown value only logs, so
									// chunk stays null and the closing block sends 404.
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

									// An incomplete chunk is answered with the configured code
									// when that code is above 0. With 0 or less the chunk is sent
									// as it is.
									if (!chunk.isFillSuccessful() && (responseOnIncompleteChunk = requestInfo.appContext.getResponseOnIncompleteChunk()) > 0)
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 16 - 48) + requestInfo.requestUrl + Base64.endsWith(1212 / 222, "") + responseOnIncompleteChunk);
										resp.setResponseCode(responseOnIncompleteChunk);
										setHTTPResponseHeader4xx(resp, requestInfo.appContext);
										requestInfo.isHandled = true;
									}
									else
									{
										// The play log line is written only when
										// checkAndSetPlayLogged returns false, with the logging
										// values set just before and cleared just after.
										if (!httpSession.checkAndSetPlayLogged())
										{
											httpSession.updateLoggingValues();
											WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.endsWith(216 / 45, ""), "", 200, httpSession.getStreamName());
											httpSession.clearLoggingValues();
										}
										
										// Content type follows the chunk's stream mode: 2 MP3, 3
										// AAC, 4 AC3, anything else video.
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
										// Cacheable chunks get a fixed cache control value; all
										// others get the context's media chunk setting.
										resp.setHeader(JSON.copyValueOf("", 85 + 9), chunk.isCacheable() ? JSON.copyValueOf("", 61 * 51) : requestInfo.appContext.getCacheControlMediaChunk());
										resp.setHeader(JSON.copyValueOf("", 681 / 218), getHTTPDate());
										
										HTTPStreamerRequest httpRequest = (HTTPStreamerRequest) req;
										// setResponseBody returns the byte count sent, which feeds
										// the stream's and the session's output counters; the
										// session count also includes the header size.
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

	/**
	 * Serves a subtitle playlist through the same parse, license, session and validation chain.
	 * The list comes from the live packetizer or from the file index, using the session id found
	 * in the URL; DVR produces no list. Placeholders are then filled much as in onPlaylist.
	 */
	public void onSubtitlelist(long inTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();

		info.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.copyValueOf("",45*11));

		HTTPStreamerCupertinoRequestContext context = new HTTPStreamerCupertinoRequestContext();
		// Request type 4 marks a subtitle playlist for module listeners.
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

				// All three start at 0 and take the session's values only after the session passes
				// validation.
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

					// Unlike onPlaylist, the query copied into subtitle URLs skips the context's
					// own filter and only drops the reserved and token parameters.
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
							
							// Start from the resolved name; a bitrate match below may replace both
							// the name and its parts.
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
								// A repeater without a packetizer yet is parked; other apps log a
								// warning and end with an empty list, which leads to 404.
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

								// The index builds the list itself, given the URL's session id and
								// the whole request info.
								playlist = index.getSubtitlelistStr(sessionParam, info);
							}

							if (playlist != null && playlist.length() > 0)
							{
								// sessionParam is rebuilt here as the session parameter for the
								// list text. It is empty in origin mode and otherwise prefers the
								// id that came with the request.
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
									// With an empty query both placeholder forms are cleared;
									// otherwise only the first one is replaced.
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
	
	/**
	 * Serves one subtitle chunk. Every validation failure answers 403, marks the request handled
	 * and returns at once. The chunk text comes from the index for session type 2, from the live
	 * packetizer for other non-DVR types, and is empty for type 3.
	 */
	public void onSubtitleChunk(long now, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{

		RequestInfo reqInfo = new RequestInfo();
		
		reqInfo.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.copyValueOf("", 19 * 5));	
		
		HTTPStreamerCupertinoRequestContext context = new HTTPStreamerCupertinoRequestContext();
		
		// Request type 5 marks a subtitle chunk for module listeners.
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
				// The plain isDvr check is used here instead of applyDvrPlaylistSettings, so the
				// DVR parameter names are not reloaded by this request.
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
				// isValidHTTPSession starts true and isValidated false, so a null session fails
				// through the validation check.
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
				// The chunk name is the text after the last match in the URL, cut before the first
				// match of the second search; with no first match the request ends at the 404
				// block.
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
				// Only the query supplies an NGRP override here; the URL value from parseRequest
				// is not used.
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
				
				// The session id passed to the chunk builders is the one found in the URL, not the
				// session's own id.
				String httpSessionId2 = extractSessionId(reqInfo.requestUrl);			
				String subtitleChunk = "";
				
				// DVR sessions, type 3, get an empty subtitle body.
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
				
				// An empty or null chunk still produces an empty body that is sent and counted as
				// handled.
				if (!StringUtils.isEmpty(subtitleChunk))
					body += subtitleChunk;
				
				if (httpSession != null)
					httpSession.addUserHTTPHeaders(resp);
				
				resp.setHeader(JSON.copyValueOf("", 2 + 32), "");
				resp.setHeader(JSON.copyValueOf("", 94 + 64), reqInfo.appContext.getCacheControlPlaylist());
				resp.setHeader(Base64.endsWith(18 - -19, ""), getHTTPDate());
				
				// The body is encoded with the named charset before sending.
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

	/**
	 * Builds one media chunk from a DVR store. The file name gives the chunk index and the stream
	 * mode, and modes 2, 3 and 4 count as audio-only. An alignment entry may send the lookup to
	 * another store and index and supply a time delta. Video is read unless the chunk is
	 * audio-only, audio whenever the store has audio, and the DVR adapter converts them. It
	 * returns null when neither is found or the store is null.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpAppContext,
			IDvrStreamStore dvrStreamStore, String tsFilename, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment) {
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(tsFilename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(tsFilename);
		boolean hasAudioOnly = (streamMode == 3
				|| streamMode == 2
				|| streamMode == 4);
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(hasAudioOnly, false, false);

		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		int actualChunkIndex = chunkIndex;
		// The delta stays 0 when there is no aligned entry.
		long chunkDelta = 0;
		DvrMbrAlignedEntry dvrAlignedEntry = null;

		if (dvrMbrPlaylistAlignment != null) {
			dvrAlignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);
		}

		if (debugDvr) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 23), JSON.copyValueOf("", 5), tsFilename));
		}

		if (dvrAlignedEntry != null) {
			actualDvrStreamStore = dvrAlignedEntry.actualStore;
			actualChunkIndex = (int) dvrAlignedEntry.actualStoreIndex;
			chunkDelta = dvrAlignedEntry.delta;
		}

		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoDvrManifestEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioDvrManifestEntry = null;
		DvrChunk keyFrameDvrChunk = null;
		DvrManifestEntry keyFrameDvrManifestEntry = null;

		if (actualDvrStreamStore != null) {
			// Video is read only for non-audio-only modes on a store that has video.
			if (!rendition.isAudioOnly() && actualDvrStreamStore.hasVideo()) {
				videoDvrManifestEntry = actualDvrStreamStore
						.getRecordedEntryByIndex(9, actualChunkIndex);
				videoDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(9, actualChunkIndex);
			}
			if (actualDvrStreamStore.hasAudio()) {
				audioDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(8,
						actualChunkIndex);
				audioDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(8, actualChunkIndex);
			}

			if (debugDvr) {
				WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(1505, "") + videoDvrChunk);
				WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 18) + audioDvrChunk);
				if (keyFrameDvrChunk != null)
					WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 1647) + keyFrameDvrChunk);
			}

			if (videoDvrChunk == null && audioDvrChunk == null) {
				WMSLoggerFactory.getLogger(logClass).warn((String.format(Base64.endsWith(4, ""), JSON.copyValueOf("", 6),
						actualDvrStreamStore.getContextStr(), actualChunkIndex, audioDvrManifestEntry, videoDvrManifestEntry)));
				return null;
			}

			DvrPlayerAdapterCupertino dvrPlayerAdapterCupertino = (DvrPlayerAdapterCupertino) dvrPlayerAdapter;
			// The converter gets the actual store and the delta but the original chunk index from
			// the file name.
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk) dvrPlayerAdapterCupertino.convertDvrChunks(
					httpAppContext, actualDvrStreamStore, streamMode, chunkIndex, videoDvrManifestEntry, videoDvrChunk,
					audioDvrManifestEntry, audioDvrChunk, keyFrameDvrManifestEntry, keyFrameDvrChunk, chunkDelta);

			return chunk;
		}

		return null;
	}

	/**
	 * Session factory used through getOrCreateSession, which receives this adapter. Every session
	 * it makes is an HTTPStreamerSessionCupertino, which the handlers rely on when they cast.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Turns the caption query parameters into a TimedTextRequest. The language value is
	 * lower-cased and parsed into ids, and a parse failure leaves the language fields unset. A
	 * non-empty file name is copied as given. A null RequestInfo yields a request with nothing
	 * set.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo) {
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (requestInfo == null)
			return timedTextRequest;

		String languageTest = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageTest)) {
			languageTest = languageTest.toLowerCase();
			try {
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageTest);

				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageTest);
				timedTextRequest.setLanguageIDs(languageIDs);
			} catch (Exception e) {

			}
		}

		String filenameTest = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameTest)) {
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameTest);
		}

		return timedTextRequest;
	}

	/**
	 * Returns true only when the request asks for DVR and the application has a DVR packetizer or
	 * a DVR repeater. A request asks for DVR through a query key compared in upper case or through
	 * the flag parseRequest set. On true it reloads the two DVR parameter names from the DVR
	 * properties, which also changes them for later requests on this adapter.
	 */
	private final boolean applyDvrPlaylistSettings(IApplicationInstance appInstance, Map<String, String> queryParams,
			RequestInfo requestInfo) {
		if (appInstance == null)
			return false;

		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean isDvr = false;
		Set<String> keys = queryParams.keySet();
		for (String key : keys) {
			if (key.toUpperCase().equals(Base64.endsWith(174, ""))) {
				isDvr = true;
				break;
			}
		}

		if (requestInfo.isDvr)
			isDvr = true;

		boolean isDvrPlaylistRequest = isDvr && (hasDvrPacketizer || hasDvrRepeater);
		if (isDvrPlaylistRequest) {
			WMSProperties props = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = props.getPropertyStr(Base64.endsWith(60, ""), "");
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(Base64.endsWith(-7, ""), "");
		}

		return isDvrPlaylistRequest;
	}

	/**
	 * Copies the query parameters, in the input map's iteration order, leaving out the DVR, play
	 * window, rendition and NGRP parameters and any token parameters reported by the security
	 * module. One key is compared upper-cased and the rest lower-cased, so the configured names
	 * must be lower case to be removed.
	 */
	private final Map<String, String> filterPlaylistQueryParameters(IApplicationInstance appInstance,
			Map<String, String> queryParams) {
		Map<String, String> dvrQueryParams = new LinkedHashMap<String, String>();
		for (String key : queryParams.keySet()) {
			if (key.toUpperCase().equals(JSON.copyValueOf("", 4)) || key.toLowerCase().equals(playStartQueryParameter)
					|| key.toLowerCase().equals(playSeekQueryParameter)
					|| key.toLowerCase().equals(dvrPlaylistStartQueryParameter)
					|| key.toLowerCase().equals(playDurationQueryParameter)
					|| key.toLowerCase().equals(dvrPlaylistDurationQueryParameter)
					|| key.toLowerCase().equals(JSON.copyValueOf("", 109))
					|| key.toLowerCase().equals(audioOnlyQueryParameter)
					|| key.toLowerCase().equals(videoOnlyQueryParameter)
					|| key.toLowerCase().equals(keyFrameOnlyQueryParameter)
					|| key.toLowerCase().equals(ngrpQueryParameter)) {
				continue;
			}

			dvrQueryParams.put(key, queryParams.get(key));
		}

		Map<String, String> tokenQueryParams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryParams);
		Set<String> tokenKeys = tokenQueryParams.keySet();
		for (String tokenKey : tokenKeys) {
			dvrQueryParams.remove(tokenKey);
		}

		return dvrQueryParams;
	}

	/**
	 * Passes the request to the application's module listeners first, logging any exception so it
	 * cannot stop the request, and then runs the base notification.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance,
			HTTPStreamerCupertinoRequestContext requestContext) {
		appInstance.getVHost();

		try {
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, requestContext);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(22, ""), e);
		}

		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}
}
