/*
 * Answers HTTP live streaming requests that arrive as RTMP request messages on a MINA IoSession.
 * The four request kinds are availability probes, playlists (.m3u/.m3u8), encryption keys
 * (.m3u8key) and MPEG-TS segments (.ts). service splits idle ticks (message type 3) from real
 * requests: ticks retry a parked request or enforce idle and stalled-write timeouts, while real
 * requests go through serviceMsg, which routes them by Range header and URI extension. The
 * handlers share the RtmpSessionInfo stored on the connection under "wmsSessionInfo". They
 * register HTTP streamer sessions there, which ticks keep alive, and they park the original
 * request there when content is not ready, so a later tick runs it again. Each handler ends the
 * same way: if nothing was written, it either parks the request or sets 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Relies on inherited members such as the liveStreamPacketizer and liveStreamRepeater names,
 * resolveStreamName, markSessionValid and notifySessionCreate; this class supplies the request
 * routing and the HTTP responses.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Set once in init from the root logger; it gates the per-request debug lines so their strings
	 * are not built when debug is off.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may wait, measured from its create time; for example, created
	 * at 1000 and still pending at a tick at 9100 gives 8100 > 8000, so it is dropped with 404.
	 */
	protected int requestTimeout = 8000;

	/**
	 * Reads the "s" and "k" entries of MediaStreamBase.sinfo, passes the BigInteger's bytes and
	 * the string to RTMPRequestAdapter.fS, and requires the result to contain the text from
	 * fN(getN(116)); without it the adapter cannot be constructed.
	 */
	public HTTPStreamerAdapterCupertinoStreamer() throws LicensingException
	{
		try
		{
			String kss = (String)MediaStreamBase.sinfo.get("s");
			BigInteger sink = (BigInteger)MediaStreamBase.sinfo.get("k");
			String status = RTMPRequestAdapter.fS(sink.toByteArray(),kss);
			if (status.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	@Override
	public void init()
	{
		super.init();		
		// The flag is sampled only here, so a later log-level change does not affect this adapter
		// until init runs again.
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();		
	}
	
	@Override
	public boolean canHandle(String uri)
	{
		int q = uri.indexOf("?");
		if (q >= 0)
			uri = uri.substring(0,q);
		
		boolean accepts = super.canHandle(uri);
		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).debug("HTTPStreamerAdapterCupertinoStreaming.canHandle["+uri+"]: "+accepts);
		return accepts;
	}
	
	/**
	 * Entry point for every message on the connection; type 3 is handled as an idle tick and
	 * anything else is serviced at once with the same timestamp.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long curTimeMillis = System.currentTimeMillis();
		
		// message type 3: idle tick, used to retry pending requests and check idle sessions
		if (request.getType() == 3)
		{
			// Records whether this tick closed the connection, so HTTP sessions are not touched
			// for a connection that is closing; the 500 ms close-on-idle path does not set it.
			boolean bClosedSession = false;
			
			// Every handler and the tick logic expect this attribute on the connection; it holds
			// the pending request, the close-on-idle flag, the stalled-write tracker and the
			// registered HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
			
			// Taking the request also clears it; if it still cannot be served, the handler parks
			// it again through setPendingRequest, and isPendingRequest then reports that.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();

			boolean bTimeout = false;
			
			if (pendingRequest != null)
			{
				serviceMsg(curTimeMillis, session, pendingRequest, response);

				// Age is checked only when the retry parked the request again; a request answered
				// on retry is never timed out.
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Measured from creation, not from the last retry, so the total wait is capped
					// at requestTimeout however many ticks retried it.
					long timeSinceRequest = (curTimeMillis - pendingRequest.getCreateTime());
					if (timeSinceRequest > requestTimeout)
						bTimeout = true;
				}
				
				if (bTimeout)
				{
					WMSLoggerFactory.getLogger(null).warn("HTTPStreamerAdapterCupertinoStreaming.service: Request timeout: "+requestTimeout);
					// Clears the re-parked request so later ticks stop retrying it, then answers
					// 404 on this tick's response.
					rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// With no pending request, the tick supervises idleness; time since last I/O
				// covers both reads and writes on the MINA session.
				long lastIoTime = session.getLastIoTime();
				long timeSinceLastIO = (curTimeMillis - lastIoTime); // idle time since last I/O
				
				// Bytes queued on the connection but not yet flushed; zero or less means the
				// output is drained.
				long scheduledWrites = session.getScheduledWriteBytes();
				if (scheduledWrites <= 0)
				{
					// -1 means "no stall baseline", so the next time bytes queue up a fresh
					// baseline and timestamp are taken.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					
					// Clients that sent Connection: close are dropped after 500 ms without I/O;
					// other clients get 15000 ms.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastIO >= 500L)
						{
							session.close();
						}
					}
					else
					{
						long idleDisconnect = 15000L;
						if (timeSinceLastIO >= idleDisconnect)
						{
							session.close();
							bClosedSession = true;
						}
					}
				}
				else
				{
					// An unchanged queued byte count since the last baseline means no write
					// progress; for example, 4096 bytes recorded at 0 and still 4096 at 16000
					// gives 16000 > 15000, so the connection closes.
					long lastScheduledWrites = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTC = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastScheduledWrites != -1L && lastScheduledWrites == scheduledWrites)
					{
						long timeSinceBlock = (curTimeMillis - lastBytesToWriteTC);
						long idleDisconnect = 15000L;
						if (timeSinceBlock > idleDisconnect)
						{
							session.close();
							bClosedSession = true;
						}
					}
					else
					{
						// Any change in the queued count, or the first sighting, restarts the
						// stall timer from now.
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWrites);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTimeMillis);
					}					
						
				}
				
				// Touching refreshes the last-activity time of every HTTP session the handlers
				// registered on this connection, so they stay alive while the connection is open
				// and idle.
				if (!bClosedSession)
				{
					Set<IHTTPStreamerSession> sessions = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : sessions)
						httpSession.touch(curTimeMillis);
				}
			}			
		}
		else
		{
			// Real requests are handled right away; only parked requests wait for ticks.
			serviceMsg(curTimeMillis, session, request, response);
		}
		
	}

	/**
	 * Wraps the RTMP request and response as HTTP views, records the close-on-idle policy, and
	 * routes by probe or extension; any exception is logged and swallowed, leaving the response as
	 * the handler left it.
	 */
	public void serviceMsg(long curTimeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

			String uri = request.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug("HTTPStreamerAdapterCupertinoStreaming.service: "+uri);

			IHTTPRequest httpRequest = new HTTPStreamerRequest(request);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();
			
			boolean bAvailability = false;	
			String rangeString = httpRequest.getHeader("range");
			String connection = httpRequest.getHeader("connection");
			boolean bCloseOnIdle = false;
			// Compared case-insensitively and written on every request, so the latest request's
			// Connection header decides the idle policy that service applies.
			if (connection != null && connection.equalsIgnoreCase("close"))
				bCloseOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(bCloseOnIdle);
			
			// Only a range whose text after '=' is exactly "0-1" (e.g. "bytes=0-1") marks an
			// availability probe, whatever the extension; "bytes=0-99" is ignored and the request
			// routes by extension. trim covers only the ends, so "bytes= 0-1" does not match.
			if (rangeString != null)
			{
				rangeString = rangeString.trim();
				if (rangeString.length() > 0)
				{
					int eq = rangeString.indexOf("=");
					if (eq >= 0 && rangeString.substring(eq+1).equals("0-1"))
						bAvailability = true;
				}
			}
			
			// Removes the query so "media_3.ts?x=1" is still recognised by its ".ts" ending.
			int q = uri.indexOf("?");
			if (q >= 0)
				uri = uri.substring(0,q);					
			
			// A URI with none of these endings reaches no handler and gets no response code here.
			// "x.m3u8key" does not end with ".m3u8", so the key branch is still reached.
			if (bAvailability)
				onCheckAvailibility(curTimeMillis,session,vhost,httpRequest,httpResponse);
			else if (uri.endsWith(".m3u") || uri.endsWith(".m3u8"))
				onPlaylist(curTimeMillis,session,vhost,httpRequest,httpResponse);
			else if (uri.endsWith(".m3u8key"))
				onEncKey(curTimeMillis,session,vhost,httpRequest,httpResponse);
			else if (uri.endsWith(".ts"))
				onMediaFile(curTimeMillis,session,vhost,httpRequest,httpResponse);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.service: "+e.toString());
			e.printStackTrace();			
		}
	}
	
	/**
	 * Answers a probe with the body "#E" when the stream can be served: the smil file exists, a
	 * Cupertino live packetizer exists, or the VOD file exists. No HTTP session is created or
	 * consulted.
	 */
	public void onCheckAvailibility(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// These two flags decide the closing step: a written response, a parked request or a 404.
		boolean bWrittenResponse = false;			
		boolean bPendingRequest = false; 
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		try
		{
			// parse the URL
			String uri = httpRequest.getHeader("context");
			if (uri != null)
			{
				CupertinoStreamingURL httpStreamingURL = new CupertinoStreamingURL(uri, true);
				if (httpStreamingURL != null)
				{
					String appName = httpStreamingURL.getAppName();
					String appInstanceName = httpStreamingURL.getAppInstanceName();
					String streamName = httpStreamingURL.getStreamName();
			
					// get an application instance
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onCheckAvailibility: Application context not loaded ["+uri+"]: "+appName+"/"+appInstanceName);					
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();
	
						boolean bLive = isLive(appInstance);
						boolean bRepeater = isRepeater(appInstance);
						
						// A null session lets the name resolve without session state; the resolved
						// name, extension and repeater name drive the branches below.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(null, appInstance, bRepeater, streamName);
						
						// An unresolved name leaves both flags false, so the closing step answers
						// 404.
						if (streamNameParts.resolvedName != null)
						{
							String content = "";
			
							boolean bWriteResponse = false;
							String availabilityResponse = "#E";
		
							// smil names are checked as files before the live/VOD split, so a smil
							// request never looks for a live packetizer.
							if (streamNameParts.streamExt.equals("smil"))
							{
								if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName))
									bWriteResponse = false;
								else
								{
									availabilityResponse = "#E";
									bWriteResponse = true;
								}
							}
							else if (bLive)
							{
								MediaStreamMap mediaStreamMap = appInstance.getStreams();
								// Looks up the packetizer under the resolved name and this
								// adapter's packetizer name.
								ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								
								if (liveStreamPacketizer == null)
								{
									// For a repeater app, starts pulling the stream and looks
									// again; the second lookup can still fail while the repeat is
									// connecting.
									if (bRepeater)
									{
										 startLiveStreamRepeat(appInstance,streamNameParts.repeaterName);									 
										 liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
									}
								}
								
								if (liveStreamPacketizer == null)
								{
									// A repeater that is still connecting gets its request parked,
									// so ticks retry it until requestTimeout and then answer 404.
									if (bRepeater)
									{
										bPendingRequest = true;
										bWriteResponse = false;
									}
									else
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found ["+uri+"]: "+streamNameParts.resolvedName);					
										bWriteResponse = false;
									}
								}
								else if (!(liveStreamPacketizer instanceof LiveStreamPacketizerCupertino))
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+uri+"]: "+this.liveStreamPacketizer);					
									bWriteResponse = false;
								}
								else
								{
									bWriteResponse = true;
									availabilityResponse = "#E";
								}
							}		
							else
							{
								if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName))
									bWriteResponse = false;
								else
								{
									bWriteResponse = true;
									availabilityResponse = "#E";
								}
							}
							
							// The same three headers are used for every playlist response;
							// no-cache makes the client re-check on each probe.
							if (bWriteResponse)
							{
								httpResponse.setHeader("Content-Type", "application/x-mpegURL");
								httpResponse.setHeader("Cache-Control", "no-cache");
								httpResponse.setHeader("Date", getHTTPDate());
								OutputStream out = httpResponse.getOutputStream();
								out.write(availabilityResponse.getBytes());
								bWrittenResponse = true;					
							}
						}								
					}					
				}					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: "+e.toString());
			e.printStackTrace();			
		}

		// Parking keeps the original RTMP request, not the HTTP wrapper, because ticks pass it
		// back to serviceMsg.
		if (!bWrittenResponse)
		{
			if (bPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Builds a Cupertino session from the request headers and registers it through the base
	 * createSession with the requested id.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		
		String referrer = httpRequest.getHeader("referrer");
		httpSession.setReferrer(referrer);

		// Splits the Host header into address and port: "srv:8080" gives "srv" and 8080. "srv:abc"
		// keeps port 80 because the parse error is ignored, and a missing header leaves a null
		// address and port 80.
		String serverIp = httpRequest.getHeader("host");
		int port = 80;
		if (serverIp != null)
		{
			int pitr = serverIp.indexOf(":");
			if (pitr >= 0)
			{
				try
				{
					port = Integer.parseInt(serverIp.substring(pitr+1));
				}
				catch(Exception e)
				{}
				serverIp = serverIp.substring(0,pitr);
			}
		}
		httpSession.setServerIp(serverIp);
		httpSession.setServerPort(port);
		
		String uri = httpRequest.getHeader("context");
		String queryStr = null;
		if (uri != null)
		{
			int q = uri.indexOf("?");
			// q > 0 means a context that starts with "?" is kept whole as the URI, with no query.
			if (q > 0)
			{
				queryStr = uri.substring(q+1);
				uri = uri.substring(0,q);
			}
		}
		httpSession.setUri(uri);				
		httpSession.setQueryStr(queryStr);
				
		String userAgent = httpRequest.getHeader("user-agent");
		httpSession.setUserAgent(userAgent);
		
		String cookie = httpRequest.getHeader("cookie");
		httpSession.setCookieStr(cookie);

		// Seeds the session's allowed stream domain; handlers later reject requests whose domain
		// string fails isValidStreamDomainStr.
		httpSession.addStreamDomainStr(streamDomainStr);
		
		// The base may or may not assign the requested id; onPlaylist compares the resulting id
		// with the requested one to decide whether the client needs a redirect playlist.
		createSession(httpSession, appInstance, sessionId);
		
		return httpSession;
	}

	/**
	 * Serves a playlist. It finds or creates the session, resolves the stream name, validates the
	 * session against limits, notifies listeners, and checks acceptance and domain. It then builds
	 * the body from a smil index, a one-entry redirect, a live packetizer or a VOD index, and
	 * fills in the placeholders.
	 */
	public void onPlaylist(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean bWrittenResponse = false;			
		boolean bPendingRequest = false; 
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		try
		{
			// parse the URL
			String uri = httpRequest.getHeader("context");
			if (uri != null)
			{
				CupertinoStreamingURL httpStreamingURL = new CupertinoStreamingURL(uri, true);
				if (httpStreamingURL != null)
				{
					String appName = httpStreamingURL.getAppName();
					String appInstanceName = httpStreamingURL.getAppInstanceName();
					String streamName = httpStreamingURL.getStreamName();
					// Used verbatim in the redirect URL and for {domain}, so the client is sent
					// back to the host and port it used.
					String rawHost = httpRequest.getHeader("host");
					String queryStr = httpStreamingURL.getQueryStr();
					// A mutable map of the client's query parameters; the session id is added to
					// it below before it is reassembled.
					Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
			
					// get an application instance
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: Application context not loaded ["+uri+"]: "+appName+"/"+appInstanceName);					
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();
		
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
		
						String httpStreamerSessionId = parseSessionId(queryStr);							
						
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						if (httpStreamerSessionId != null)
							httpSession = httpStreamerContext.getSessions().getSession(httpStreamerSessionId);

						boolean bNewSession = false;
						boolean bNewSessionId = false;
						
						// bNewSessionId marks that a session object was created here; bNewSession
						// stays true only if the client asked for no id, or for one the created
						// session did not get, which means the client must be redirected.
						if (httpSession == null)
						{
							bNewSession = true;
							bNewSessionId = true;
							httpSession = createSession(httpRequest, appInstance, httpStreamerSessionId, streamDomainStr);
							
							// If the client sent a known id string and the new session received
							// it, the client already carries the right id, so it gets the real
							// playlist instead of a redirect.
							if (httpStreamerSessionId != null && httpStreamerSessionId.equals(httpSession.getSessionId()))
								bNewSession = false;
						}
						
						boolean bLive = isLive(appInstance);
						boolean bRepeater = isRepeater(appInstance);
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, bRepeater, streamName);
						
						if (streamNameParts.resolvedName != null)
						{
							if (httpSession == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: Should not get here ["+uri+"]: "+appName+"/"+appInstanceName);
							}
							else
							{
								// Only a freshly created session takes its stream name and
								// extension from this request; an existing session keeps the ones
								// it was created with.
								if (bNewSessionId)
								{
									httpSession.setStreamExt(streamNameParts.streamExt);
									httpSession.setStreamName(streamNameParts.resolvedName);
								}
								
								// sessionQueryStr is the client's query plus the session id
								// parameter; it becomes the redirect URL's query and replaces
								// {query}, so every later segment and key URL carries the id.
								queryStrMap.put("wowzasessionid", httpSession.getSessionId());
								String sessionQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
								
								// Registering on the connection lets idle ticks touch this session
								// while the connection stays open.
								rtmpSessionInfo.addHTTPSession(httpSession);
					
								// mark the stream as valid 
								if (httpSession != null)
								{
									// First validation sets the packetizer name and runs
									// markSessionValid, then fixes the session type (1 live, 2
									// VOD), which onMediaFile later uses to choose how to fetch
									// chunks.
									if (!httpSession.isValidated())
									{
										httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
										markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "cupertino", httpSession, httpRequest.getRemoteAddr());
										// session type: 1 = live, 2 = VOD
										httpSession.setSessionType(bLive?1:2);
									}
									httpSession.touch(curTimeMillis);
								}
								
								// Still unvalidated after markSessionValid means the session was
								// refused, so the answer is 403 and nothing is parked.
								if (!httpSession.isValidated())
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: Over license limit");
									httpResponse.setResponseCode(403);
									bWrittenResponse = true;
								}
								else
								{
									// Listeners are notified once per newly created session
									// object, not on every playlist refresh.
									if (bNewSessionId)
									{
										notifySessionCreate(httpSession, appInstance);
									}
					
									// reject the request if the session is not accepted
									if (!httpSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										bWrittenResponse = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
									{
										httpResponse.setResponseCode(403);
										bWrittenResponse = true;
									}
									else
									{
										String playlistStr = null;
										IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = null;
										boolean bRewritePlaylist = false;
										boolean bLookupFailed = false;
										
										// smil: send the playlist built from the smil file
										if (streamNameParts.streamExt.equals("smil"))
										{
											httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (httpStreamerCupertinoIndex == null)
											{
												// this index file could not be created( see logs ).  
												bLookupFailed = true;
											}
											else
											{
												playlistStr = httpStreamerCupertinoIndex.getPlaylistStr();
												bRewritePlaylist = true;
												
												if (httpSession != null)
												{
													httpSession.addStreamDomainStrs(httpStreamerCupertinoIndex.getStreamNamesRaw());
														
													if (bRepeater)
														httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, this.getStreamTypeStr());
												}
											}
										}
										else if (bNewSession)
										{
											// The context header may carry a query; it is removed
											// so the session query can be appended cleanly.
											String streamBase = uri;
											int q = streamBase.indexOf("?");
											if (q > 0)
												streamBase = streamBase.substring(0,q);									
											
											StringBuffer playlist = new StringBuffer();
											playlist.append("#EXTM3U\n");
											playlist.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=100000\n");
											playlist.append("http://"+rawHost+"/"+streamBase+"?"+sessionQueryStr+"\n");
											
											playlistStr = playlist.toString();
										}
										else if (bLive)
										{									
											MediaStreamMap mediaStreamMap = appInstance.getStreams();
										
											// The first lookup uses the repeater packetizer name
											// for repeater apps; the lookup after starting the
											// repeat uses this.liveStreamPacketizer.
											String myLiveStreamPacketizer = bRepeater?liveStreamRepeater:this.liveStreamPacketizer;
											ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, myLiveStreamPacketizer, false);
											
											if (liveStreamPacketizer == null)
											{
												if (bRepeater)
												{
													startLiveStreamRepeat(appInstance,streamNameParts.repeaterName);									 
													liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
												}
											}
											
											if (liveStreamPacketizer == null)
											{
												bLookupFailed = true;
												if (bRepeater)
													bPendingRequest = true;
												else
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found ["+uri+"]: "+streamNameParts.resolvedName);								
												}
											}
											else if (!(liveStreamPacketizer instanceof LiveStreamPacketizerCupertino))
											{
												bLookupFailed = true;
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+uri+"]: "+this.liveStreamPacketizer);					
											}
											else
											{
												playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
												// A packetizer with no chunks yet causes the request
												// to be parked, whether or not the app is a
												// repeater, so ticks retry it until content appears
												// or requestTimeout passes.
												if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
												{
													bLookupFailed = true;
													bPendingRequest = true;
												}
												else
												{
													bRewritePlaylist = true;
												}
											}
										}
										else
										{
											// VOD playlists come from the session's index, which
											// getIndex builds for the resolved name and extension.
											httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (httpStreamerCupertinoIndex == null)
											{
												// this index file could not be created( see logs ).  
												bLookupFailed = true;
											}
											else
											{
												playlistStr = httpStreamerCupertinoIndex.getPlaylistStr();
												bRewritePlaylist = true;
											}
										}
										
										// When a lookup failed, nothing is written; the closing
										// step parks the request if a branch flagged it, otherwise
										// it answers 404.
										if (bLookupFailed)
										{
											// nothing to send; a pending request was already flagged above if needed
										}
										else if (playlistStr == null)
										{
											// A null or empty playlist is parked only for repeater
											// apps; other apps answer 404.
											if (bRepeater)
												bPendingRequest = true;
										}
										else if (playlistStr.length() <= 0)
										{
											if (bRepeater)
												bPendingRequest = true;
										}
										else
										{							
											// Only index and live playlists contain placeholders;
											// the redirect playlist already holds a concrete URL.
											// Each replace covers every occurrence, and {query}
											// brings the session id into the chunk URLs.
											if (bRewritePlaylist)
											{
												playlistStr = playlistStr.replace("{domain}", rawHost);
												playlistStr = playlistStr.replace("{application}", appName);
												playlistStr = playlistStr.replace("{appInstance}", appInstanceName);
												playlistStr = playlistStr.replace("{stream}", streamName);
												playlistStr = playlistStr.replace("{query}", sessionQueryStr);
											}
											
											httpResponse.setHeader("Content-Type", "application/x-mpegURL");
											httpResponse.setHeader("Cache-Control", "no-cache");
											httpResponse.setHeader("Date", getHTTPDate());
											OutputStream out = httpResponse.getOutputStream();
											out.write(playlistStr.getBytes());
											bWrittenResponse = true;
										}
									}
								}									
							}
						}					
					}					
				}					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: "+e.toString());
			e.printStackTrace();			
		}

		if (!bWrittenResponse)
		{
			if (bPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Serves encryption key bytes, but only for an existing session named in the query; unlike the
	 * playlist and segment handlers, it never creates one.
	 */
	public void onEncKey(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean bWrittenResponse = false;			
		boolean bPendingRequest = false; 
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		try
		{
			// parse the URL
			String uri = httpRequest.getHeader("context");
			if (uri != null)
			{
				CupertinoStreamingURL httpStreamingURL = new CupertinoStreamingURL(uri, true);
				if (httpStreamingURL != null)
				{
					String appName = httpStreamingURL.getAppName();
					String appInstanceName = httpStreamingURL.getAppInstanceName();
					String streamName = httpStreamingURL.getStreamName();
					String queryStr = httpStreamingURL.getQueryStr();
					Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
			
					// get an application instance
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onEncKey: Application context not loaded ["+uri+"]: "+appName+"/"+appInstanceName);					
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();

						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						boolean bLive = isLive(appInstance);
						boolean bRepeater = isRepeater(appInstance);
						String httpStreamerSessionId = parseSessionId(queryStr);							
						
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						if (httpStreamerSessionId != null)
							httpSession = httpStreamerContext.getSessions().getSession(httpStreamerSessionId);
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, bRepeater, streamName);
						
						if (streamNameParts.resolvedName != null)
						{
							// Starts as true; when the session exists it takes the session's
							// isActive value, and a key is served only for an active, existing
							// session.
							boolean activeSession = true;
							
							// mark the stream as valid 
							if (httpSession != null)
							{
								if (!httpSession.isValidated())
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "cupertino", httpSession, httpRequest.getRemoteAddr());
								httpSession.touch(curTimeMillis);
								activeSession = httpSession.isActive();
								
								rtmpSessionInfo.addHTTPSession(httpSession);
							}							
							
							// A session that exists but stays unvalidated after markSessionValid
							// is over the limit and gets 403.
							if (httpSession != null && !httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onEncKey: Over license limit");
								httpResponse.setResponseCode(403);
								bWrittenResponse = true;
							}
							else if (activeSession && httpSession != null)
							{
								queryStrMap.put("wowzasessionid", httpSession.getSessionId());
								
								if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									httpResponse.setResponseCode(403);
									bWrittenResponse = true;
								}
								else
								{
									CupertinoEncInfo encInfo = null;
									// Live keys come from the packetizer's encryption info and VOD
									// keys from the session's index; if either lookup fails,
									// encInfo stays null and the answer is 404.
									if (bLive)
									{
										MediaStreamMap mediaStreamMap = appInstance.getStreams();
										ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
										
										if (liveStreamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer not found ["+uri+"]: "+this.liveStreamPacketizer);					
										}
										else if (!(liveStreamPacketizer instanceof LiveStreamPacketizerCupertino))
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+uri+"]: "+this.liveStreamPacketizer);					
										}
										else
										{
											encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
										}
									}
									else
									{
										IHTTPStreamerCupertinoIndex httpStreamerIndex = httpSession==null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (httpStreamerIndex == null)
										{
											// this index file could not be created( see logs ).  
										}
										else
										{
											encInfo = httpStreamerIndex.getEncInfo();
										}
									}
																
									// Only internally managed keys with bytes present are served;
									// any other encryption info leads to 404.
									if (encInfo != null && encInfo.isInternal())
									{
										byte[] encKey = encInfo.getEncKeyBytes();
										
										if (encKey != null)
										{
											// The module hook runs before the key is written and
											// can clear session acceptance, which turns the answer
											// into 403.
											appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);
											
											if (!httpSession.isAcceptSession())
											{
												httpResponse.setResponseCode(403);
												bWrittenResponse = true;
											}
											else
											{
												// The key is written as raw bytes with no-cache, so
												// each key request reaches the server.
												httpResponse.setHeader("Content-Type", "binary/octet-stream");
												httpResponse.setHeader("Cache-Control", "no-cache");
												httpResponse.setHeader("Date", getHTTPDate());
												OutputStream out = httpResponse.getOutputStream();
												out.write(encKey);
												bWrittenResponse = true;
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
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.onEncKey: "+e.toString());
			e.printStackTrace();			
		}

		if (!bWrittenResponse)
		{
			if (bPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Serves one .ts segment. It creates a session if the query names none, validates it, and
	 * picks VOD or live by the session type. It then writes the chunk's blocks and updates the I/O
	 * counters.
	 */
	public void onMediaFile(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean bWrittenResponse = false;			
		boolean bPendingRequest = false; 
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		
		// Sum of the written block lengths; it feeds the stream and session I/O counters as one
		// message.
		int totalWritten = 0;
		
		try
		{
			// parse the URL
			String uri = httpRequest.getHeader("context");
			if (uri != null)
			{
				CupertinoStreamingURL httpStreamingURL = new CupertinoStreamingURL(uri, true);
				if (httpStreamingURL != null)
				{
					String appName = httpStreamingURL.getAppName();
					String appInstanceName = httpStreamingURL.getAppInstanceName();
					String streamName = httpStreamingURL.getStreamName();
					String queryStr = httpStreamingURL.getQueryStr();
					HTTPUtils.splitQueryStr(queryStr);
			
					// get an application instance
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onMediaFile: Application context not loaded ["+uri+"]: "+appName+"/"+appInstanceName);					
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();

						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						boolean bLive = isLive(appInstance);
						boolean bRepeater = isRepeater(appInstance);
						
						String httpStreamerSessionId = parseSessionId(queryStr);							
						
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						if (httpStreamerSessionId != null)
							httpSession = httpStreamerContext.getSessions().getSession(httpStreamerSessionId);
	
						boolean bNewSession = false;
						
						// Segment requests can start a session, for example when a client skips
						// the playlist or its id has expired.
						if (httpSession == null)
						{
							bNewSession = true;
							httpSession = createSession(httpRequest, appInstance, httpStreamerSessionId, streamDomainStr);
						}
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, bRepeater, streamName);
						
						if (streamNameParts.resolvedName != null)
						{
							if (bNewSession)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
							}
							
							boolean activeSession = true;
							// session type: 0 = not set, 1 = live, 2 = VOD
							int curSessionType = 0;
							
							// mark the stream as valid 
							if (httpSession != null)
							{
								if (!httpSession.isValidated())
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "cupertino", httpSession, httpRequest.getRemoteAddr());
								httpSession.touch(curTimeMillis);
								activeSession = httpSession.isActive();
								// 0 means the type was never set, which is the case for a session
								// created here rather than by a playlist.
								curSessionType = httpSession.getSessionType();
								
								rtmpSessionInfo.addHTTPSession(httpSession);
							}							
							
							if (!httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onMediaFile: Over license limit");
								httpResponse.setResponseCode(403);
								bWrittenResponse = true;
							}
							else
							{
								// Listeners hear of the new session only after it passes
								// validation.
								if (bNewSession)
								{
									notifySessionCreate(httpSession, appInstance);
								}
								
								if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									httpResponse.setResponseCode(403);
									bWrittenResponse = true;
								}
								else if (activeSession)
								{
									if (httpSession != null && !httpSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										bWrittenResponse = true;
									}							
									else
									{
										// The chunk name is the last path segment without its
										// query, e.g. "live/cam/media_12.ts?x=1" gives
										// "media_12.ts".
										int chunkPoint = uri.lastIndexOf("/");
										if (chunkPoint >= 0)
										{
											String chunkName = uri.substring(chunkPoint+1);
											int queryPos = chunkName.indexOf("?");
											if (queryPos >= 0)
												chunkName = chunkName.substring(0,queryPos);
											
											// With an unset type, the app decides: live apps use 1
											// and others 2; a type set at playlist time takes
											// precedence.
											int sessionType = curSessionType;
											if (sessionType == 0)
												sessionType = bLive?1:2;
											
											LiveStreamPacketizerCupertinoChunk chunk = null;
											
											if (sessionType == 2)
											{
												IHTTPStreamerCupertinoIndex httpStreamerIndex = httpSession==null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (httpStreamerIndex == null)
												{
													// this index file could not be created( see logs ).  
												}
												else
												{
													// logVODChunk is called with whatever getChunk
													// returned, including null for an unknown name.
													chunk = httpStreamerIndex.getChunk(chunkName);
													
													((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);
												}
											}
											else
											{
												MediaStreamMap mediaStreamMap = appInstance.getStreams();
												ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
												
												// Repeater apps start pulling the stream on a live
												// miss and look once more; a second miss answers 404
												// rather than parking.
												if (liveStreamPacketizer == null && bRepeater)
												{
													startLiveStreamRepeat(appInstance,streamNameParts.repeaterName);									 
													liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
												}
												
												if (liveStreamPacketizer == null)
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found ["+uri+"]: "+streamNameParts.resolvedName);					
												else if (!(liveStreamPacketizer instanceof LiveStreamPacketizerCupertino))
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+uri+"]: "+this.liveStreamPacketizer);					
												else
												{
													chunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(chunkName);
													
													((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
												}
											}
											
											if (chunk != null)
											{
												// checkAndSetPlayLogged reports whether play was
												// already logged and sets the flag, so the play
												// entry is logged once per session, at its first
												// served chunk.
												if (!httpSession.checkAndSetPlayLogged())
													WMSLoggerFactory.getLogger(ModuleCore.class).info(null, httpSession.getStream(), "stream", "play", 200, httpSession.getStreamName());
												
												httpResponse.setHeader("Content-Type", "video/MP2T");
												// Cacheable chunks are marked public, and all others
												// no-cache.
												httpResponse.setHeader("Cache-Control", chunk.isCacheable()?"public":"no-cache");
												httpResponse.setHeader("Date", getHTTPDate());
												OutputStream out = httpResponse.getOutputStream();
												IFasterByteArrayWriteReference writeRef = null;
												// When the output stream supports write references,
												// blocks go through that writer with the extra flag
												// set to true; otherwise they go through the plain
												// OutputStream write.
												if (out instanceof IFasterByteArrayWriteReference)
													writeRef = (IFasterByteArrayWriteReference)out;
												
												for(LiveStreamingCupertinoBlock block : chunk.getBlockList())
												{
													if (writeRef != null)
														writeRef.write(block.getBuffer(), block.getOffset(), block.getLen(),true);
													else
														out.write(block.getBuffer(), block.getOffset(), block.getLen());
													totalWritten += block.getLen();
												}
												
												// calc IO usage
												if (httpSession != null)
												{
													// get the stream for this session
													IMediaStream mediaStream = httpSession.getStream();
													// The stream counter is updated only when the
													// session has a stream; the session's own counter is
													// always updated.
													if (mediaStream != null)
														mediaStream.getMediaIOPerformance().incrementMessagesOut(totalWritten, 1L);
													httpSession.getIOPerformanceCounter().incrementMessagesOut(totalWritten, 1L);
												}															
												
												bWrittenResponse = true;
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
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.onMediaFile: "+e.toString());
			e.printStackTrace();			
		}

		// A missing chunk or a failed lookup ends in 404, because no branch of this handler parks
		// the request.
		if (!bWrittenResponse)
		{
			if (bPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}	
}
