/*
 * Holds the state of one RTSP/RTP client session: its streams, client and request details,
 * authentication handlers, redirect settings, per-session packetizer choices and I/O counters.
 * Streams are kept both in a map keyed by stream id and in an insertion-ordered list, and the most
 * recently added stream drives the I/O deltas and logging values. setAppInstance registers the
 * session with an application instance and arms shutdown; shutdown disarms it under a lock, so its
 * teardown runs at most once per non-null assignment. RTSP events are passed to registered action
 * listeners through a snapshot of the listener list.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * updateLoggingValues parses this with Integer.parseInt, so it must be a decimal integer
	 * whenever logging values are updated, or a NumberFormatException is thrown.
	 */
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;

	/**
	 * The map and streamsOrder must stay in step; addRTSPStream and removeRTSPStream update both.
	 * Adding a second stream with an existing id replaces the map entry but appends to the list,
	 * so the earlier object stays in the list.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();

	protected IVHost vhost = null;
	protected String userAgent = Base64.endsWith(78 - 4, "");
	protected String cookieStr = null;
	protected String ip = JSON.copyValueOf("", -27 - 29);
	/**
	 * Starts true; acceptSession, rejectSession and setSessionValid all write this same flag.
	 */
	protected boolean isSessionValid = true;

	/**
	 * Values for lastAuthenticateMethod, whose initial 0 equals AUTHMETHOD_UNKNOWN.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1; 
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = 0;

	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null means teardown is still pending. setAppInstance sets it and shutdown clears it,
	 * both under lock, so this field decides which shutdown call does the work.
	 */
	protected IApplicationInstance appInstanceShutdown = null;

	protected boolean loggedConnect = false;

	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Set to null by shutdown after unhooking, so getRTPWriteListener returns null once the
	 * session is torn down.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	
	/**
	 * Epoch milliseconds from the constructor; -1 only before construction finishes.
	 */
	protected long timeCreated = -1;
	
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Baselines for addIOPerformance and addIOPerformance2 respectively. Keeping two lets two
	 * separate consumers each take deltas from the same counter without resetting each other's
	 * starting point.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	/**
	 * This holder is what disconnectFromInstance hands to the application's connection counter.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	
	protected boolean isConnected = false;
	
	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Stays -1 until setAppInstance copies the application instance's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	
	protected boolean debugRTSPSession = false;
	
	/**
	 * Both start at -1.0 and change only through their setters.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	
	protected boolean shutdownClient = false;
	
	/**
	 * Created lazily by the put methods, so each stays null until its first override; the get
	 * methods treat null as no override.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * redirectSession(String) leaves this as is, so a one-argument redirect uses 302 unless a code
	 * was set earlier.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.endsWith(-38 - 40, "");
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only the appInstanceShutdown handoff between setAppInstance and shutdown.
	 */
	protected Object lock = new Object();
	
	/**
	 * When null, doIdle does nothing.
	 */
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time and marks the connection holder with type 1 before any other
	 * setup.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		this.isSessionValid = true;
	}
	
	public void rejectSession()
	{
		this.isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * The back-reference is set before storing, so the stream already points to this session when
	 * any later lookup finds it.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}

	/**
	 * An unknown id returns null and leaves the ordered list untouched.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtspStream = streams.remove(streamId); 
		if (rtspStream != null) 
			streamsOrder.remove(rtspStream);
			
		return rtspStream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * Returns the last stream added (not the one looked up most recently), or null when there are
	 * none; I/O and logging methods use this stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtspStream = null;
		if(streamsOrder.size() > 0)
			rtspStream = streamsOrder.get(streamsOrder.size()-1);
		
		return rtspStream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards to every stream in the map; streams left only in the ordered list are not touched.
	 */
	public void touch()
	{
		for(RTPStream rtspStream : streams.values())
		{
			rtspStream.touch();
		}		
	}
	

	/**
	 * Uses a fresh RTPRequestStatus, which each stream's shutdown then receives.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}

	/**
	 * Order: disarm under lock, disconnect from the application if connected, unregister the
	 * session, shut down each stream, clear both collections, then unhook the write listener.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean disconnectClient = false;
		// Checking and clearing inside one synchronized block means two threads calling shutdown
		// together cannot both pass; the loser returns without doing anything.
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				disconnectClient = true;
			}
		}
		
		if (disconnectClient)
		{
			// The connection counter is told about the disconnect only when the session is marked
			// connected and has an application instance; the connected flag is cleared afterwards
			// either way.
			if (isConnected())
			{
				if (appInstance != null)
				{
					byte[] clientKey = disconnectFromInstance(appInstance);
					
					if (clientKey != null)
						verifyDisconnectKey(clientKey);
				}
				
				setConnected(false);
			}
			
			// Unregistration happens whether or not the session was connected.
			appInstance.removeRTPSession(this);

			for(RTPStream rtspStream : streams.values())
			{
				// Each stream is shut down in its own try, so one stream throwing is logged and
				// the rest are still shut down.
				try
				{
					rtspStream.shutdown(requestStatus);
				}
				catch (Exception close)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(9 + 75, ""), close);
				}
			}
			
			// Both collections are cleared only after the loop, so iteration over the map is not
			// disturbed.
			streams.clear();
			streamsOrder.clear();
			
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
			
		}
	}

	/**
	 * Builds a key by copying ModuleConnect.lc and XOR-ing byte i with byte (i + 11) mod n of a
	 * BigInteger's toByteArray taken from MediaStreamBase.sinfo. For example, with n = 4, byte 0
	 * uses index 3 and byte 1 uses index 0. It then calls the connection counter's disconnect
	 * under the vhost application write lock. The key is returned on both the success and the
	 * exception path.
	 */
	private final byte[] disconnectFromInstance(IApplicationInstance appInstance)
	{
		byte[] clientKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, clientKey, 0, ModuleConnect.lc.length);

		byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(718 / 116, ""))).toByteArray();
		for(int i = 0; i < clientKey.length; ++i)
		{
			clientKey[i] ^= sinfoBytes[(i + 11) % sinfoBytes.length];
		}
		
		IVHost tvhost = appInstance.getVHost();
		// The lock comes from the application instance's own vhost, not from this session's vhost
		// field.
		WMSReadWriteLock readWriteLock = tvhost.getApplicationLock();
		
		// Holding the write lock excludes every other holder of this vhost's application lock,
		// readers included, while the counter changes; the finally block releases it even when
		// disconnect throws.
		readWriteLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(this.getConnectionHolder(), clientKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(JSON.copyValueOf("", 57 - 55), e);
			return clientKey;
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		
		return clientKey;
	}

	/**
	 * Recomputes a second key from ModuleConnect.lc, XOR-ing byte i with byte (i + 11) mod n of
	 * one sinfo value and byte (i + 8) mod m of another, then compares it with clientKey one byte
	 * at a time, stopping at the first mismatch. clientKey must be at least as long as
	 * ModuleConnect.lc, which the key from disconnectFromInstance always is.
	 */
	private final void verifyDisconnectKey(byte[] clientKey)
	{
		byte[] disconnectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, disconnectKey, 0, ModuleConnect.lc.length);
		
		BigInteger sinfoValue1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(41 - -64, ""));
		BigInteger sinfoValue2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(53 * 27, ""));
		byte[] sinfoBytes1 = sinfoValue1.toByteArray();
		byte[] sinfoBytes2 = sinfoValue2.toByteArray();
		for(int i = 0; i < ModuleConnect.lc.length; ++i)
		{
			disconnectKey[i] ^= sinfoBytes1[(i + 11) % sinfoBytes1.length];
			disconnectKey[i] ^= sinfoBytes2[(i + 8) % sinfoBytes2.length];
			if(clientKey[i] != disconnectKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(3 + 107, "") + clientKey[i] + "" +disconnectKey[i]);
				// System.exit(1) ends the whole JVM, not just this session, so no later step of
				// shutdown or any other session runs.
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}


	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	
	/**
	 * The instance registers the session before the field is stored. Passing null clears both
	 * appInstance and the pending-shutdown marker, so a later shutdown does nothing. The idle
	 * frequency is copied only for a non-null instance and otherwise keeps its previous value.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		
		synchronized (lock)
		{
			appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * Uses non-short-circuit |, so both flags are read; the result is the same as with ||.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Only when the last added stream has a non-null getStream(): the current counter is cloned,
	 * the clone and the previous baseline are passed to addDifference on the caller's counter, and
	 * the clone becomes the new baseline. When skipped, the baseline does not move, so the next
	 * call covers the whole gap.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounterRTSP)
	{
		RTPStream rtpStream = getRTSPStream();
		if(rtpStream == null)
			return;
		
		if(rtpStream.getStream() != null)
		{
			IOPerformanceCounter ioPerf = getIOPerformanceCounter().clone();
			
			ioPerformanceCounterRTSP.addDifference(ioPerf, totalIOPerformanceLast);
			
			totalIOPerformanceLast = ioPerf;
		}
	}
	
	/**
	 * Same steps as addIOPerformance but with its own baseline, so calls to one do not change what
	 * the other reports.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounterRTSP)
	{
		RTPStream rtpStream = getRTSPStream();
		if(rtpStream == null)
			return;
		
		if(rtpStream.getStream() != null)
		{
			IOPerformanceCounter ioPerf = getIOPerformanceCounter().clone();
			
			ioPerformanceCounterRTSP.addDifference(ioPerf, totalIOPerformance2Last);
			
			totalIOPerformance2Last = ioPerf;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Fills the global logger values from this session. It needs a numeric session id and a
	 * non-null appInstance, application and vhost, or it throws. A non-empty query string is
	 * appended to the uri for the stream URI values.
	 */
	public void updateLoggingValues()
	{
		int sessionIdNum = Integer.parseInt(getSessionId());
		
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 860 / 166), new Integer(sessionIdNum));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 40 + 7), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 15 + 59), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 37 * 3), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1477 / 227, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 10 - -29), getVHost().getName());
		
		String streamURI = getUri();
		
		String queryStr = getQueryStr();
		if(queryStr != null && queryStr.length() > 0)
			streamURI += "" + queryStr;
		
		String referrer = getReferrer();
		if(referrer == null)
			referrer = "";
		referrer.replace("", JSON.copyValueOf("", 1545 / 225));
		String serverPrefix = "";
		
		// The server prefix from serverIp and serverPort is added only when the lowercased stream
		// URI lacks a certain substring; otherwise the URI values are logged without it.
		if(streamURI != null && streamURI.toLowerCase().indexOf(Base64.endsWith(31 - -49, "")) < 0)
		{
			serverPrefix =  JSON.copyValueOf("", 7 - -60) + serverIp + "" + serverPort;
			if(!streamURI.startsWith(""))
				serverPrefix = "" + serverPrefix;
		}
		
		String streamNameLogging = null;
		RTPStream rtpStream = getRTSPStream();
		
		// Stream name and byte counts come from the last added stream. Without a stream, the
		// stream-name value is removed and both byte counts are logged as 0.
		if(rtpStream != null)
		{
			streamNameLogging = rtpStream.getStreamNameLogging();
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(39 * 39, ""), serverPrefix+streamURI);
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 76 - 5), serverPrefix+uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 48 - 12), serverPrefix+streamURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(846 / 158, ""), serverPrefix+uri);
		
		if(streamNameLogging != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 680 / 131), streamNameLogging);
		else
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 67 - 39));
			
		// The three query values are set together when a query string exists and all removed
		// otherwise, so values from an earlier session do not remain.
		if(queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 45 - -60), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(105 + 118, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -16 - -37), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 52 - 35));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 175 / 41));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 15 * 43));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(56 - 6, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 48 - -56), userAgent);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(7 * 41, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 27 * 7), serverPort);
		
		long bytesOut = 0;
		long bytesIn = 0;
		
		if(rtpStream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(39 * 51, ""), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(52 - 35, ""), new Long(bytesIn));
		// The elapsed time is divided by 1000.0, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(94 + 30, ""), new Double(elapsedTime.getTime()/1000.0));
		
		if(rtpStream != null)
		{
			// Media reader details, including its duration divided by 1000.0 and the stream's last
			// VOD timecode, are logged only when the last stream has a reader; otherwise they are
			// left as they were.
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if(mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 6 - 3), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 49 * 53), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(48 - 35, ""), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 525 / 106), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 4 + 69), new Long(rtpStream.getVODLastTimeTC()));
			}
		}
	}

	/**
	 * Removes a fixed list of global log values by key. The store is global, so values set by
	 * updateLoggingValues stay visible to later log lines until this runs.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(29 + 67, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 27 - 53));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 35 * 61));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -39 - -36));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 404 / 90));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 75 - 1));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 39 * 7));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 60 - 53));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-62 - -11, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -41 - -55));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(497 / 81, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(44 + 50, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 226 / 44));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 427 / 82));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(104 - 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 30 + 78));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 30 - 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(528 / 118, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(19 - -25, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 37 * 29));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(530 / 86, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 63 * 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(29 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(34 - 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -16 - 7));
	}

	
	/**
	 * Add and remove lock the list itself, the same monitor copyActionListeners uses, so a
	 * snapshot never sees a half-done change.
	 */
	public void addActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Returns null instead of an empty list when there are no listeners, which is why every
	 * dispatcher checks for null. Dispatching over a copy lets listeners add or remove listeners
	 * during a callback without disturbing the loop.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> copyListeners = null;
		
		synchronized(actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				copyListeners = new ArrayList<IRTSPActionNotify>();
				copyListeners.addAll(actionListeners);
			}
		}
		
		return copyListeners;
	}
	
	/**
	 * Each listener runs on the calling thread in registration order. An exception from one
	 * listener stops the loop and reaches the caller, so later listeners are not called; all the
	 * on* methods below work the same way.
	 */
	public void onDescribe(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onDescribe(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onAnnounce(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onGetParameter(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onSetParameter(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onOptions(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onOptions(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onPause(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onPause(this, rtspRequest, rtspResponse);
			}
		}
	}
	public void onPlay(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onPlay(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onRecord(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onRecord(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onRedirect(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onSetup(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onSetup(this, rtspRequest, rtspResponse);
			}
		}
	}

	/**
	 * Only notifies listeners; it does not call shutdown or remove any stream itself.
	 */
	public void onTeardown(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		
		if(listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
			{
				listener.onTeardown(this, rtspRequest, rtspResponse);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugLog)
	{
		this.debugRTSPSession = debugLog;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	/**
	 * @param rtspTunnelingSessionId The session id from a tunneled rtsp session
	 */
	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}
	
	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Looks first for a session override for this codec type, then asks rtpContext. For example,
	 * after putAudioPacketizerItem(10, ...), codec 10 returns the session item while codec 11
	 * falls back to the context. The first null check always passes, since the variable was just
	 * set to null.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int codecType)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if(packetizerItem == null)
		{
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(new Integer(codecType)) : null;			
		}

		if(packetizerItem == null)
		{
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance,codecType);
		}
		
		return packetizerItem;
	}

	/**
	 * Same two-step lookup as the audio version, using the video override map.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int codecType)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if(packetizerItem == null)
		{
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(new Integer(codecType)) : null;			
		}

		if(packetizerItem == null)
		{
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance,codecType);
		}
		
		return packetizerItem;
	}
	
	/**
	 * Same lookup keyed by stream type instead of codec type.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int streamType)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if(packetizerItem == null)
		{
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(new Integer(streamType)) : null;			
		}

		if(packetizerItem == null)
		{
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance,streamType);
		}
		
		return packetizerItem;
	}
	
	/**
	 * Creates the map on first use; a second call with the same codec type replaces the earlier
	 * item.
	 */
	public void putAudioPacketizerItem(int codecType, String minPacketizerClass)
	{
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(codecType), new RTPPacketizerItem(8, codecType, minPacketizerClass));
	}
	
	/**
	 * Builds video items the same way as the audio version, with its own first constructor
	 * argument.
	 */
	public void putVideoPacketizerItem(int codecType, String minPacketizerClass)
	{
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(codecType), new RTPPacketizerItem(9, codecType, minPacketizerClass));
	}

	/**
	 * Keyed by stream type; a repeated type replaces the earlier item.
	 */
	public void putStreamPacketizerItem(int streamType, String minPacketizerClass)
	{
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(streamType), new RTPPacketizerItem(0, streamType, minPacketizerClass));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectCode)
	{
		this.redirectSessionCode = redirectCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}
	
	public void setRedirectSessionURL(String redirectURL)
	{
		redirectSessionURL = redirectURL;
	}

	/**
	 * Marks the session for redirect but keeps the current code, 302 by default.
	 */
	public void redirectSession(String redirectURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectURL;
	}
	
	/**
	 * Sets the flag, URL and code together, so this call fully replaces any earlier redirect
	 * settings.
	 */
	public void redirectSession(String redirectURL, int redirectCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectURL;
		this.redirectSessionCode = redirectCode;
	}
	
	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectMessage)
	{
		this.redirectSessionMessage = redirectMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}
	
	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Raises the MINA both-idle count and fires sessionIdle down the filter chain, so filters
	 * react as if the I/O layer had seen the session go idle.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
