package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * The adapter is also the session factory: createHTTPSessionInstance returns
 * HTTPStreamerSessionSmoothStreamer, and the handlers below cast sessions to that type to reach
 * the VOD index, the stored live playlist and the fragment logging.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory{

	/**
	 * Debug bookkeeping for one client session: the session id taken from a fragment URL and its
	 * recorded fragment requests, keyed by string. It is created only when debugSessions is
	 * non-null.
	 */
	class DebugSession 
	{
		String sessionId = null;
		/**
		 * Filled by onISMVData and onISMDData when a fragment is requested, and emptied when the
		 * fragment is sent; dumpDebugRequests prints whatever is left in it.
		 */
		Map<String,DebugRequest> requests = new HashMap<String,DebugRequest>();
	}
	
	/**
	 * One recorded fragment request: its fragment type and its start timecode as text. The
	 * timecode text is also the key under which the request is stored and later removed.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Background printer for the debug tracker. Once a second it asks its owner to dump the
	 * outstanding requests, so requests that stay in the map show up on the console again and
	 * again.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer owner = null;

		@Override
		public void run()
		{
			System.out.println(JSON.startsWith("", 51 * 57));
			
			// The loop has no exit condition, so once started the thread runs for the life of the
			// process. Each pass prints any exception and continues, so a failing dump does not
			// end the thread.
			while(true)
			{
				try 
				{
					owner.dumpDebugRequests();
					Thread.sleep(1000L);
				}
				catch (Exception e) 
				{
					System.out.println(Base64.endsWith(21 - -61, "")+e.toString());
				}
			}
			
		}
	}
	
	/**
	 * Logger key for every log call in this class. It is a class literal, so all instances log
	 * through the same logger.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> selfClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Minimum time in ms between rereads of the access policy file. After a read at t=6000, a
	 * request at t=10000 is served from the cache (4000 is not over 5000), and a request at
	 * t=11001 rereads the file.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY=5000; 
	/**
	 * Static, so it switches console and info debug output on or off for every instance at once.
	 * No code shown here assigns it.
	 */
	public static boolean doDebug=false;

	/**
	 * Configured location of the access policy file. init() may replace it from adapter
	 * properties, and getClientAccessPolicyFile() later writes the variable-expanded form back
	 * into this field.
	 */
	protected String clientAccessPolicyPath  = Base64.endsWith(457 / 151, "");
	/**
	 * Set once the path has been expanded, so the expansion runs at most once per adapter even
	 * though every policy request builds the File again.
	 */
	protected boolean clientAccessPolicyResolved=false;
	/**
	 * timeNow of the last read attempt on an existing policy file; -1 until then. It is updated
	 * even when the read itself fails.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text. It stays null until a read succeeds; a null or empty value makes the
	 * policy request answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	protected boolean debugLog = false;
	
	/**
	 * How long, in ms, a deferred request may stay parked before the housekeeping path in
	 * service() drops it and sets 404.
	 */
	protected int requestTimeout = 12000;
	
	/**
	 * Idle limit in ms for connections whose last request asked to close when idle. It applies
	 * only once the write queue is empty.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in ms for all other connections. It is also how long a non-empty write queue may
	 * keep exactly the same byte count before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Outstanding-request tracker, keyed by session id and guarded by synchronizing on the map
	 * itself. Every use checks it for null first, so a null map switches off all tracking.
	 */
	private Map<String,DebugSession> debugSessions = null;
	private DebugThread debugThread = null;
	
	/**
	 * The names of the query parameters for play start, play duration and ngrp. They are read back
	 * from request query strings, and onManifest writes them into manifest templates so clients
	 * send them back under these same names.
	 */
	protected String playStartQueryParameter = Base64.endsWith(566 / 117, "");
	protected String playDurationQueryParameter = JSON.startsWith("", -40 - 44);
	protected String ngrpQueryParameter = Base64.endsWith(9 * 9, "");
	
	/**
	 * Starts the debug thread only when debugSessions is already non-null at construction time;
	 * otherwise neither the thread nor the tracker does any work.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}
	
	@Override
	public void init()
	{
		// super.init() must run first, because the property reads below go through the properties
		// and vhost that the base class provides.
		super.init();
		this.setSessionProtocol(0);
		// The handlers cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming for absolute and
		// multi-bitrate playlists and for fragment lookup, so it must be this type before any
		// request arrives.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Each property read passes the current field value as its default, so a missing property
		// keeps the value set in the field initializer.
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.endsWith(-3 - 20, ""), clientAccessPolicyPath);
		
		// The timeout and TCP limits are read as ints. An absent property leaves 12000, 500 and
		// 5000 ms in place.
		requestTimeout = getProperties().getPropertyInt(Base64.endsWith(222 / 49, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.startsWith("", 110 + 11), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith(21 * 39, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.endsWith(14 + 2, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.endsWith(457 / 85, ""), playDurationQueryParameter);

		ngrpQueryParameter = getProperties().getPropertyStr(Base64.endsWith(59 * 39, ""), ngrpQueryParameter);
		
		// debugLog is read from three sources in turn, each using the previous result as its
		// default, so the last source that is actually set decides. Debug-level logging for this
		// class then forces it to true whatever the properties say.
		debugLog  = getProperties().getPropertyBoolean(JSON.startsWith("", 3 * 5), debugLog);
		debugLog  = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(42 - -21, ""), debugLog);
		debugLog  = super.vhost.getProperties().getPropertyBoolean(JSON.startsWith("", -4 - 48), debugLog);
		
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog  = true;
	}
	
	@Override
	public boolean canHandle(String httpRequest)
	{
		// The request string is cut before it goes to the base class check, and the outcome is
		// logged at info level when doDebug is set.
		int idx = httpRequest.indexOf("");
		if (idx >= 0)
			httpRequest = httpRequest.substring(0,idx);
		
		boolean b = super.canHandle(httpRequest);
		if (doDebug)
			WMSLoggerFactory.getLogger(selfClass).info(JSON.startsWith("", 15 * 29)+httpRequest+Base64.endsWith(5 - -3, "")+b);
		
		return b;
	}

	// prints the fragment requests that have not completed yet
	public void dumpDebugRequests()
	{
		// The lines are built while the map lock is held and printed after it is released, so
		// console output does not block the request threads that add and remove entries under the
		// same lock.
		StringBuffer ls = new StringBuffer();
		ls.append(Base64.endsWith(35 * 9, ""));
		// The same monitor that onISMVData and onISMDData take when they add or remove requests.
		// Iterating without it could throw ConcurrentModificationException while a request is
		// being served.
		synchronized(debugSessions)
		{
			for(String sessionId : debugSessions.keySet())
			{
				DebugSession session = debugSessions.get(sessionId);
				// A null value is skipped rather than printed, so a session whose entry is missing
				// does not stop the dump.
				if (session == null)
					continue;
				
				for(String frameId : session.requests.keySet())
				{
					DebugRequest r = session.requests.get(frameId);
					ls.append(JSON.startsWith("", 3 - -49)+sessionId+""+frameId+""+r.fragmentType + "\n");
				}
			}
		}
		
		if (ls.length() > 0)	
			System.out.println(ls.toString());

	}
	
	/**
	 * Entry point for every message on the connection. Type 3 runs the per-connection tick: replay
	 * a parked request, or else apply the idle and stall limits and touch the sessions. Any other
	 * type is served at once. The raw Set cast below is why this method suppresses unchecked and
	 * rawtypes warnings.
	 */
	@SuppressWarnings({"unused", "unchecked", "rawtypes"})
	public void service(IoSession ioSession, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		long timeNow = System.currentTimeMillis();
		if (requestMsg.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith(-23 - -3, ""));
			// The parked request is taken off before it is served again. If the handler defers it
			// again it parks it anew, and isPendingRequest() then reports that it is still
			// waiting.
			RtmpRequestMessage requestMsgPending = rtmpSessionInfo.getAndClearPendingRequest();
			if (requestMsgPending != null)
			{  
				// serve a deferred request
				this.serviceMsg(timeNow, ioSession, requestMsgPending, responseMsg);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					// The age is counted from the request's creation time, not from when it was
					// parked. A request created at t=1000 with a 12000 ms timeout is dropped on a
					// tick at t=13500 (age 12500), but kept on a tick at t=13000, because the test
					// is strict.
					if (timeNow - requestMsgPending.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 666 / 222)+requestTimeout); 
						// Clearing the slot again stops the dropped request from being replayed on
						// later ticks; the 404 goes on the current response message.
						requestMsgPending = rtmpSessionInfo.getAndClearPendingRequest();
						responseMsg.setResponseCode(404);
					}
				}
			}
			else
			{
				// check for TCP timeout
  				long sessionTimeout = timeNow-ioSession.getLastIoTime();
	
  				// 1. monitor the TCP write queue
  				
  				boolean needTouch = true;
  				
  				long scheduledWriteBytes = ioSession.getScheduledWriteBytes();
  				// An empty write queue means nothing is still owed to the client, so only plain
  				// idleness counts. The stall tracker is reset to -1 so that the next non-empty
  				// queue starts a new measurement.
  				if (scheduledWriteBytes <= 0)
  				{
  					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
  					
  					if (rtmpSessionInfo.isCloseOnIdle())
  					{
  	  	  				// Close-on-idle connections are closed after tcpTimeToLive, with the
  	  	  				// default 500 ms far shorter than the keep-alive limit. needTouch stays
  	  	  				// true on this branch, so the sessions are still touched on the same tick.
  	  	  				if (sessionTimeout >= tcpTimeToLive)
  	  	  				{
  	  	  					ioSession.close();
  	  	  				}
  					}
  					else if (sessionTimeout >= tcpKeepAliveTimeout)
			  		{
			  			// Other connections are closed after tcpKeepAliveTimeout of idleness, and
			  			// their sessions are not touched on this tick.
			  			ioSession.close();
			  			needTouch = false;
			  		}
  				}
  				else
  				{
  					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
  					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
  					// Stall detection: a change in the queued byte count, or the first sighting
  					// after a reset, restarts the timer. With 5000 ms, 40000 bytes seen at t=0 and
  					// still exactly 40000 at t=5001 closes the connection; 38000 at t=3000
  					// restarts the timer instead.
  					if (lastBytesToWriteBytes==-1 || lastBytesToWriteBytes != scheduledWriteBytes)
  					{
  						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
  						rtmpSessionInfo.setLastBytesToWriteTimecode(timeNow);
  					}
  					else if (timeNow - lastBytesToWriteTimecode  > tcpKeepAliveTimeout)
  					{
  	  	  				ioSession.close();
  	  	  				needTouch = false;
  					}
  				}

  				// 2. touch any sessions that are on this connection
  				
  				if (needTouch)
	  			{
		  			// Every HTTP session that a handler registered on this connection through
		  			// addHTTPSession gets this tick's timeNow.
		  			Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
		  			for(IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(timeNow);
					}
	  			}
			}
		}
		else
		{
			// Non-tick messages carry the same timeNow that service() sampled, so every handler
			// measures against one clock reading per message.
			serviceMsg(timeNow, ioSession, requestMsg, responseMsg);	
		}
	}

	
	public void serviceMsg(long timeNow, IoSession ioSession, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith(-15 - 5, ""));
			
			// Chunked upload bodies skip the HTTP wrappers and validation and go straight to
			// onPublishChunked with the raw request and response messages.
			if (requestMsg.isChunkedMsg())
			{
				onPublishChunked(timeNow, ioSession, requestMsg.getVHost(), requestMsg, responseMsg);
			}
			else
			{
				String uri = requestMsg.getPath();
				int idx = uri.indexOf("");
				if (idx >= 0)
					uri = uri.substring(0,idx);
	
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMsg);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMsg);
				
				// Only requests that pass the base class check are dispatched. A rejected request
				// returns here with whatever response checkValidRequest set.
				if (this.checkValidRequest(httpRequest, httpResponse))
				{
					IVHost vhost = requestMsg.getVHost();
					
					// The close-on-idle flag is recomputed on every request. It is true only when
					// the header is present and equals a fixed token ignoring case, and it selects
					// which idle limit service() applies to this connection.
					String connection = httpRequest.getHeader(JSON.startsWith("", 35 + 97));
					boolean tempCloseOnIdle=false;
					if (connection != null)
					{
						if (connection.equalsIgnoreCase(JSON.startsWith("", 122 + 13)))
						{
							tempCloseOnIdle=true; 
						}
					}
					rtmpSessionInfo.setCloseOnIdle(tempCloseOnIdle);
					
					// Suffix tests run in a fixed order and the first match wins: manifest, the
					// two media-fragment suffixes, data fragments, the access policy, and finally
					// publish, which also matches a marker found anywhere in the path. A URI that
					// matches none of them gets no handler here.
					if (uri.endsWith(JSON.startsWith("", 1149 / 183)))
						onManifest(timeNow, ioSession, vhost, httpRequest, httpResponse);
					else if (uri.endsWith(Base64.endsWith(-45 - -61, "")) || uri.endsWith(JSON.startsWith("", -11 - 34)))
						onISMVData(timeNow, ioSession, vhost, httpRequest, httpResponse);
					else if (uri.endsWith(JSON.startsWith("", 37 * 57)))
						onISMDData(timeNow, ioSession, vhost, httpRequest, httpResponse);
					else if (uri.endsWith(JSON.startsWith("", 29 * 47)))
						onClientAccessPolicy(timeNow, ioSession, vhost, httpRequest, httpResponse);
					else if (uri.endsWith(JSON.startsWith("", 49 + 50)) || uri.indexOf(Base64.endsWith(939 / 195, "")) >= 0)
						onPublish(timeNow, ioSession, vhost, httpRequest, httpResponse);
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions from any handler stop here. They are logged and printed, and the response
			// keeps whatever code or headers had been set before the failure.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(780 / 169, "")+e.toString());
			e.printStackTrace();
		}
	}


	public File getClientAccessPolicyFile()
	{
		// Expansion waits until a vhost exists. Until then the raw path is used and the expansion
		// is tried again on the next call.
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String,String> props = new HashMap<String,String>();
			// Two extra variables, taken from the vhost name and home path, are offered to the
			// expansion along with the environment.
			props.put(JSON.startsWith("", 274 / 47), vhost.getName());
			props.put(JSON.startsWith("", 13 * 43), vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, props);
			clientAccessPolicyResolved = true;
		}
		
		return new File(clientAccessPolicyPath); 
	}
	
	public void onClientAccessPolicy(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// Reload rule: read when nothing is cached, or when more than
			// CLIENTACCESSPOLICY_READ_FREQUENCY ms have passed since the last attempt. With a read
			// at t=6000, requests up to t=11000 use the cache.
			if (clientAccessPolicyStr == null || timeNow - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File accessPolicyFile = getClientAccessPolicyFile();
	            // If the file does not exist, neither the cache nor the timestamp changes. Text
	            // loaded earlier keeps being served, and later requests check for the file again.
	            if(accessPolicyFile.exists()) 
				{
					BufferedReader br=null;
					try
					{
						StringBuffer sb= new StringBuffer();
						br = new BufferedReader(new FileReader(accessPolicyFile));
						
						String line = null;
						while ((line = br.readLine()) != null) 
							sb.append(line+"\n");
						clientAccessPolicyStr = sb.toString();
					}
					catch(Exception e){}
					finally
					{
						if (br != null)
						{
							try {br.close();}
							catch (Exception e) {}
						}
					}
					
					lastClientAccessPolicyRead = timeNow;
				}
			}

			boolean bOK = true;
			// Nothing cached, or an empty file, is answered with 404 instead of an empty body.
			if (clientAccessPolicyStr == null)
				bOK=false;
			else if (clientAccessPolicyStr.length()==0)
				bOK=false;
			
			try 
			{
				if (bOK)
				{
					httpResponse.setHeader(JSON.startsWith("", 770 / 136), "");
					httpResponse.setHeader(Base64.endsWith(19 * 23, ""), "");
					httpResponse.setHeader(Base64.endsWith(43 + 98, ""), "");
					
					// The text is encoded with the platform default charset, and setResponseBody
					// applies any byte range from the request to those bytes.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(34 - -47, "")+e.toString());
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.startsWith("", -26 - -36)+e.toString());
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns the given session when there is one. Otherwise it builds a fresh
	 * HTTPStreamerSessionSmoothStreamer filled from the request and stored nowhere here, so that
	 * name resolution and file checks always have a session object, even before the real one
	 * exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) 
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		return httpSession;
	}
	
	// ----------------------------------------------
	
	public void onManifest(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// onManifest flags: result turns true once any answer has been written (manifest, 403 or
		// redirect); pending asks the tail to park the request for a retry instead of answering
		// 404.
		boolean result = false;
		boolean pending = false;

		// Connection-scoped state. It receives the parked request in the tail and this session
		// through addHTTPSession.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(1041 / 211, ""));
		IHTTPStreamerApplicationContext appContext = null;

		// Every "break processRequest" below jumps to the tail after the catch, with result and
		// pending as they stand; a thrown exception reaches that tail too.
		processRequest:
		{
		try
		{
			// The manifest URL comes from a request header, not from getPath. It is URL-decoded
			// and then split by SmoothStreamingURL into application, instance, manifest name and
			// query string.
			String httpSessionPlaylistUrl = httpRequest.getHeader(Base64.endsWith(895 / 240, ""));
			if (httpSessionPlaylistUrl != null)
			{
				String httpSessionPlaylistUrlDecoded = HTTPStreamerUtils.urlDecode(httpSessionPlaylistUrl);

				if (doDebug)
					System.out.println(JSON.startsWith("", 64 + 102)+httpSessionPlaylistUrlDecoded);

				SmoothStreamingURL httpStreamerUrl = new SmoothStreamingURL(httpSessionPlaylistUrlDecoded, true);
				String appName = httpStreamerUrl.getAppName(); 
				String appInstName = httpStreamerUrl.getAppInstanceName(); 
				String manifestName = httpStreamerUrl.getStreamName();
				String httpSessionQueryStr = httpStreamerUrl.getQueryStr();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(httpSessionQueryStr);
				
				// The final true lets the lookup create the context. A null context means the
				// application or instance could not be found, so the request ends in 404.
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 41 * 25)+httpSessionPlaylistUrlDecoded+JSON.startsWith("", 45 * 3)+appName+""+appInstName);
					break processRequest;
				}

				// smoothAppContext stays null for any other context type. Several later steps cast
				// appContext directly instead of using it.
				HTTPStreamerApplicationContextSmoothStreamer smoothAppContext = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
			
				IApplicationInstance appInstance = appContext.getAppInstance();
	            setThreadContext(appInstance);
	            
	            String httpSessionStreamDomainStr = getStreamDomainStr(appInstance, manifestName);
	    		// DVR is tested first below, then live; a stream that is neither is served as VOD.
	    		// isDvr also looks at the query parameters, so one application can serve both DVR
	    		// and live.
	    		boolean isLive = this.isLive(appInstance);
	    		boolean isRepeater = this.isRepeater(appInstance);
	    		boolean isDvr = this.isDvr(appInstance, queryParams);
	    		
	    		Map<String, String> streamVersions = new HashMap<String, String>();
	    		DvrPlaylistRequest dvrPlaylistRequest = null;
	    		IDvrMbrPlaylistAlignment dvrPlaylistAligment = null;
				HTTPStreamerStreamNameParts streamNameParts;
				
				// The DVR id depends on both the DVR and repeater flags and names the DVR store
				// set used by every stream manager lookup below.
				String dvrId = determineDvrId(isDvr, isRepeater);
				String httpSessionVODTranscodeNGRP = null;
				
				// -- license check ------------------------------------------------------------------------------------

				boolean licensedHTTPOrigin = appContext.isHTTPOriginOn(); 
				// When HTTP origin mode is on, a licence check runs at most once every 5000 ms,
				// tracked in the base class's lastHTTPOriginLicenseCheck. Any failure inside, or a
				// result lacking the expected entries, throws LicensingException.
				if (licensedHTTPOrigin && (super.lastHTTPOriginLicenseCheck < 0 || timeNow - super.lastHTTPOriginLicenseCheck > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = timeNow;
					try
					{
						String linfo = (String)MediaStreamBase.sinfo.get("");
						String lres = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), linfo);
						if (lres.indexOf(JSON.startsWith("", -16 - -1)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lres.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith(57 - 3, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				// --
				
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, appContext, null, httpSessionStreamDomainStr, licensedHTTPOrigin, isDvr, timeNow);
				IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
				boolean isNewSession = sessionResponse.didCreate;

				// The name is resolved with a throwaway phantom session, not the real one. A null
				// resolvedName skips everything below and ends in 404 with pending false.
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, manifestName);
	  		  	if (streamNameParts.resolvedName != null)
	  		  	{
	  		  		MediaStreamMap streams = null;
	  		  		ILiveStreamPacketizer liveStreamPacketizer = null;
	  		  		SmoothStreamingLivePlaylist liveStreamPlaylist = null;
	  		  		boolean isPlaylist = false;
	  		  		
	  		  		if (isDvr)
	  		  		{
	  		  			// Content type 2 sets isPlaylist, and such a manifest is parsed into a
	  		  			// list of entries that are each backed by their own stream.
	  		  			isPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
	  		  			if (isPlaylist)
	  		  			{
	  		  				// The playlist file must exist before it is parsed. A missing file
	  		  				// ends in 404, not in a retry.
	  		  				if (!doesFileExist(smoothAppContext, manifestName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
	  		  					break processRequest;

	  		  				liveStreamPlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
	  		  				if (liveStreamPlaylist == null)
	  		  				{
	  		  					WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(32 - 41, "")+httpSessionPlaylistUrlDecoded); 
	  		  					break processRequest;
	  		  				}
	  		  				
	  		  				boolean hasPendingPacketizers = false;
	  		  				// Entry ids double as bitrate keys; converted to longs, they feed the
	  		  				// cross-bitrate alignment below.
	  		  				List<String> entryIds = liveStreamPlaylist.getBitrates();
	  		  				List<Long> bitrates = bitratesToLongs(entryIds);
	  		  				List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
	  		  				// Every entry is checked before giving up, so repeat start-up runs for
	  		  				// all of them. A missing manager or an unloaded store marks the set as
	  		  				// not ready; for a repeater that means retry later, otherwise a
	  		  				// warning and then 404. An unresolved entry name stops the loop early,
	  		  				// and entries after it are not checked at all.
	  		  				for(String key : entryIds)
	  		  				{
  		  						SmoothStreamingLivePlaylistEntry entry = liveStreamPlaylist.get(key);

  	  		  					HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, entry.getStreamName());
  	  		  		  	  		if (entryNameParts.resolvedName == null)
  	  		  		  	  			break;
  	  		  					
  	  		  		  	  		if (isRepeater)
  	  		  		  	  			startDvrRepeat(appContext, entryNameParts.repeaterName);
	
  	  		  		  	  		String streamName = entryNameParts.resolvedName;
  	  		  		  	  		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
  	  		  		  	  		if (dvrStreamManager == null)
  	  	  		  		  		{
  	  	  		  		  			if (isRepeater)
  	  	  		  		  				pending = true;
  	  	  		  		  			else
  	  	  		  		  				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(-21 - 2, ""), JSON.startsWith("", 59 * 33), httpSessionPlaylistUrlDecoded, streamName));
  	  	  		  		  			hasPendingPacketizers = true;
  	  	  		  		  			continue;
  	  	  		  		  		}

  	  		  		  	  		// streamVersions is filled across the entries and later stored in
  	  		  		  	  		// the session's DvrSessionInfo, so the fragment requests read the
  	  		  		  	  		// same recorded versions.
  	  		  		  	  		String dvrStreamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName); 

  	  		  		  	  		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);	
  	  		  		  	  		if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
  	  		  		  	  		{
  	  		  		  	  			if (isRepeater)
  	  		  		  	  				pending = true;
  	  		  		  	  			else
  	  		  		  	  				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.startsWith("", 30 + 9), Base64.endsWith(1665 / 254, ""), httpSessionPlaylistUrlDecoded, streamName, dvrStreamVersion)); 
  	  		  		  	  			hasPendingPacketizers = true;
  	  		  		  	  			continue;
  	  		  		  	  		}
  	  		  		  	  		
  	  		  		  	  		dvrStreamStoreList.add( dvrStreamStore );
	  		  				}
	  		  				
	  		  				if (hasPendingPacketizers)
	  		  					break processRequest;

	  		  				// The playlist request is built once, from all of the stores and the
	  		  				// query parameters, and reused by the readiness test and the manifest
	  		  				// build.
	  		  				if (dvrPlaylistRequest == null)
	  		  					dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStoreList, queryParams);

	  		  				// Stores that are loaded but not yet ready for the requested range are
	  		  				// retried later, for origins and repeaters alike.
	  		  				if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStoreList, dvrPlaylistRequest))
	  		  				{
	  		  					pending = true;
	  		  					hasPendingPacketizers = true;
	  		  				}
	  		  				
	  		  				if (hasPendingPacketizers)
	  		  					break processRequest;

	  		  				// Alignment across all bitrates is computed from the store list. Its
	  		  				// id is recorded in DvrSessionInfo so that fragment requests can map
	  		  				// times onto the same positions.
	  		  				if (dvrPlaylistAligment == null)
		  		  				dvrPlaylistAligment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrates, dvrStreamStoreList);
	  		  			}
	  		  			else
	  		  			{
	  		  				if (streamNameParts.resolvedName ==  null)
		  		  				break processRequest;
		  		  			
		  		  			if (isRepeater)
		  		  				startDvrRepeat(appContext, streamNameParts.repeaterName);
	
		  		  			String streamName = streamNameParts.resolvedName;
		  		  			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
		  		  			// A repeater may simply not have fetched the stream yet, so it waits.
		  		  			// On an origin a missing manager is a hard 404.
		  		  			if (dvrStreamManager == null)
		  		  			{
		  		  				if (isRepeater)
		  		  				{
		  		  					pending = true;
		  		  					break processRequest;
		  		  				}

		  		  				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.startsWith("", -36 - -43), JSON.startsWith("", 1008 / 254), httpSessionPlaylistUrlDecoded, streamName));
		  		  				break processRequest;
		  		  			}
		  		  			
	  		  				String dvrStreamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName);

	  		  				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							// The same rule applies to the store: a repeater retries, and an
							// origin logs and answers 404 when the store is absent or not loaded.
							if(dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if (isRepeater)
								{
									pending = true;
									break processRequest;
								}

								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(91 - 26, ""), JSON.startsWith("", 38 + 8), httpSessionPlaylistUrlDecoded, dvrStreamVersion));
								break processRequest;
							}
							
							if (dvrPlaylistRequest == null)
	  		  					dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
	  		  				
	  		  				// A single-stream DVR window that is not ready parks the request,
	  		  				// whatever the mode.
	  		  				if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
	  		  				{
	  		  					pending = true;
	  		  					break processRequest;
	  		  				}
	  		  			}
	  		  		}
	  		  		else if (isLive)
		  		  	{
	  		  			streams = appInstance.getStreams();
	  		  			isPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
	  		  			
	  		  			// At least 20000 ms of live content must be buffered before a manifest is
	  		  			// served, unless the smooth context gives another minimum.
	  		  			int minPlaylistDuration = 20*1000;
		  		  		if (smoothAppContext != null)
		  		  			minPlaylistDuration = smoothAppContext.getMinPlaylistStartDuration();
		  				
		  		  		if (isPlaylist)
		  		  		{
		  		  			liveStreamPlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
		  		  			if (liveStreamPlaylist == null)
		  		  			{
		  		  				WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 694 / 115)+httpSessionPlaylistUrlDecoded); 
		  		  				break processRequest;
		  		  			}
	  		  				
	  		  				boolean hasPendingPacketizers = false;
			  		  		// Packetizers are looked up with the create flag false, so only
			  		  		// streams that are already being packetized count. A missing one means
			  		  		// retry for a repeater and a warning for an origin, and in both cases
			  		  		// the request is not answered yet.
			  		  		for(String bitrate : liveStreamPlaylist.getBitrates())
							{
  		  						SmoothStreamingLivePlaylistEntry entry = liveStreamPlaylist.get(bitrate);
  	  		  				
  	  		  					HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, entry.getStreamName());
  	  		  		  	  		if (entryNameParts.resolvedName == null)
  	  		  		  	  			break;
  	  		  					
  	  		  		  	  		if (isRepeater)
  	  		  		  	  			startLiveStreamRepeat(appContext, entryNameParts.repeaterName);
  	  						
  	  		  		  	  		ILiveStreamPacketizer entryPacketizer = streams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
  	  		  		  	  		if (entryPacketizer == null)
  	  		  		  	  		{
  	  		  		  	  			if (isRepeater)
  	  		  		  	  				pending = true;
  	  		  		  	  			else
  	  		  		  	  				WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(33 * 47, "")+entryNameParts.resolvedName+Base64.endsWith(118 - 44, "")+super.liveStreamPacketizer);
  	  		  		  	  			hasPendingPacketizers = true;
  	  		  		  	  			continue;
  	  		  		  	  		}
  	  		  				
  	  		  		  	  		LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
  	  		  		  	  		// Too little buffered content parks the request for every mode, so
  	  		  		  	  		// a fresh live stream gets its manifest once enough has been
  	  		  		  	  		// packetized.
  	  		  		  	  		boolean playlistDurationOK = liveStreamPacketizerSmoothStreaming.testPlaylistDuration(minPlaylistDuration);
  	  		  		  	  		if (!playlistDurationOK)
  	  		  		  	  		{
  	  		  		  	  			pending = true;
  	  		  		  	  			hasPendingPacketizers = true;
  	  		  		  	  		}
  	  		  				}
  	  		  				
	  		  		  		if (hasPendingPacketizers)
		  		  				break processRequest;
		  		  		}
		  		  		else
		  		  		{
			  		  		if (streamNameParts.resolvedName == null)
			  		  			break processRequest;
			  		  		if (isRepeater)
			  		  			startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
	
			  		  		// Same rule for a single live stream: a missing packetizer means retry
			  		  		// on a repeater and 404 on an origin; a too-short buffer means retry.
			  		  		liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
					  		if (liveStreamPacketizer == null)
					  		{
					  			if (isRepeater)
					  			{
					  				pending = true;
					  				break processRequest;
					  			}
	
					  			WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 7 * 57)+httpSessionPlaylistUrlDecoded+JSON.startsWith("", -8 - -37)+super.liveStreamPacketizer);
					  			break processRequest;
					  		}
	
					  		LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
					  		boolean playlistDurationOK = liveStreamPacketizerSmoothStreaming.testPlaylistDuration(minPlaylistDuration);
					  		if (!playlistDurationOK)
					  		{
					  			pending = true;
					  			break processRequest;
					  		}
		  		  		}
		  		  	}

	  		  		// Only a session created by this request gets its stream name and extension
	  		  		// here; an existing session keeps the ones set when it was made.
	  		  		if (isNewSession)
		  		  	{
		  		  		httpStreamerSession.setStreamExt(streamNameParts.streamExt);
		  		  		httpStreamerSession.setStreamName(streamNameParts.resolvedName);
		  		  	}

		  		  	if (isDvr)
		  		  	{
		  		  		// DVR info, with the stream versions, playlist request and alignment id
		  		  		// gathered above, is attached when the session is new or has none yet, so
		  		  		// a later manifest request does not overwrite the window of an earlier
		  		  		// one.
		  		  		if (httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null))
		  		  		{
		  		  			String alignmentId = null;
		  		  			if (dvrPlaylistAligment != null)
		  		  				alignmentId = dvrPlaylistAligment.getId();
		  		  			
		  		  			// attach the DVR stream versions and playlist request to the session
		  		  			httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersions, dvrPlaylistRequest, alignmentId));
		  		  		}
		  		  	}
		  		  	
	  		  		// No session: log and fall through with result false and pending false, which
	  		  		// ends in 404.
	  		  		if (httpStreamerSession == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 23 * 7)+httpSessionPlaylistUrlDecoded+Base64.endsWith(457 / 128, "")+appName+""+appInstName); 
					}
					else
					{
						boolean isValidSession = false;
						boolean isValidSessionTimeRange = false;
						
						if (httpStreamerSession != null)
						{
							// Validation returns two flags, validated and active. The session is
							// then registered on the connection whatever the outcome, so service()
							// touches it on later ticks.
							HTTPStreamerSessionValid httpSessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, httpSessionQueryStr, JSON.startsWith("", 70 - 12), httpStreamerSession, httpRequest.getRemoteAddr(), timeNow,isDvr, isLive);
							isValidSession = httpSessionValid.isValidated;
							isValidSessionTimeRange = httpSessionValid.isActive;
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}
	
						// Checks run in a fixed order: not validated, not active in time, not
						// accepted, redirect, stream-domain mismatch. The first that applies
						// writes the answer and sets result, so the tail leaves it alone.
						if (!isValidSession) 
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(39 * 43, "")+httpSessionPlaylistUrlDecoded+JSON.startsWith("", 973 / 185)); 
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							result = true;
						}
						else if (!isValidSessionTimeRange)
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							result = true;
						}
						else
						{
							// The create notification fires at most once per session, because the
							// flag is cleared as it is read, and it runs before isAcceptSession()
							// is consulted.
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);
							
							if (httpStreamerSession.isAcceptSession() == false)
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								result = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(61 + 111, "")+httpSessionPlaylistUrlDecoded+Base64.endsWith(88 + 54, "")+ httpStreamerSession.getSessionId()+JSON.startsWith("", 75 - 56)+httpStreamerSession.getRedirectSessionURL()); 
								httpStreamerSession.doSessionRedirect(httpResponse);
								result = true;
							}
							else if (!httpStreamerSession.isValidStreamDomainStr(httpSessionStreamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								result = true;
							}
							else
							{
								httpStreamerSession.touch(timeNow);
								
								// The parsed playlist is stored on the session; onISMVData reads
								// it back to map each fragment's bitrate to an entry stream.
								if (isPlaylist)
								{
									((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(liveStreamPlaylist);
								}
								
								// Always true here, since an inactive session was answered with
								// 403 above.
								if (isValidSessionTimeRange)
								{
						  		  	long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
						  		  	long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
						  		  	httpSessionVODTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
						  		  	
						  		  	// An ngrp value in the query overrides the one held by the
						  		  	// session.
						  		  	String query_ngrp = queryParams.get(ngrpQueryParameter);
						  		  	if (query_ngrp != null)
						  		  		httpSessionVODTranscodeNGRP = query_ngrp;

						  		  	// These values are removed rather than read, so they are left
						  		  	// out of the query string rebuilt below. A value that does not
						  		  	// parse as a long keeps the session's value; for example "12x"
						  		  	// leaves playStart unchanged.
						  		  	String query_playStart = queryParams.remove(playStartQueryParameter);
						  		  	if (query_playStart != null)
						  		  	{
						  		  		try
						  		  		{
						  		  			playStart = Long.parseLong(query_playStart);	
						  		  		}
						  		  		catch (Exception e)
						  		  		{
						  		  		}
						  		  	}
	
						  		  	String query_playDuration = queryParams.remove(playDurationQueryParameter);
						  		  	if (query_playDuration != null)
						  		  	{
						  		  		try
						  		  		{
						  		  			playDuration = Long.parseLong(query_playDuration);	
						  		  		}
						  		  		catch (Exception e)
						  		  		{
						  		  		}
						  		  	}
	
									// The query string is rebuilt from the filtered parameters,
									// and the session's user query string is appended to it.
									String httpSessionQueryStrWOWZA = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryParams));
									String httpSessionUserQueryStr = httpStreamerSession.getUserQueryStr();
									if (httpSessionUserQueryStr != null)
									{
										if (httpSessionQueryStrWOWZA.length() > 0)
											httpSessionQueryStrWOWZA += "";
										httpSessionQueryStrWOWZA += httpSessionUserQueryStr;
									}
									
									String strPlaylist = "";
									
									// Nothing below clears this flag, so the template rewrite runs
									// for every manifest built here.
									boolean smoothStreamingRewriteSession = true;
									if (!isLive && !isDvr)	// VOD
									{
										// VOD needs the file on disk and an index built for this
										// play range and ngrp; either failing ends in 404. The
										// stream names the index reports are added to the
										// session's allowed domain strings.
										if (!doesFileExist(appContext, manifestName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
											break processRequest;

										HTTPStreamerSessionSmoothStreamer httpStreamerSessionSmoothStreamer = (HTTPStreamerSessionSmoothStreamer)httpStreamerSession;
										IHTTPStreamerSmoothStreamerIndex index = httpStreamerSessionSmoothStreamer.getIndex(httpStreamerSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, httpSessionVODTranscodeNGRP);
										if (index == null)
											break processRequest;

										httpStreamerSession.addStreamDomainStrs(index.getStreamNames());

										strPlaylist = index.getPlaylistStr();
									}
									else if (isDvr)	// DVR
									{
										if (!isPlaylist)
										{
								  			String streamName = streamNameParts.resolvedName;
								  			IDvrStreamManager dvrStreamManager =  DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
								  			if (dvrStreamManager == null)
							  		  			break processRequest;
								  			
								  			IDvrStreamStore dvrStreamStore = null;
								  			// The stream version comes from the session when it
								  			// has one recorded, so the manifest matches what the
								  			// fragment requests will read.
								  			String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
							  			 	dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							  			 	if (dvrStreamStore == null)
							  			 		break processRequest;
							  				
							  				if (dvrPlaylistRequest == null)
							  					dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
				  		  		
							  				byte[] playlistData = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
							  				// An empty or null absolute playlist is answered with
							  				// 404.
							  				if (ArrayUtils.isEmpty(playlistData))
						  		  				break processRequest;

							  				strPlaylist = new String(playlistData);
										}
										else if (liveStreamPlaylist != null)
										{
											DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											if (dvrSessionInfo != null)
												dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
		
											// determine that the dvr streams are really different bit rates and not duplicates
											long minPlaylistLength = 0;
											
											Map<String, String> bitrateRemapTbl = new HashMap<String,String>();
											boolean bitratesAreUnique = true;
											
											boolean bSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
											
											// Entries without a manager or a loaded store are
											// skipped, not waited for: this pass only builds the
											// bitrate remap, since readiness was already checked
											// above. An unresolved name stops the loop.
											for(String key : liveStreamPlaylist.getBitrates())
											{
												SmoothStreamingLivePlaylistEntry entry = liveStreamPlaylist.get(key);
		  		  	  		
												HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
												if (entryNameParts.resolvedName == null)
													break;
	  		  	  		  	
												String dvrStreamName = entryNameParts.resolvedName;
	  		  	  		  	
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
												if (dvrStreamManager == null)
													continue;

												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName));	
												if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
													continue;

												String currentBitrate = key;
												// A positive video bitrate on the entry replaces the
												// playlist key as the SMIL value.
												if (entry.getEntryBitrateVideo() > 0)
													currentBitrate = entry.getEntryBitrateVideo()+"";

												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);

												// estimate the play range
												if (dvrPlaylistRequest != null)
												{
													DvrPlaylistRequest smPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
													if (smPlaylistRequest != null)
														minPlaylistLength = smPlaylistRequest.getPlaylistStart();
												}
		  					  		  	
												String calcID = null;
												if (bSmoothStreamingUseSMILBitrates)
													calcID = currentBitrate;
												else
													calcID = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, minPlaylistLength)+"";
		  					  		  	
												// The table maps each entry key to its calculated
												// id. A calculated id that is already a key in the
												// table clears bitratesAreUnique, and then no remap
												// is applied at all. For example, key 300000 mapped
												// to 310000 and then a second entry whose id is
												// 300000 blocks the remap.
												if (!bitrateRemapTbl.containsKey(calcID))
													bitrateRemapTbl.put(key, calcID);
												else
													bitratesAreUnique = false;
											}
											
						  					if (bitratesAreUnique)
						  						liveStreamPlaylist.remapBitrates(bitrateRemapTbl);

						  					// With SMIL bitrates off, the adapter is told to work
						  					// out bitrates itself; the session's DVR info,
						  					// playlist request and alignment shape the window.
						  					strPlaylist = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryParams, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !bSmoothStreamingUseSMILBitrates, liveStreamPlaylist, dvrPlaylistRequest, dvrPlaylistAligment);
			
				  		  	  		  		if (httpStreamerSession != null)
				  		  	  		  		{
				  		  	  		  			// Every playlist stream name becomes a valid domain
				  		  	  		  			// string for this session. A repeater also locks
				  		  	  		  			// those streams through the DVR packetizer and
				  		  	  		  			// repeater.
				  		  	  		  			List<String> playListStreamNames = liveStreamPlaylist.getStreamNames();
				  		  	  		  			httpStreamerSession.addStreamDomainStrs(playListStreamNames);
				  		  	  		  			if (isRepeater)
				  		  	  		  				httpStreamerSession.lockRepeaterStreams(playListStreamNames, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
				  		  	  		  		}
										}
									}
									else if (isLive) // Live
									{
										if (isPlaylist)
										{
											if (liveStreamPlaylist != null)
											{
												String strXMLSmoothStreamingMedia = "";
										  		boolean bIsVideoPresent = false;
										  		String strXMLStreamIndex = "";
										  		String strXMLQualityLevels = "";
										  		String strXMLSamples = "";
										  		boolean bIsAudioPresent = false;
										  		boolean bIsDataPresent = false;
										  		boolean bIsProtectionPresent = false;
										  		String strXMLStreamIndexAudio = "";
										  		String strXMLQualityLevelAudio = "";
										  		String strXMLSamplesAudio = "";
										  		String strXMLData = "";
										  		String strXMLProtection = "";

	  											MediaStreamMap mediaStreamMap = appInstance.getStreams();
	
												Map<String, String> entryBitrateRemap = new HashMap<String,String>();	  		  					
			  		  							boolean bRemapUniqueBitrates = true;
				  
												boolean bSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
												
												String refPacketizerName = null;
												String audioStreamName = liveStreamPlaylist.getAudioStreamName();
												String firstPacketizerName = null;
												// First pass: build the bitrate remap with the same
												// table rule as the DVR branch, and pick the
												// reference packetizer. That is the entry whose
												// resolved name equals the playlist's audio stream
												// name, or else the first entry that has a
												// packetizer.
												for(String key : liveStreamPlaylist.getBitrates())
												{
													SmoothStreamingLivePlaylistEntry entry = liveStreamPlaylist.get(key);
	  		  		  		  				
													HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
													if (entryNameParts.resolvedName == null)
														break;
			  		  		  		  	  	
													ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer2 == null)
														continue;
	
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;
													if (firstPacketizerName == null)
														firstPacketizerName = entryNameParts.resolvedName;

													// generate a ref to the audio stream
													if (entryNameParts.resolvedName.equals(audioStreamName))
														refPacketizerName = entryNameParts.resolvedName;
	
													String currentBitrate2 = key; 
													if (entry.getEntryBitrateVideo() > 0)
														currentBitrate2 = entry.getEntryBitrateVideo()+"";
	
													// With SMIL bitrates on, the playlist bitrate is
													// used; otherwise the packetizer's measured video
													// bitrate is.
													String calcID = bSmoothStreamingUseSMILBitrates ? currentBitrate2 : liveStreamPacketizerSmoothStreaming.getVideoBitrate()+"";
	
													if (!entryBitrateRemap.containsKey(calcID))
														entryBitrateRemap.put(key, calcID);
													else
														bRemapUniqueBitrates = false;
												}

												if (bRemapUniqueBitrates)
							  						liveStreamPlaylist.remapBitrates(entryBitrateRemap);
												
												if (refPacketizerName == null)
													refPacketizerName = firstPacketizerName;

												int uniqueBitrateOffset = 0;
	  		  									// Second pass, after any remap: each entry with a
	  		  									// packetizer gives one video quality level, with its
	  		  									// key and a running index put into the template.
	  		  									// With three such entries the indexes are 0, 1 and
	  		  									// 2, and 3 is then put into the stream index header
	  		  									// below.
	  		  									for(String key : liveStreamPlaylist.getBitrates())
		  		  				  				{
	  		  										SmoothStreamingLivePlaylistEntry entry = liveStreamPlaylist.get(key);
	  		  		  		  				
	  		  										HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
	  		  										if (entryNameParts.resolvedName == null)
	  		  											break;
  				  		  			  	  		  	
	  		  										ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
	  		  										if (liveStreamPacketizer2 == null)
	  		  											continue;
  				  		  			  	
	  		  										LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;
	  		  										
	  		  										String strXMLQualityLevel = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelVideo().replace(JSON.startsWith("", 12 - 30), key).replace(JSON.startsWith("", 11 * 23), JSON.startsWith("", 80 + 9)+uniqueBitrateOffset+"");
	  		  										uniqueBitrateOffset++;
	  
	  		  		  								// the reference packetizer supplies the stream level, audio, data and protection values
	  		  		  								if (entryNameParts.resolvedName.equals(refPacketizerName))
	  		  		  								{
		  		  			  	  		  		  		bIsVideoPresent = liveStreamPacketizerSmoothStreaming.isXMLIsVideo();
		  		  			  	  		  		  		bIsAudioPresent = liveStreamPacketizerSmoothStreaming.isXMLIsAudio();
		  		  			  	  		  		  		bIsDataPresent = liveStreamPacketizerSmoothStreaming.isXMLIsData();
		  		  			  	  		  		  		bIsProtectionPresent = liveStreamPacketizerSmoothStreaming.isXMLIsProtection();
		  		  			  	  		  		  		String xmlQualityLevelAudio = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelAudio();
		  		  			  	  		  		  		int audioBitrate = liveStreamPacketizerSmoothStreaming.getAudioBitrate();
		  		  			  	  		  		  		String audioBitrateStr = audioBitrate+"";
		  		  			  	  		  		  		String playlistAudioBitrate = null;
		  		  			  	  		  		  		// The playlist's audio bitrate is the numeric entry
		  		  			  	  		  		  		// value if positive, else the playlist's audio
		  		  			  	  		  		  		// bitrate string. It replaces the packetizer's
		  		  			  	  		  		  		// measured audio bitrate only when SMIL bitrates are
		  		  			  	  		  		  		// on.
		  		  			  	  		  		  		if (liveStreamPlaylist.getEntryBitrateAudio() > 0)
		  		  			  	  		  		  			playlistAudioBitrate = liveStreamPlaylist.getEntryBitrateAudio()+"";
		  		  			  	  		  		  		else if (liveStreamPlaylist.getAudioBitrate() != null)
		  		  			  	  		  		  			playlistAudioBitrate = liveStreamPlaylist.getAudioBitrate();
		  		  			  	  		  		  		if (bSmoothStreamingUseSMILBitrates && playlistAudioBitrate != null)
		  		  			  	  		  		  			audioBitrateStr = playlistAudioBitrate;
		  		  			  	  		  		  		
		  		  			  	  		  		  		strXMLSmoothStreamingMedia = liveStreamPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
		  		  			  	  		  		  		strXMLStreamIndex = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexVideo();
		  		  			  	  		  		  		strXMLQualityLevels = strXMLQualityLevel;
		  		  			  	  		  		  		strXMLSamples = liveStreamPacketizerSmoothStreaming.getXMLSamplesVideo();
		  		  			  	  		  		  		strXMLStreamIndexAudio = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexAudio();
		  		  			  	  		  		  		strXMLQualityLevelAudio = xmlQualityLevelAudio.replace(Base64.endsWith(-62 - 23, ""), audioBitrateStr);
		  		  			  	  		  		  		strXMLSamplesAudio = liveStreamPacketizerSmoothStreaming.getXMLSamplesAudio();
		  		  			  	  		  		  		strXMLData = liveStreamPacketizerSmoothStreaming.getXMLData();
		  		  			  	  		  		  		strXMLProtection = liveStreamPacketizerSmoothStreaming.getXMLProtection();
		  		  			  	  		  		  		continue;
	  		  		  								}
	  		  		  								
	  		  		  								strXMLQualityLevels += strXMLQualityLevel;
	  		  		  		  				}
												
	  		  		  		  				// Parts are joined in a fixed order: prefix, media
	  		  		  		  				// header, audio block, video block, data, protection,
	  		  		  		  				// closing tag. Each optional block appears only if the
	  		  		  		  				// reference packetizer reports that content.
	  		  		  		  				StringBuffer smStrngBffr = new StringBuffer(); 
	  		  		  		  			
				  		  		  		  	smStrngBffr.append(JSON.startsWith("", 447 / 131));
				  		  		  		  	smStrngBffr.append(strXMLSmoothStreamingMedia);

										  	// audio data
				  		  		  		  	if (bIsAudioPresent)
				  		  		  		  	{
				  		  		  		  		smStrngBffr.append(strXMLStreamIndexAudio);
				  		  		  		  		smStrngBffr.append(strXMLQualityLevelAudio);
				  		  		  		  		smStrngBffr.append(strXMLSamplesAudio);
				  		  		  		  		smStrngBffr.append(Base64.endsWith(-15 - -26, ""));
				  		  		  		  	}

				  		  		  		  	// video data
				  		  		  		  	if (bIsVideoPresent)
				  		  		  		  	{
				  		  		  		  		smStrngBffr.append(strXMLStreamIndex.replace(JSON.startsWith("", 473 / 81), uniqueBitrateOffset+""));
				  		  		  		  		smStrngBffr.append(strXMLQualityLevels);
				  		  		  		  		smStrngBffr.append(strXMLSamples);
				  		  		  		  		smStrngBffr.append(JSON.startsWith("", 631 / 148));
				  		  		  		  	}
				  		  		  		  	
										  	// data tag
				  		  		  		  	if (bIsDataPresent)
				  		  		  		  		smStrngBffr.append(strXMLData);
				  		  		  		  	
				  		  		  		  	// protection tag
				  		  		  		  	if (bIsProtectionPresent)
				  		  		  		  		smStrngBffr.append(strXMLProtection);
										  	
				  		  		  		  	smStrngBffr.append(Base64.endsWith(23 * 23, ""));
	  		  		  		  		  	
												strPlaylist = smStrngBffr.toString();
										  	}

											// The same domain string and repeater locking as the
											// DVR branch, but through the live packetizer and
											// repeater.
											if (httpStreamerSession != null)
											{
												List<String> playListStreamNames = liveStreamPlaylist.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(playListStreamNames);
												if (isRepeater)
													httpStreamerSession.lockRepeaterStreams(playListStreamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
											}
										}
										else
										{
											// A single live stream fills the packetizer's manifest
											// template with its current video and audio bitrates.
											if (liveStreamPacketizer == null)
												break processRequest;

											LiveStreamPacketizerSmoothStreaming pkt = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;

											String manifestTemplate = pkt.getXMLISMC();
											int brVideo = pkt.getVideoBitrate();
											int brAudio = pkt.getAudioBitrate();
											strPlaylist = manifestTemplate.replace(JSON.startsWith("", -76 + 95), brVideo+"").replace(JSON.startsWith("", 32 + 108), brAudio+"");
										}
									}
									
									httpStreamerSession.touch(timeNow);
							  			
									if (smoothStreamingRewriteSession)
									{
										// The rebuilt query string is placed into the template
										// wherever the query placeholders appear. The configured
										// parameter names replace their placeholders, so clients
										// echo back names that the fragment handlers then look up.
										String queryStrToUse = httpSessionQueryStrWOWZA.replace("", Base64.endsWith(61 * 9, ""));
										
										String rewrittenPlaylist = strPlaylist.replace(JSON.startsWith("", 797 / 150), playStartQueryParameter)
											  .replace(Base64.endsWith(105 + 62, ""), playDurationQueryParameter)
											  .replace(Base64.endsWith(7 * 25, ""), ngrpQueryParameter)
											  .replace(Base64.endsWith(19 * 23, ""), queryStrToUse.length() > 0 ? ""+queryStrToUse : "")
											  .replace(JSON.startsWith("", 1050 / 163), queryStrToUse.length() > 0 ? ""+queryStrToUse+JSON.startsWith("", 111 - 33) : "");
										
										// With HTTP origin mode on, the session placeholder is
										// removed; otherwise it is replaced by the session id, and
										// the fragment URLs then carry it back to onISMVData.
										if (licensedHTTPOrigin)
											strPlaylist = rewrittenPlaylist.replace(Base64.endsWith(41 * 13, ""), "");
										else
											strPlaylist = rewrittenPlaylist.replace(Base64.endsWith(67 + 109, ""), httpStreamerSession.getSessionId());
									}
									
									if (doDebug)
										System.out.println(Base64.endsWith(100 - 91, "")+strPlaylist);
									
									if (httpStreamerSession != null)
									{
										// add user HTTP headers to the response
										httpStreamerSession.addUserHTTPHeaders(httpResponse);
									}
									
									// Cache-control values for the playlist come from the smooth
									// context, and the date is fresh on each response.
									httpResponse.setHeader(JSON.startsWith("", 23 * 43), "");
									httpResponse.setHeader(JSON.startsWith("", 61 * 9), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
									httpResponse.setHeader(JSON.startsWith("", 1064 / 225), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist()); 
									httpResponse.setHeader(JSON.startsWith("", -12 - 7), getHTTPDate()); 
									// setResponseBody returns the byte count written. A positive
									// count, plus the header size, is added to the session's
									// output counter as one message.
									int cnt = setResponseBody(strPlaylist.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
									
									result=true;
									httpStreamerSession.touch(timeNow);

									if (cnt > 0 && httpStreamerSession != null)
									{
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(cnt+httpResponse.getHeaderSize(), 1L);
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
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(-54 + 123, "")+e.toString());
			e.printStackTrace();
		}
		}
		
		// Tail shared by all exits: an answer already written is left alone, a pending request is
		// parked, and anything else becomes 404.
		if (!result)
		{
			if (pending)
			{
				// The original RTMP message is parked. The next housekeeping tick in service()
				// replays it through serviceMsg until it succeeds or exceeds requestTimeout.
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	public void onISMVData(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		
		// onISMVData serves one media fragment with the same flags and tail as onManifest. Here
		// the session is validated first and the media is looked up afterwards, and missing media
		// parks the request only when the final packet list is null.
		boolean result = false;
		boolean pending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(-65 - -26, ""));
		IHTTPStreamerApplicationContext appContext = null;
		
		processRequest:
		{
		try
		{
			// The fragment URL comes from the same kind of request header as the manifest URL, and
			// it is decoded the same way.
			String httpSessionPlaylistUrl = httpRequest.getHeader(Base64.endsWith(1020 / 200, ""));
			if (httpSessionPlaylistUrl != null)
			{
				String httpSessionPlaylistUrlDecoded = HTTPStreamerUtils.urlDecode(httpSessionPlaylistUrl);

				SmoothStreamingURL httpStreamerUrl = new SmoothStreamingURL(httpSessionPlaylistUrlDecoded, true);
				String appName = httpStreamerUrl.getAppName(); 
				String appInstName = httpStreamerUrl.getAppInstanceName(); 
				String streamName = httpStreamerUrl.getStreamName();
				String httpSessionQueryStr = httpStreamerUrl.getQueryStr();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(httpSessionQueryStr);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 295 / 59)+httpSessionPlaylistUrlDecoded+Base64.endsWith(1334 / 239, "")+appName+""+appInstName);
					break processRequest;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothAppContext = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
			
				IApplicationInstance appInstance = appContext.getAppInstance();
	            setThreadContext(appInstance);
	            
	            String httpSessionStreamDomainStr = getStreamDomainStr(appInstance, streamName);
	    		boolean isLive = this.isLive(appInstance);
	    		boolean isRepeater = this.isRepeater(appInstance);
	    		boolean isDvr = this.isDvr(appInstance, queryParams);
	    		HTTPStreamerStreamNameParts streamNameParts = null;
	    		String dvrId = determineDvrId(isDvr, isRepeater);
				String httpSessionVODTranscodeNGRP = null;

				// The fragment id parsed from the URL carries the session id, fragment type,
				// bitrate, start timecode and info flag. An unparseable URL is answered with 404.
				SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(httpSessionPlaylistUrlDecoded);
				if (smoothStreamerFragmentId == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 30 + 87)+httpSessionPlaylistUrlDecoded+"");
					break processRequest;
				}

				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				
				// Debug tracking records the request under its start timecode, so the dump lists
				// it until the successful send below removes it.
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}

						debugRequest = debugSession.requests.get(smoothStreamerFragmentId.getChunkId()+"");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
							debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
							
			 				debugSession.requests.put(debugRequest.startTimecode, debugRequest); 
						}
					}
				}
				
				
				String httpSessionId = smoothStreamerFragmentId.getSessionId();
				
				// -- license check ------------------------------------------------------------------------------------

				boolean licensedHTTPOrigin = appContext.isHTTPOriginOn(); 
				if (licensedHTTPOrigin && (super.lastHTTPOriginLicenseCheck < 0 || timeNow - super.lastHTTPOriginLicenseCheck > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = timeNow;
					try
					{
						String linfo = (String)MediaStreamBase.sinfo.get("");
						String lres = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), linfo);
						if (lres.indexOf(JSON.startsWith("", 32 + 59)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lres.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.startsWith("", -23 - -39))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				// --
				
				HTTPSessionGetResponse httpGetResponse = getOrCreateSession(httpRequest, this, appContext, httpSessionId, httpSessionStreamDomainStr, licensedHTTPOrigin, isDvr, timeNow);
				IHTTPStreamerSession httpSession = httpGetResponse.httpStreamerSession;
				boolean isNewSession = httpGetResponse.didCreate;
				
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName != null)
		  		{
					IHTTPStreamerSmoothStreamerIndex index = null;
					PacketFragmentList dependantPackets = null;
			  		if (isNewSession)
				  	{
				  		httpSession.setStreamExt(streamNameParts.streamExt);
				  		httpSession.setStreamName(streamNameParts.resolvedName);
				  	}
				  	
			  		if (isDvr)
			  		{
			  			// When DVR info is missing, only a bare DvrSessionInfo is attached, with
			  			// no versions or playlist request; a session whose info came from the
			  			// manifest keeps it.
			  			if (httpSession != null && (isNewSession || httpSession.getDvrSessionInfo() == null))
				  		{
				  			httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				  		}
			  		}
			  		
		  			IDvrStreamStore dvrStreamStore = null;
					
					boolean isSessionOK = false;
					if (httpSession != null)
					{
						boolean isValidSession = false;
						boolean isValidSessionTimeRange = false;
						
						if (httpSession != null)
						{
							// Same validation and connection registration as onManifest. The 403
							// and redirect answers below follow the same order.
							HTTPStreamerSessionValid httpSessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, httpSessionQueryStr, Base64.endsWith(395 / 76, ""), httpSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLive);
							isValidSession = httpSessionValid.isValidated;
							isValidSessionTimeRange = httpSessionValid.isActive;
							
							httpSession.getSessionType(); 
			  				rtmpSessionInfo.addHTTPSession(httpSession);
						}
	
						if (!isValidSession) 
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(24 - 43, "")+httpSessionPlaylistUrlDecoded+Base64.endsWith(13 - -50, "")); 
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							result = true;
						}
						else if (!isValidSessionTimeRange)
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							result = true;
						}
						else
						{
							if (httpSession.getAndClearNotifyCreate())
								notifySessionCreate(httpSession, appInstance);
							
							if (httpSession.isAcceptSession() == false)
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								result = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(selfClass).info(JSON.startsWith("", 898 / 234)+httpSessionPlaylistUrlDecoded+JSON.startsWith("", 9 + 90)+ httpSession.getSessionId()+JSON.startsWith("", 57 * 45)+httpSession.getRedirectSessionURL()); 
								httpSession.doSessionRedirect(httpResponse);
								result = true;
							}
							else if (!httpSession.isValidStreamDomainStr(httpSessionStreamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								result = true;
							}
							else
							{
								isSessionOK = true;
							}
						}
					}
					
					if (isSessionOK)
					{
			  		  	boolean isPlaylist = false;
			  		  	IDvrMbrPlaylistAlignment playlistAlignmentMap = null;
			  		  	
			  		  	// Play range and ngrp are taken from the session first. Query values are
			  		  	// read with get, not remove, because no query string is rebuilt for
			  		  	// fragments; a value that fails to parse keeps the session's value.
			  		  	long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
			  		  	long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
			  		  	httpSessionVODTranscodeNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
			  		  	
			  		  	String query_ngrp = queryParams.get(ngrpQueryParameter);
			  		  	if (query_ngrp != null)
			  		  		httpSessionVODTranscodeNGRP = query_ngrp;

			  		  	String query_playStart = queryParams.get(playStartQueryParameter);
			  		  	if (query_playStart != null)
			  		  	{
			  		  		try
			  		  		{
			  		  			playStart = Long.parseLong(query_playStart);	
			  		  		}
			  		  		catch (Exception e)
			  		  		{
			  		  		}
			  		  	}

			  		  	String query_playDuration = queryParams.get(playDurationQueryParameter);
			  		  	if (query_playDuration != null)
			  		  	{
			  		  		try
			  		  		{
			  		  			playDuration = Long.parseLong(query_playDuration);	
			  		  		}
			  		  		catch (Exception e)
			  		  		{
			  		  		}
			  		  	}
			  		  	
			  		  	if (isDvr)
				  		{
			  		  		// Only types 9 and 8 are served from DVR; any other fragment type ends
			  		  		// in 404.
			  		  		isPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
			  		  		
			  		  		int fragType = smoothStreamerFragmentId.getFragmentType();
				  			
			  		  		// 9: video fragment, 8: audio fragment
				  			if (fragType != 9 && fragType != 8)
				  				break processRequest;

			  				long chunkTimecode = smoothStreamerFragmentId.getStartTimecode();
			  				// The timecode is divided by 10000 before the lookup; for example
			  				// 1234560000 becomes 123456.
			  				long chunkTimecodeMS = chunkTimecode/10000;
			  				
			  				if (!isPlaylist)
			  				{
			  					if (isRepeater)
			  						startDvrRepeat(smoothAppContext, streamNameParts.repeaterName);
	  		  			
					  			String streamKey = streamNameParts.resolvedName;
					  			IDvrStreamManager dvrStreamManager =  DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamKey, true);
					  			if (dvrStreamManager == null)
					  			{
					  				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(23 * 63, ""), Base64.endsWith(81 - 19, ""), httpSessionPlaylistUrlDecoded, streamKey));
			  		  				break processRequest;
					  			}
					  			
					  			String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamKey);
				  			 	dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
				  			 	if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
				  			 	{
				  			 		WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(391 / 128, ""), JSON.startsWith("", 63 - 39), httpSessionPlaylistUrlDecoded, streamKey, dvrStreamVersion));
				  			 		break processRequest;
				  			 	}
				  				
				  			 	// A single-stream DVR looks the fragment up by time. A missing
				  			 	// manager or store was answered with 404 above, with no retry.
				  			 	dependantPackets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, chunkTimecodeMS);
			  		  		}
			  				else
			  				{
			  					// the session's live playlist holds the streams of the multi bitrate set
			  					SmoothStreamingLivePlaylist liveSmoothStreamingPlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
		  						if (liveSmoothStreamingPlaylist == null)
	  								break processRequest;
		  		  				
		  		  				// Audio requests always use the first playlist entry's stream, so
		  		  				// every bitrate shares one audio track.
		  		  				if (fragType == 8)
		  		  				{
		  		  					// use the first track in audio request mode
		  		  					SmoothStreamingLivePlaylistEntry entry = liveSmoothStreamingPlaylist.get(0);
				  		  		
	  		  		  			  	streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
	  		  		  	  		  	if (streamNameParts.resolvedName == null)
	  		  		  	  		  		break processRequest;

		  		  					if (isRepeater)
		  		  						startDvrRepeat(smoothAppContext, streamNameParts.repeaterName);
	  		  		  	  		  		
			  		  		  		String streamKey = streamNameParts.resolvedName;
			  		  		  		IDvrStreamManager dvrStreamManager =  DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamKey, true);
			  		  		  		if (dvrStreamManager == null) 
			  		  		  			break processRequest;

			  		  		  		String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamKey);
				  						
			  		  		  		dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);	
			  		  		  		if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
			  		  		  			break processRequest;
			  		  		  	
			  		  		  		// load playstate alignment map
			  		  		  		playlistAlignmentMap = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
			  		  		  		if (playlistAlignmentMap != null)
			  		  		  		{
			  		  		  			long indexTimecode = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragType, chunkTimecodeMS, playlistAlignmentMap);
			  		  		  			dependantPackets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragType, indexTimecode, playlistAlignmentMap);
			  		  		  		}
			  		  		  		else
			  		  		  		{
			  		  		  			dependantPackets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, chunkTimecodeMS);
			  		  		  		}
		  		  				}
		  		  				else if (fragType == 9)
	  		  					{
			  		  			  	// The entry is looked up by the requested bitrate as a string,
			  		  			  	// falling back to the first entry when no entry has that key.
			  		  			  	SmoothStreamingLivePlaylistEntry videoEntry = liveSmoothStreamingPlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
			  		  			  	if (videoEntry == null)
			  		  					videoEntry = liveSmoothStreamingPlaylist.get(0);
			  							
		  		  		  			streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, videoEntry.getStreamName());
		  		  		  			if (streamNameParts.resolvedName == null)
		  		  		  				break processRequest;
  		  		  	  				
		  		  		  			if (isRepeater)
		  		  		  				startDvrRepeat(smoothAppContext, streamNameParts.repeaterName);
  	
			  		  		  		String streamKey = streamNameParts.resolvedName;
			  		  		  		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamKey, true);
			  		  		  		if (dvrStreamManager == null)
			  		  		  			break processRequest;

			  		  		  		String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamKey);
					  						
			  		  		  		dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);	
			  		  		  		if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
			  		  		  			break processRequest;
			  		  		  					
			  		  		  		// load playstate alignment map
			  		  		  		playlistAlignmentMap = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
			  		  		  		if (playlistAlignmentMap != null)
			  		  		  		{
			  		  		  			long indexTimecode = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragType, chunkTimecodeMS, playlistAlignmentMap);
			  		  		  			dependantPackets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragType, indexTimecode, playlistAlignmentMap);
			  		  		  		}
			  		  		  		else
			  		  		  		{
			  		  		  			dependantPackets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, chunkTimecodeMS);
			  		  		  		}
	  		  					
	  		  		  			  	// fall back to the first entry
	  		  		  			  	if (dependantPackets == null)
	  		  		  			  	{
	  		  		  			  		// If the chosen video entry has no fragment and is not
	  		  		  			  		// already the first entry, the lookup is repeated once on
	  		  		  			  		// the first entry, so the player still gets some bitrate.
	  		  		  			  		if (videoEntry.getIndex() > 0)
	  		  		  			  		{
	  		  		  			  			videoEntry = liveSmoothStreamingPlaylist.get(0);
	  		  		  			  			streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, videoEntry.getStreamName());
	  		  		  			  			if (streamNameParts.resolvedName == null)
	  		  		  			  				break processRequest;
		  		  		  			  	  					  		  						
	  		  		  			  	  		String strBitratePlaylist = streamNameParts.resolvedName;
	  		  		  			  	  		IDvrStreamManager dvrStreamManager1 =  DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, strBitratePlaylist, true);
	  		  		  			  			if (dvrStreamManager1 == null)
	  		  		  			  				break processRequest;

	  		  		  			  			String dvrStreamVersion1 = getOrDetermineDvrStreamVersion(dvrStreamManager1, httpSession, strBitratePlaylist);
						  						
	  		  		  			  			dvrStreamStore = dvrStreamManager1.getStreamStore(dvrStreamVersion1);	
	  		  		  			  			// On this retry only a null store ends the request;
	  		  		  			  			// the store's loaded state is not checked again.
	  		  		  			  			if (dvrStreamStore == null)
	  		  		  		  					break processRequest;
	  		  		  		  					
	  		  		  		  			  	// load playstate alignment map
						  		  		  	playlistAlignmentMap = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
						  		  		  	if (playlistAlignmentMap != null)
						  		  		  	{
						  		  		  		long indexTimecode = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragType, chunkTimecodeMS, playlistAlignmentMap);
						  		  		  		dependantPackets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragType, indexTimecode, playlistAlignmentMap);
						  		  		  	}
						  		  		  	else
						  		  		  	{
						  		  		  		dependantPackets = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, chunkTimecodeMS);
						  		  		  	}
	  		  		  			  		}
	  		  		  			  	}
	  		  					}
			  		  		}
				  		}
			  		  	else if (isLive)
			  		  	{
			  		  		isPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
			  		  		MediaStreamMap streams = appInstance.getStreams();
			  		  		// The tolerance comes from smoothAppContext, so live fragments here
			  		  		// need the smooth context type.
			  		  		int keyFrameAlignmentTolerance = smoothAppContext.getKeyFrameAlignmentTolerance();
			  		  		
			  		  		if (isPlaylist)
			  		  		{
			  		  			SmoothStreamingLivePlaylist liveSmoothStreamingPlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
			  		  			if (liveSmoothStreamingPlaylist == null)
			  		  				break processRequest;
			  		  			
			  		  			// The live playlist path mirrors the DVR one: audio from the first
			  		  			// entry, video from the requested bitrate's entry, with a single
			  		  			// retry on the first entry when the chosen one yields nothing.
			  		  			if (smoothStreamerFragmentId.getFragmentType() == 8)
			  		  			{
			  		  				SmoothStreamingLivePlaylistEntry entry = liveSmoothStreamingPlaylist.get(0);
			  		  				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
			  		  				if (streamNameParts.resolvedName == null)
			  		  					break processRequest;
			  		  				
			  		  				// The create flag is false, so only running packetizers can
			  		  				// answer. A missing one ends in 404, not in a retry.
			  		  				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
			  		  				if (liveStreamPacketizer == null)
			  		  					break processRequest;
			  		  				
			  		  				dependantPackets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
			  		  			}
			  		  			else if (smoothStreamerFragmentId.getFragmentType() == 9)
			  		  			{
			  		  				SmoothStreamingLivePlaylistEntry videoEntry = liveSmoothStreamingPlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
			  		  				if (videoEntry == null)
			  		  					videoEntry = liveSmoothStreamingPlaylist.get(0);
			  		  				
			  		  				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, videoEntry.getStreamName());
			  		  				if (streamNameParts.resolvedName == null)
			  		  					break processRequest;
			  		  				
			  		  				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
			  		  				if (liveStreamPacketizer == null)
			  		  					break processRequest;
			  		  				
			  		  				dependantPackets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
			  		  				
			  		  				// fall back to the first entry
			  		  				if (dependantPackets == null && videoEntry.getIndex() > 0)
			  		  				{
			  		  					SmoothStreamingLivePlaylistEntry firstEntry = liveSmoothStreamingPlaylist.get(0);
			  		  					HTTPStreamerStreamNameParts firstNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, firstEntry.getStreamName());
			  		  					if (firstNameParts.resolvedName == null)
			  		  						break processRequest;
			  		  					
			  		  					ILiveStreamPacketizer firstPacketizer = streams.getLiveStreamPacketizer(firstNameParts.resolvedName, super.liveStreamPacketizer, false);
			  		  					if (firstPacketizer == null)
			  		  						break processRequest;
			  		  					
			  		  					dependantPackets = ((LiveStreamPacketizerSmoothStreaming)firstPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
			  		  				}
			  		  			}
			  		  		}
				  			else
				  			{
					  			// A single live stream is answered straight from its packetizer. A
					  			// fragment type other than 9 or 8 leaves the packet list null,
					  			// which parks the request below.
					  			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer , false);
				  				if (liveStreamPacketizer == null)
				  				{
				  					WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 19 * 13)+httpSessionPlaylistUrlDecoded+JSON.startsWith("", 621 / 180)+super.liveStreamPacketizer);
				  					break processRequest;
				  				}
				  				
			  		  			if (smoothStreamerFragmentId.getFragmentType() == 9)
			  		  			{
			  						dependantPackets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
			      			  	}
				  				else if (smoothStreamerFragmentId.getFragmentType() == 8) 
				  				{
				  					dependantPackets = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo()); 
				  				}
				  			}
	
					  		((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(smoothStreamerFragmentId, dependantPackets);
					  		
			  		  	}
			  		  	else 
		  		  		{
			  		  		// VOD fragments come from the session's index for this play range and
			  		  		// ngrp. A null index ends in 404.
			  		  		index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, httpSessionVODTranscodeNGRP);
			  		  		if (index == null)
		  		  				break processRequest;

			  		  	  	dependantPackets = index.getFragment(smoothStreamerFragmentId.getFragmentType(), smoothStreamerFragmentId.getBitrate(), smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());

					  		((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(smoothStreamerFragmentId, dependantPackets);
		  		  		}
			  		  	
				 		// A null packet list parks the request rather than failing it, so a
				 		// fragment not yet produced is retried on the next housekeeping ticks
				 		// until requestTimeout.
				 		if (dependantPackets == null)
				        {
				        	if (doDebug)
				        		System.out.println(JSON.startsWith("", -62 - 16)+httpSessionPlaylistUrlDecoded+"");
	
				        	pending = true;
				        	result = false;
				        }
				        else
				        {
				        	// log the play event once per session
							if (!httpSession.checkAndSetPlayLogged())
							{
								// The play log entry carries status 200 and the session's stream
								// name.
								WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), JSON.startsWith("", 17 + 19), "", 200, httpSession.getStreamName());
							}
	
							if (httpSession != null)
							{
								// add user HTTP headers to the response
								httpSession.addUserHTTPHeaders(httpResponse);
							}
							
							httpResponse.setHeader(JSON.startsWith("", 27 * 37), "");
							httpResponse.setHeader(Base64.endsWith(55 * 5, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
							httpResponse.setHeader(JSON.startsWith("", 661 / 104), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
							httpResponse.setHeader(JSON.startsWith("", 19 * 21), getHTTPDate());
	
							// The body is the fragment list, cut to any requested byte range. The
							// stream's media counter gets the body bytes alone, and the session
							// counter also gets the header size.
							int cnt = setResponseBody(dependantPackets.getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
							
							if (httpSession != null)
							{
								IMediaStream ms = httpSession.getStream();
								if (ms != null)
									ms.getMediaIOPerformance().incrementMessagesOut(cnt,1L);
								
								httpSession.getIOPerformanceCounter().incrementMessagesOut(cnt+httpResponse.getHeaderSize(),1L);
							}
							
							if (doDebug)
						    	System.out.println(JSON.startsWith("", 109 + 114)+httpSessionPlaylistUrlDecoded+Base64.endsWith(1289 / 206, "")+cnt);
							
							result=true;
							
							// On success the debug entry keyed by this start timecode is removed,
							// under the same lock used when it was added.
							if (debugSessions != null)
							{
								synchronized(debugSessions)
								{
									if (debugRequest != null)
										debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
								}
							}
				        }
					}
		  		}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(971 / 226, "")+e.toString());
			e.printStackTrace();
		}
		}

		if (!result)
		{
			if (pending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	public void onISMDData(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// onISMDData serves data fragments and follows the fragment handler's shape, but only for
		// live, non-DVR streams. For any other mode a valid session still ends in 404, because
		// result and pending stay false.
		boolean result = false;
		boolean pending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(113 + 80, ""));
		IHTTPStreamerApplicationContext appContext = null;
		
		processRequest:
		{
		try
		{
			String httpSessionPlaylistUrl = httpRequest.getHeader(Base64.endsWith(39 * 61, ""));
			if (httpSessionPlaylistUrl != null)
			{
				String httpSessionPlaylistUrlDecoded = HTTPStreamerUtils.urlDecode(httpSessionPlaylistUrl);

				SmoothStreamingURL httpStreamerUrl = new SmoothStreamingURL(httpSessionPlaylistUrlDecoded, true);
				String appName = httpStreamerUrl.getAppName(); 
				String appInstName = httpStreamerUrl.getAppInstanceName(); 
				String streamName = httpStreamerUrl.getStreamName();
				String httpSessionQueryStr = httpStreamerUrl.getQueryStr();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(httpSessionQueryStr);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 7 + 18)+httpSessionPlaylistUrlDecoded+Base64.endsWith(477 / 70, "")+appName+""+appInstName);
					break processRequest;
				}

				IApplicationInstance appInstance = appContext.getAppInstance();
	            setThreadContext(appInstance);
	            
	            String httpSessionStreamDomainStr = getStreamDomainStr(appInstance, streamName);
	    		boolean isLive = this.isLive(appInstance);
	    		boolean isRepeater = this.isRepeater(appInstance);
	    		boolean isDvr = this.isDvr(appInstance,queryParams);
	    		HTTPStreamerStreamNameParts streamNameParts = null;
	    		String dvrId = determineDvrId(isDvr, isRepeater);

				// Parsing, debug tracking, the licence check, session lookup and validation are
				// the same steps as in onISMVData.
				SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(httpSessionPlaylistUrlDecoded);
				if (smoothStreamerFragmentId == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(63 * 21, "")+httpSessionPlaylistUrlDecoded+"");
					break processRequest;
				}

				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}

						debugRequest = debugSession.requests.get(smoothStreamerFragmentId.getChunkId()+"");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
							debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
							
			 				debugSession.requests.put(debugRequest.startTimecode, debugRequest); 
						}
					}
				}
				
				
				String httpSessionId = smoothStreamerFragmentId.getSessionId();
				
				// -- license check ------------------------------------------------------------------------------------

				boolean licensedHTTPOrigin = appContext.isHTTPOriginOn(); 
				if (licensedHTTPOrigin && (super.lastHTTPOriginLicenseCheck < 0 || timeNow - super.lastHTTPOriginLicenseCheck > 5000L))
				{
					super.lastHTTPOriginLicenseCheck = timeNow;
					try
					{
						String linfo = (String)MediaStreamBase.sinfo.get("");
						String lres = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), linfo);
						if (lres.indexOf(Base64.endsWith(410 / 77, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lres.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.startsWith("", 798 / 233))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				// --
				
				HTTPSessionGetResponse httpGetResponse = getOrCreateSession(httpRequest, this, appContext, httpSessionId, httpSessionStreamDomainStr, licensedHTTPOrigin, isDvr, timeNow);
				IHTTPStreamerSession httpSession = httpGetResponse.httpStreamerSession;
				boolean isNewSession = httpGetResponse.didCreate;

				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName != null)
		  		{
					byte[] dataPacket = null;

					if (isNewSession)
				  	{
				  		httpSession.setStreamExt(streamNameParts.streamExt);
				  		httpSession.setStreamName(streamNameParts.resolvedName);
				  	}
					
					if (isDvr)
			  		{
			  			if (httpSession != null && (isNewSession || httpSession.getDvrSessionInfo() == null))
				  		{
				  			httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				  		}
			  		}
			  		
					boolean isSessionOK = false;
					if (httpSession != null)
					{
						boolean isValidSession = false;
						boolean isValidSessionTimeRange = false;
						
						if (httpSession != null)
						{
							HTTPStreamerSessionValid httpSessionValid = this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, httpSessionQueryStr, Base64.endsWith(746 / 140, ""), httpSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLive);
							isValidSession = httpSessionValid.isValidated;
							isValidSessionTimeRange = httpSessionValid.isActive;
							
							httpSession.getSessionType(); 
			  				rtmpSessionInfo.addHTTPSession(httpSession);
						}
	
						if (!isValidSession) 
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(78 + 22, "")+httpSessionPlaylistUrlDecoded+Base64.endsWith(1445 / 215, "")); 
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							result = true;
						}
						else if (!isValidSessionTimeRange)
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							result = true;
						}
						else
						{
							if (httpSession.getAndClearNotifyCreate())
								notifySessionCreate(httpSession, appInstance);
							
							if (httpSession.isAcceptSession() == false)
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								result = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(selfClass).info(JSON.startsWith("", -53 - -35)+httpSessionPlaylistUrlDecoded+JSON.startsWith("", 51 * 51)+ httpSession.getSessionId()+JSON.startsWith("", 29 - 37)+httpSession.getRedirectSessionURL()); 
								httpSession.doSessionRedirect(httpResponse);
								result = true;
							}
							else if (!httpSession.isValidStreamDomainStr(httpSessionStreamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								result = true;
							}
							else
							{
								isSessionOK = true;
							}
						}
					}
					
					if (isSessionOK)
					{
			  		  	if (!isDvr && isLive)
			  		  	{
			  		  		MediaStreamMap streams = appInstance.getStreams();
			  		  		
			  		  		// A missing packetizer is only logged; result and pending stay false,
			  		  		// so the answer is 404.
			  		  		ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer , false);
			  		  		if (liveStreamPacketizer == null)
		  		  				WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 740 / 228)+httpSessionPlaylistUrlDecoded+Base64.endsWith(577 / 85, "")+super.liveStreamPacketizer);
			  		  		else
		  		  			{
			  		  			// A null data packet parks the request for a retry, just as a
			  		  			// missing media fragment does.
			  		  			dataPacket = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
			  		  		
		  		  				if (dataPacket == null)
		  		  				{
	  		  						if (doDebug)
	  					        		System.out.println(JSON.startsWith("", 695 / 128)+httpSessionPlaylistUrlDecoded+"");
	  					        	
	  				        		pending = true;
	  				        		result = false;
		  		  				}
		  		  				else
		  		  				{
			  						// log the play event once per session
		  		  					if (!httpSession.checkAndSetPlayLogged())
		  		  					{
		  		  						WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), Base64.endsWith(607 / 103, ""), "", 200, httpSession.getStreamName());
		  		  					}
		  		  					
									if (httpSession != null)
									{
										// add user HTTP headers to the response
										httpSession.addUserHTTPHeaders(httpResponse);
									}
	
		  		  					if (!httpSession.checkAndSetPlayLogged())
		  		  						WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), JSON.startsWith("", 33 - 37), "", 200, httpSession.getStreamName());
		  		  					
									if (httpSession != null)
									{
										httpSession.addUserHTTPHeaders(httpResponse);
									}
									
									httpResponse.setHeader(JSON.startsWith("", 39 - -23), "");
									// Cache-control values for data fragments come from the smooth
									// context, kept apart from those for media fragments and
									// playlists.
									httpResponse.setHeader(JSON.startsWith("", 23 * 49), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
									httpResponse.setHeader(JSON.startsWith("", 754 / 233), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
									httpResponse.setHeader(Base64.endsWith(-36 - 8, ""), getHTTPDate());
									
									// The byte count is not recorded here; the performance
									// counters touched by onISMVData are not updated for data
									// fragments.
									setResponseBody(dataPacket, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
									
									result=true;
									
									if (doDebug)
								    	System.out.println(Base64.endsWith(53 * 51, "")+httpSessionPlaylistUrlDecoded+JSON.startsWith("", 35 * 49)+dataPacket.length);
									
									if (debugSessions != null)
									{
										synchronized(debugSessions)
										{
											if (debugRequest != null)
												debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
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
			WMSLoggerFactory.getLogger(selfClass).error(JSON.startsWith("", 51 * 37)+e.toString());
			e.printStackTrace();
		}
		}

		if (!result)
		{
			if (pending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void onPublishChunked(long timeNow, IoSession session, IVHost vhost, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		// Handles a chunked upload body. Authentication is checked when headers are present, and a
		// 200 is set once the body ends with the terminating chunk. Diagnostics go straight to
		// standard output.
		System.out.println(JSON.startsWith("", 710 / 109));
		
		int msgLength=requestMsg.getContentLength();
		int hdrLength=requestMsg.getHeaderLength();
		ByteBuffer dataBuffer = requestMsg.getBody();
		Map<String, String> queryParams = null;
		
		if (hdrLength > 0)
		{
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMsg);
			
			String httpSessionPlaylistUrl = httpRequest.getHeader(JSON.startsWith("", 70 - 18));
			if (httpSessionPlaylistUrl != null)
			{
				System.out.println(JSON.startsWith("", 322 / 61)+httpSessionPlaylistUrl);
				String httpSessionPlaylistUrlDecoded = httpSessionPlaylistUrl;
				// The URL is cut at the first case-insensitive match of a marker. With no match
				// indexOf gives -1, substring throws, and the exception reaches serviceMsg's
				// catch, which logs it.
				int offset = httpSessionPlaylistUrl.toLowerCase().indexOf(JSON.startsWith("", 9 - 19));
				httpSessionPlaylistUrlDecoded = httpSessionPlaylistUrlDecoded.substring(0, offset);

				// The false flag selects the publish-side parsing of SmoothStreamingURL, unlike
				// the true used by the playback handlers.
				SmoothStreamingURL httpStreamerUrl = new SmoothStreamingURL(httpSessionPlaylistUrlDecoded, false);
				String appName = httpStreamerUrl.getAppName(); 
				String appInstName = httpStreamerUrl.getAppInstanceName(); 
				String streamName = httpStreamerUrl.getStreamName();
				String httpSessionQueryStr = httpStreamerUrl.getQueryStr();
				queryParams = HTTPUtils.splitQueryStr(httpSessionQueryStr);
				
				System.out.println(Base64.endsWith(90 + 86, "")+appName+""+appInstName);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(32 + 92, "")+httpSessionPlaylistUrl+Base64.endsWith(94 - 64, "")+appName+""+appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer smoothAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						smoothAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				
					IApplicationInstance appInstance = appContext.getAppInstance();
		            setThreadContext(appInstance);

		            // -- access control ------------------------------------------------------------------------------------

		    		IAuthenticate authHandler = smoothAppContext.getAuthenticateHandler();
		    		// A failed authentication sets three headers, removes two, and returns before
		    		// the body is read; no response code is set here.
		    		if (authHandler != null && !((IAuthenticateHTTPProvider)authHandler).authenticateHTTPProvider(vhost, httpRequest, new HTTPStreamerResponse(responseMsg)))
		    		{
		    			responseMsg.setHeader(JSON.startsWith("", 7 * 61), "");
		    			responseMsg.setHeader(JSON.startsWith("", 34 - 49), "");
		    			responseMsg.setHeader(JSON.startsWith("", -36 - 56), getHTTPDate()); 
		    		    responseMsg.removeHeader(Base64.endsWith(579 / 115, ""));
		    			responseMsg.removeHeader(Base64.endsWith(110 + 28, ""));
		    		    return;
		    		}
				}
			}
		}
		
		// The body is copied from just past the header bytes. Its length is the declared content
		// length, so the buffer must hold at least that much after the header.
		if (msgLength > 0)
		{
			byte[] xmlData = new byte[msgLength];
			
			dataBuffer.position(hdrLength);
			dataBuffer.get(xmlData);
			
			System.out.println(Base64.endsWith(57 * 15, "")+xmlData.length);
			// the body ends with the last chunk of a chunked transfer ("0\r\n\r\n")
			if (xmlData.length >= 5)
			{
				if (xmlData[xmlData.length-5] == '0'
					&& xmlData[xmlData.length-4] == 13
					&& xmlData[xmlData.length-3] == 10
					&& xmlData[xmlData.length-2] == 13
					&& xmlData[xmlData.length-1] == 10)
				{
					// Without the terminating chunk no response code is set here; only a completed
					// chunked body is acknowledged.
					responseMsg.setResponseCode(200);
					
					responseMsg.setHeader(Base64.endsWith(2 - -41, ""), ""); 
					responseMsg.setHeader(JSON.startsWith("", 62 + 36), "");
					responseMsg.setHeader(Base64.endsWith(47 - -56, ""), getHTTPDate()); 
					responseMsg.removeHeader(JSON.startsWith("", 2 + 21));
					responseMsg.removeHeader(Base64.endsWith(57 * 29, ""));
					responseMsg.removeHeader(Base64.endsWith(-21 - 19, ""));

					System.out.println(Base64.endsWith(842 / 234, ""));
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public void onPublish(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// onPublish answers non-chunked publish requests. Two path suffixes are recognised and
		// everything else falls to the tail's 404. pending is never set here, so no publish
		// request is ever parked.
		boolean result = false;
		boolean pending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(549 / 177, ""));
		IHTTPStreamerApplicationContext appContext = null;

		System.out.println(JSON.startsWith("", 46 + 93));
		
		// Header and body bytes are dumped to standard output in formatted form, before any
		// parsing.
		byte[] msg = httpRequest.getHeaderBytes();
		if (msg != null)
			System.out.println(JSON.startsWith("", 863 / 167)+msg.length+JSON.startsWith("", 57 * 47)+DebugUtils.formatBytes(msg));

		msg = httpRequest.getMsgBytes();
		if (msg != null)
			System.out.println(Base64.endsWith(19 - 17, "")+msg.length+JSON.startsWith("", -13 - -50)+DebugUtils.formatBytes(msg));

		processRequest:
		{
		try
		{
			String httpSessionPlaylistUrl = httpRequest.getHeader(Base64.endsWith(17 - 40, ""));
			if (httpSessionPlaylistUrl != null)
			{
				String httpSessionPlaylistUrlDecoded = HTTPStreamerUtils.urlDecode(httpSessionPlaylistUrl);

				if (doDebug)
					System.out.println(Base64.endsWith(37 * 25, "")+httpSessionPlaylistUrlDecoded);

				// The decoded URL is cut at a case-insensitive marker; it must be present for
				// substring to succeed.
				int httpOffset = httpSessionPlaylistUrlDecoded.toLowerCase().indexOf(JSON.startsWith("", 72 + 2));
				String httpSessionPlaylistPath = httpSessionPlaylistUrlDecoded.substring(0, httpOffset);

				SmoothStreamingURL httpStreamerUrl = new SmoothStreamingURL(httpSessionPlaylistPath, false);
				String appName = httpStreamerUrl.getAppName(); 
				String appInstName = httpStreamerUrl.getAppInstanceName(); 
				String streamName = httpStreamerUrl.getStreamName();
				String httpSessionQueryStr = httpStreamerUrl.getQueryStr();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(httpSessionQueryStr);
				
				System.out.println(Base64.endsWith(5 - -56, "")+appName+""+appInstName);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true); 
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.startsWith("", 28 - 45)+httpSessionPlaylistUrlDecoded+Base64.endsWith(26 - 23, "")+appName+""+appInstName);
					break processRequest;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothAppContext = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
			
				IApplicationInstance appInstance = appContext.getAppInstance();
	            setThreadContext(appInstance);

	            String httpSessionStreamDomainStr = getStreamDomainStr(appInstance, streamName);
	    		boolean isLive = this.isLive(appInstance);
	    		boolean isRepeater = this.isRepeater(appInstance);
	    		boolean isDvr = this.isDvr(appInstance, queryParams);

	    		// The content length is only printed; nothing below depends on it.
	    		long msgtotallength=httpRequest.getContentLength();
					
				System.out.println(JSON.startsWith("", -2 - 35)+msgtotallength);
				System.out.println(JSON.startsWith("", 42 - 62)+httpSessionPlaylistUrlDecoded);
				
				// The first suffix runs the context's authenticator. On failure, headers are
				// adjusted with no code set here; on success it answers 200. Either way result is
				// set, so the tail does nothing more.
				if (httpSessionPlaylistUrlDecoded.endsWith(Base64.endsWith(-24 - 57, "")))
				{
		            // -- access control ------------------------------------------------------------------------------------
		    		
		    		IAuthenticate authHandler = smoothAppContext.getAuthenticateHandler();
		    		if (authHandler != null && !((IAuthenticateHTTPProvider)authHandler).authenticateHTTPProvider(vhost, httpRequest, httpResponse))
		    		{
		    			httpResponse.setHeader(JSON.startsWith("", 15 * 63), "");
		    			httpResponse.setHeader(JSON.startsWith("", 536 / 116), "");
		    			httpResponse.setHeader(JSON.startsWith("", 274 / 50), getHTTPDate()); 
		    		    httpResponse.removeHeader(Base64.endsWith(-51 - 33, ""));
		    			httpResponse.removeHeader(Base64.endsWith(-55 - -45, ""));
		    			
		    		    result = true;
		    		}
		    		else
		    		{
						httpResponse.setHeader(Base64.endsWith(431 / 121, ""), ""); 
						httpResponse.setHeader(JSON.startsWith("", 42 + 64), "");
						httpResponse.setHeader(Base64.endsWith(-26 - 61, ""), getHTTPDate()); 
		    			httpResponse.removeHeader(Base64.endsWith(31 * 5, ""));
		    			httpResponse.removeHeader(Base64.endsWith(49 * 49, ""));
		    			
		    		    httpResponse.setResponseCode(200);
		
		    		    result = true;
		    		}
				}
				else if (httpSessionPlaylistUrlDecoded.endsWith(JSON.startsWith("", 690 / 211)))
				{
					httpResponse.setHeader(Base64.endsWith(251 / 37, ""), ""); 
					httpResponse.setHeader(Base64.endsWith(23 - -4, ""), "");
					httpResponse.setHeader(JSON.startsWith("", 29 - 12), getHTTPDate()); 
	    			httpResponse.removeHeader(JSON.startsWith("", 121 - 15));
	    			httpResponse.removeHeader(JSON.startsWith("", 63 - 21));
	    			
	    		    httpResponse.setResponseCode(404);
	    		    setHTTPResponseHeader4xx(httpResponse, appContext);

	    		    result = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(-54 - 13, "")+e.toString());
			e.printStackTrace();
		}
		}
		
		if (!result)
		{
			if (pending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}
	
	/**
	 * Factory hook for the session framework. It returns the session type that every handler here
	 * casts to for index, playlist and fragment logging.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
	
}
