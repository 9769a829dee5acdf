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

// Cupertino streamer adapter: parses requests, extracts session ids, loads the adapter
// settings and decides whether a request can be handled.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugLog = false;
	protected boolean debugDvr = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;
	
	protected String playlistMimeType = Base64.endsWith(42 - -9, "");
	protected String videoMimeType = Base64.endsWith(-62 - 43, "");
	protected String audioAACMimeType = Base64.endsWith(53 * 17, "");
	protected String audioMP3MimeType = JSON.copyValueOf("", 39 - 42);
	protected String audioAC3MimeType = JSON.copyValueOf("", 30 - -45);
	protected String keyMimeType = Base64.endsWith(331 / 52, "");
	
	protected String audioOnlyQueryParameter = Base64.endsWith(59 * 5, "");
	protected String videoOnlyQueryParameter = JSON.copyValueOf("", 828 / 231);
	protected String keyFrameOnlyQueryParameter = Base64.endsWith(-19 - -34, "");
	
	protected String playStartQueryParameter = Base64.endsWith(11 * 49, "");
	protected String dvrPlaylistStartQueryParameter = Base64.endsWith(11 * 35, "");
	protected String playDurationQueryParameter = JSON.copyValueOf("", -19 - -61);
	protected String playSeekQueryParameter = JSON.copyValueOf("", 17 * 63);
	protected String dvrPlaylistDurationQueryParameter = Base64.endsWith(39 * 15, "");
	protected String ngrpQueryParameter = JSON.copyValueOf("", 7 * 33);
	
	protected String captionLanguageQueryParameter = Base64.endsWith(9 - 42, "");
	protected String captionFilenameQueryParameter = Base64.endsWith(33 * 15, "");
	
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(1);
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = getProperties().getPropertyStr(JSON.copyValueOf("", 23 * 51), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.copyValueOf("", 172 / 35), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.endsWith(41 * 45, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.endsWith(719 / 135, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.endsWith(1550 / 245, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.endsWith(-21 - 37, ""), keyMimeType);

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
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(9 * 41, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(9 * 39, ""), debugLog);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;

		debugDvr = getProperties().getPropertyBoolean(JSON.copyValueOf("", 93 + 41), debugDvr);

	}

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
	
    @Override
    protected String parseSessionId(String str)	{
    	String sessionId = null;
    	if (str != null && str.length() > 0)
    	{
			int endIdx = str.indexOf("");
			if (endIdx>=0)
				str = str.substring(0,endIdx);
    		
    		int startIdx = str.lastIndexOf("");
			if (startIdx>0)
				str = str.substring(startIdx+1);
    		
    		String[] paramList = str.split("");
    		
    		for (int i = 0; i < paramList.length; i++)
    		{
    			String param = paramList[i].trim();
    			if (param.length() > 0 && param.startsWith(""))
    			{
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
    
	private final String extractSessionId(String str)
	{
		String sessionId = null;
		if (str != null && str.length() > 0)
		{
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
	
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = props.getPropertyInt(JSON.copyValueOf("", 11 * 63), 10000);
		return props.getPropertyInt(JSON.copyValueOf("", 35 - 60), chunkDurationTarget);
	}	
	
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
	
	public class RequestInfo
	{
		boolean isHandled = false;
		boolean isSecure = false;
		RtmpSessionInfo rtmpSessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String hostName = null;
		String queryStr = null;
		long bitrate = 0;
		public String languageStr = null;
		public String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean isDvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		Map<String, String> queryParams = null;
		public CupertinoStreamingRendition rendition = null;
		
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;
		
		RequestInfo()
		{
		}
		
    	final boolean parseRequest(IHTTPRequest req, String logTag)
    	{
    		boolean result = false;
    		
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
    			
				queryParams = HTTPUtils.splitQueryStr(queryStr);
    			
    			if (queryParams.containsKey(audioOnlyQueryParameter))
    				isAudioOnly = true;
    			if (queryParams.containsKey(videoOnlyQueryParameter))
    				isVideoOnly = true;
    			if (queryParams.containsKey(keyFrameOnlyQueryParameter))
    				isKeyFrameOnly = true;
    			
    			rendition = new CupertinoStreamingRendition(isAudioOnly,isVideoOnly,isKeyFrameOnly);
    			
				ngrpStr = streamingUrl.getNGRPStr();
				
    			if (queryParams.containsKey(Base64.endsWith(33 * 9, "")))
    				isDvr = true;
    			
    			if (queryParams.containsKey(playStartQueryParameter))
    				playStartStr = queryParams.get(playStartQueryParameter);
    			if (queryParams.containsKey(playSeekQueryParameter))
    				playSeekStr = queryParams.get(playSeekQueryParameter);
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
				
				appInstance = appContext.getAppInstance();
				
				result = true;
			}
    		
    		return result;
    	}
	}
}
