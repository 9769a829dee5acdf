/*
 * Runs the client side of an RTSP-style request/response conversation over a MINA IoSession, then
 * exposes the resulting session description through getSDPData. doConnect opens the connection and
 * onOpen sends the first request. Each request is stored in pendingRequests under its sequence
 * number, so handleResponse can match the answer and handleRequestResponse can send the next step:
 * a description request, one setup per selected track, then buildSDPData. Incoming bytes pass
 * through onMessage to decodeMessage (text only) or decodeMessageInterleaved (text mixed with
 * '$'-framed packets routed to per-channel handlers). doIdle drives sendPing keep-alives, and
 * close releases UDP port pairs and sends a final request; most state is guarded by the instance
 * monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Holds the whole per-connection conversation state; the nested classes are small records and
 * parsers used only from inside this worker.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{

	
	/**
	 * Keeps the credentials and challenge values from the last successful challenge round, so
	 * later requests can carry an authorization header without waiting for another 401; an
	 * instance is only created when resendAuthHeader is set.
	 */
	class AuthInfo
	{
		String method = null;
		String uri  = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		/**
		 * When non-null, getResponse returns this value unchanged and computes no hash; the
		 * basic-scheme branch of handleRequestResponse fills it.
		 */
		String precomputedHeader = null;

		/**
		 * Builds the header value for one new request: recomputes uri from target, takes the next
		 * value of the worker-wide authNonceCounter, hashes method, uri, credentials and challenge
		 * values through MD5DigestUtils, and joins the named fields with the hash.
		 */
		public String getResponse(String method, String target)
		{
			String response="";
			
			if(precomputedHeader != null)
			{
				String strRes = precomputedHeader;
				return strRes;
			}

			try
			{
				URI serverUrl = new URI(target);
				// Rebuilding the URI from its parts with a null user-info argument leaves any
				// user:password section out of the header; if parsing throws, the exception is
				// swallowed and uri keeps the value from the previous call or from the challenge.
				URI headerURI = new URI(serverUrl.getScheme(), null, serverUrl.getHost(), serverUrl.getPort(), serverUrl.getPath(), serverUrl.getQuery(), serverUrl.getFragment());  
				if (authUseFullUri)
					uri = headerURI.toString();
				else
					uri = serverUrl.getPath();
			}
			catch (Exception e) {}

			// The count comes from the counter shared with handleRequestResponse, so each request
			// that carries this header uses a different count.
			nonceCount = authNonceCounter+"";
			while(nonceCount.length() < 8)
				nonceCount = "" + nonceCount;
			authNonceCounter++;
			
			this.method = method;

			String hash = MD5DigestUtils.generateAuth(this.method, this.uri, this.username, this.password, this.realm, this.nonce, this.qop, this.nonceCount, this.cnonce);
			
	        response += "";
	        response += JSON.copyValueOf("", 400 / 127)+this.username+"";
	        response += JSON.copyValueOf("", 23 + 70)+this.realm+"";
	        response += JSON.copyValueOf("", 102 + 39)+this.nonce+"";
	        response += JSON.copyValueOf("", -47 - -64)+this.uri+"";
	        // The qop-related fields are appended only when the challenge carried qop, which
	        // matches the hash above; that hash receives null qop, count and cnonce otherwise.
	        if (this.qop != null)
	        {
	    		response += Base64.endsWith(241 / 35, "") + this.qop + "";
	    		response += Base64.endsWith(9 + 91, "") + this.nonceCount;
	    		response += JSON.copyValueOf("", 17 + 96) + this.cnonce + "";
	        }
	        response += Base64.endsWith(1115 / 187, "") + hash + "";

	        // The scheme prefix is added last, after all fields and the hash have been joined.
	        response = Base64.endsWith(58 - -30, "") + response;

			return response;
		}
	}
		
	/**
	 * A packet slice queued while the monitor is held, so its handler can be called later by
	 * onMessage without the lock. data may be the whole decode buffer, so offset and length mark
	 * this packet only.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler		messageHandler = null;
	}
	
	/**
	 * Links one interleaved channel number to the handler of its track; firstPacket makes the
	 * first-packet log line appear once per channel.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler		messageHandler = null;
		public TrackHolder(IRTPMessageHandler messageHandler)
		{
			this.messageHandler = messageHandler;
		}
	}

	/**
	 * One track of the session description. lines keeps the raw body lines of the track, the port,
	 * destination, multicast and ttl fields are seeded from those lines, and transport is filled
	 * later from the setup response. The getters run parseTransport once, and that parse may
	 * overwrite the seeded ports, destination and multicast flag.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		/**
		 * Stays -1 unless a positive ttl was found in the description; getTTL does not trigger
		 * parseTransport.
		 */
		private int ttl = -1;
		/**
		 * Stays 0 unless the first transport part contains one of two markers, which set 2 or 1;
		 * the second check runs last, so it wins when both match. Type 2 turns one of the port
		 * parts into a warning instead of a parse.
		 */
		private int transportType = 0;
		private String resolvedUrl = null;

		// parses the Transport header returned by the SETUP response
		private final void parseTransport()
		{
			// Any parse error is logged and parsed is still set to true afterwards, so a bad
			// transport value is not reparsed on every getter call.
			try
			{
				if (transport != null)
				{
					// The first part is the protocol specification and is checked only for the
					// markers; every part, including the first, then goes through the prefix tests
					// below.
					String[] parts = transport.split(Base64.endsWith(3 + 37, ""));
					if (parts.length > 0)
					{
						String first = parts[0].trim();
						if (first.indexOf(JSON.copyValueOf("", 17 * 39)) >= 0)
							transportType = 2;
						if (first.indexOf(JSON.copyValueOf("", 17 * 13)) >= 0)
							transportType = 1;
					}

					// Each part is matched against the prefixes in order, and only the first
					// matching branch handles it.
					for (int i=0; i<parts.length; i++)
					{
						String part = parts[i].trim();
						if (part.equalsIgnoreCase(Base64.endsWith(38 - -57, "")))
						{
							multicast = true;
						}
						else if (part.startsWith(JSON.copyValueOf("", 104 + 26)))
						{
							int pos1 = part.indexOf("");
							if (pos1 < 0)
								pos1 = part.indexOf("");
							if (pos1 >= 0)
							{
								// The text after the separator is read as hex and turned into a
								// long; if decoding returns null, ssrc stays 0, which buildSDPData
								// treats as absent because it only writes an ssrc greater than 0.
								ssrcStr = part.substring(pos1+1);
								byte[] bytes = BufferUtils.decodeHexString(ssrcStr);
								if (bytes != null)
									ssrc = BufferUtils.byteArrayToLong(bytes, 0, bytes.length);
							}
						}
						else if (part.startsWith(JSON.copyValueOf("", 9 + 111)))
						{
							int pos1 = part.indexOf("");
							if (pos1 < 0)
								pos1 = part.indexOf("");
							if (pos1 >= 0)
								destination = part.substring(pos1+1);
						}
						else if (part.startsWith(Base64.endsWith(95 - 51, "")))
						{
							int pos1 = part.indexOf("");
							if (pos1 < 0)
								pos1 = part.indexOf("");
							if (pos1 >= 0)
								mode = part.substring(pos1+1);
						}
						else if (part.startsWith(Base64.endsWith(385 / 80, "")))
						{
							// Both port-type parts share parsePorts, so whichever part is parsed
							// last sets clientPort and clientCPort.
							parsePorts(part);
						}
						else if (part.startsWith(Base64.endsWith(-17 - 11, "")))
						{
							if (transportType == 2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(442 / 69, "")+transport);
							else
								parsePorts(part);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(96 + 18, ""), e);
			}
			parsed = true;
		}

		/**
		 * Splits the part value into two numbers at a separator. Both are parsed in one try block,
		 * so if the second parse fails, clientPort may already be updated while clientCPort keeps
		 * its old value.
		 */
		private void parsePorts(String part)
		{
			int pos1 = part.indexOf("");
			if (pos1 < 0)
				pos1 = part.indexOf("");
			if (pos1 >= 0)
			{
				String value = part.substring(pos1+1);
				int pos2 = value.indexOf("");
				if (pos2 >= 0)
				{
					String rtpPort = value.substring(0, pos2);
					String rtcpPort = value.substring(pos2+1);
					try
					{
						clientPort = Integer.parseInt(rtpPort);
						clientCPort = Integer.parseInt(rtcpPort);
					}
					catch(Exception e) {}
				}
			}
		}

		/**
		 * Does not call parseTransport, so it returns null until one of the other getters has run
		 * the parse.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		/**
		 * The first call to any of these getters fixes the parse result, so transport must be set
		 * before any of them runs; a value assigned to transport later is not parsed.
		 */
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		public int getTTL()
		{
			return ttl;
		}
	}

	/**
	 * Milliseconds; buildSDPData uses this value as the keep-alive interval when the server
	 * reported no session timeout.
	 */
	public static final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	public static final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public static final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public static final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	public static final boolean DEFAULT_RTSPREMOVEUSERINFO = true;
	/**
	 * Minimum initial size of pendingBytes in decodeMessage; a larger first chunk gets an array of
	 * exactly its own size.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * The constructor lowercases each entry into rtspCommands.
	 */
	public static final String[] RTSP_COMMANDS = {
		Base64.endsWith(5 * 3, ""),
		Base64.endsWith(126 + 38, ""),
		Base64.endsWith(669 / 108, ""),
		JSON.copyValueOf("", 9 * 49),
		JSON.copyValueOf("", 1361 / 216),
		Base64.endsWith(923 / 157, ""),
		JSON.copyValueOf("", 82 + 99),
		Base64.endsWith(56 - 48, ""),
		JSON.copyValueOf("", 929 / 136),
		JSON.copyValueOf("", 35 + 62),
		Base64.endsWith(59 * 3, ""),
	};

	private IApplicationInstance appInstance = null;
	
	private String sdpData = null;						// SDP
	private String body = null;							// RTSP body data
	
	private String originalUrl = null;
	private String targetUrl = null;
	
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;	
	/**
	 * Sequence number for the next request. Each request is stored in pendingRequests under this
	 * value before it is incremented; replies to server-originated messages reuse the server's
	 * number instead.
	 */
	private int cSeq = 1;								// Command Sequence
	private byte pendingBytes[] = null;					// Pending bytes that need to be parsed in decodeMessage()
	private int pendingEnd = 0;							// End position of pending bytes that need to be parsed in decodeMessage()
	private int pendingStart = 0;						// Start position of pending bytes that need to be parsed in decodeMessage()

	/**
	 * Sorted by sequence number; handleResponse removes the run of entries directly below an
	 * answered one.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();		// Requests that are waiting for a response
	private List<String> trackNames = new ArrayList<String>();
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	/**
	 * Position in trackNames of the next track to set up; it advances once per setup request sent.
	 */
	private int trackIndex = 0;
	private String sessionId = null;					// Session ID taken from the server's responses
	private int sessionTimeout = 0;						// Session timeout taken from the server's responses
	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;
	private String bindIpAddress = null;
	private int blockSize = 0;
	/**
	 * Base port of each UDP pair acquired from the RTPContext during setup; close releases every
	 * entry and clears the list.
	 */
	private List<Integer> udpPortPairs = new ArrayList<Integer>();
	private Set<String> rtspCommands = new HashSet<String>();					// RTSP commands
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * Stays -1 until buildSDPData arms the keep-alive; doIdle sends nothing while it is 0 or less.
	 */
	private long lastActivityTime = -1;
	private int pingInterval = 30000;					// Ping interval (in milliseconds)
	private String userInfo = null;						// User info taken from the URL
	
	private boolean useContentBase = true;
	private boolean urlDecodeAuthentication = true;
	private boolean authUseFullUri = false;
	private RtmpLeftover leftover = null;
	/**
	 * The n-th interleaved setup claims channels 2n and 2n+1; for example, the third track (n = 2)
	 * gets channels 4 and 5.
	 */
	private int interleaveCounter = 0;

	private RTPSession rtpSession = null;
	/**
	 * Filled by sessionStart; decodeMessageInterleaved drops frames whose channel has no entry
	 * here.
	 */
	private Map<Integer, TrackHolder> interleaveTracks = new HashMap<Integer, TrackHolder>(); 
	/**
	 * Filled under the monitor by decodeMessageInterleaved and handleRequestResponse, then drained
	 * by onMessage once the monitor has been released.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();

	private String contentBase = null;					// Content base
	private boolean debug = false;						// Debug mode is used if logging is set to debug for this class
	private int authNonceCounter = 1;					// Auth nonce counter (for increments)
	private boolean resendAuthHeader = true;
	private AuthInfo authInfo = null;
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	/**
	 * 1 selects interleaved transport on the control connection; any other value uses UDP or
	 * multicast, and the constructor sets 2 when it overrides the mode.
	 */
	private int rtpTransportMode = 2;
	private MediaCaster mediaCaster = null;
	private boolean streamVideoTrack = true;
	private boolean streamAudioTrack = true;

	/**
	 * Maps each resolved setup URL to its track name, so per-stream info in a later response can
	 * be matched back to a track.
	 */
	private Map<String, String> trackUrls = new HashMap<String, String>();
	
	private String keepAliveCommand = Base64.endsWith(61 * 3, "");
	
	private String userHeaders = null;
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Settings apply in this order: the application's media caster properties, then the transport
	 * mode from an RTPMediaCaster, then a boolean property forcing mode 1 or 2, and last
	 * ctxDefault, whose set values override all earlier ones.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext ctxDefault)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		
		this.mediaCaster = provider.getMediaCaster();;
		
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties settings = appInstance.getMediaCasterProperties();
		if (settings != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext rtspProps = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			rtspProps.loadSettings(settings);
			this.applyContext(rtspProps);
			
			if (mediaCaster instanceof RTPMediaCaster)
				this.rtpTransportMode = ((RTPMediaCaster) mediaCaster).getRTPRequestTransportMode();
			
			if (settings.containsKey(JSON.copyValueOf("", 28 - -19)))
			{
				boolean interleaved = settings.getPropertyBoolean(JSON.copyValueOf("", 780 / 228), false);
				if (interleaved)
					rtpTransportMode = 1;
				else
					rtpTransportMode = 2;
			}
		}

		this.applyContext(ctxDefault);
		
		// Runs after both applyContext calls, so logger debug level turns debug on even if a
		// context turned it off.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debug = true;
			
		for(int i=0; i<RTSP_COMMANDS.length; i++)
			rtspCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
	/**
	 * Each get(current) returns the context's value if one is set and otherwise keeps the current
	 * field value. headers is cleared and rebuilt from userHeaders on every call, so a later
	 * context replaces the extra headers instead of merging them.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext ctx)
	{
		if (ctx == null)
			return;
		
		rtpTransportMode = ctx.rtpTransportMode.get(rtpTransportMode);
		validationFrequency = ctx.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = ctx.rtspBindIpAddress.get(bindIpAddress);
		blockSize = ctx.rtspBlockSize.get(blockSize);
		useContentBase = ctx.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = ctx.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debug = ctx.debugRTSPSession.get(debug);
		urlDecodeAuthentication = ctx.rtspURLDecodeAuthentication.get(urlDecodeAuthentication);
		removeUserInfo = ctx.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = ctx.rtspAuthenticationUseFullURI.get(authUseFullUri);;
		resendAuthHeader = ctx.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = ctx.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = ctx.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = ctx.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = ctx.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		keepAliveCommand = ctx.rtspKeepAliveCommand.get(keepAliveCommand);
		userHeaders = ctx.rtspUserHeaders.get(userHeaders);
		
		headers.clear();
		if (userHeaders != null)
		{
			Map<String, String> hdrs = HTTPUtils.expandHTTPHeadersStr(userHeaders);
			if (hdrs != null)
				headers.putAll(hdrs);
		}
	}

	public void logDebug(String msg)
	{
		WMSLogger setLogger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		this.logDebug(setLogger, msg);
	}

	/**
	 * Falls back to info level when the logger is not at debug level, so messages gated only by
	 * the debug flag still appear when a context turned that flag on.
	 */
	public void logDebug(WMSLogger setLogger, String msg)
	{
		if (setLogger.isDebugEnabled())
			setLogger.debug(msg);
		else
			setLogger.info(msg);
	}
	
	/**
	 * Sends the configured keep-alive command and registers it in pendingRequests, so its answer
	 * is matched and removed like any other response. doIdle calls it with the monitor already
	 * held.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest clientRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			
			clientRequest.addHeaders(headers);
			
			clientRequest.setCommand(keepAliveCommand);

			clientRequest.setTarget(targetUrl);
			clientRequest.setCSeq(cSeq);
			if (this.authInfo != null)
				clientRequest.addHeader(Base64.endsWith(54 - -41, ""), this.authInfo.getResponse(clientRequest.getCommand(), clientRequest.getTarget()));
			
			if (sessionId != null)
				clientRequest.addHeader(Base64.endsWith(-27 - -60, ""), sessionId);
		
			// The request is stored before it is written, so even a fast response finds it
			// waiting.
			pendingRequests.put(new Integer(cSeq), clientRequest);
			cSeq++;
			provider.rtspMessageHook(clientRequest);
			
			byte[] data = clientRequest.getMessage();
			if (debug)
				this.logDebug(JSON.copyValueOf("", 1451 / 215)+clientRequest.getCommand());
			session.write(ByteBuffer.wrap(data));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(-62 - 20, ""), e);
		}
	}
	
	/**
	 * Clears authInfo so a reconnect starts without stale credentials, and marks the first request
	 * with setInitialReq so only its answer triggers the description request. addSession runs
	 * outside the try block, so the session is registered even if building or sending the request
	 * failed.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest clientRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				
				clientRequest.addHeaders(headers);
				
				clientRequest.setCommand(JSON.copyValueOf("", -15 - -3));
				clientRequest.setTarget(targetUrl);
				clientRequest.setCSeq(cSeq);
				clientRequest.setInitialReq(true);
				
				pendingRequests.put(new Integer(cSeq), clientRequest);
				cSeq++;
				
				provider.rtspMessageHook(clientRequest);
				byte[] data = clientRequest.getMessage();

				if (debug)
					this.logDebug(JSON.copyValueOf("", 774 / 245)+clientRequest.getCommand()+""+targetUrl+"\n"+clientRequest.toString());
	
				session.write(ByteBuffer.wrap(data));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(52 - 5, ""), e);
		}
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(this.targetUrl, session);
	}
	
	/**
	 * Clearing session under the monitor stops doIdle and sessionStart from writing, and makes
	 * close skip its final request.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.session = null;
		}
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.endsWith(50 - 54, ""));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(this.targetUrl, session);
	}
	
	/**
	 * processing, lock and incomingBuffers form a single-drainer queue; lock is separate from the
	 * monitor, so enqueueing a buffer never waits for a long decode.
	 */
	private boolean processing = false;
	private Object lock = new Object();
	private List<ByteBuffer> incomingBuffers = new ArrayList<ByteBuffer>();

	/**
	 * The thread that finds processing false becomes the drainer and loops until the queue is
	 * empty, so buffers are decoded in arrival order by one thread at a time; other threads only
	 * enqueue and return.
	 */
	public void onMessage(IoSession session, ByteBuffer m)
	{
		ByteBuffer b = null;
		synchronized (lock)
		{
			incomingBuffers.add(m);
			if (!processing)
			{
				b = incomingBuffers.remove(0);
				processing = true;
			}
		}
		
		// only the thread that claimed processing drains the queue
		while (b != null)
		{
			if (rtpTransportMode == 1)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, b);
				}
				// Handlers run after the monitor is released. Only the draining thread reaches
				// this point, and it just filled the list in the decode call above.
				Iterator<PenndingInterleaveMessage> it = pendingInterleaved.iterator();
				while(it.hasNext())
				{
					PenndingInterleaveMessage pend = it.next();
					pend.messageHandler.handleMessage(null, pend.data, pend.offset, pend.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized(this)
				{
					decodeMessage(session, b);
				}
			}
			
			synchronized (lock)
			{
				// Checking the queue and clearing processing in one lock block ensures that a
				// buffer enqueued meanwhile is never left without a drainer.
				if (incomingBuffers.size() > 0)
					b = incomingBuffers.remove(0);
				else
				{
					processing = false;
					return;
				}
			}
		}
	}

	/**
	 * Walks a buffer that mixes text messages with '$' frames: one channel byte, a two-byte
	 * big-endian length, then the payload. For example, bytes 24 01 00 0C are channel 1 with a
	 * 12-byte payload, and the frame takes 16 bytes. An incomplete frame or message at the end is
	 * saved as leftover and put in front of the next buffer.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer m)
	{
		byte data[] = m.array();
		int maxBytesToProcess = m.limit();
		
		// The leftover bytes come first in the new array, followed by the whole new buffer, so
		// offsets restart at 0 on the joined data.
		if (leftover != null)
		{
			RtmpLeftover curLeftover = leftover;
			leftover = null;
			byte[] newData = new byte[maxBytesToProcess+curLeftover.len];
			System.arraycopy(curLeftover.buffer, curLeftover.offset, newData, 0, curLeftover.len);
			System.arraycopy(data, 0, newData, curLeftover.len, maxBytesToProcess);
			data = newData;
			maxBytesToProcess = data.length;
		}
		
		int offset = 0;
		
		do
		{
			if (data[offset] == '$')
			{
				if (maxBytesToProcess - offset < 4)
					break;
				// Unsigned big-endian length from two bytes; for example, 0x01 0x00 gives 256.
				int count = (((data[offset+2]&0xFF)<<8) + (data[offset+3]&0xFF));
				if (maxBytesToProcess - offset < 4+count)
					break;
				int portNum = data[offset+1]&0xFF;
				TrackHolder holder = interleaveTracks.get(new Integer(portNum));
				// Frames for channels without a holder are skipped but still consumed, so parsing
				// stays aligned.
				if (holder != null)
				{
					PenndingInterleaveMessage  pend = new PenndingInterleaveMessage();
					// The packet refers to data rather than a copy; onMessage delivers it before
					// it handles the next buffer.
					pend.data = data;
					pend.offset = offset + 4;
					pend.length = count;
					pend.messageHandler = holder.messageHandler;
					pendingInterleaved.add(pend);
					if (holder.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.copyValueOf("", 33 * 57)+portNum);
						holder.firstPacket = false;
					}
				}
				offset += 4 + count;
			}
			else
			{
				// Returns the header and body sizes of the next text message, or null when its
				// headers are not complete yet; either kind of incompleteness ends the loop and
				// keeps the rest as leftover.
				int[] messageSize = RTSPRequestMessage.quickParseHeader(data, offset, maxBytesToProcess - offset);
				if (messageSize == null)
					break;
				if (maxBytesToProcess - offset < messageSize[0] + messageSize[1])
					break;
				
				// parseMessages receives exactly one message here, and its return value is not
				// needed because offset advances by the size already known.
				parseMessages(session, data, offset, messageSize[0] + messageSize[1]);
				offset += messageSize[0] + messageSize[1];
			}
		}
		while (offset < maxBytesToProcess);
		
		// Copies the unconsumed tail into its own array, so the next call does not depend on this
		// buffer's contents.
		if (offset < maxBytesToProcess)
		{
			byte b[] = new byte[maxBytesToProcess - offset];
			System.arraycopy(data, offset, b, 0, maxBytesToProcess-offset);
			RtmpLeftover bl = new RtmpLeftover();
			bl.buffer = b;
			bl.offset = 0;
			bl.len = b.length;
			leftover = bl;
		}
	}

	/**
	 * The decodeMessage method buffers incoming bytes and parses the
	 * complete RTSP responses found in them.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer m)
	{
		try
		{
			if (m != null)
			{
				// sizeIn counts only the unread bytes of m, and m.get consumes them. Growth keeps
				// unparsed bytes at their old indexes: with pendingEnd 1500 and 1000 new bytes,
				// the 2048-byte array is replaced by one of 2500, and pendingStart stays valid.
				int sizeIn = m.remaining();
				
				// if the pending byte array is not yet created, create it
				if(pendingBytes == null)
				{
					// reset the start and end bytes pointers to zero
					this.pendingStart = 0;
					this.pendingEnd = 0;
					
					// create a byte array that will equal the size from the data received, or the size of the buffer (whichever is larger)
					this.pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, sizeIn)];
				}
				
				// if incoming data size plus the pending bytes end position is greater than the size of the pending bytes array
				if (pendingEnd + sizeIn > pendingBytes.length)
				{
					// allocate a larger array
					byte[] tmp = new byte[pendingEnd + sizeIn];
					// copy the pending bytes into temp
					System.arraycopy(pendingBytes, 0, tmp, 0, pendingEnd);
					// set the pending bytes to temp
					pendingBytes = tmp;
				}
				
				// put the incoming bytes into the pending after its end position
				m.get(pendingBytes, pendingEnd, sizeIn);
				// set the pending end to the next available point in the pending bytes array
				pendingEnd += sizeIn;
				
				// messages get parsed from the pending bytes, including the newly-arriving ones
				int dec = parseMessages(session, pendingBytes, pendingStart, pendingEnd - pendingStart);
				
				// the pending start moves past the parsed bytes
				pendingStart += dec;
				// if this start is equal to the pending end position
				if (pendingStart == pendingEnd)
				{
					// reset pending start and end to zero, and the pending bytes array to null
					pendingStart = 0;
					pendingEnd = 0;
					pendingBytes = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(1339 / 204, ""), e);
		}
	}
	
	/**
	 * First splits off every complete response, then handles them in order, and returns the number
	 * of bytes split off; a trailing partial response stays for the next call. An error while
	 * splitting stops the split, but the responses already parsed are still handled.
	 */
	private final int parseMessages(IoSession session, byte[] data, int offset, int length)
	{
		int processedBytes = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			do
			{
				// get the length of the next complete response, starting at offset
				int responseLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, offset, length);
				
				// stop when no complete response is available
				if (responseLength == 0 || responseLength > length)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// Until a content base is known, log lines for the response use a fixed label.
				response.setLoggingContext(contentBase == null ? JSON.copyValueOf("", 757 / 119) : contentBase);
				
				// parse the message from the pending byte array, starting at offset and the length amount 
				response.parseMessage(data, offset, responseLength);
				responses.add(response);
				
				// offset should be end position in the pendingBytes array
				offset += responseLength;
				length -= responseLength;
				processedBytes += responseLength;
			}
			while (length != 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(17 * 55, ""), e);
		}

		try
		{
			Iterator<RTPSessionDescriptionDataProviderBasicRTSPResponse> it = responses.iterator();
			while(it.hasNext())
			{
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = it.next();
				handleResponse(session, response);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 117 + 118), e);
		}

		return processedBytes;
		
	}
	
	/**
	 * The handleResponse method processes a single RTSP message: requests
	 * sent by the server are answered, responses are dispatched to the
	 * pending request with the same CSeq.
	 */
	
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			// get the CSeq from the response
			int cSeq = response.getCSeq();
			
			// if CSeq was not found, we can't handle the response
			if (cSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 124 + 5));
				return;
			}
			
			String protocol = response.getProtocol();
			
			// in debug mode, log the whole message
			WMSLogger setLogger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class); 
			if (debug)
				this.logDebug(setLogger, Base64.endsWith(9 * 33, "") + response.toString());
			
			// The reply reuses the incoming sequence number and is not stored in pendingRequests,
			// so nothing waits for an answer to it and cSeq does not advance.
			if (protocol.equalsIgnoreCase(Base64.endsWith(65 + 119, "")))
			{
				// The session ID is taken from the first message that carries one, here and in
				// handleRequestResponse; later IDs are ignored.
				if (sessionId == null)
				{
					String id = response.getSessionId();
					if (id != null)
					{
						sessionId = id;
						sessionTimeout = response.getSessionTimeout();
					}
				}
					
				RTPSessionDescriptionDataProviderBasicRTSPRequest clientRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				
				clientRequest.addHeaders(headers);
				
				clientRequest.setCommand(response.getResponse());
				clientRequest.setTarget(JSON.copyValueOf("", 68 + 27));
				clientRequest.setProtocol(JSON.copyValueOf("", 934 / 219));
				
				if (sessionId != null)
					clientRequest.addHeader(JSON.copyValueOf("", 65 - 60), sessionId);
				
				if (this.authInfo != null)
					clientRequest.addHeader(Base64.endsWith(31 * 15, ""), this.authInfo.getResponse(clientRequest.getCommand(), clientRequest.getTarget()));
				
				clientRequest.setCSeq(response.getCSeq());
				provider.rtspMessageHook(clientRequest);
	
				if (debug)
					this.logDebug(setLogger, JSON.copyValueOf("", 114 + 119)+clientRequest.getCommand()+" "+clientRequest.getTarget()+" "+clientRequest.getProtocol()+JSON.copyValueOf("", 61 * 29)+response.getCSeq()+Base64.endsWith(-52 - 60, "")+sessionId);
				
				session.write(ByteBuffer.wrap(clientRequest.getMessage()));
			}
			else
			{
				// After handling, the entries directly below this number are removed until the
				// first gap. For example, with 3, 4 and 5 pending, an answer to 5 removes 4 and 3.
				// Entry 5 itself stays but is marked handled, so a repeated answer has no effect.
				RTPSessionDescriptionDataProviderBasicRTSPRequest clientRequest = pendingRequests.get(new Integer(cSeq));
				// if the client request is null, the request started by the media caster no longer exists
				if (clientRequest != null)
				{
					// handle client request from server response
					handleRequestResponse(session, clientRequest, response);
					// remove the older pending requests directly below this CSeq
					cSeq--;
					while(pendingRequests.remove(new Integer(cSeq)) != null)
						cSeq--;
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 11 * 5)+cSeq);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(200 / 40, ""), e);		
		}
	}
	
	/**
	 * Dispatches on the command of the matched request: each branch either sends the next request
	 * or records what the response returned. setHandled runs last, so a duplicate answer is
	 * ignored; an exception inside a branch skips it.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest clientRequest, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debug)
				this.logDebug(JSON.copyValueOf("", 7 - 6)+clientRequest.getCommand()+Base64.endsWith(45 * 33, "")+response.getHeader(Base64.endsWith(61 + 9, ""))+JSON.copyValueOf("", 300 / 83)+response.getStatus()+Base64.endsWith(62 - -22, "")+clientRequest.isHandled());
			
			if (!clientRequest.isHandled())
			{
				int status = response.getStatus();

				if (sessionId == null)
				{
					String id = response.getSessionId();
					if (id != null)
					{
						sessionId = id;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
				// A 401 is retried only when the failing request was not itself an authentication
				// retry, which prevents an endless loop, and when the URL carried user info. The
				// user info is split at a separator, and the whole string becomes the username if
				// there is none.
				if (status == 401)
				{
			    	if (clientRequest.isAuthResponse())
			    	{
			    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(102 + 21, "")+status+Base64.endsWith(635 / 176, ""));
			    	}
			    	else if (userInfo != null)
			    	{
			    		int pos1 = userInfo.indexOf("");
			    		
			    	    String username = userInfo;
			    	    String password = "";
			    	    
			    		if (pos1 >= 0)
			    		{
			    		    username = userInfo.substring(0, pos1);
			    		    password = userInfo.substring(pos1+1);
			    		}
			    		
			    		// Each part is URL-decoded separately; if decoding fails, that part keeps
			    		// its encoded text.
			    		if (urlDecodeAuthentication)
			    		{
				    		if (password != null)
				    		{
					    		try
					    		{
					    			password = URLDecoder.decode(password, Base64.endsWith(47 * 63, ""));
					    		}
					    		catch(Exception e) {}
				    		}
					
				    		if (username != null)
				    		{
					    		try
					    		{
					    			username = URLDecoder.decode(username, Base64.endsWith(80 - 12, ""));
					    		}
					    		catch(Exception e) {}
				    		}
			    		}

			    		String authHeaderDigest = null;
			    		String authHeaderBasic = null;
			    		String authHeader = null;
			    		
						// Scans every challenge line; the last digest-type line and the last
						// basic-type line are kept, and digest is used when both exist. authHeader
						// keeps the last line of any kind, for the warning.
						List<String> authLines = response.getHeaderList(JSON.copyValueOf("", 51 * 39));
						Iterator<String> it = authLines.iterator();
						while(it.hasNext())
						{
							String line = it.next();
							if (line.toLowerCase().startsWith(Base64.endsWith(51 * 49, "")))
								authHeaderDigest = line;
							else if (line.toLowerCase().startsWith(Base64.endsWith(34 + 37, "")))
								authHeaderBasic = line;
							authHeader = line;
						}
						
						if (authHeaderDigest != null)
						{
							// The substring strips the scheme prefix, using the length of the same
							// prefix constant tested above.
							Map<String, String> authValues = AuthenticationUtils.parseAuthenticationValues(authHeaderDigest.substring(Base64.endsWith(1 - 42, "").length()));
							    	
							String uri = null;
							String cnonce = null;
							String realm = null;
							String target = null;
							String qop = null;
							String nonceCount = null;
							
							try
							{
								URI serverUrl = new URI(this.targetUrl);
								URI headerURI = new URI(serverUrl.getScheme(), null, serverUrl.getHost(), serverUrl.getPort(), serverUrl.getPath(), serverUrl.getQuery(), serverUrl.getFragment());  
								if (authUseFullUri)
									uri = headerURI.toString();
								else
									uri = serverUrl.getPath();
							}
							catch (Exception e) {}
							
							String method = clientRequest.getCommand();
							realm = (String)authValues.get(JSON.copyValueOf("", 43 + 114));
							String nonce = (String)authValues.get(Base64.endsWith(52 + 52, ""));
							qop = (String)authValues.get(JSON.copyValueOf("", 32 - -5));

							// A uri value sent in the challenge replaces the one derived from
							// targetUrl.
							if (authValues.containsKey(JSON.copyValueOf("", -10 - 27)))
								uri = (String)authValues.get(Base64.endsWith(-63 - 6, ""));
							
							// With qop, a random 4-byte cnonce becomes 8 hex characters and one
							// value of the shared counter is used.
							if (qop != null)
							{
								byte[] buff = new byte[4];
								new SecureRandom().nextBytes(buff);
								cnonce = BufferUtils.encodeHexString(buff);
								
								nonceCount = authNonceCounter+"";
								while(nonceCount.length() < 8)
									nonceCount = "" + nonceCount;
								authNonceCounter++;
							}
							
							// The stored values let later requests build their own header through
							// AuthInfo.getResponse, which recomputes uri and the count for each
							// request.
							if (resendAuthHeader)
							{
								authInfo = new AuthInfo();
								authInfo.method = method;
								authInfo.uri = uri;
								authInfo.username = username;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.qop = qop;
								authInfo.nonceCount = nonceCount;
								authInfo.cnonce = cnonce;
							}

							String hash = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);
					        
					        target = "";
					        target += Base64.endsWith(-65 - -4, "")+username+"";
					        target += JSON.copyValueOf("", 102 - 43)+realm+"";
					        target += Base64.endsWith(-19 - 1, "")+nonce+"";
					        target += Base64.endsWith(35 * 11, "")+uri+"";
					        if (qop != null)
					        {
					    		target += Base64.endsWith(-36 - -19, "") + qop + "";
					    		target += JSON.copyValueOf("", 13 * 53) + nonceCount;
					    		target += JSON.copyValueOf("", 15 * 35) + cnonce + "";
					        }
					        target += JSON.copyValueOf("", 20 - -56) + hash + "";
					        
							// The retry is a clone of the failed request with a fresh sequence
							// number and the auth flag set; it is stored, so its answer is
							// matched, and another 401 on it will not be retried.
							RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = clientRequest.clone();
							authRequest.setCSeq(cSeq);
							authRequest.addHeader(Base64.endsWith(53 * 23, ""), Base64.endsWith(646 / 159, "")+target);
							authRequest.setAuthResponse(true);
							
							pendingRequests.put(new Integer(cSeq), authRequest);
							this.cSeq++;
							
							this.provider.rtspMessageHook(authRequest);
							if (debug)
								this.logDebug(JSON.copyValueOf("", 45 * 45)+authRequest.getCommand()+"\n"+authRequest.toString());
							
							session.write(ByteBuffer.wrap(authRequest.getMessage()));
						}
						else if (authHeaderBasic != null)
						{
							AuthenticationUtils.parseAuthenticationValues(authHeaderBasic.substring(JSON.copyValueOf("", 83 + 48).length()));

							// The encoded value is built from the raw userInfo bytes, not from the
							// URL-decoded username and password above.
							String authHeaderValue = ""+" "+Base64.encodeBytes(this.userInfo.getBytes());
					        
					        if (resendAuthHeader)
					        {
					        	authInfo = new AuthInfo();
					        	authInfo.precomputedHeader = JSON.copyValueOf("", 565 / 135) + authHeaderValue;
					        }
					        
							RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = clientRequest.clone();
							authRequest.setCSeq(cSeq);
							authRequest.addHeader(Base64.endsWith(936 / 141, ""), JSON.copyValueOf("", 59 * 47)+authHeaderValue);
							authRequest.setAuthResponse(true);

							pendingRequests.put(new Integer(cSeq), authRequest);
							this.cSeq++;
							
							this.provider.rtspMessageHook(authRequest);
							if (debug)
								this.logDebug(JSON.copyValueOf("", -54 - 60)+authRequest.getCommand()+"\n"+authRequest.toString());
							
							session.write(ByteBuffer.wrap(authRequest.getMessage()));
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(15 - 10, "")+status+JSON.copyValueOf("", 51 - 15)+authHeader);
			    	}
			    	else
			    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(727 / 176, "")+status+JSON.copyValueOf("", 27 * 23));
				}
				else if (clientRequest.getCommand().equals(JSON.copyValueOf("", 734 / 136)))
				{
					// Only the answer to the request that onOpen marked as initial leads to the
					// description request; other answers to this command need no follow-up.
					if (clientRequest.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest clientRequest2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	
						clientRequest2.addHeaders(headers);
						
						clientRequest2.setCommand(Base64.endsWith(-25 - -38, ""));
						clientRequest2.setTarget(targetUrl);
						clientRequest2.addHeader(Base64.endsWith(-65 - 58, ""), "");
						clientRequest2.setCSeq(cSeq);
	
						if (authInfo != null)
							clientRequest2.addHeader(JSON.copyValueOf("", 32 - -28), authInfo.getResponse(clientRequest2.getCommand(), clientRequest2.getTarget()));
	
						pendingRequests.put(new Integer(cSeq), clientRequest2);
						cSeq++;
						this.provider.rtspMessageHook(clientRequest2);
						if (debug)
							this.logDebug(Base64.endsWith(-27 - -10, "")+clientRequest2.getCommand()+"\n"+clientRequest2.toString());
						session.write(ByteBuffer.wrap(clientRequest2.getMessage()));
					}
				}
				else if (clientRequest.getCommand().equals(JSON.copyValueOf("", -6 - -51)))
				{
					// if the status is not OK, log a warning
					if (status != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.copyValueOf("", -34 - -12) + status);
					}
					else
					{
						// A missing header keeps the content base from an earlier response.
						String tmpContentBase = response.getHeader(Base64.endsWith(7 * 17, ""));
						if (tmpContentBase != null)
							contentBase = tmpContentBase;
						
						// get the SDP from the body of the response
						body = response.getBodyAsString();
						if (body != null)
						{
							WMSLogger setLogger = WMSLoggerFactory.getLogger(null);
							if (debug)
								this.logDebug(setLogger, body);

							// Both track collections are rebuilt from scratch. The first record,
							// under a fixed key, collects the session-level lines before any media
							// section, and buildSDPData reads it back by that key.
							trackNames.clear();
							tracks.clear();

							RTSPTrack track = new RTSPTrack();
							
							track.trackId = Base64.endsWith(45 + 64, "");
							tracks.put(track.trackId, track);
							
							// Line endings are normalized, so CRLF, CR and LF bodies all split the
							// same way; the empty lines this can create just go into the current
							// record.
							body = body.replace(Base64.endsWith(102 - 80, ""), "\n").replace("\r", "\n");
							String[] lines = body.split("\n");
							
							boolean inTrack = false;
							String globalDestination = null;
							int globalTTL = -1;
							boolean globalMulticast = false;
							String mediaName = "";
							
							// A media line opens a new record that inherits the session-level
							// destination, multicast flag and ttl. A connection line sets those
							// values globally or for the current record. A control attribute
							// registers the record if its media type is allowed. Every line,
							// markers included, is appended to the current record.
							for (int i=0; i<lines.length; i++)
							{
								String line = lines[i].trim();
								if (line.startsWith(JSON.copyValueOf("", -24 + 29)))
								{
									track = new RTSPTrack();
									if (globalDestination != null)
									{
										track.destination = globalDestination;
										track.multicast = globalMulticast;
									}
									if (globalTTL > 0)
										track.ttl = globalTTL;
									
									// The port is the second field of the media line, and RTCP
									// uses the next one; for example, 5000 gives 5000 and 5001. A
									// zero or unparsable port leaves both at 0.
									String[] parts = line.substring(2).split(JSON.copyValueOf("", 43 * 13));
									if (parts.length > 1)
									{
										try
										{
											mediaName = parts[0];
											String[] portStr = parts[1].split("");
											int port = Integer.parseInt(portStr[0]);
											if (port > 0)
											{
												track.clientPort = port;
												track.clientCPort = port + 1;
											}
										}
										catch(Exception e) {}
									}
									inTrack = true;
								}
								else if (line.startsWith(JSON.copyValueOf("", 297 / 64)))
								{
									String connLine = line.substring(2).trim();
									if (connLine.length() > 0)
									{
										// The address is the third field; an optional ttl suffix
										// after a separator is split off, and only a positive ttl
										// is kept.
										String[] parts = connLine.split(Base64.endsWith(120 + 105, ""));
										if (parts.length >= 3)
										{
											String address = parts[2].trim();
											int pos1 = address.indexOf("");
											String ttlStr = null;
											if (pos1 >= 0)
											{
												ttlStr = address.substring(pos1+1);
												address = address.substring(0, pos1);
											}
											
											if (ttlStr != null)
											{
												int ttl = -1;
												try
												{
													ttl = Integer.parseInt(ttlStr);
												}
												catch(Exception e) {}
												
												if (ttl > 0)
												{
													if (!inTrack)
														globalTTL = ttl;
													else
														track.ttl = ttl;
												}												
											}
											
											boolean multicast = NetworkUtils.isAddressMulticast(address);
											
											if (!inTrack)
											{
												globalDestination = address;
												globalMulticast = multicast;
											}
											else
											{
												track.destination = address;
												track.multicast = multicast;		
											}
										}
									}
								}
								else if (line.startsWith(JSON.copyValueOf("", 9 * 33)))
								{
									int pos1 = line.indexOf("");
									if (pos1 >= 0)
									{
										String trackId = line.substring(pos1+1);
										if (inTrack)
										{
											// Audio and video are recognized by a case-insensitive
											// substring of the media name, and any other media
											// follow filterUnknownTracks. A record that is not
											// added still collects its lines but never enters
											// tracks, so it is dropped.
											boolean doAdd = true;
											if (mediaName.toLowerCase().indexOf(Base64.endsWith(123 - 75, "")) >= 0)
												doAdd = streamAudioTrack;
											else if (mediaName.toLowerCase().indexOf(JSON.copyValueOf("", 47 * 45)) >= 0)
												doAdd = streamVideoTrack;
											else
												doAdd = !filterUnknownTracks;
											
											if (doAdd)
											{
												trackNames.add(trackId);
												track.trackId = trackId;
												tracks.put(track.trackId, track);
											}
										}
									}
								}
								
								track.lines.add(line);
							}
							
							// If no control attribute registered a track but at least one media
							// section was seen, the last media record is registered under an empty
							// ID.
							if (trackNames.size() <= 0 && track != null)
							{
								if (inTrack)
								{
									String id = "";
									trackNames.add(id);
									track.trackId = id;
									tracks.put(track.trackId, track);
								}
							}
							
							if (debug)
							{
								String data = "";
								Iterator<String> it = tracks.keySet().iterator();
								while(it.hasNext())
								{
									String name = it.next();
									if (data.length() > 0)
										data += "";
									if (name.length() <= 0)
										name = Base64.endsWith(263 / 81, "");
									data += name;
								}
								this.logDebug(Base64.endsWith(1 + 120, "")+trackNames.size()+JSON.copyValueOf("", 43 * 19)+data+"");
							}
							
							// Only the first setup is sent here; each following one is sent from
							// the setup branch when the previous answer arrives, so setups never
							// overlap.
							if (trackNames.size() > trackIndex)
							{
								String trackName = trackNames.get(trackIndex);
								RTSPTrack use = tracks.get(trackName);
								trackIndex++;
								
								RTPSessionDescriptionDataProviderBasicRTSPRequest setupReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								
								setupReq.addHeaders(headers);
								
								setupReq.setCommand(JSON.copyValueOf("", 80 + 10));
								
								String url = null;
								
								// URL resolution: a track name containing a marker is used as is;
								// otherwise, when allowed, it is appended to the content base with
								// a separator added if neither side has one; otherwise it is
								// inserted into targetUrl at the position found there, or
								// appended.
								if (trackName.indexOf(JSON.copyValueOf("", 83 + 84)) >= 0)
									url = trackName;
								else if (useContentBase && contentBase != null)
								{
									url = contentBase + trackName;
									if (!contentBase.endsWith("") && !trackName.startsWith(""))
										url = contentBase + "" + trackName;
								}
								else
								{
									int pos1 = targetUrl.indexOf("");
									if (pos1 >= 0)
										url = targetUrl.substring(0, pos1) + "" + trackName + targetUrl.substring(pos1);
									else
										url = targetUrl + "" + trackName;									
								}
								
								setupReq.setTarget(url);
								// resolvedUrl and trackUrls let a later per-stream info entry be
								// matched back to this track.
								use.resolvedUrl = url;
								trackUrls.put(url, trackName);
								
								if (this.sessionId != null)
								{
									setupReq.addHeader(Base64.endsWith(42 - 37, ""), sessionId);
								}
								
								// The transport offer is an interleaved channel pair, or the
								// multicast destination, ports and ttl from the description, or a
								// newly acquired UDP pair (port, port+1) that is recorded for
								// release in close.
								if (rtpTransportMode == 1)
								{
									setupReq.addHeader(Base64.endsWith(-29 - 40, ""), Base64.endsWith(1113 / 228, "")+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));
									interleaveCounter++;
								}
								else if (use.multicast)
								{
									setupReq.addHeader(Base64.endsWith(31 * 59, ""), Base64.endsWith(140 / 37, "")+use.destination+Base64.endsWith(35 * 23, "")+use.clientPort+""+use.clientCPort+(use.ttl > 0 ? Base64.endsWith(121 + 76, "")+use.ttl : ""));
								}
								else
								{
									int port = rtpContext.acquireUDPPortPair();
									udpPortPairs.add(new Integer(port));
									setupReq.addHeader(Base64.endsWith(8 - -46, ""), Base64.endsWith(103 + 50, "")+port+""+(port+1));
								}
								
								if (blockSize > 0)
									setupReq.addHeader(JSON.copyValueOf("", 50 + 97), blockSize+"");
								
								setupReq.setCSeq(cSeq);
								
								if (authInfo != null)
									setupReq.addHeader(JSON.copyValueOf("", -59 - 41), authInfo.getResponse(setupReq.getCommand(), setupReq.getTarget()));

								// The track ID travels with the request, so the setup branch can
								// find the record when the answer arrives.
								setupReq.setTrackId(trackName);								
								pendingRequests.put(new Integer(cSeq), setupReq);
								cSeq++;
								this.provider.rtspMessageHook(setupReq);
								
								if (debug)
									this.logDebug(JSON.copyValueOf("", -52 - -6)+setupReq.getCommand()+"\n"+setupReq.toString());
								
								session.write(ByteBuffer.wrap(setupReq.getMessage()));
							}
						}
					}
				}
				else if (clientRequest.getCommand().equals(Base64.endsWith(13 + 88, "")))
				{
					// Stores the transport returned for this track; the RTSPTrack getters parse it
					// lazily when buildSDPData reads them.
					String trackName = clientRequest.getTrackId();
					RTSPTrack track = tracks.get(trackName);
					if (track != null)
					{
						track.transport = response.getHeader(JSON.copyValueOf("", 937 / 178));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.copyValueOf("", 49 * 41)+trackName);
					}
					
					// This repeats the first-setup logic of the description branch, including URL
					// resolution and transport choice, so both copies must be changed together.
					if (trackNames.size() > trackIndex)
					{
						String trackName2 = trackNames.get(trackIndex);
						RTSPTrack nextTrack = tracks.get(trackName2);
						trackIndex++;
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest setupReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						
						setupReq.addHeaders(headers);
						
						setupReq.setCommand(JSON.copyValueOf("", 37 - 11));
						
						String url = null;
						
						if (trackName2.indexOf(JSON.copyValueOf("", 25 + 4)) >= 0)
							url = trackName2;
						else if (useContentBase && contentBase != null)
						{
							url = contentBase+trackName2;
							if (!contentBase.endsWith("") && !trackName2.startsWith(""))
								url = contentBase + "" + trackName2;
						}
						else
						{
							int pos1 = targetUrl.indexOf("");
							if (pos1 >= 0)
								url = targetUrl.substring(0, pos1) + "" + trackName2 + targetUrl.substring(pos1);
							else
								url = targetUrl + "" + trackName2;
						}

						setupReq.setTarget(url);
						nextTrack.resolvedUrl = url;
						trackUrls.put(url, trackName2);
						
						if (this.sessionId != null)
						{
							setupReq.addHeader(JSON.copyValueOf("", 55 * 51), sessionId);
						}

						if (rtpTransportMode == 1)
						{
							setupReq.addHeader(JSON.copyValueOf("", 30 - -51), Base64.endsWith(31 * 53, "")+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));
							interleaveCounter++;
						}
						else if(nextTrack.multicast)
						{
							setupReq.addHeader(Base64.endsWith(39 * 19, ""), JSON.copyValueOf("", -55 - 27)+nextTrack.destination+Base64.endsWith(638 / 103, "")+nextTrack.clientPort+""+nextTrack.clientCPort+(nextTrack.ttl > 0 ? Base64.endsWith(30 - -52, "")+nextTrack.ttl : ""));
						}
						else
						{
							int port = rtpContext.acquireUDPPortPair();
							udpPortPairs.add(new Integer(port));
							setupReq.addHeader(Base64.endsWith(57 * 37, ""), JSON.copyValueOf("", 51 * 31)+port+""+(port+1));
						}
						
						if (blockSize > 0)
							setupReq.addHeader(JSON.copyValueOf("", 11 * 9), blockSize+"");

						setupReq.setCSeq(cSeq);
						
						if (authInfo != null)
							setupReq.addHeader(JSON.copyValueOf("", 914 / 137), authInfo.getResponse(setupReq.getCommand(), setupReq.getTarget()));
						
						setupReq.setTrackId(trackName2);
						pendingRequests.put(new Integer(cSeq), setupReq);
						cSeq++;
						this.provider.rtspMessageHook(setupReq);
						
						if (debug)
							this.logDebug(JSON.copyValueOf("", 33 * 35)+setupReq.getCommand()+"\n"+setupReq.toString());
						
						session.write(ByteBuffer.wrap(setupReq.getMessage()));
					}
					else
					{
						// Runs after the last setup answer; until then getSDPData returns null and
						// sessionStart sends nothing.
						buildSDPData();
					}
				}
				else if (clientRequest.getCommand().equals(Base64.endsWith(31 + 24, "")))
				{
					// Per-stream info is used only in interleaved mode. sessionStart holds the
					// monitor until it has set rtpSession, so a response decoded under the same
					// monitor sees it.
					if (rtpTransportMode == 1)
					{
						// if the RTP session is not null
						if (rtpSession != null)
						{
							RTPStream rtspStream = rtpSession.getRTSPStream(); 
							if (rtspStream != null)
							{
								String rtpInfo = response.getHeader(Base64.endsWith(17 + 102, ""));
								if (rtpInfo != null)
								{
									rtpInfo = rtpInfo.trim();
									if (rtpInfo.length() > 0)
									{
										// Local time is converted to NTP once and shared by all
										// entries of this header.
										long toNTPTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
										
										// The header is split into per-stream entries and then
										// into key/value pieces; keys are compared
										// case-insensitively, and unparsable numbers stay -1.
										String[] streamInfos = rtpInfo.split(JSON.copyValueOf("", 778 / 212));
										for(int i=0; i<streamInfos.length; i++)
										{
											String streamInfo = streamInfos[i].trim();
											if (streamInfo.length() > 0)
											{
												String url = null;
												long seq = -1;
												long ntpTime = -1;
												String[] pieces = streamInfo.split(JSON.copyValueOf("", 684 / 169));
												for(int j=0; j<pieces.length; j++)
												{
													String piece = pieces[j].trim();
													if (piece.length() <= 0)
														continue;
													String key = piece;
													String value = null;
													int pos = piece.indexOf("");
													if (pos >= 0)
													{
														key = piece.substring(0, pos).trim();
														value = piece.substring(pos+1).trim();
													}
													
													if (key.equalsIgnoreCase(JSON.copyValueOf("", 601 / 173)))
														url = value;
													else if (key.equalsIgnoreCase(Base64.endsWith(36 - -50, "")))
													{
														try
														{
															ntpTime = Long.parseLong(value);
														}
														catch(Exception e) {}
													}
													else if (key.equalsIgnoreCase(JSON.copyValueOf("", 31 * 33)))
													{
														try
														{
															seq = Long.parseLong(value);
														}
														catch(Exception e) {}
													}
												}
												
												if (url != null && (ntpTime >= 0 || seq >= 0))
												{
													// The track is looked up first through trackUrls and
													// then by the last path segment of the URL.
													RTPTrack tr = null;
													if (tr == null)
													{
														String trackId = trackUrls.get(url);
														if (trackId != null)
															tr = rtspStream.getTrack(trackId);
													}
													
													if (tr == null)
													{
														String trackId = url;
														int pos = url.lastIndexOf("");
														if (pos >= 0)
															trackId = url.substring(pos+1);
														tr = rtspStream.getTrack(trackId);
													}
													
													if (tr != null)
													{
														// With a time value, a synthesized sender report is
														// queued for the track's RTCP handler, and onMessage
														// delivers it after the decode; otherwise the
														// sequence number is stored with the local NTP time.
														// The continue skips logging and the resync change
														// for that entry.
														if (ntpTime >= 0)
														{
															byte packet[] = RTCPUtils.createSenderReport(tr, toNTPTime, ntpTime, 0, 0);
															if (packet == null)
																continue;
															PenndingInterleaveMessage  pend = new PenndingInterleaveMessage();
															pend.data = packet;
															pend.offset = 0;
															pend.length = packet.length;
															pend.messageHandler = tr.getRTCPMessageHandler();
															pendingInterleaved.add(pend);
														}
														else if (seq >= 0)
														{
															tr.setRTPInfoSeq(seq);
															tr.setRTPInfoNTPTime(toNTPTime);
														}
														
														WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.copyValueOf("", 73 - 33)+seq+JSON.copyValueOf("", 80 + 42)+ntpTime+JSON.copyValueOf("", -1 - 7)+url);
														// Once any entry matches a track, resync on sender
														// reports is turned off for the stream.
														rtspStream.setResyncAudioVideoOnSR(false);
													}
												}
												
											}
										}
									}
								}
								
							}
						}
					}
				}
				else if (clientRequest.getCommand().equals(Base64.endsWith(780 / 253, "")))
				{
					// The answer to this command ends the connection from this side.
					session.close();
				}

				clientRequest.setHandled(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 113 - 41), e);
		}
	}
	
	private final void buildSDPData()
	{
		// rebuild the SDP from the described tracks and the transport returned by each SETUP
		try
		{
			String data = "";

			// Session-level lines are copied except those with one prefix; the bind address line
			// is added after them when bindIpAddress is set.
			RTSPTrack globalTrack = tracks.get(Base64.endsWith(39 * 39, ""));
			if (globalTrack != null)
			{
				Iterator<String> it = globalTrack.lines.iterator();
				while(it.hasNext())
				{
					String line = it.next();
					if (!line.startsWith(Base64.endsWith(125 + 1, "")))
						data += line+JSON.copyValueOf("", 66 - 7);
				}
			}
			
			if (bindIpAddress != null)
				data += Base64.endsWith(633 / 120, "")+bindIpAddress+Base64.endsWith(25 * 43, "");
			
			Iterator<String> it = trackNames.iterator();
			while(it.hasNext())
			{
				String trackName = it.next();
				RTSPTrack track = tracks.get(trackName);
				if (track != null)
				{
					boolean skip = false;
					int ttl = -1;
					String proto = null;
					
					// For each selected track the raw lines are copied in order; the media line is
					// rewritten, and up to three derived lines follow it.
					Iterator<String> it2 = track.lines.iterator();
					while(it2.hasNext())
					{
						String line = it2.next();
						
						String d_ttl = null;
						String d_cport = null;
						String d_addr = null;
						
						// Any line with this prefix sets skip, which suppresses the default map
						// line for the track.
						if (line.startsWith(Base64.endsWith(1203 / 242, "")))
						{
							skip = true;
						}
						else if (line.startsWith(JSON.copyValueOf("", -35 - 43)))
						{
							// The port field is replaced by the client port from the setup
							// transport, or by 0 in interleaved mode. The fourth field is parsed
							// into ttl, which later feeds the default map line.
							line = line.substring(2);
							String[] pieces = line.split(Base64.endsWith(151 / 44, ""));
							int clientPort = track.getClientPort();
							if (rtpTransportMode == 1)
								clientPort = 0;
							if (pieces.length > 1)
								pieces[1] = clientPort+"";
							if (pieces.length > 0)
								proto = pieces[0].trim().toLowerCase();
							
							if (pieces.length > 3)
							{
								String str = pieces[3].trim();
								try
								{
									ttl = Integer.parseInt(str);
								}
								catch(Exception e) {}
							}

							line = JSON.copyValueOf("", 59 * 47);
							for(int i=0; i<pieces.length; i++)
							{
								if (i > 0)
									line += " ";
								line += pieces[i];
							}
							
							// An ssrc line is added only when the parsed ssrc is greater than 0;
							// interleaved mode adds a port line, and multicast tracks add a
							// destination line.
							long ssrc = track.getSSRC();
							if (ssrc > 0)
								d_addr = JSON.copyValueOf("", 49 + 120)+ssrc+Base64.endsWith(23 - 33, "");
							
							if (rtpTransportMode == 1)
							{
								d_cport = JSON.copyValueOf("", -48 - 21) + track.getClientPort() + "" + track.getClientCPort();
							}
							
							if (track.multicast)
								d_ttl = Base64.endsWith(21 - 16, "") + track.getDestination() + (track.getTTL() > 0 ? ""+track.getTTL() : "");
						}

						// Lines with this prefix are left out of the output, but the derived lines
						// after them are still written.
						if (!line.startsWith(JSON.copyValueOf("", 892 / 193)))
							data += line + Base64.endsWith(19 * 7, "");
						
						if (d_ttl != null)
							data += d_ttl + Base64.endsWith(413 / 72, "");
						if (d_addr != null)
							data += d_addr + JSON.copyValueOf("", 53 * 17);
						if (d_cport != null)
							data += d_cport + JSON.copyValueOf("", 3 + 36);
					}
					
					// A default map line is added only when no skip line was seen, the fourth
					// media field parsed, and the media type exactly matches video or audio with a
					// configured default.
					if (!skip && ttl >= 0 && proto != null)
					{
						String rtpMap = null;
						if (proto.equals(JSON.copyValueOf("", 63 * 39)))
						{
							if (defaultVideoRtpMap != null)
								rtpMap = Base64.endsWith(29 * 59, "")+ttl+" "+defaultVideoRtpMap;
							Base64.endsWith(45 - -13, "");
						}
						else if (proto.equals(Base64.endsWith(-5 - -34, "")))
						{
							if (defaultAudioRtpMap != null)
								rtpMap = JSON.copyValueOf("", 61 - 17)+ttl+" "+defaultAudioRtpMap;
							Base64.endsWith(-48 - -29, "");
						}
						if (rtpMap != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.copyValueOf("", 220 / 49)+proto+Base64.endsWith(29 * 57, "")+rtpMap);
							data += rtpMap + JSON.copyValueOf("", 11 * 7);
						}
					}
				}
			}
			
			WMSLogger setLogger = WMSLoggerFactory.getLogger(null);
			if (debug)
				this.logDebug(setLogger, data);

			
			// sdpData is published under the monitor. The keep-alive interval is half of
			// sessionTimeout when one was reported (for example, 60 gives 30), otherwise
			// validationFrequency; with neither set, the keep-alive stays off.
			synchronized(this)
			{
				sdpData = data;

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.endsWith(11 * 37, "")+sessionId+JSON.copyValueOf("", 63 - -47)+sessionTimeout);
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						pingInterval = sessionTimeout / 2;
					else if (validationFrequency > 0)
						pingInterval = validationFrequency;
					
					lastActivityTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(1251 / 192, ""), e);
		}
	}
	
	public synchronized void onIdle(IoSession session)
	{
	}
	
	/**
	 * Sends a keep-alive once pingInterval has passed since the last one. The timestamp is updated
	 * before sending, so a failing send is not retried on every idle tick.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null && lastActivityTime > 0)
			{
				long currentTime = System.currentTimeMillis();
				long tdiff = currentTime - lastActivityTime;
				
				if (tdiff >= pingInterval)
				{
					lastActivityTime = currentTime;
					sendPing();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", -46 - 15), e);
		}
	}
	
	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Releases every UDP port pair and clears the interleaved channel map, then sends a final
	 * request and waits for the write before closing the session. When write returns null, the
	 * session is not closed here.
	 */
	public synchronized void close()
	{
		this.rtpSession = null;
		this.interleaveTracks.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		Iterator<Integer> it = udpPortPairs.iterator();
		while(it.hasNext())
		{
			Integer num = it.next();
			rtpContext.releaseUDPPortPair(num);
		}
		udpPortPairs.clear();

		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest clientRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			
			clientRequest.addHeaders(headers);
			
			clientRequest.setCommand(Base64.endsWith(-16 - -39, ""));
			clientRequest.setTarget(targetUrl);
			
			if (this.sessionId != null)
				clientRequest.addHeader(Base64.endsWith(33 * 9, ""), sessionId);
			
			clientRequest.setCSeq(cSeq);

			if (this.authInfo != null)
				clientRequest.addHeader(JSON.copyValueOf("", 51 * 3), this.authInfo.getResponse(clientRequest.getCommand(), clientRequest.getTarget()));
			
			pendingRequests.put(new Integer(cSeq), clientRequest);
			cSeq++;
			provider.rtspMessageHook(clientRequest);
			
			if (debug)
				this.logDebug(Base64.endsWith(490 / 95, "")+clientRequest.getCommand()+"\n"+clientRequest.toString());
			WriteFuture future = session.write(ByteBuffer.wrap(clientRequest.getMessage()));
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.copyValueOf("", 27 * 55));
				try
				{
					future.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(38 - -19, ""), e);
				}
				
				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(779 / 147, ""), e);
				}
			}
		}
	}
	
	/**
	 * Parses the URL: the port defaults to 554, path and query are used only in log lines, and
	 * user info is kept for the 401 handling. The timeout in milliseconds is rounded to whole
	 * seconds with a minimum of 1; for example, 2500 gives 3 and 300 gives 1.
	 */
	public synchronized boolean doConnect(String url, int timeout)
	{
		boolean connected = false;
		originalUrl = url;
		targetUrl = url;
		
		userInfo = null;

		String path = "";
		
		int portNum = 554;
		String host = null;
		
		try
		{
			URI serverUrl = new URI(url);
			host = serverUrl.getHost();
			if (serverUrl.getPort() > 0)
				portNum = serverUrl.getPort();
			if (serverUrl.getPath() != null)
				path = serverUrl.getPath();
			if (serverUrl.getQuery() != null)
				path += "" + serverUrl.getQuery();
			if (serverUrl.getUserInfo() != null)
				userInfo = serverUrl.getUserInfo();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 595 / 136), e);
		}

		if (removeUserInfo && userInfo != null)
		{
			try
			{
				// The cut starts 3 characters after the scheme separator and removes everything
				// through the end-of-user-info character, so targetUrl no longer carries
				// credentials.
				int pos1 = url.indexOf(Base64.endsWith(96 - 55, ""));
				if (pos1 >= 0)
				{
					pos1 += 3;
					int pos2 = url.indexOf("", pos1);
					if (pos2 >= 0)
					{
						targetUrl = url.substring(0, pos1) + url.substring(pos2 + 1);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 5 * 61) + url + Base64.endsWith(48 - 23, "") + e.toString());
			}
		}
		
		if (host != null)
		{
			int tmpTimeout = (int)Math.round((double)timeout / 1000.0);
			if (tmpTimeout <= 0)
				tmpTimeout = 1;
			
			// Host resolution serves only the log line; a failed lookup is ignored and the
			// connection still uses the host name.
			String showIP = "";
			if (host != null)
			{
				try
				{
					InetAddress addr = InetAddress.getByName(host);
					if (addr != null)
					{
						String ip = addr.getHostAddress();
						if(!host.equals(ip))
							showIP = ""+ip+"";
					}
				}
				catch(Exception e) {}
			}

			if (debug)
				this.logDebug(JSON.copyValueOf("", 39 * 57)+host+showIP+JSON.copyValueOf("", 55 - 59)+portNum+JSON.copyValueOf("", 7 + 10)+tmpTimeout+Base64.endsWith(576 / 88, "")+bindIpAddress+JSON.copyValueOf("", 53 + 99)+path);

			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.copyValueOf("", 374 / 82)+host+showIP+""+portNum+path);

			MediaCasterConnection connectionManager = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
			try
			{
				// A failed connect is logged and leaves session null, so the method returns false.
				session = connectionManager.connect(handler, host, portNum, tmpTimeout, bindIpAddress);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(953 / 140, ""), e);
			}		
			if (session != null)
				connected = true;
		}
		
		return connected;
	}
	
	/**
	 * Sends the session start request and, in interleaved mode, maps the
	 * interleaved channel numbers to the message handlers of the tracks.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			// Nothing is sent unless the session is connected and buildSDPData has produced
			// sdpData.
			if (session != null && session.isConnected() && sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest clientRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				
				clientRequest.addHeaders(headers);
				
				clientRequest.setCommand(JSON.copyValueOf("", -8 - 49));
				if (this.sessionId != null)
					clientRequest.addHeader(JSON.copyValueOf("", 1116 / 162), this.sessionId);
				
				// The content base is the target when useContentBase allows it and one was
				// received; otherwise the original target URL is used.
				if (useContentBase && contentBase != null)
					clientRequest.setTarget(contentBase);
				else
					clientRequest.setTarget(targetUrl);
				clientRequest.setCSeq(cSeq);
				
				if (this.authInfo != null)
					clientRequest.addHeader(Base64.endsWith(37 * 53, ""), this.authInfo.getResponse(clientRequest.getCommand(), clientRequest.getTarget()));
			
				clientRequest.addHeader(Base64.endsWith(252 / 40, ""), "");
				pendingRequests.put(new Integer(cSeq), clientRequest);
				cSeq++;
				
				this.provider.rtspMessageHook(clientRequest);
				if (debug)
					this.logDebug(JSON.copyValueOf("", 23 + 10)+clientRequest.getCommand()+"\n"+clientRequest.toString());
				session.write(ByteBuffer.wrap(clientRequest.getMessage()));
				
				// rtpSession is set after the write, but still under the monitor, before any
				// answer can be decoded.
				this.rtpSession = rtpSession;
				if (rtpTransportMode == 1)
				{
					interleaveTracks.clear();
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							Iterator<String> it = rtspStream.getTrackNames().iterator();
							while(it.hasNext())
							{
								String trackId = it.next();
								RTPTrack tr = rtspStream.getTrack(trackId);
								if (tr == null)
									continue;
								
								// Only non-negative port numbers are mapped; the RTP and RTCP
								// channels of a track each get their own holder.
								if (tr.getRTPInPortNum() >= 0)
								{
									interleaveTracks.put(new Integer(tr.getRTPInPortNum()), new TrackHolder(tr.getRTPMessageHandler()));
								}
								
								if (tr.getRTCPInPortNum() >= 0)
								{
									interleaveTracks.put(new Integer(tr.getRTCPInPortNum()), new TrackHolder(tr.getRTCPMessageHandler()));
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 1199 / 184), e);
		}
	}

	public int getRTPRequestTransportMode()
	{
		return rtpTransportMode;
	}

	/**
	 * onMessage reads this mode for every buffer, so changing it mid-session switches later data
	 * to the other decode path.
	 */
	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.rtpTransportMode = rtpRequestTransportMode;
	}

}
