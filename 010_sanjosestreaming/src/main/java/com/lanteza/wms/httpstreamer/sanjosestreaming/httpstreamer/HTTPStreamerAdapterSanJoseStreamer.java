/*
 * Serves HTTP streaming requests that arrive as RTMP request messages on MINA sessions. service()
 * treats type 3 messages as ticks on the connection: a tick either retries a request parked on the
 * RtmpSessionInfo, or closes idle or stalled sockets and keeps the connection's HTTP sessions
 * alive. Other messages go to serviceMsg(), which picks one of three handlers by path: playlist
 * (onPlaylist), media fragment (onMediaFile) or crossdomain (onCrossdomain). The playlist and
 * fragment handlers resolve the application context and get or create an HTTP streamer session.
 * They validate it, then read data from DVR stores (through the DVR player adapter), live
 * packetizers or a VOD index. When the data isn't ready, onPlaylist parks the request as pending
 * for the next tick. A request that is neither handled nor pending gets a 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Also acts as the session factory: getOrCreateSession receives this adapter, and
 * createHTTPSessionInstance makes HTTPStreamerSessionSanJose objects. The handlers below cast
 * sessions, the DVR adapter and packetizers to their SanJose types, so any other implementation
 * plugged in would fail those casts at run time.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key for all logging in this class, apart from one fragment-range debug message logged
	 * under ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> ownClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * Set only in init, from the logger's debug level at that moment. It gates the extra info
	 * logging of URLs, session ids and the first 32 bytes of each playlist response.
	 */
	protected boolean debugLog = false;
	/**
	 * Cache lifetime in milliseconds for the crossdomain content. onCrossdomain re-reads only when
	 * the gap is strictly greater. With a read at t=1000, a request at t=6000 still uses the
	 * cache, and one at t=6001 re-reads the file.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Compared in service() with the time since the parked request was first created, not since
	 * its last retry. A request created at t=0 that is still not ready on a tick at t=8001 is
	 * dropped with a 404.
	 */
	protected int requestTimeout = 8000; // Timeout for a pending request that is still waiting for data
	/**
	 * Used only when serviceMsg has flagged the connection close-on-idle. The comparison is >=, so
	 * exactly 500 ms without IO is enough to close.
	 */
	protected int tcpTimeToLive = 500; // Close TCP when Idle timeout (close header present)
	/**
	 * Also bounds how long queued output may stay the same size before the connection counts as
	 * stalled and is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000; // Close TCP when no data written in this time 
	/**
	 * Default MIME strings. init replaces each one with the adapter property of the matching key
	 * when that property is set.
	 */
	protected String playlistMimeType = FileChunk.indexOf(55 + 76, "");
	protected String videoMimeType = FileChunk.indexOf(-20 - -26, "");
	protected String audioAACMimeType = Base64.concat("", 78 - 42);
	protected String audioMP3MimeType = FileChunk.indexOf(1038 / 149, "");
	protected String keyMimeType = Base64.concat("", 960 / 150);
	/**
	 * May hold variables. getCrossdomainFile expands them once against the virtual host and then
	 * overwrites this field with the expanded path.
	 */
	protected String crossdomainPath = Base64.concat("", 5 + 83);
	/**
	 * Becomes true only after an expansion with a non-null vhost. Until then every call tries the
	 * expansion again.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last read attempt on an existing crossdomain file. It is -1 until the first
	 * attempt, so the first request always reads.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain text. It stays null until a read succeeds and keeps its old value when a
	 * later read fails.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters whose values override the session's play start and duration in
	 * onPlaylist. Values that don't parse as a long are ignored.
	 */
	protected String playStartQueryParameter = Base64.concat("", -38 - 29);
	protected String playDurationQueryParameter = FileChunk.indexOf(-47 - -63, "");
	
	@Override
	public void init()
	{
		// Base initialisation runs first, before any adapter property is read below.
		super.init();
		setSessionProtocol(2);

		// Installed here because later code casts dvrPlayerAdapter to DvrPlayerAdapterSanJose to
		// build F4M and bootstrap data and to convert DVR chunks.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// Each lookup falls back to the field's current default when the key is absent, so unset
		// properties keep the values declared above.
		crossdomainPath = super.properties.getPropertyStr(Base64.concat("", 655 / 160), crossdomainPath);
		playlistMimeType = getProperties().getPropertyStr(FileChunk.indexOf(567 / 153, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.concat("", 87 - 5), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.concat("", 85 + 73), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.concat("", 63 * 3), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.concat("", 79 + 1), keyMimeType);
		// The three integer properties are milliseconds. service() reads them on every tick.
		requestTimeout = getProperties().getPropertyInt(FileChunk.indexOf(568 / 146, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.concat("", 30 - 48), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.indexOf(63 * 49, ""), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.concat("", 35 * 63), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.indexOf(37 + 78, ""), playDurationQueryParameter);
		
		// Evaluated once, so changing the logger level after init does not change debugLog.
		if (WMSLoggerFactory.getLogger(ownClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}

	/**
	 *  canHandle:
	 *      Return true if we should process URL
	 */
	@Override
	public boolean canHandle(String urlStr)
	{
		int j = urlStr.indexOf("");
		if (j >= 0)
			urlStr = urlStr.substring(0, j);
		// The base class decides first. Only when it declines is the URL also accepted if it
		// contains a marker string. The decision is logged when debug is on.
		boolean status = super.canHandle(urlStr);
		if (!status)
		{
			status = urlStr.indexOf(Base64.concat("", 2 - 5)) >= 0;
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(FileChunk.indexOf(869 / 149, "") + urlStr + Base64.concat("", 15 * 41) + status);
		return status;
	}

	/*
	 *  service:
	 *      This is the main entry point to serve data
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{

		// One timestamp serves the whole call and is passed down, so every timeout and touch in
		// this request is measured against the same instant.
		long now = System.currentTimeMillis();
		// Type 3 is handled as a connection tick, not as a client request. Everything else is
		// serviced directly as a new request.
		if (request.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.indexOf(49 * 39, ""));
			// The parked request is removed before it is retried. serviceMsg parks it again if the
			// data is still missing, and isPendingRequest then reports that.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				// still waiting for a request to process
				if (sessionInfo.isPendingRequest())
				{
					// Only a request that was re-parked is timed out. Example: created at 10000
					// with the 8000 ms default, a retry at 18001 that parks it again gets cleared
					// and answered with 404.
					if (now - pendingRequest.getCreateTime() > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.indexOf(109 - 85, "") + this.requestTimeout);
						// The second clear discards the request that serviceMsg just re-parked, so
						// no later tick retries it.
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// No request is pending, so the tick manages the socket instead. Idle time is
				// measured from the session's last IO, and queued bytes show whether output is
				// still waiting to be sent.
				long timeSinceLastIo = now - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean closedTCP = false;
				// With nothing queued, the stall tracker is reset and the socket may close. The
				// shorter tcpTimeToLive applies when the client asked for close-on-idle, otherwise
				// tcpKeepAliveTimeout.
				if (bytesToWrite <= 0)
				{
					// -1 means no stalled-write measurement is in progress. The branch below
					// restarts tracking from it.
					sessionInfo.setLastBytesToWriteBytes(-1);

					if (sessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastIo >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (timeSinceLastIo >= tcpKeepAliveTimeout)
						{
							session.close();
							closedTCP = true;
						}
					}
				}
				else
				{
					// check to see if client is still reading
					long lastBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					// A changed queue size means the client is still draining data, so the size
					// and time are recorded again. Example: 4000 bytes queued at t=0 and still
					// 4000 at t=5001 exceeds 5000 ms and closes the socket.
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
					else
					{
						long elapsedSinceLastRead = now - lastBytesToWriteTimecode;
						if (elapsedSinceLastRead > this.tcpKeepAliveTimeout)
						{
							session.close();
							closedTCP = true;
						}
					}
				}
				
				// keep all connected HTTP sessions alive
				if (closedTCP == false)
				{
					// The raw Set cast reinterprets the stored elements as streamer sessions.
					// Touching each one with now keeps it from expiring while its TCP connection
					// stays open.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> it = httpSessions.iterator();
					while (it.hasNext())
					{
						it.next().touch(now);
					}
				}
			}
		}
		else
		{
			// Non-tick messages are serviced at once with the same timestamp.
			serviceMsg(now, session, request, response);
		}
	}

	/*
	 *  serviceMsg:
	 *      This is the main entry to service a request
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Any exception in routing or in a handler's setup is logged with its stack trace and
		// swallowed. No response code is set here in that case.
		try
		{
			// This per-connection attribute carries the close-on-idle flag, the parked request and
			// the set of HTTP sessions that service() ticks read.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.concat("", 637 / 134));

			String uriPath = request.getPath();
			// remove end character
			if (uriPath.endsWith(FileChunk.indexOf(25 * 63, "")))
				uriPath = uriPath.substring(0, uriPath.length() - 1);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(ownClass).info(FileChunk.indexOf(45 * 15, "") + uriPath);
			}

			// Wrappers expose the RTMP message pair through the HTTP interfaces. The handlers
			// later unwrap httpreq with getRTMPRequest to park the original message.
			HTTPStreamerRequest httpreq = new HTTPStreamerRequest(request);
			IHTTPResponse httpresp = new HTTPStreamerResponse(response);
			IVHost vhost = request.getVHost();

			httpreq.getHeader(FileChunk.indexOf(738 / 127, ""));
			String connectionHeaderStr = httpreq.getHeader(FileChunk.indexOf(18 + 119, ""));

			boolean closeOnIdle = false;
			// Recomputed on every request from the connection header, compared case-insensitively.
			// The most recent request therefore decides which idle timeout service() applies.
			if (connectionHeaderStr != null && connectionHeaderStr.equalsIgnoreCase(FileChunk.indexOf(808 / 220, "")))
			{
				closeOnIdle = true;
			}
			sessionInfo.setCloseOnIdle(closeOnIdle);

			int q = uriPath.indexOf("");
			if (q >= 0)
				uriPath = uriPath.substring(0, q);
			// Two suffixes mark a playlist, and the first of them also sets the isF4M mode passed
			// to onPlaylist. A path matching none of the three cases gets no handler and no
			// response code here.
			boolean isPlaylistRequest = uriPath.endsWith(FileChunk.indexOf(395 / 61, "")) || uriPath.endsWith(Base64.concat("", 31 * 63));

			if (isPlaylistRequest)
			{
				onPlaylist(now, session, vhost, httpreq, httpresp, uriPath.endsWith(FileChunk.indexOf(696 / 154, "")));
			}
			else if (uriPath.indexOf(Base64.concat("", 14 + 53)) >= 0)
			{
				onMediaFile(now, session, vhost, httpreq, httpresp);
			}
			else if (uriPath.endsWith(FileChunk.indexOf(37 * 15, "")))
			{
				onCrossdomain(now, session, vhost, httpreq, httpresp);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.indexOf(2 + 58, "") + e.toString());
			e.printStackTrace();
		}
	}

	////////////////////////////////////////////////////////////////////
	//
	//                    Begin implements IHTTPSessionFactory 1 method
	//
	////////////////////////////////////////////////////////////////////

	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Called through IHTTPSessionFactory whenever a new session has to be made for a request.
		return new HTTPStreamerSessionSanJose();
	}

	////////////////////////////////////////////////////////////////////
	//
	//                    End implements IHTTPSessionFactory 1 method
	//
	////////////////////////////////////////////////////////////////////

	/**
	 * createPhantomSessionIfNeeded:
	 *   Create a "phantom" session to use when it doesnt already exist.  This is
	 * so we always have a session to call resolve value and other such functions on.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest httpreq)
	{
		// An existing session is returned as is. Otherwise a fresh session is built and filled
		// from the request. The callers here only hand it to resolveStreamName and never register
		// or keep it.
		IHTTPStreamerSession workingSession = session;
		if (workingSession == null)
		{
			workingSession = new HTTPStreamerSessionSanJose();
			if (httpreq != null)
				workingSession.extractHTTPRequestInfo(httpreq);
		}
		return workingSession;
	}

	public File getCrossdomainFile()
	{
		// With no vhost yet the raw path is used and expansion is tried again on the next call.
		// Once resolved, later calls skip expansion and reuse the rewritten crossdomainPath.
		if (!crossdomainResolved)
		{
			if (super.vhost != null)
			{
				// expand the variables in the configured crossdomain path
				HashMap<String, String> vhostParams = new HashMap<String, String>();
				// Only two variables are supplied: the virtual host's name and its home path.
				vhostParams.put(FileChunk.indexOf(-62 - 48, ""), super.vhost.getName());
				vhostParams.put(FileChunk.indexOf(336 / 53, ""), super.vhost.getHomePath());
				crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vhostParams);
				crossdomainResolved = true;
			}
		}
		// A new File is made on every call. The caller checks that it exists.
		File crossdomainFile = new File(crossdomainPath);
		return crossdomainFile;
	}

	/**
	 *  onCrossdomain:
	 *      Used to server the Crossdomain.xml file
	 */
	public void onCrossdomain(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpresp)
	{
		try
		{
			// check to see if we need to read our xml file
			// we only read it if it hasnt been read before or 
			// we havent read it in the last CROSSDOMAIN_READ_FREQUENCY milliseconds.
			if (crossdomainStr == null || now - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossDomain = this.getCrossdomainFile();
				if (crossDomain.exists())
				{
					BufferedReader in = null;
					try
					{
						// Lines are joined with a newline after each one, so the cached text ends
						// with a newline whatever line endings the file used.
						StringBuffer sb = new StringBuffer();
						in = new BufferedReader(new FileReader(crossDomain));
						String str = null;
						while ((str = in.readLine()) != null)
						{
							sb.append(str + "\n");
						}
						crossdomainStr = sb.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						// The reader is closed whether or not the read succeeded, and a failing
						// close is ignored.
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (Exception e)
							{
							}
						}
					}
					
					// Set after any attempt on an existing file, even a failed one. A broken file
					// is therefore not tried again for another five seconds.
					lastCrossdomainRead = now;
				}
			}
			
		    boolean success = true;
			// Null or empty content is answered with 404 rather than an empty body.
			if (crossdomainStr == null)
				success = false;
			else if (crossdomainStr.length() == 0)
				success = false;
			
			try
			{
			    if (success)
			    {
				    httpresp.setHeader(Base64.concat("", 3 * 15), "");
				    httpresp.setHeader(FileChunk.indexOf(-28 - -9, ""), "");
				    httpresp.setHeader(Base64.concat("", 42 - 59), "");
				    // The cached text is encoded with the platform default charset.
				    httpresp.getOutputStream().write(crossdomainStr.getBytes());
			    }
			    else
			    {
				    httpresp.setResponseCode(404);
			    }
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.concat("", -96 + 100) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.concat("", 19 * 3) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 *    onPlaylist()
	 *       This is where .f4m or .abst files are served from
	 */
	public void onPlaylist(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpresp, boolean isF4M)
	{
		// These two flags drive the tail of the method. handled means the response is complete.
		// pending parks the request so a later tick in service() retries it. With neither set, the
		// answer is 404.
		boolean handled = false;
		boolean pending = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.concat("", 123 - 113));

		IHTTPStreamerSession httpSession = null;
		// Filled by determineDvrStreamVersion during the readiness checks. It is stored in the new
		// session's DvrSessionInfo, so a new session keeps the DVR versions chosen on this
		// request.
		HashMap<String, String> mapStreamToDvrStreamName = new HashMap<String, String>();
		// Both are computed in the readiness checks and reused when the output is built later in
		// the same call.
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;

		// Labelled try: every "break process" jumps straight to the pending/404 tail with the
		// flags as they stand.
		process:
		try
		{
			// Get Path
			String contentPath = httpreq.getHeader(Base64.concat("", -26 - -14));
			if (contentPath != null)
			{
				contentPath = HTTPStreamerUtils.urlDecode(contentPath);
				if (contentPath.endsWith(Base64.concat("", 15 * 17)))
				{
					contentPath = contentPath.substring(0, contentPath.length() - 1);
				}
				SanJoseStreamingURL sanjoseUrl = new SanJoseStreamingURL(contentPath, 1);
				String appName = sanjoseUrl.getAppName();
				String appInstance = sanjoseUrl.getAppInstanceName();
				String streamName = sanjoseUrl.getStreamName();
				String sessionId = null;
				String fileBitrate = null;
				httpreq.getHeader(FileChunk.indexOf(-21 - -47, ""));
				String queryStr = sanjoseUrl.getQueryStr();

				// The query is split into a map and put back together. playlistQueryStr is built
				// before the session id is added to the map, so that id is not part of it.
				Map<String, String> mapStreamQueryStr = HTTPUtils.splitQueryStr(queryStr);

				String playlistQueryStr = HTTPUtils.assembleQueryStr(mapStreamQueryStr);
				String firstStreamName = null;
				String requestDescStr = "" + contentPath + Base64.concat("", 45 + 39) + appName + "" + appInstance;

				// Called with the create flag set. A null context is only logged, which leads to
				// 404.
				IHTTPStreamerApplicationContext httpStreamCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpStreamCtx == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.concat("", 951 / 164) + requestDescStr + FileChunk.indexOf(23 - -8, "") + appName + "" + appInstance);
				}
				else
				{
					IApplicationInstance appInstInfo = httpStreamCtx.getAppInstance();
					// The thread context is set before any other call against the application
					// instance.
					setThreadContext(appInstInfo);

					String sessionStreamDomain = getStreamDomainStr(appInstInfo, streamName);
					vhost.getHTTPStreamerContext();
					boolean isLive = isLive(appInstInfo);
					boolean isRepeater = isRepeater(appInstInfo);
					// DVR mode is decided from the query parameters here, while onMediaFile
					// decides it from the fragment URL with isDvrUrl.
					boolean isDvr = isDvr(appInstInfo, mapStreamQueryStr);
					String dvrId = determineDvrId(isDvr, isRepeater);

					// 1. get the session ID for this session
					if (isF4M == false)
					{
						// Session id and bitrate are parsed only for bootstrap (non-F4M) requests.
						// For F4M requests sessionId stays null and getOrCreateSession is left to
						// find or make the session.
						SanJoseFragmentId fragId = SanJoseFragmentId.parseURL(contentPath, false);
						if (fragId != null)
						{
							sessionId = fragId.getSessionId();
							if (fragId.getBitrate() > 0)
							{
								// A non-positive bitrate leaves fileBitrate null. Index lookups by
								// bitrate then find no stream and produce no output.
								fileBitrate = fragId.getBitrate() + "";
							}
						}
					}
					boolean httpOriginOn = httpStreamCtx.isHTTPOriginOn();

					// pending or streaming
					HTTPSessionGetResponse httpSessionResp = getOrCreateSession(httpreq, this, httpStreamCtx, sessionId, sessionStreamDomain, httpOriginOn, isDvr, now);
					httpSession = httpSessionResp.httpStreamerSession;
					boolean createdNewHttpSession = httpSessionResp.didCreate;

					// Check encoder if HTTP stream is ready
					if (isDvr)
					{
						// A phantom session is used because httpSession may still be null at this
						// point.
						HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpreq), appInstInfo, isRepeater, streamName);
						if (nameParts.resolvedName == null)
							break process;

						// In this branch the name refers to an index that lists several streams
						// and bitrates, and each listed stream is checked in turn. The other
						// branch checks one resolved stream.
						if (appInstInfo.getMediaReaderContentType(nameParts.streamExt) == 2)
						{
							// Open the live index file.  For repeater, we may not find one, if so, do nothing
							IHTTPStreamerSanJoseIndex indexLive = null;
							if (httpSession != null)
							{
								indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamCtx, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
							}
							else
							{
								indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpStreamCtx, null, streamName, nameParts.streamExt, nameParts.resolvedName);
							}
							// A missing index or one with no bitrates leaves without pending, so
							// the request gets 404 rather than a retry.
							if (indexLive == null || indexLive.getBitrates().isEmpty())
							{
								break process;
							}

							Iterator<String> itstreamnames = indexLive.getStreamNames().iterator();

							// check to see if encoder has setup correctly
							List<IDvrStreamStore> dvrStoreList = new ArrayList<IDvrStreamStore>();
							// The loop keeps going past unready streams, so every listed stream
							// gets its repeater started in the same pass. pending is tested only
							// after the loop.
							while (itstreamnames.hasNext())
							{
								String streamnameStr = itstreamnames.next();
								if (isRepeater)
								{
									startDvrRepeat(httpStreamCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstInfo, null, streamnameStr));
								}
								// The create flag is true here. The output phase below looks up
								// managers with false.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstInfo, dvrId, streamnameStr, true);
								if (dvrStreamManager == null)
								{
									pending = true;
									continue;
								}

								String dvrStreamName = null;
								// An existing session reuses the DVR version and playlist request
								// it recorded earlier, so repeated playlist requests keep reading
								// the same recorded version. A new session determines the version
								// and records it into mapStreamToDvrStreamName.
								if (createdNewHttpSession == false)
								{
									// get the playback information from the current session (if possible)
									DvrSessionInfo dvrSession = httpSession.getDvrSessionInfo();
									if (dvrSession != null)
									{
										dvrStreamName = dvrSession.getStreamVersionName(streamnameStr, false);
										dvrPlaylistRequest = dvrSession.getPlaylistRequest();
									}
								}
								if (dvrStreamName == null)
								{
									dvrStreamName = determineDvrStreamVersion(mapStreamToDvrStreamName, dvrStreamManager, streamnameStr);
								}
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
								if (dvrStreamStore == null)
								{
									pending = true;
									continue;
								}
								dvrStoreList.add(dvrStreamStore);
							}
							if (pending)
								break process;

							// if we havent created a dvr playback request yet
							if (dvrPlaylistRequest == null)
							{
								// One playlist request is built for all stores together, using the
								// query map from the URL.
								dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamCtx, dvrStoreList, mapStreamQueryStr);
							}

							// has a dvrPlaylistRequest been created
							if (dvrPlaylistRequest != null)
							{
								// get the multi-bitrate playlist alignment
								if (dvrMbrPlaylistAlignment == null)
								{
									// The multi-bitrate alignment is built from the index's
									// bitrates and the stores. It is computed at most once per
									// call and is needed later for the F4M output.
									dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamCtx, indexLive.getBitrates(), dvrStoreList);
								}
								// Stores exist but the playlist isn't ready yet, so the request is
								// parked for retry.
								if (this.dvrPlayerAdapter.isPlaylistReady(dvrStoreList, dvrPlaylistRequest) == false)
								{
									pending = true;
									break process;
								}
							}
							else
							{
								pending = true;
								break process;
							}
						}
						else
						{
							// Single-stream DVR follows the same steps for one resolved name:
							// start the repeater, find the manager and store, create the playlist
							// request, check readiness.
							if (isRepeater)
							{
								startDvrRepeat(httpStreamCtx, nameParts.repeaterName);
							}

							// check to see if encoder has setup correctly
							String dvrStreamName = nameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstInfo, dvrId, dvrStreamName, true);
							if (dvrStreamManager == null)
							{
								pending = true;
								break process;
							}

							String curDvrStreamName = null;
							if (createdNewHttpSession == false)
							{
								// get the playback information from the current session (if possible)
								DvrSessionInfo dvrSession = httpSession.getDvrSessionInfo();
								if (dvrSession != null)
								{
									curDvrStreamName = dvrSession.getStreamVersionName(dvrStreamName, false);
									dvrPlaylistRequest = dvrSession.getPlaylistRequest();
								}
							}
							if (curDvrStreamName == null)
							{
								curDvrStreamName = determineDvrStreamVersion(mapStreamToDvrStreamName, dvrStreamManager, dvrStreamName);
							}
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(curDvrStreamName);
							if (dvrStreamStore == null)
							{
								pending = true;
								break process;
							}

							// if we havent created a dvr playback request yet
							if (dvrPlaylistRequest == null)
							{
								dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamCtx, dvrStreamStore, mapStreamQueryStr);
							}

							// has a dvrPlaylistRequest been created
							if (this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest) == false)
							{
								pending = true;
								break process;
							}
						}
					}
					else
					{
						// Live repeater without DVR: live repeats are started and packetizers are
						// checked for a ready playlist. Missing ones park the request.
						if (isRepeater && isLive)
						{
							MediaStreamMap streammap = appInstInfo.getStreams();
							HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpreq), appInstInfo, isRepeater, streamName);
							if (nameParts.resolvedName == null)
								break process;

							if (appInstInfo.getMediaReaderContentType(nameParts.streamExt) == 2)
							{
								IHTTPStreamerSanJoseIndex indexLive = null;
								if (httpSession != null)
								{
									indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamCtx, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
								}
								else
								{
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpStreamCtx, null, streamName, nameParts.streamExt, nameParts.resolvedName);
								}
								// Unlike the DVR branch, an index with an empty bitrate list
								// passes this check.
								if (indexLive == null)
								{
									break process;
								}

								Iterator<String> itstreamnames = indexLive.getStreamNames().iterator();

								// check to see if encoder has setup correctly
								while (itstreamnames.hasNext())
								{
									String streamnameStr = itstreamnames.next();
									if (isRepeater)
									{
										startLiveStreamRepeat(httpStreamCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstInfo, null, streamnameStr));
									}
									ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(streamnameStr, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										pending = true;
										continue;
									}
									// The packetizer is assumed to be the SanJose type.
									if (!((LiveStreamPacketizerSanJose) liveStreamPacketizer).isPlaylistReady())
									{
										pending = true;
									}
								}
								if (pending)
								{
									break process;
								}
							}
							else
							{
								if (isRepeater)
								{
									startLiveStreamRepeat(httpStreamCtx, nameParts.repeaterName);
								}
								ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									pending = true;
									break process;
								}
								if (!((LiveStreamPacketizerSanJose) liveStreamPacketizer).isPlaylistReady())
								{
									pending = true;
									break process;
								}
							}
						}
						else
						{
							// Plain live readiness covers only a single resolved stream. When the
							// name refers to an index, no check runs in this phase.
							// firstStreamName is remembered for first-bootstrap tracking.
							if (isLive)
							{
								MediaStreamMap streammap = appInstInfo.getStreams();

								HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpreq), appInstInfo, isRepeater, streamName);
								if (nameParts.resolvedName == null)
									break process;

								if (appInstInfo.getMediaReaderContentType(nameParts.streamExt) != 2)
								{
									firstStreamName = nameParts.resolvedName;
									ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
											pending = true;
										break process;
									}
									if (!((LiveStreamPacketizerSanJose) liveStreamPacketizer).isPlaylistReady())
									{
										pending = true;
										break process;
									}
								}
							}
						}
					}

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(ownClass).info(Base64.concat("", 49 * 29) + sessionId);
					}

					// Resolve the stream name (may involve updating the session)
					HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpreq), appInstInfo, isRepeater, streamName);
					if (nameParts.resolvedName == null)
						break process;

					// A request without a session is logged and gets 404. It is not parked.
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.indexOf(-50 - -22, "") + contentPath + Base64.concat("", 9 + 98) + appName + "" + appInstance);
						break process;
					}

					// A new session records the stream extension and name. For DVR it also gets a
					// DvrSessionInfo holding the dvr id, the version map, the playlist request and
					// the alignment id, which later requests read back in the readiness phase.
					if (createdNewHttpSession)
					{
						httpSession.setStreamExt(nameParts.streamExt);
						httpSession.setStreamName(nameParts.resolvedName);
						if (isDvr)
						{
							String playlistAlignmentId = null;
							if (dvrMbrPlaylistAlignment != null)
							{
								playlistAlignmentId = dvrMbrPlaylistAlignment.getId();
							}
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstInfo, dvrId, mapStreamToDvrStreamName, dvrPlaylistRequest, playlistAlignmentId));
						}
					}

					// Add the session id to the query parameters
					mapStreamQueryStr.put(FileChunk.indexOf(940 / 200, ""), httpSession.getSessionId());

					// add to the list of known sessions
					sessionInfo.addHTTPSession(httpSession);

					// 2. validate the session
					if (httpSession != null)
					{
						if (!httpSession.isValidated())
						{
							// The packetizer is set before markSessionValid, according to DVR
							// mode.
							if (isDvr)
							{
								httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);	
							}
							else
							{
								httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
							}
							
							markSessionValid(appInstInfo, nameParts.resolvedName, nameParts.streamExt, queryStr, Base64.concat("", 8 + 84), httpSession, httpreq.getRemoteAddr(), now, isDvr, isLive);
							// The session type is set only on first validation and is read later
							// by onMediaFile.
							int sessionType = determineSessionType(isLive, isDvr);

							httpSession.setSessionType(sessionType);
						}
						httpSession.touch(now);
					}

					// markSessionValid may leave the session unvalidated. That case gets a 403 and
					// counts as handled.
					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.indexOf(17 + 109, ""));
						httpresp.setResponseCode(403);
						handled = true;
						break process;
					}
					else
					{
						// Create notification is sent once, only for a newly created session that
						// passed validation.
						if (createdNewHttpSession)
						{
							notifySessionCreate(httpSession, appInstInfo);
						}
						
						// The checks run in order: rejection, then redirect, then stream domain. A
						// domain mismatch is refused only while domain protection is active,
						// otherwise the request goes on.
						if (httpSession.isAcceptSession() == false)
						{
							httpresp.setResponseCode(403);
							handled = true;
							break process;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(ownClass).info(Base64.concat("", 9 * 47) + contentPath + Base64.concat("", 595 / 104) + httpSession.getSessionId() + Base64.concat("", 41 * 53) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpresp);
							handled = true;
							break process;
						}			
						else if (httpSession.isValidStreamDomainStr(sessionStreamDomain) == false)
						{
							if (httpStreamCtx.isStreamDomainProtectionActive())
							{
								httpresp.setResponseCode(403);
								handled = true;
								break process;
							}
						}
					}

					// update the query string
					String httpSessionQueryStr = httpSession.getUserQueryStr();
					if (httpSessionQueryStr != null)
					{
						if (playlistQueryStr.length() > 0)
							playlistQueryStr += "";
						playlistQueryStr += httpSessionQueryStr;
					}

					// Defaults are 0 and -1 without a session. Query values override them, so a
					// play-start value of 120 gives currentPlayStart 120. Both values are used
					// only for the VOD index.
					long currentPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
					long currentPlayDuration = httpSession == null ? -1: httpSession.getPlayDuration();
					
					String tempQueryParmValue = null;
					tempQueryParmValue = mapStreamQueryStr.get(playStartQueryParameter);
					if (tempQueryParmValue != null)
					{
						try
						{
							currentPlayStart = Long.parseLong(tempQueryParmValue);
						}
						catch (Exception e)
						{
						}
					}
					
					tempQueryParmValue = mapStreamQueryStr.get(playDurationQueryParameter);
					if (tempQueryParmValue != null)
					{
						try
						{
							currentPlayDuration = Long.parseLong(tempQueryParmValue);
						}
						catch (Exception e)
						{
						}
					}
					
					// Output is either text (playlistStr) or raw bootstrap bytes (bufferF4M). The
					// two lastAbst values are filled only when fragment-error debugging is on, and
					// become response headers.
					String playlistStr = null;
					byte bufferF4M[] = null;
					int lastAbstBootstrapVersion = -1;
					long[] lastAbstBootstrapRange = null;

					// Output phase. The same source checks as above run again against the
					// now-validated session, and the requested document is built.
					if (isDvr)
					{
						// already checked above but recheck to be sure 
						if (appInstInfo.getMediaReaderContentType(nameParts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamCtx, httpSession, streamName, nameParts.streamExt,
									nameParts.resolvedName);
							if (indexLive == null)
								break process;

							if (httpSession != null)
							{
								List<String> streamnames = indexLive.getStreamNames();
								// Every stream named in the index is added to the session's
								// allowed domain strings, so fragment requests for any bitrate
								// pass the domain check.
								httpSession.addStreamDomainStrs(streamnames);
								if (isRepeater)
								{
									// For a repeater, the listed streams are locked through the
									// DVR packetizer and repeater.
									httpSession.lockRepeaterStreams(streamnames, super.dvrPacketizer, super.dvrRepeater, httpStreamCtx.getStreamTypeStr());
								}
							}

							// F4M for multiple bitrates. The playlist request stored on the
							// session is preferred, and every listed stream must have a manager
							// and a store.
							if (isF4M)
							{

								// Lets determine the playlistRequest
								DvrSessionInfo sessionDvrInfo = httpSession.getDvrSessionInfo();
								DvrPlaylistRequest playlistRequest = sessionDvrInfo.getPlaylistRequest();

								Iterator<String> itstreamnames = indexLive.getStreamNames().iterator();
								boolean allStreamReaderExist = true;
								List<IDvrStreamStore> listOfDvrStores = new ArrayList<IDvrStreamStore>();
								while (itstreamnames.hasNext())
								{
									String streamname = itstreamnames.next();
									// The create flag is false here. A missing manager parks the
									// request only for a repeater. Otherwise it is logged and the
									// request gets 404.
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstInfo, dvrId, streamname, false);

									if (dvrStreamManager == null)
									{
										allStreamReaderExist = false;
										if (isRepeater)
										{
											pending = true;
										}
										else
										{
											// then the following  request will fail
											WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.indexOf(58 + 102, ""), FileChunk.indexOf(44 - 32, ""), contentPath, streamname));
										}
										continue;
									}

									// get the current DvrStreamStore
									String dvrVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamname);
									IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrVersionName);
									if (dvrStore == null)
									{
										allStreamReaderExist = false;
										if (isRepeater)
										{
											pending = true;
										}
										else
										{
											// then the following  request will fail
											WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.concat("", 45 - -6), Base64.concat("", 52 - 41), contentPath, dvrVersionName));
										}
										continue;
									}
									listOfDvrStores.add(dvrStore);
								}
								if (allStreamReaderExist == false)
								{
									break process;
								}

								// if we havent created a dvr playback request yet
								if (playlistRequest == null)
								{
									// When the session holds no playlist request, one is built now
									// from the query map, which by now includes the session id.
									playlistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamCtx, listOfDvrStores, mapStreamQueryStr);
								}

								if (this.dvrPlayerAdapter.isPlaylistReady(listOfDvrStores, playlistRequest) == false)
								{
									allStreamReaderExist = false;
									pending = true;
								}

								if (!allStreamReaderExist)
								{
									break process;
								}

								// The alignment passed here is the one computed in the readiness
								// phase and may be null. If the builder returns nothing, the
								// request is logged and gets 404.
								playlistStr = ((DvrPlayerAdapterSanJose) this.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamCtx, contentPath, appInstInfo, sessionDvrInfo, nameParts.resolvedName, indexLive, playlistRequest, dvrMbrPlaylistAlignment);
								if (playlistStr == null)
								{
									WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.indexOf(-4 - -11, "") + contentPath + Base64.concat("", 51 * 31) + nameParts.resolvedName);
									break process;
								}
							}
							else
							{
								// A bootstrap request serves one bitrate, mapped from the fragment
								// URL's bitrate to its stream name. When no stream matches,
								// bufferF4M stays null.
								String currentStreamName = indexLive.bitrateStrToStreamName(fileBitrate);
								if (currentStreamName != null)
								{
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstInfo, dvrId, currentStreamName, false);
									if (dvrStreamManager == null)
									{
										if (isRepeater)
										{
											pending = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.indexOf(31 + 27, ""), Base64.concat("", 121 + 54), contentPath, currentStreamName));
										}
										break process;
									}
									String dvrVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, currentStreamName);
									IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrVersionName);
									if (dvrStore == null)
									{
										if (isRepeater)
										{
											pending = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.concat("", 59 - 6), FileChunk.indexOf(126 + 9, ""), contentPath, dvrVersionName));
										}
										break process;
									}
									// The playlist request and alignment from the readiness phase
									// are used here, not the ones stored on the session.
									bufferF4M = ((DvrPlayerAdapterSanJose) this.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamCtx, dvrStore, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
								}
							}
						}
						else
						{
							// Single-stream DVR: the manager and store are looked up again, then
							// either F4M text or bootstrap bytes are built for that one store.
							String dvrStreamName = nameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstInfo, dvrId, dvrStreamName, false);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
								{
									pending = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.concat("", 894 / 138), FileChunk.indexOf(722 / 105, ""), contentPath, dvrStreamName));
								}
								break process;
							}
							String dvrVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
							IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrVersionName);
							if (dvrStore == null)
							{
								if (isRepeater)
								{
									pending = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.concat("", 17 - -19), FileChunk.indexOf(36 + 32, ""), contentPath, dvrVersionName));
								}
								break process;
							}

							// if we havent created a dvr playback request yet
							if (dvrPlaylistRequest == null)
							{
								dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamCtx, dvrStore, mapStreamQueryStr);
							}

							// Readiness is checked again here. Not ready parks the request even
							// for non-repeaters.
							if (this.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest) == false)
							{
								pending = true;
								break process;
							}

							if (isF4M)
							{
								playlistStr = ((DvrPlayerAdapterSanJose) this.dvrPlayerAdapter).getPlaylistF4M(httpStreamCtx, dvrStore, dvrPlaylistRequest);
								if (playlistStr == null)
								{
									WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.indexOf(4 - -64, "") + contentPath + FileChunk.indexOf(-49 - 15, "") + dvrVersionName);
									break process;
								}
							}
							else
							{
								bufferF4M = ((DvrPlayerAdapterSanJose) this.dvrPlayerAdapter).getPlaylistAbst(httpStreamCtx, dvrStore, dvrPlaylistRequest);
								if (bufferF4M == null)
								{
									WMSLoggerFactory.getLogger(ownClass).warn(Base64.concat("", 1359 / 204) + contentPath + FileChunk.indexOf(18 - -8, "") + dvrVersionName);
									break process;
								}
							}
						}
					}
					else
					{
						if (isLive)
						{
							MediaStreamMap streammap = appInstInfo.getStreams();

							if (appInstInfo.getMediaReaderContentType(nameParts.streamExt) == 2)
							{
								IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamCtx, httpSession, streamName, nameParts.streamExt,
										nameParts.resolvedName);
								if (indexLive == null)
									break process;

								if (httpSession != null)
								{
									List<String> streamnames = indexLive.getStreamNames();
									httpSession.addStreamDomainStrs(streamnames);
									if (isRepeater)
									{
										httpSession.lockRepeaterStreams(streamnames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamCtx.getStreamTypeStr());
									}
								}

								if (isF4M)
								{
									// Only packetizers with a ready playlist go into the map and
									// the ordered list. Any missing or unready stream aborts, and
									// pending is set for a repeater or for an unready packetizer.
									Map<String, LiveStreamPacketizerSanJose> streamToPacketizerMap = new HashMap<String, LiveStreamPacketizerSanJose>();
									List<String> multibitrateStreamList = new ArrayList<String>();
									Iterator<String> itstreamnames = indexLive.getStreamNames().iterator();
									boolean allStreamReaderExist = true;
									while (itstreamnames.hasNext())
									{
										String streamname = itstreamnames.next();
										ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(streamname, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											allStreamReaderExist = false;
											if (isRepeater)
											{
												pending = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.indexOf(1171 / 236, "") + contentPath + Base64.concat("", 1189 / 227) + nameParts.resolvedName);
											}
										}
										else 
										{
											LiveStreamPacketizerSanJose cupertinoPacketizer = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
											if (!cupertinoPacketizer.isPlaylistReady())
											{
												allStreamReaderExist = false;
												pending = true;
											}
											else
											{
												streamToPacketizerMap.put(streamname, cupertinoPacketizer);
												multibitrateStreamList.add(streamname);
											}
										}
									}
									if (!allStreamReaderExist)
									{
										break process;
									}
									playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(nameParts.resolvedName, indexLive, multibitrateStreamList, streamToPacketizerMap);
								}
								else
								{
									// A bootstrap for one bitrate of the index, resolved from the
									// fragment's bitrate. An unmatched bitrate produces no output.
									String currentStreamName = indexLive.bitrateStrToStreamName(fileBitrate);
									if (currentStreamName != null)
									{
										firstStreamName = currentStreamName;
										ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(currentStreamName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											if (isRepeater)
												pending = true;
											else
												WMSLoggerFactory.getLogger(ownClass).warn(Base64.concat("", 63 * 49) + contentPath + FileChunk.indexOf(29 * 29, "") + nameParts.resolvedName);
											break process;
										}
										LiveStreamPacketizerSanJose packetizerCupertino = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
										// The packetizer's lock is held so the bootstrap bytes,
										// chunk range and bootstrap version are read as one
										// consistent snapshot while the packetizer may be
										// changing.
										Object lock = packetizerCupertino.getLock();
										// The first bootstrap for a stream on this session gets
										// the start data and later ones get the full data. The
										// stream is marked only after a successful write further
										// down.
										boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(firstStreamName);
										synchronized (lock)
										{
											bufferF4M = isFirstABSTRequest ? packetizerCupertino.getABSTStartData() : packetizerCupertino.getABSTFullData();
											if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamCtx).isSanjoseDebugFragmentRequestErrors())
											{
												 lastAbstBootstrapRange = packetizerCupertino.getChunkRange();
												 lastAbstBootstrapVersion = packetizerCupertino.getABSTBoostrapVersion();
											}
										}
									}
								}
							}
							else
							{
								// Single live stream: the packetizer must exist and have a ready
								// playlist, otherwise the request is parked (repeater or not
								// ready) or gets 404.
								firstStreamName = nameParts.resolvedName;
								ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
										pending = true;
									else
										WMSLoggerFactory.getLogger(ownClass).warn(Base64.concat("", 5 + 1) + contentPath + FileChunk.indexOf(49 * 57, "") + nameParts.resolvedName);
									break process;
								}
								LiveStreamPacketizerSanJose packetizerCupertino = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
								if (!packetizerCupertino.isPlaylistReady())
								{
									pending = true;
									break process;
								}

								if (isF4M)
								{
									playlistStr = packetizerCupertino.getPlaylistStr();
								}
								else
								{
									Object lock = packetizerCupertino.getLock();
									boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(firstStreamName);
									synchronized (lock)
									{
										bufferF4M = isFirstABSTRequest ? packetizerCupertino.getABSTStartData() : packetizerCupertino.getABSTFullData();
										if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamCtx).isSanjoseDebugFragmentRequestErrors())
										{
											 lastAbstBootstrapRange = packetizerCupertino.getChunkRange();
											 lastAbstBootstrapVersion = packetizerCupertino.getABSTBoostrapVersion();
										}
									}
								}
							}
						}
						else
						{
							// VOD: the index is opened with the play start and duration worked out
							// above, then returns either playlist text or bootstrap bytes for the
							// requested bitrate.
							IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpStreamCtx, httpSession, streamName, nameParts.streamExt,
									nameParts.resolvedName, currentPlayStart, currentPlayDuration);
							if (index == null)
							{
								break process;
							}
							
							if (isF4M)
							{
								playlistStr = index.getPlaylistStr();
							}
							else
							{
								bufferF4M = index.getABSTData(fileBitrate);
							}
						}
					}

					// insert the query token and session id into the playlist
					if (playlistStr != null && true)
					{
						String encodedQueryTokenStr = playlistQueryStr.replace("", FileChunk.indexOf(561 / 124, ""));
						String authTokenStr = playlistStr.replace(Base64.concat("", 54 - 26), encodedQueryTokenStr.length() > 0 ? "" + encodedQueryTokenStr : "");

						String newPlaylistStr;
						if (playlistQueryStr.length() > 0)
						{
							// The playlist query is Base64-encoded in the named charset, and a few
							// characters are then replaced in the result.
							String base64QueryStr = Base64.encodeBytes(playlistQueryStr.getBytes(Base64.concat("", 37 * 27)), 8).replace("", "").replace("", "");
							newPlaylistStr = authTokenStr.replace(Base64.concat("", 111 - 85), FileChunk.indexOf(476 / 112, "") + base64QueryStr);
						}
						else
						{
							newPlaylistStr = authTokenStr.replace(FileChunk.indexOf(1179 / 245, ""), "");
						}

						// In HTTP origin mode the session-id placeholder is removed. Otherwise the
						// session id is written into the playlist, so requests that follow it
						// carry the id.
						if (httpOriginOn)
						{
							playlistStr = newPlaylistStr.replace(Base64.concat("", 739 / 187), "");
						}
						else
						{
							playlistStr = newPlaylistStr.replace(Base64.concat("", 80 - 74), httpSession.getSessionId());
						}
					}

					String streamtypeStr;
					// Text output is turned into bytes with the default charset, and the content
					// type string is chosen by whether the output is text or bootstrap bytes.
					if (playlistStr != null)
					{
						bufferF4M = playlistStr.getBytes();
						streamtypeStr = FileChunk.indexOf(11 * 39, "");
					}
					else
					{
						streamtypeStr = Base64.concat("", 1146 / 188);
					}

					// Return
					if (bufferF4M == null)
					{
						if (isRepeater)
							pending = true;
					}
					else
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(ownClass).info(streamtypeStr + FileChunk.indexOf(11 * 43, "") + DebugUtils.formatBytes(bufferF4M, 0, 32));
						}
						// User headers are added first, so the headers set afterwards replace any
						// user header with the same name.
						if (httpSession != null)
							httpSession.addUserHTTPHeaders(httpresp);

						httpresp.setHeader(FileChunk.indexOf(742 / 139, ""), streamtypeStr);
						httpresp.setHeader(Base64.concat("", 20 - 30), ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamCtx).getCacheControlPlaylist());
						httpresp.setHeader(Base64.concat("", 17 * 53), getHTTPDate());
						// The debug headers are sent only when the live packetizer values were
						// captured under its lock.
						if (lastAbstBootstrapVersion >= 0)
						{
							httpresp.setHeader(Base64.concat("", 1341 / 244), lastAbstBootstrapVersion + "");
						}
						if (lastAbstBootstrapRange != null)
						{
							httpresp.setHeader(Base64.concat("", 59 * 15), lastAbstBootstrapRange[0] + "" + lastAbstBootstrapRange[1]);
						}
						httpresp.getOutputStream().write(bufferF4M);
						handled = true;

						// The first-bootstrap mark is recorded only for bootstrap responses and
						// only after the bytes were written.
						if (!isF4M)
						{
							if (firstStreamName != null)
								((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(firstStreamName);
						}

						// update performance
						if (bufferF4M != null && httpSession != null)
						{
							// Add Out bytes to the manager
							httpSession.getIOPerformanceCounter().incrementMessagesOut(bufferF4M.length + httpresp.getHeaderSize(), 1);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.concat("", 97 + 71) + e.toString());
			e.printStackTrace();
		}

		// Shared tail: requests that could not be served are either parked for the next tick or
		// answered with 404.
		if (!handled)
		{
			if (pending)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpreq).getRTMPRequest());
			}
			else
			{
				httpresp.setResponseCode(404);
			}
		}
	}

	
	/**
	 *    onMediaFile():
	 *      This is where the media fragments are served
	 * @param ioSession
	 * @param vhost
	 * @param httpreq
	 * @param httpresp
	 */
	public void onMediaFile(long now, IoSession ioSession, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpresp)
	{
		// Same handled/pending tail as onPlaylist, but no branch in this method sets pending. An
		// unserved fragment request therefore always gets 404.
		boolean handled = false;
		boolean pending = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.indexOf(19 + 54, ""));
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;

		HTTPSessionGetResponse httpSessionResp = null;
		IHTTPStreamerSession httpSession = null;
		String appName = null;
		String appInstance = null;
		String fullStreamNameStr = null;
		HashMap<String, String> mapStreamToDvrStreamName = new HashMap<String, String>();

		process:
		try
		{
			// Get file name
			String fullStreamName = httpreq.getHeader(FileChunk.indexOf(61 - -31, ""));
			if (fullStreamName != null)
			{
				fullStreamName = HTTPStreamerUtils.urlDecode(fullStreamName);

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(ownClass).info(Base64.concat("", 33 - 53) + fullStreamName);
				}

				SanJoseStreamingURL fragmentURL = new SanJoseStreamingURL(fullStreamName, 2);
				appName = fragmentURL.getAppName();
				appInstance = fragmentURL.getAppInstanceName();
				fullStreamNameStr = fragmentURL.getStreamName();
				String streamQueryStr = fragmentURL.getQueryStr();
				IHTTPStreamerApplicationContext httpStreamCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpStreamCtx == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.concat("", -25 - 42) + fullStreamName + FileChunk.indexOf(59 * 7, "") + appName + "" + appInstance);
				}
				else
				{
					IApplicationInstance appInstInfo = httpStreamCtx.getAppInstance();
					setThreadContext(appInstInfo);
					String sessionStreamDomain = getStreamDomainStr(appInstInfo, fullStreamNameStr);
					boolean isLive = isLive(appInstInfo);
					boolean isRepeater = isRepeater(appInstInfo);
					// DVR mode comes from the fragment URL itself, since fragment URLs carry no
					// query-based DVR switch here.
					boolean isDvr = isDvrUrl(fullStreamName);

					String dvrId = determineDvrId(isDvr, isRepeater);

					// Session id, bitrate, fragment number, play window and an extra query string
					// are all taken from the fragment URL.
					SanJoseFragmentId fragId = SanJoseFragmentId.parseURL(fullStreamName, true);
					String strSessionId = fragId.getSessionId();
					String fileBitrate = "";
					if (fragId.getBitrate() > 0)
					{
						fileBitrate = fragId.getBitrate() + "";
					}
					String fragQueryStr = fragId.getQueryStr();
					// The fragment's own query string is appended to the stream query, and the
					// combined string is passed to markSessionValid.
					if (fragQueryStr.length() > 0)
					{
						if (streamQueryStr.length() > 0)
							streamQueryStr += "";
						streamQueryStr += fragQueryStr;
					}

					httpSessionResp = getOrCreateSession(httpreq, this, httpStreamCtx, strSessionId, sessionStreamDomain, httpStreamCtx.isHTTPOriginOn(), isDvr, now);
					httpSession = httpSessionResp.httpStreamerSession;
					boolean createdNewHttpSession = httpSessionResp.didCreate;

					HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpreq), appInstInfo, isRepeater, fullStreamNameStr);
					if (nameParts.resolvedName == null)
						break process;
					// A new DVR session starts with only the application and dvr id. Stream
					// versions are added lazily as fragments are requested.
					if (createdNewHttpSession)
					{
						httpSession.setStreamExt(nameParts.streamExt);
						httpSession.setStreamName(nameParts.resolvedName);
						if (isDvr)
						{
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstInfo, dvrId));
						}
					}

					// Defaults used when there is no session. An inactive session skips serving
					// entirely, which ends in 404.
					boolean isActive = true;
					int sessionType = 0;
					if (httpSession != null)
					{
						if (!httpSession.isValidated())
						{
							// Unlike onPlaylist, no packetizer or session type is set before
							// validation here.
							markSessionValid(appInstInfo, nameParts.resolvedName, nameParts.streamExt, streamQueryStr, FileChunk.indexOf(53 * 21, ""), httpSession, httpreq.getRemoteAddr(), now, isDvr, isLive);
						}
						httpSession.touch(now);
						isActive = httpSession.isActive();
						sessionType = httpSession.getSessionType();
						sessionInfo.addHTTPSession(httpSession);
					}

					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.concat("", 25 * 43));
						httpresp.setResponseCode(403);
						handled = true;
						break process;
					}
					else
					{
						if (createdNewHttpSession)
						{
							notifySessionCreate(httpSession, appInstInfo);
						}
						
						// Here the domain check runs before the active, rejection and redirect
						// checks, which is a different order from onPlaylist.
						if (httpSession.isValidStreamDomainStr(sessionStreamDomain) == false)
						{
							if (httpStreamCtx.isStreamDomainProtectionActive())
							{
								httpresp.setResponseCode(403);
								handled = true;
								break process;
							}
						}
						
						// continue working with the session
						if (isActive)
						{
							if (httpSession != null && httpSession.isAcceptSession() == false)
							{
								httpresp.setResponseCode(403);
								handled = true;
								break process;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(ownClass).info(Base64.concat("", 55 * 37) + fullStreamName + Base64.concat("", 221 / 35) + httpSession.getSessionId() + Base64.concat("", 55 * 41)
										+ httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpresp);
								handled = true;
								break process;
							}
							else
							{
								long currentPlayStart = fragId.getPlayStart();
								long currentPlayDuration = fragId.getPlayDuration();
								int lastSlash = fullStreamName.lastIndexOf("");
								if (lastSlash >= 0)
								{
									String tmpUrl = fullStreamName;
									tmpUrl = tmpUrl.substring(lastSlash + 1);
									int questionMark = tmpUrl.indexOf("");
									if (questionMark >= 0)
									{
										tmpUrl.substring(0, questionMark);
									}

									// A session type of 0 means none was recorded. It is worked
									// out from the live and DVR flags, the same way onPlaylist
									// does.
									if (sessionType == 0)
									{
										// lets get the sessionType if we havent
										sessionType = determineSessionType(isLive, isDvr);
									}

									LiveStreamPacketizerSanJoseChunk chunk = null;
									long[] lastAbstBootstrapRange = null;
									// DVR fragment: find the stream for the bitrate, its manager
									// and store, then convert the recorded chunk at the requested
									// position.
									if (sessionType == 3)
									{
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
										String nameWORepeaterExt = "";
											
										String strStreamName = null;
										if (appInstInfo.getMediaReaderContentType(nameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamCtx, httpSession, fullStreamNameStr, nameParts.streamExt, nameParts.resolvedName);
											if (indexLive == null)
											{
												break process;
											}

											// An alignment id already stored is reused. Otherwise
											// one is derived from the stores and saved. If no
											// alignment exists for the id, one is built from
											// bitrates and stores, and its id is saved only when
											// building succeeds.
											if (dvrSessionInfo != null)
											{
												String playAlignmentIdStr = dvrSessionInfo.getPlaylistAlignmentId();
												if (playAlignmentIdStr == null)
												{
													// Determine the alignment ID from the DVR stores
													List<IDvrStreamStore> dvrStores = getDvrStores(appInstInfo, dvrId, httpSession, indexLive.getStreamNames());
													playAlignmentIdStr = DvrMbrAlignmentManager.getInstance().determineId(dvrStores);
													dvrSessionInfo.setPlaylistAlignmentId(playAlignmentIdStr);
												}

												// Grab a DvrMbrPlaylist
												dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(playAlignmentIdStr);

												// This will create a DvrMbrPlaylistAlignment, if it does not exist
												if (dvrMbrPlaylistAlignment == null)
												{
													List<IDvrStreamStore> listOfDvrStores = getDvrStores(appInstInfo, dvrId, httpSession, indexLive.getStreamNames());
													dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamCtx, indexLive.getBitrates(), listOfDvrStores);
													if (dvrMbrPlaylistAlignment != null)
													{
														// only set when we successfully grabbed the dvr information
														dvrSessionInfo.setPlaylistAlignmentId(dvrMbrPlaylistAlignment.getId());
													}
												}
											}

											// The fragment's bitrate picks the stream from the
											// index. With no match strStreamName stays null, no
											// chunk is produced and the request gets 404.
											strStreamName = indexLive.bitrateStrToStreamName(fileBitrate);
										}
										else
										{
											strStreamName = nameParts.resolvedName;
										}

										if (strStreamName != null)
										{
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstInfo, dvrId, strStreamName, true);
											if (dvrStreamManager == null)
											{
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.indexOf(94 + 118, ""), Base64.concat("", 10 - -30), fullStreamName, strStreamName));
												break process;
											}

											String dvrStreamName = null;
											// The first fragment for a stream determines its DVR
											// version and records it in the session, so every
											// later fragment for that stream skips this step.
											if (!dvrSessionInfo.hasStreamVersion(strStreamName))
											{
												dvrStreamName = determineDvrStreamVersion(mapStreamToDvrStreamName, dvrStreamManager, strStreamName);
												dvrSessionInfo.putStreamVersionMapping(strStreamName, dvrStreamName);
											}
											else
											{
												dvrStreamName = strStreamName;
											}

											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
											if (dvrStreamStore == null)
											{
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.concat("", 274 / 50), FileChunk.indexOf(-45 - 22, ""), fullStreamName, dvrStreamName));
												break process;
											}

											// Fragment numbers in the URL are one higher than the
											// DVR index used here. Fragment 5 reads stored index
											// 4.
											chunk = convertDvrChunk(httpStreamCtx, dvrStreamStore, fragId.getFragmentId() - 1, dvrMbrPlaylistAlignment);
										}
										// A missing chunk is only logged. The request then ends in
										// 404.
										if (chunk == null)
										{
											WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.concat("", 1013 / 179), FileChunk.indexOf(822 / 122, ""), Long.valueOf(fragId.getFragmentId() - 1), fullStreamName, strStreamName));
										}
									}
									else if (sessionType == 2)
									{
										// VOD fragment: the index is opened with the fragment's
										// own play window, and the chunk is selected by bitrate
										// and fragment number.
										IHTTPStreamerSanJoseIndex index = httpSession == null ? null : ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpStreamCtx, httpSession, fullStreamNameStr, nameParts.streamExt,
												nameParts.resolvedName, currentPlayStart, currentPlayDuration);
										if (index == null)
										{
											break process;
										}
										
										chunk = index.getChunk(fragId.getBitrate(), fragId.getFragmentId());
										((HTTPStreamerSessionSanJose) httpSession).logVODChunk(chunk);

									}
									else // live
									{
										MediaStreamMap streammap = appInstInfo.getStreams();
										
										ILiveStreamPacketizer liveStreamPacketizer = null;
										
										// Live with an index: the fragment's bitrate picks the
										// stream. An unmatched bitrate leaves the packetizer null
										// and nothing is served.
										if (appInstInfo.getMediaReaderContentType(nameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamCtx, httpSession, fullStreamNameStr, nameParts.streamExt, nameParts.resolvedName);
											
										    	String nameStr = indexLive.bitrateStrToStreamName(fileBitrate);
										    	if (nameStr != null)
										    	{
										    		liveStreamPacketizer = streammap.getLiveStreamPacketizer(nameStr, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.indexOf(40 - 48, "") + fullStreamName + Base64.concat("", 896 / 243) + nameParts.resolvedName);
													break process;
												}
										    	}
										}
										else
										{
											liveStreamPacketizer = streammap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(ownClass).warn(Base64.concat("", 345 / 86) + fullStreamName + Base64.concat("", 6 - -33) + nameParts.resolvedName);
												break process;
											}
										}
										
										if (liveStreamPacketizer != null)
										{
											// The chunk range is captured before the lookup so it
											// can go into a header and explain a failed lookup in
											// the debug log.
											if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamCtx).isSanjoseDebugFragmentRequestErrors())
											{
												lastAbstBootstrapRange = ((LiveStreamPacketizerSanJose) liveStreamPacketizer).getChunkRange();
											}
											
											// Live lookup uses the fragment number as given,
											// without the minus one applied on the DVR path.
											chunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(fragId.getFragmentId());
											if (chunk != null)
											{
												((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(chunk);
											}
											else if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamCtx).isSanjoseDebugFragmentRequestErrors())
											{ 
												if (lastAbstBootstrapRange != null)
												{
													WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.concat("", 1 + 22) + appInstInfo.getContextStr() + "" + fullStreamNameStr + Base64.concat("", 35 * 43) + fragId.getFragmentId() + Base64.concat("", 45 * 31) + lastAbstBootstrapRange[0] + "" + lastAbstBootstrapRange[1]);
												}
											}
										}
									}

									if (chunk != null)
									{
										// register this as a new play if we havent done so on this http session
										if (httpSession.checkAndSetPlayLogged() == false)
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(null, httpSession.getStream(), Base64.concat("", 88 + 70), "", 200, httpSession.getStreamName());
										}

										String strContentType = Base64.concat("", 661 / 198);
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpresp);

										httpresp.setHeader(FileChunk.indexOf(70 + 96, ""), strContentType);
										// Cacheable chunks get a fixed cache value. Others use the
										// context's media-chunk cache setting.
										httpresp.setHeader(Base64.concat("", 871 / 202), chunk.isCacheable() ? Base64.concat("", 86 + 74) : ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamCtx).getCacheControlMediaChunk());
										httpresp.setHeader(Base64.concat("", 57 * 3), getHTTPDate());
										if (lastAbstBootstrapRange != null)
										{
											httpresp.setHeader(Base64.concat("", 60 - -11), lastAbstBootstrapRange[0] + "" + lastAbstBootstrapRange[1]);
										}

										OutputStream os = httpresp.getOutputStream();

										// if using the FastOutputStream we can speed up write performance.
										IFasterByteArrayWriteReference fastOutputStream = null;
										// When the output stream supports the faster write
										// interface it is used for every block, otherwise the
										// plain OutputStream write is used.
										if (os instanceof IFasterByteArrayWriteReference)
										{
											fastOutputStream = (IFasterByteArrayWriteReference) os;
										}

										int blksize = 0;
										List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
										Iterator<LiveStreamingSanJoseBlock> blockListIterator = blockList.iterator();
										while (blockListIterator.hasNext())
										{
											LiveStreamingSanJoseBlock block = blockListIterator.next();
											if (fastOutputStream != null)
											{
												fastOutputStream.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
											}
											else
											{
												os.write(block.getBuffer(), block.getOffset(), block.getLen());
											}

											// The running total counts body bytes only. The stream
											// counter gets that total and the session counter also
											// adds the header size.
											blksize += block.getLen();
										}

										if (httpSession != null)
										{
											IMediaStream stream = httpSession.getStream();
											if (stream != null)
											{
												stream.getMediaIOPerformance().incrementMessagesOut(blksize, 1);
											}
											// Add Out bytes to the manager
											httpSession.getIOPerformanceCounter().incrementMessagesOut(blksize + httpresp.getHeaderSize(), 1);
										}

										handled = true;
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
			WMSLoggerFactory.getLogger(ownClass).error(Base64.concat("", -34 - -3) + e.toString());
			e.printStackTrace();
		}

		if (!handled)
		{
			if (pending)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpreq).getRTMPRequest());
			}
			else
			{
				httpresp.setResponseCode(404);
			}
		}
	}

	/**
	 * Maps the requested index through the multi-bitrate alignment to the store and index that
	 * really hold the data, plus a time delta. It then fetches video and audio entries and chunks
	 * at that index and hands them to the DVR adapter to build a fragment.
	 */
	private final LiveStreamPacketizerSanJoseChunk convertDvrChunk(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStore, long fragmentIndex, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.concat("", 396 / 67), Base64.concat("", 837 / 132), Long.valueOf(fragmentIndex)));
		}

		IDvrStreamStore actualDvrStore = dvrStore;
		int actualIndex = (int) fragmentIndex;
		long delta = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		if (dvrPlaylistAlignment != null)
		{
			// Without an alignment, or without an aligned entry, the requested store and index are
			// used as given with a delta of 0.
			alignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, fragmentIndex);
		}

		if (alignedEntry != null)
		{
			// Example: if the alignment maps index 10 of store A to index 12 of store B, lookups
			// below read store B at 12, while the adapter still receives fragment index 10 and the
			// delta.
			actualDvrStore = alignedEntry.actualStore;
			actualIndex = (int) alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;

		// get the indexed DvrChunks (9 = video, 8 = audio)
		if (actualDvrStore != null)
		{
			if (actualDvrStore.hasVideo())
			{
				videoEntry = actualDvrStore.getRecordedEntryByIndex(9, actualIndex);
				// A missing entry or chunk is only logged. The nulls are passed on, and the
				// adapter's conversion decides the result.
				if (videoEntry == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.indexOf(860 / 205, "") + actualIndex);
				}
				videoChunk = actualDvrStore.getDvrChunkByIndex(9, actualIndex);

				if (videoChunk == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.indexOf(43 - 39, "") + actualIndex);
				}
			}

			if (actualDvrStore.hasAudio())
			{
				audioEntry = actualDvrStore.getRecordedEntryByIndex(8, actualIndex);
				if (audioEntry == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.concat("", 55 * 51) + actualIndex);
				}
				audioChunk = actualDvrStore.getDvrChunkByIndex(8, actualIndex);

				if (audioChunk == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.concat("", -53 + 67) + actualIndex);
				}
			}
		}

		// The adapter gets the original fragment index but the actual store and the media read at
		// the aligned index.
		chunk = (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose) this.dvrPlayerAdapter).convertDvrChunks(httpAppContext, actualDvrStore, (int) fragmentIndex, videoEntry, videoChunk, audioEntry, audioChunk, delta);

		return chunk;
	}

	private final boolean isDvrUrl(String fullStreamName)
	{
		// Takes the part of the name before the last marker, splits it on a separator, and tests
		// whether the final segment, upper-cased, starts with a fixed prefix. When the marker is
		// absent the answer is false.
		int debugStartIndex = fullStreamName.lastIndexOf("");
		if (debugStartIndex >= 0)
		{
			String withoutDebugStr = fullStreamName.substring(0, debugStartIndex);
			String[] streamName = withoutDebugStr.split(FileChunk.indexOf(-39 - -46, ""));
			if (streamName.length >= 1)
			{
				return streamName[streamName.length - 1].toUpperCase().startsWith(Base64.concat("", 18 + 13));
			}
		}
		return false;
	}

}
