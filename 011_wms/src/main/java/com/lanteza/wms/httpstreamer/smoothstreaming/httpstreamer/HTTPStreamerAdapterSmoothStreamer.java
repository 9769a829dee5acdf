/*
 * Serves Smooth Streaming HTTP requests that arrive as RTMP-layer request messages: manifests,
 * media fragments (.ismv) and a client access policy XML file. service() is the entry point: type
 * 3 messages are treated as housekeeping calls that retry a parked request, close idle or
 * write-stalled connections and touch the HTTP sessions attached to the connection; every other
 * message goes to serviceMsg, which picks a handler by path suffix. onManifest and onISMVData
 * resolve the application context and stream name, find live stream packetizers or a VOD index,
 * create and validate HTTP sessions, and write XML or MP4 bytes. When live content is not ready
 * they park the request in RtmpSessionInfo as pending instead of answering 404, so a later type 3
 * call retries it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTPCrossdomainHandler;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Static switch; when true the handlers print request paths, manifest text and sent byte
	 * counts to standard output.
	 */
	public static boolean doDebug = false;
	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
	 * file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Default location holding a ${...} placeholder; init() may replace it from properties, and
	 * getClientAccessPolicyFile() expands the placeholders once a vhost is known.
	 */
	protected String clientAccessPolicyPath = "${com.lanteza.wms.context.VHostConfigHome}/conf/clientaccesspolicy.xml";
	/**
	 * Becomes true only after expansion succeeds; while the vhost is null it stays false, so
	 * expansion is attempted again on each call.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt of an existing policy file; -1 means never read, so the first
	 * request always reads.
	 */
	protected long lastClientAccessPolicyRead = -1L;
	/**
	 * Cached policy file contents; null until a read succeeds, and a null or empty value makes the
	 * policy request answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Captured once in init() from the root logger's debug level.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Milliseconds a parked request may stay pending; service() answers 404 once a retried request
	 * is older than this.
	 */
	protected int requestTimeout = 12000;
    
	/**
	 * Per-session fragment tracking keyed by the session id from fragment URLs; every access
	 * synchronizes on the map itself, and all tracking is skipped when it is null.
	 */
	private Map<String, DebugSession> debugRequests = null;
	private DebugThread debugThread = null;
	
	/**
	 * Background loop that dumps the tracked requests once a second; exceptions are printed and
	 * the loop keeps going, so it runs for the life of the process.
	 */
	class DebugThread extends Thread
	{
		public void run()
		{
			System.out.println("DebugThread.start");
			while(true)
			{
				try
				{
					dumpDebugRequests();
					Thread.currentThread().sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println("DebugThread: "+e.toString());
				}
			}
		}
	}
	
	/**
	 * Construction runs a licence check against server-wide session information; a failed check or
	 * any exception in the block, including a missing entry or a null key, ends in
	 * LicensingException, so the adapter cannot be created.
	 */
	public HTTPStreamerAdapterSmoothStreamer() throws LicensingException
	{
		try
		{
			String s = (String)MediaStreamBase.sinfo.get("s");
			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get("k");
			String ts = RTMPRequestAdapter.fS(k.toByteArray(), s);
			
			// A computed string must contain an expected value; if it does not, the exception
			// thrown here is caught below and rethrown with the same message.
			if (ts.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		// The dump thread is started only when request tracking is enabled.
		if (debugRequests != null)
			debugThread.start();
	}
	
	/**
	 * Runs base initialisation first so properties are loaded, then lets the
	 * clientAccessPolicyPath property override the default path.
	 */
	public void init()
	{
		super.init();
		clientAccessPolicyPath = properties.getPropertyStr("clientAccessPolicyPath", clientAccessPolicyPath);
		
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();	
	}
	
	/**
	 * Strips the query string before asking the base class, so matching sees only the path; for
	 * example "/app/stream/Manifest?x=1" is tested as "/app/stream/Manifest".
	 */
	public boolean canHandle(String uri)
	{
		int i = uri.indexOf("?");
		if (i >= 0)
			uri = uri.substring(0, i);
		return super.canHandle(uri);
	}
	
	/**
	 * One tracked fragment request: type is the fragment type and requestId the start timecode as
	 * text.
	 */
	class DebugRequest
	{
		int type = 0;
		String requestId = null;
	}
	
	/**
	 * Groups tracked fragment requests of one session id, keyed by request id.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> debugRequests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Builds the whole report while holding the map lock and prints it after releasing it. Because
	 * the header line is appended first, the report is printed even when nothing is tracked.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("dumpDebugRequests:"+"\n");
		
		synchronized(debugRequests)
		{
			for(String sessionId : debugRequests.keySet())
			{
				DebugSession debugSession = debugRequests.get(sessionId);
				// Skips a session entry whose value is null.
				if (debugSession == null)
					continue;
					
				for(String requestId : debugSession.debugRequests.keySet())
				{
					DebugRequest debugRequest = debugSession.debugRequests.get(requestId);
					
					sb.append("  "+sessionId+":"+requestId+":"+debugRequest.type+"\n");
				}
			}
		}
		if (sb.length() > 0)
			System.out.println(sb.toString());
	}
	
	/**
	 * Entry point for each request message; now is taken once and used for all timeout arithmetic
	 * and session touches within this call.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long now = System.currentTimeMillis();
		
		// Type 3 messages carry no HTTP request of their own: they retry a parked request if there
		// is one, otherwise they run the idle and stall checks for the connection.
		if (requestMessage.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

			// The pending slot is cleared before the retry, so the handler starts from an empty
			// slot; onManifest or onISMVData will park the request again if its content is still
			// not ready.
			RtmpRequestMessage rtmpRequestMessage = sessionInfo.getAndClearPendingRequest();
			if (rtmpRequestMessage != null)
			{
				serviceMsg(now, session, rtmpRequestMessage, responseMessage);
				// If the retry parked the request again, its age is measured from the original
				// creation time; e.g. created at 1000, now 14000 gives 13000 > 12000, so it is
				// dropped and the response becomes 404.
				if (sessionInfo.isPendingRequest())
				{
					if (now - rtmpRequestMessage.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(null).warn("HTTPStreamerAdapterSmoothStreamer.service: Request timeout: "+requestTimeout);
						
						rtmpRequestMessage = sessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
				// A retried request ends this call, so the idle and stall checks below wait for a
				// later type 3 message.
				return;
			}
			
			// Milliseconds since the connection last read or wrote.
			long lastIOTime = now - session.getLastIoTime();
			long scheduledWriteBytes = session.getScheduledWriteBytes();
			boolean closed = false;

			// Nothing queued for writing: the stall tracker is reset to -1, and the connection is
			// closed after 500 ms idle when the client sent Connection: close, otherwise after
			// 15000 ms idle.
			if (scheduledWriteBytes <= 0)
			{
				sessionInfo.setLastBytesToWriteBytes(-1L);
				if (sessionInfo.isCloseOnIdle())
				{
					if (lastIOTime >= 500L)
						session.close();
				}
				else if (lastIOTime >= 15000L)
				{
					session.close();
					closed = true;
				}
			}
			else
			{
				// Bytes are queued: the count and the time it was first seen are remembered, and
				// the connection is closed when the same count stays queued for more than 15000
				// ms; e.g. 4096 bytes at t=0 still 4096 at t=15001 closes it.
				long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
				long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();

				// Any change in the queued byte count restarts the stall timer from now.
				if (lastBytesToWriteBytes == -1L || lastBytesToWriteBytes != scheduledWriteBytes)
				{
					sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
					sessionInfo.setLastBytesToWriteTimecode(now);
				}
				else if (now - lastBytesToWriteTimecode > 15000L)
				{
					session.close();
					closed = true;
				}
			}

			// Sessions are touched only when this call did not set closed, keeping live sessions
			// from expiring while the connection stays open.
			if (!closed)
			{
				// The double cast through a raw Set retypes the set's elements to
				// IHTTPStreamerSession.
				Set<IHTTPStreamerSession> activeSessions = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
				for(IHTTPStreamerSession activeSession : activeSessions)
					activeSession.touch(now);				
			}
		}
		else
		{
			// Ordinary requests go straight to dispatch.
			serviceMsg(now, session, requestMessage, responseMessage);
		}
	}

	/**
	 * Strips the query string for routing, wraps the RTMP messages as HTTP request and response
	 * objects, records the close-on-idle choice and dispatches by suffix. A path matching no
	 * suffix gets no handler here. Exceptions are logged and not rethrown.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
			String path = requestMessage.getPath();
			int p = path.indexOf("?");
			if (p >= 0)
				path = path.substring(0, p);
			
			HTTPStreamerRequest request = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse response = new HTTPStreamerResponse(responseMessage);
			IVHost vhost = requestMessage.getVHost();
						
			String connection = request.getHeader("connection");
			
			// A Connection header equal to "close" in any case makes service() close the
			// connection after 500 ms idle instead of 15000 ms.
			boolean closeOnIdle = connection != null && connection.equalsIgnoreCase("close");
			sessionInfo.setCloseOnIdle(closeOnIdle);
						
			// Suffixes are tested on the path without its query; the handlers then read the full
			// request URI again from the "context" header.
			if (path.endsWith("Manifest"))
				onManifest(now, session, vhost, request, response);
			else if (path.endsWith(".ismv"))
				onISMVData(now, session, vhost, request, response);	
			else if (path.endsWith("clientaccesspolicy.xml"))
				onClientAccessPolicy(now, session, vhost, request, response);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error("HTTPStreamerAdapterSmoothStreaming.service: "+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Expands the placeholders using the inherited vhost's name and home path the first time a
	 * vhost is available, then keeps the expanded path; with no vhost the unexpanded path is
	 * returned.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved)
		{
	        if (vhost != null)
	        {
	        	Map<String, String> environmentVariables = new HashMap<String, String>();
	        	environmentVariables.put("com.lanteza.wms.context.VHost", vhost.getName());
	        	environmentVariables.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());
	        	clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, environmentVariables);
	        	clientAccessPolicyResolved = true;
	        }
		}
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file as text/xml from the cache, rereading the file when the cache is
	 * empty or older than CLIENTACCESSPOLICY_READ_FREQUENCY; e.g. a read at 1000 is reused until
	 * now exceeds 6000. If the file is missing, the old cache and timestamp stay as they are, so
	 * earlier content is still served.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			if (clientAccessPolicyStr == null || (now - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY))
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader in = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						in = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String line = null;
						// Lines are joined with "\n", so line endings become LF and the text
						// always ends with a newline.
						while((line = in.readLine()) != null)
							sb.append(line+"\n");
						clientAccessPolicyStr = sb.toString();
					}
					catch(Exception e)
					{
					}
					finally
					{
						if (in != null)
						{
							try{in.close();}catch (Exception e){}
						}
					}
					// Set whenever the file existed, even if reading failed, so the next attempt
					// waits out the full interval.
					lastClientAccessPolicyRead = now;
				}
			}
			
			// A null or empty policy is answered with 404.
			boolean found = true;
			if (clientAccessPolicyStr == null)
				found = false;
			else if (clientAccessPolicyStr.length() == 0)
				found = false;
			
			try
			{
				if (found)
				{
					response.setHeader("Content-Type", "text/xml");
			    	// getBytes uses the platform default charset.
			    	response.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
					response.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("HTTPCrossdomainHandler.onClientAccessPolicy: "+e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error("HTTPStreamerAdapterSmoothStreaming.onClientAccessPolicy: "+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Builds a Smooth Streaming session from request headers: referrer, host and port, URI and
	 * query, user agent and cookie, and registers the requested stream domain before handing over
	 * to the base class's createSession with the given id, which is null for manifest requests.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest request, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.setReferrer(request.getHeader("referrer"));
		String serverIp = request.getHeader("host");
		// Default port when the Host header has no port part or no Host header is sent; e.g.
		// "name:8080" gives server ip "name" and port 8080.
		int serverPort = 80;
		if (serverIp != null)
		{
			int p = serverIp.indexOf(":");
			if (p >= 0)
			{
				// A port that does not parse leaves 80, but the host part is still cut at the
				// colon.
				try{serverPort = Integer.parseInt(serverIp.substring(p+1));}catch(Exception e){}
				serverIp = serverIp.substring(0, p);
			}
		}
		httpSession.setServerIp(serverIp);
		httpSession.setServerPort(serverPort);
		
		String uri = request.getHeader("context");
		String queryStr = null;
		if (uri != null)
		{
			int p = uri.indexOf("?");
			// The query is split off only when '?' is past the first character, so a URI beginning
			// with '?' is kept whole as the URI.
			if (p > 0)
			{
				queryStr = uri.substring(p+1);
				uri = uri.substring(0, p);
			}
		}
		
		httpSession.setUri(uri);
		httpSession.setQueryStr(queryStr);
		httpSession.setUserAgent(request.getHeader("user-agent"));
		httpSession.setCookieStr(request.getHeader("cookie"));
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		
		return httpSession;
	}
	
	/**
	 * Builds the manifest for a stream: resolves the application context and stream name, checks
	 * that live packetizers exist and hold enough content, creates and validates a session, then
	 * writes a VOD index manifest, a merged multi-bitrate live manifest for .smil playlists, or a
	 * single live manifest. Ends with 403, 404, a parked pending request or the XML body.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean processed = false;
		boolean pending = false;
	
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		
		// Every "break proc" jumps past the block to the final check: unprocessed requests are
		// parked when pending is set and answered 404 otherwise.
		proc:
		try
		{
			String path = request.getHeader("context");
			if (path != null)
			{
				if (doDebug)
					System.out.println("onManifest: "+path);
				
				SmoothStreamingURL streamingURL = new SmoothStreamingURL(path, true);
				if (streamingURL != null)
				{
					String applicationName = streamingURL.getAppName();
					String applicationInstance = streamingURL.getAppInstanceName();
					String streamName = streamingURL.getStreamName();
					String queryStr = streamingURL.getQueryStr();						
					HTTPUtils.splitQueryStr(queryStr);
					
					// A null context means the application is not loaded; only a warning is logged
					// and the request ends in 404.
					IHTTPStreamerApplicationContext applicationContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstance, getAdapterName(), true);
					if (applicationContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreamer.onManifest: Application context not loaded ["+path+"]: "+applicationName+"/"+applicationInstance);
					}
					else
					{
						// The Smooth Streaming specific context is optional; without it the
						// minimum start duration falls back to 10000 ms.
						HTTPStreamerApplicationContextSmoothStreamer applicationContextSmoothStreamer = applicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer) applicationContext : null;
						
						IApplicationInstance appInstance = applicationContext.getAppInstance();
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						
						// A stream name that does not resolve skips all work and ends in 404.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(null, appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							ILiveStreamPacketizer liveStreamPacketizer = null;
							SmoothStreamingLivePlaylist livePlaylist = null;
							boolean isSMIL = false;
							
							// Repeater instances look packetizers up under the repeater adapter
							// name first.
							String lspAdapterName = isRepeater ? liveStreamRepeater : this.liveStreamPacketizer;
							
							if (isLive)
							{
								MediaStreamMap streams = appInstance.getStreams();
								
								// A .smil stream is a playlist of several bitrate renditions; any
								// other extension is a single live stream.
								isSMIL = streamNameParts.streamExt.equals("smil");
								// A live manifest is withheld as pending until the packetizer's
								// playlist duration reaches this value; e.g. with the default
								// 10000 ms and 6000 ms buffered, the request is parked and
								// retried.
								int minPlaylistStartDuration = applicationContextSmoothStreamer != null ? applicationContextSmoothStreamer.getMinPlaylistStartDuration() : 10000;
								
								if (isSMIL)
								{
									// An unparseable playlist is logged and answered 404.
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(applicationContext, streamNameParts.resolvedName, streamNameParts.streamExt);
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: Playlist cound not be parsed: "+path);
										break proc;
									}
									
									boolean isNull = false;
									int cnt = 0;
									// Readiness pass: only the first entry (cnt == 1) decides. If
									// its packetizer is missing, a repeater marks pending and
									// others log a warning, then the request aborts; missing later
									// entries are simply skipped.
									for(String bitrateStr : livePlaylist.getBitrates())
									{
										cnt++;
										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrateStr);
	
										HTTPStreamerStreamNameParts tmpStreamNameParts = resolveStreamName(null, appInstance, isRepeater, livePlaylistEntry.getStreamName());
										if (streamNameParts.resolvedName == null)
											break;
	
										liveStreamPacketizer = streams.getLiveStreamPacketizer(tmpStreamNameParts.resolvedName, lspAdapterName, false);
										// For a repeater with no packetizer yet, repeating is
										// started and the lookup retried under this adapter's own
										// packetizer name.
										if (liveStreamPacketizer == null && isRepeater)
										{
											startLiveStreamRepeat(appInstance, tmpStreamNameParts.repeaterName);
											liveStreamPacketizer = streams.getLiveStreamPacketizer(tmpStreamNameParts.resolvedName, this.liveStreamPacketizer, false);
										}
										if (liveStreamPacketizer == null)
										{
											if (cnt == 1)
											{
												if (isRepeater)
												{
													pending = true;
												}
												else
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer not found ["+tmpStreamNameParts.resolvedName+"]: "+this.liveStreamPacketizer);
												
												isNull = true;
											}
											continue;
										}
										
										if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming))
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer wrong type ["+tmpStreamNameParts.resolvedName+"]: "+this.liveStreamPacketizer);
											continue;
										}
	
										// Too little content in the first rendition defers the
										// whole manifest.
										if (minPlaylistStartDuration > 0 && cnt == 1 && ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getPlaylistDuration() < minPlaylistStartDuration)
										{
											pending = true;
											isNull = true;
										}
									}
									
									// A non-ready first entry aborts; pending decides between
									// parking and 404.
									if (isNull)
										break proc;
								}
								else
								{
									// Single-stream live path: the same lookup, repeater start and
									// duration checks as the playlist loop, but any failure aborts
									// immediately.
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, lspAdapterName, false);
									if (liveStreamPacketizer == null && isRepeater)
									{
										startLiveStreamRepeat(appInstance, streamNameParts.repeaterName);
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
									}
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											pending = true;
										}
										else
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer not found ["+path+"]: "+this.liveStreamPacketizer);
										break proc;
									}
									
									if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming))
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer wrong type ["+path+"]: "+this.liveStreamPacketizer);
										break proc;
									}
									
									if (minPlaylistStartDuration > 0 && ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getPlaylistDuration() < minPlaylistStartDuration)
									{
										pending = true;
										break proc;
									}
								}
							}
							
							// A new session is created for every manifest request, with a null id
							// from the request, so createSession is true on this path.
							IHTTPStreamerSession httpSession = null;
							boolean createSession = false;
							
							if (httpSession == null)
							{
								createSession = true;
								httpSession = createSession(request, appInstance, null, streamDomainStr);
							}
							
							if (createSession)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);		
							}
							
							if (httpSession == null)
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreamer.onManifest: Should not get here ["+path+"]: "+applicationName+"/"+applicationInstance);
							else
							{
								// Attaching the session to the connection lets service() touch it
								// on housekeeping calls.
								sessionInfo.addHTTPSession(httpSession);

								// Validation runs once per session: the packetizer name is stored,
								// markSessionValid decides acceptance, and the type is set to 1
								// for live or 2 for VOD.
								if (!httpSession.isValidated())
								{
									httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "smoothstreaming", httpSession, request.getRemoteAddr());
									
									httpSession.setSessionType(isLive ? 1 : 2);
								}
								
								if (createSession)
									notifySessionCreate(httpSession, appInstance);

								// Rejected sessions and requests outside the session's allowed
								// stream domains get 403.
								if (!httpSession.isAcceptSession())
								{
									response.setResponseCode(403);
									processed = true;
								}
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									response.setResponseCode(403);
									processed = true;
								}
								else
								{
									httpSession.touch(now);
									
									if (isSMIL)
										((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
									
									// An inactive session writes nothing, leaving processed false,
									// so the request ends in 404.
									if (httpSession.isActive())
									{
										String responseStr = "";
										boolean replaceSessionId = true;
										
										// VOD: the manifest comes from the session's index, whose
										// stream names are added to the allowed domains so
										// fragment requests for them pass the domain check; a
										// missing index ends in 404.
										if (!isLive)
										{
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, applicationContext, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (index == null)
												break proc;
											httpSession.addStreamDomainStrs(index.getStreamNames());
											responseStr = index.getPlaylistStr();
										}
										else if (isLive)
										{
											if (isSMIL)
											{
												if (livePlaylist != null)
												{		
													// Merges one manifest from several live renditions:
													// one entry supplies the media header, stream index
													// headers, sample lists and audio level, while every
													// entry contributes a video quality level.
													String xmlSmoothStreamingMedia = "";
													boolean xmlIsVideo = false;
													String xmlStreamIndexVideo = "";
													String xmlQualityLevelsVideo = "";
													String xmlSamplesVideo = "";
													boolean xmlIsAudio = false;
													String xmlStreamIndexAudio = "";
													String xmlQualityLevelsAudio = "";
													String xmlSamplesAudio = "";
													
													int cnt = 0;											
													
													MediaStreamMap streams = appInstance.getStreams();
													
													Map<String, String> bitrateMap = new HashMap<String, String>();
													boolean uniqueBitrates = true;
													
													String audioStreamNameParts = null;
													String audioStreamName = livePlaylist.getAudioStreamName();
													
													String streamNameExplicit = null;
													// First pass: maps each playlist bitrate key to the
													// packetizer's measured video bitrate and remembers
													// the first resolved stream as a fallback source for
													// audio and headers.
													for(String bitrateStr : livePlaylist.getBitrates())
													{
														SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrateStr);
														HTTPStreamerStreamNameParts tmpStreamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, livePlaylistEntry.getStreamName());
														if (tmpStreamNameParts.resolvedName == null)
															break;
														
														String repeaterAdapter = isRepeater ? this.liveStreamPacketizer : lspAdapterName;
														liveStreamPacketizer = streams.getLiveStreamPacketizer(tmpStreamNameParts.resolvedName, repeaterAdapter, false);
														if (liveStreamPacketizer != null)
														{
															LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
															
															if (streamNameExplicit == null)
																streamNameExplicit = tmpStreamNameParts.resolvedName;
															
															if (tmpStreamNameParts.resolvedName.equals(audioStreamName))
																audioStreamNameParts = tmpStreamNameParts.resolvedName;
															
															String videoBitrateStr = liveStreamPacketizerSmoothStreaming.getVideoBitrate()+"";
															// A measured bitrate seen twice disables remapping;
															// e.g. two entries both measuring 1500000 make
															// uniqueBitrates false.
															if (!bitrateMap.containsValue(videoBitrateStr))
																bitrateMap.put(bitrateStr, videoBitrateStr);
															else
																uniqueBitrates = false;
														}
													}
													// The playlist's bitrate keys are passed to
													// remapBitrates only when every measured value is
													// distinct, so the second pass iterates whatever
													// keys the playlist holds afterwards.
													if (uniqueBitrates)
														livePlaylist.remapBitrates(bitrateMap);
													
													// When no entry matches the playlist's audio stream
													// name, the first resolved stream supplies audio and
													// headers.
													if (audioStreamNameParts == null)
														audioStreamNameParts = streamNameExplicit;
													
													// Second pass: each rendition's video level gets its
													// {videobitrate} placeholder replaced by the
													// playlist key. The audio source entry sets
													// xmlQualityLevelsVideo to its own level and fills
													// every other part; each other entry appends its
													// level.
													for(String bitrateStr : livePlaylist.getBitrates())
													{
														cnt++;
														
														SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrateStr);
	
														HTTPStreamerStreamNameParts tmpStreamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, livePlaylistEntry.getStreamName());
														if (tmpStreamNameParts.resolvedName == null)
															break;
														
														String repeaterAdapter = isRepeater ? this.liveStreamPacketizer : lspAdapterName;
														liveStreamPacketizer = streams.getLiveStreamPacketizer(tmpStreamNameParts.resolvedName, repeaterAdapter, false);
														if (liveStreamPacketizer != null)
														{
															LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
															
															String xmlQualityLevelVideo = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelVideo();
															xmlQualityLevelVideo = xmlQualityLevelVideo.replace("{videobitrate}", bitrateStr);
	
															if (tmpStreamNameParts.resolvedName.equals(audioStreamNameParts))
															{
																xmlIsVideo = liveStreamPacketizerSmoothStreaming.isXMLIsVideo();
																xmlIsAudio = liveStreamPacketizerSmoothStreaming.isXMLIsAudio();
																
																String xmlQualityLevelAudio = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelAudio();
																int tmpAudioBitsPerSecond = liveStreamPacketizerSmoothStreaming.getAudioBitrate();
																xmlQualityLevelAudio = xmlQualityLevelAudio.replace("{audiobitrate}", tmpAudioBitsPerSecond+"");
																
																xmlSmoothStreamingMedia = liveStreamPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
																xmlStreamIndexVideo = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexVideo();
																xmlQualityLevelsVideo = xmlQualityLevelVideo;
																xmlSamplesVideo = liveStreamPacketizerSmoothStreaming.getXMLSamplesVideo();
																
																xmlStreamIndexAudio = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexAudio();
																xmlQualityLevelsAudio = xmlQualityLevelAudio;
																xmlSamplesAudio = liveStreamPacketizerSmoothStreaming.getXMLSamplesAudio();
															}
															else
																xmlQualityLevelsVideo += xmlQualityLevelVideo;
														}
													}
		
													// Assembles the document: XML declaration, media
													// element, a video StreamIndex when the audio source
													// reports video, an audio StreamIndex when it
													// reports audio, then the closing tag.
													StringBuffer sb = new StringBuffer();
													sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
													sb.append(xmlSmoothStreamingMedia);
													if (xmlIsVideo)
													{
														sb.append(xmlStreamIndexVideo);
														sb.append(xmlQualityLevelsVideo);
														sb.append(xmlSamplesVideo);
														sb.append("</StreamIndex>\n");
													}
													if (xmlIsAudio)
													{
														sb.append(xmlStreamIndexAudio);
														sb.append(xmlQualityLevelsAudio);
														sb.append(xmlSamplesAudio);
														sb.append("</StreamIndex>\n");
													}
													sb.append("</SmoothStreamingMedia>\n");
													responseStr = sb.toString();
												}
												
												// Every playlist stream becomes an allowed domain
												// for later fragment requests; repeater sessions
												// also lock those streams.
												if (httpSession != null)
												{
													List<String> streamNames = livePlaylist.getStreamNames();
													httpSession.addStreamDomainStrs(streamNames);
													if (isRepeater)
														httpSession.lockRepeaterStreams(streamNames, this.liveStreamPacketizer, liveStreamRepeater, getStreamTypeStr());
												}
											}
											else
											{
												// Single live stream: uses the packetizer found
												// earlier and fills the bitrate placeholders of its
												// ISMC template with measured values.
												if (liveStreamPacketizer == null)
													break proc;
												
												String xmlismc = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
												int videoBitsPerSecond = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
												int audioBitsPerSecond = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
												xmlismc = xmlismc.replace("{videobitrate}", videoBitsPerSecond+"");
												xmlismc = xmlismc.replace("{audiobitrate}", audioBitsPerSecond+"");
												responseStr = xmlismc;
											}
										}
		
										httpSession.touch(now);
										
										// The {sessionid} placeholder carries the session id into
										// fragment URLs, which onISMVData reads back to find this
										// session.
										if (replaceSessionId)
											responseStr = responseStr.replace("{sessionid}", httpSession.getSessionId());
										
										if (doDebug)
											System.out.println(responseStr);
										
										response.setHeader("Content-Type", "text/xml");
										response.setHeader("Pragma", "no-cache");
										response.setHeader("Date", getHTTPDate());
										// getBytes uses the platform default charset.
										response.getOutputStream().write(responseStr.getBytes());
										processed = true;
										
										httpSession.touch(now);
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
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).error("HTTPStreamerAdapterSmoothStreaming.onManifest: "+e.toString());
			e.printStackTrace();
		}
		
		// Unprocessed requests either wait as pending for a later type 3 call in service() or get
		// 404.
		if (!processed)
		{
			if (pending)
			{
				// The raw RTMP request is stored so service() can replay it through serviceMsg.
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Serves one media fragment: parses the fragment id from the URL, finds or creates the session
	 * named by its session id, validates it, then fetches fragment packets from the VOD index or a
	 * live packetizer and writes them as video/mp4. Missing live data parks the request as
	 * pending; other failures end in 403 or 404.
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean processed = false;
		boolean pending = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		proc:
		try
		{
			String path = request.getHeader("context");
			if (path != null)
			{
				if (doDebug)
					System.out.println("onISMVData: "+path);

				SmoothStreamingURL streamingURL = new SmoothStreamingURL(path, true);
				if (streamingURL != null)
				{
					String applicationName = streamingURL.getAppName();
					String applicationInstance = streamingURL.getAppInstanceName();					
					String streamName = streamingURL.getStreamName();
					String queryStr = streamingURL.getQueryStr();						
					HTTPUtils.splitQueryStr(queryStr);
					// A null context means the application is not loaded; only a warning is logged
					// and the request ends in 404.
					IHTTPStreamerApplicationContext applicationContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstance, getAdapterName());
					if (applicationContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreamer.onISMVData: Application context not loaded ["+path+"]: "+applicationName+"/"+applicationInstance);
					}
					else
					{
						HTTPStreamerApplicationContextSmoothStreamer applicationContextSmoothStreamer = applicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer) applicationContext : null;						
						
						IApplicationInstance appInstance=applicationContext.getAppInstance();
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						
						// Repeater instances read packetizers under the repeater adapter name,
						// except where this adapter's own packetizer name is passed explicitly.
						String lspAdapterName = isRepeater ? liveStreamRepeater : liveStreamPacketizer;
	
						// A path the fragment parser cannot decode is logged and answered 404.
						SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(path);
						if (fragmentId == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.getAppInstance: Error decoding fragment name ["+path+"]");
						}
						else
						{					
							DebugSession debugSession = null;
							DebugRequest debugRequest = null;
	
							// Tracks the request by session id when tracking is enabled; entries
							// are removed below once the fragment is sent.
							if (debugRequests != null)
							{
								synchronized(debugRequests)
								{
									debugSession = debugRequests.get(fragmentId.getSessionId());
									if (debugSession == null)
									{
										debugSession = new DebugSession();
										debugSession.sessionId = fragmentId.getSessionId();
										debugRequests.put(debugSession.sessionId, debugSession);
									}
									debugRequest = debugSession.debugRequests.get(fragmentId.getChunkId()+"");
									if (debugRequest == null)
									{
										debugRequest = new DebugRequest();
										debugRequest.type = fragmentId.getFragmentType();
										debugRequest.requestId = fragmentId.getStartTimecode()+"";
										debugSession.debugRequests.put(debugRequest.requestId, debugRequest);
									}
								}
							}
	
							// The session id comes from the fragment URL; an unknown id gets a new
							// session under that id, while a URL without an id leaves httpSession
							// null and the request ends in 404.
							String sessionId = fragmentId.getSessionId();
							HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
							IHTTPStreamerSession httpSession = null;
							boolean createSession = false;
									
							if (sessionId != null)
							{
								httpSession = httpStreamerContext.getSessions().getSession(sessionId);
								if (httpSession == null)
								{
									httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
									createSession = true;
								}
							}
							
							// Resolution is done with the session, unlike the manifest path, which
							// passes null.
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, streamName);
							if (streamNameParts.resolvedName != null)
							{
								if (createSession)
								{
									httpSession.setStreamExt(streamNameParts.streamExt);
									httpSession.setStreamName(streamNameParts.resolvedName);									
								}
								
								if (httpSession != null)
								{
									// Sessions created here are validated on their first fragment
									// request.
									if (!httpSession.isValidated())
									{
										markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "smoothstreaming", httpSession, request.getRemoteAddr());
									}		
	
									// Touching before the activity check keeps a session alive as
									// long as fragments are requested.
									httpSession.touch(now);
									boolean isActive = httpSession.isActive();
									httpSession.getSessionType();
									
									sessionInfo.addHTTPSession(httpSession);
	
									// An inactive session writes nothing and the request ends in
									// 404.
									if (isActive)
									{
										if (createSession)
											notifySessionCreate(httpSession, appInstance);
										
										if (!httpSession.isAcceptSession())
										{
											response.setResponseCode(403);
											processed = true;
										}
										else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
										{
											response.setResponseCode(403);
											processed = true;
										}
										else
										{
											RTPPacketFragmentList rtpPacketFragmentList = null;
	
											// VOD: fragment packets come from the index by
											// fragment type, bitrate and chunk id; a missing index
											// ends in 404.
											if (!isLive)
											{
	
												IHTTPStreamerSmoothStreamerIndex packetIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, applicationContext, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (packetIndex == null)
													break proc;
												
												rtpPacketFragmentList = packetIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getChunkId());
												
												((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, rtpPacketFragmentList);
											}
											else
											{
												// Live: .smil sessions take renditions from the
												// playlist stored on the session at manifest time,
												// others use the single stream.
												boolean isSMIL = streamNameParts.streamExt.equals("smil");
												
												MediaStreamMap streams = appInstance.getStreams();
												
												if (isSMIL)
												{
													SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
													if (livePlaylist == null)
														break proc;
													
													// Type 8 is served as audio and always comes from
													// the first playlist entry.
													if (fragmentId.getFragmentType() == 8)
													{
														SmoothStreamingLivePlaylistEntry tmpLivePlaylistEntry = livePlaylist.get(0);
														HTTPStreamerStreamNameParts tmpStreamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, tmpLivePlaylistEntry.getStreamName());
														if (streamNameParts.resolvedName == null)
															break proc;
	
														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(tmpStreamNameParts.resolvedName, isRepeater ? this.liveStreamPacketizer : lspAdapterName, false);
														if (liveStreamPacketizer == null)
															break proc;
														
														rtpPacketFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode());
													}
													else if (fragmentId.getFragmentType() == 9)
													{
														// Type 9 is served as video from the entry matching
														// the requested bitrate; an unknown bitrate falls
														// back to the first entry.
														SmoothStreamingLivePlaylistEntry tmpLivePlaylistEntry = livePlaylist.get(fragmentId.getBitrate()+"");
														if (tmpLivePlaylistEntry == null)
														{
															tmpLivePlaylistEntry = livePlaylist.get(0);
														}
														
														HTTPStreamerStreamNameParts tmpStreamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, tmpLivePlaylistEntry.getStreamName());
														if (streamNameParts.resolvedName == null)
															break proc;
														
														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(tmpStreamNameParts.resolvedName, isRepeater ? this.liveStreamPacketizer : lspAdapterName, false);
														if (liveStreamPacketizer == null)
															break proc;
														
														LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
														
														// Renditions after the first pass the context's
														// keyframe alignment tolerance to the video lookup;
														// the first rendition uses the plain lookup.
														if (tmpLivePlaylistEntry.getIndex() > 0)
														{
															int maxWaitForKeyFrame = applicationContextSmoothStreamer.getKeyFrameAlignmentTolerance();
															rtpPacketFragmentList = liveStreamPacketizerSmoothStreaming.getVideoPacket(fragmentId.getStartTimecode(), maxWaitForKeyFrame);
														}
														else
															rtpPacketFragmentList = liveStreamPacketizerSmoothStreaming.getVideoPacket(fragmentId.getStartTimecode());
															
														// When a later rendition has no fragment at this
														// timecode, the first rendition is tried instead, so
														// the client gets video rather than waiting.
														if (rtpPacketFragmentList == null && tmpLivePlaylistEntry.getIndex() > 0)
														{
															tmpLivePlaylistEntry = livePlaylist.get(0);
															tmpStreamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, tmpLivePlaylistEntry.getStreamName());
															if (streamNameParts.resolvedName == null)
																break proc;
															liveStreamPacketizer = streams.getLiveStreamPacketizer(tmpStreamNameParts.resolvedName, isRepeater ? this.liveStreamPacketizer : lspAdapterName, false);
															if (liveStreamPacketizer == null)
																break proc;
															rtpPacketFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode());
														}
													}
												}	
												else
												{
													// The single-stream path always looks up this
													// adapter's own packetizer name, even for repeaters.
													ILiveStreamPacketizer liveStreamPacketizerBase = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
													if (liveStreamPacketizerBase == null)
													{
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.getAppInstance: LiveStreamPacketizer not found ["+path+"]: "+this.liveStreamPacketizer);
														break proc;
													}
		
													if (!(liveStreamPacketizerBase instanceof LiveStreamPacketizerSmoothStreaming))
													{
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+path+"]: "+this.liveStreamPacketizer);
														break proc;
													}
	
													// A fragment type other than 8 or 9 leaves the list
													// null, which is handled as pending.
													if (fragmentId.getFragmentType() == 9)
														rtpPacketFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerBase).getVideoPacket(fragmentId.getStartTimecode());
													else if (fragmentId.getFragmentType() == 8)
														rtpPacketFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerBase).getAudioPacket(fragmentId.getStartTimecode());
												}
												
												((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, rtpPacketFragmentList);
											}
	
											// No packets yet: the request is parked and retried by
											// service() until requestTimeout passes, then answered
											// 404.
											if (rtpPacketFragmentList == null)
											{
												if (doDebug)
													System.out.println("missing["+path+"]");
												pending = true;
											}
											else
											{
												// The play event is logged only once per session.
												if (!httpSession.checkAndSetPlayLogged())										
													WMSLoggerFactory.getLogger(ModuleCore.class).info(null, httpSession.getStream(), "stream", "play", 200, httpSession.getStreamName());
	
												response.setHeader("Content-Type", "video/mp4");
												response.setHeader("Pragma", "no-cache");
												response.setHeader("Date", getHTTPDate());
												
												// Writers implementing
												// IFasterByteArrayWriteReference get the
												// four-argument write; others the plain OutputStream
												// write.
												OutputStream output = response.getOutputStream();
												IFasterByteArrayWriteReference outputAcc = null;
												if (output instanceof IFasterByteArrayWriteReference)
													outputAcc = (IFasterByteArrayWriteReference)output;
												
												// Total bytes written; each fragment request counts
												// as one outgoing message in the stream and session
												// counters.
												int sentBytes = 0;
												for(RTPPacketFragment fragment: (List<RTPPacketFragment>)(List)rtpPacketFragmentList.getFragments())
												{
													if (outputAcc != null)
														outputAcc.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
													else
														output.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
													sentBytes += fragment.getLen();
												}
												if (httpSession != null)
												{
													IMediaStream stream = httpSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(sentBytes, 1);
													httpSession.getIOPerformanceCounter().incrementMessagesOut(sentBytes, 1);
												}
	
												if (doDebug)
													System.out.println("sent["+path+"]: "+sentBytes);
												
												processed = true;
	
												// A successful send removes the tracked entry keyed
												// by the fragment's start timecode.
												if (debugRequests != null)
												{
													synchronized(debugRequests)
													{
														if (debugRequest != null)
															debugSession.debugRequests.remove(fragmentId.getStartTimecode()+"");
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
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).error("HTTPStreamerAdapterSmoothStreaming.onISMVData: "+e.toString());
			e.printStackTrace();
		}
		
		// As in onManifest, unprocessed requests are parked when pending and answered 404
		// otherwise.
		if (!processed)
		{
			if (pending)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}
}
