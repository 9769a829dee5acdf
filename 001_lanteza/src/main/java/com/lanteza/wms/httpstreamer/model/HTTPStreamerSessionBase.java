/*
 * Holds the per-client state shared by HTTP streaming sessions: request details, timeout
 * bookkeeping, stream and transcoder links, valid stream domains, redirect settings and values for
 * access logging. Most mutable flags and maps are read and written under the shared lock object.
 * The stream-name-parts map and the domain set are each guarded by synchronizing on the collection
 * itself. A session is filled from a request by extractHTTPRequestInfo, kept alive by touch and
 * checked by isTimeout. It ends through shutdownLocked, which deactivates it and detaches it from
 * its adapter and application, and shutdown, which releases its stream and transcoder resources
 * and writes the final play log line.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Subclasses supply protocol-specific behaviour. This base class keeps the shared fields and the
 * lifecycle steps of shutdown and shutdownLocked.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	
	public static final String DATEFORMAT = "";
	/**
	 * The formatter uses the GMT zone and the US locale. getHTTPDate relies on it for response
	 * date headers, and FastDateFormat instances can be shared between threads.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(27 + 56, ""), SystemUtils.gmtTimeZone, Locale.US);

	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	
	/**
	 * The timeout fields, isActive, validated and isPlayLogged are read and written under lock by
	 * their accessors, so threads see each other's updates.
	 */
	protected boolean timeoutSession = false;
	protected int sessionTimeout = 20000;
	/**
	 * A value of -1 means touch has not been called yet. In that case isTimeout measures from
	 * firstCheck.
	 */
	protected long lastRequest = -1;
	/**
	 * Set to the time of the first isTimeout call and kept after that. A session that never
	 * receives a request still expires one sessionTimeout after it was first checked.
	 */
	protected long firstCheck = -1;
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * These are baselines for addIOPerformance and addIOPerformance2. Each one holds the stream
	 * counter snapshot taken on the previous call of its own method.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>(); 
	
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Guarded by synchronizing on the set itself. Entries are built by getStreamDomainStr when
	 * added through addStreamDomainStrs.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Guarded by lock. Keys are stored in the trimmed form produced by putFileInfo.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	protected boolean redirectSession = false;
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	/**
	 * Starts true so that exactly one call to getAndClearNotifyCreate sees true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
	protected boolean isSecure = false;

	/**
	 * The key joins the virtual host name, the application context string and the given host.
	 * appInstance and its vhost must be non-null.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String host)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + host;
	}

	public void lockRepeaterStreams(List<String> streamNames, String videoProfileIn, String videoProfileOut, String hash)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, videoProfileIn, videoProfileOut, hash);
	}
	
	/**
	 * This is private and only shutdown calls it, so repeater stream locks taken by
	 * lockRepeaterStreams are released when the session ends.
	 */
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Records the time of the latest request. isTimeout then measures idle time from this value
	 * instead of from firstCheck.
	 */
	public void touch(long now)
	{
		synchronized (lock)
		{
			lastRequest = now;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Expiry is only possible when timeoutSession is true, and the gap must strictly exceed
	 * sessionTimeout. For example, with sessionTimeout 20000, lastRequest 1000 and now 21500, the
	 * gap is 20500, so the session has timed out. With now 21000 the gap is exactly 20000, which
	 * is not more than the limit, so it has not. With no request yet, the same test runs against
	 * firstCheck.
	 */
	public boolean isTimeout(long now)
	{
		boolean isTimeout = false;
		synchronized (lock)
		{
			if (firstCheck == -1)
				firstCheck = now;
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((now - lastRequest) > sessionTimeout)
						isTimeout = true;
				}
				else
				{
					if ((now - firstCheck) > sessionTimeout)
						isTimeout = true;
				}
			}
		}
		return isTimeout;
	}

	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		boolean value;
		synchronized (lock)
		{
			value = isActive;
		}
		return value;
	}

	/**
	 * Does nothing unless the current thread is a VHostWorkerThread. Other threads keep whatever
	 * application context they already had.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * The appInstance reference is copied under lock and then used outside it, so the adapter and
	 * application calls do not run while the session lock is held. The session is marked inactive
	 * before the adapter is told, so isActive reports false from this point on.
	 */
	public void shutdownLocked()
	{
		// set to inactive
		// remove from appInstance sessionsMap
		IApplicationInstance appInstance = null;
		synchronized (lock)
		{
			appInstance = this.appInstance;
		}

		if (appInstance != null)
			setThreadContext(appInstance);

		setActive(false);

		// The adapter shutdown runs even when appInstance is null. The adapter then receives a
		// null application.
		try
		{

			// shutdown the connection
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(30 + 4, ""));
		}

		// Removal runs in its own try block, so a failure in the adapter shutdown above does not
		// keep the session registered with the application.
		if (appInstance != null)
		{
			try
			{
				// remove from application instance
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 23 + 10));
			}
		}
	}

	/**
	 * Copies stream and appInstance under lock, then works outside it. Each cleanup step has its
	 * own try block, so a failure in one step is logged and the later steps still run. The order
	 * is: unlock repeater streams, shut down the transcoder, log the end of play, clear the stream
	 * field, close the stream, remove it from the stream map, and finally detach the session from
	 * the stream.
	 */
	public void shutdown()
	{

		IApplicationInstance appInstance = null;
		IMediaStream stream = null;
		MediaStreamMap streamMap = null;
		TranscoderVODSession transcoderVODSession = null;

		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		// The stream map and the transcoder session are only fetched when an application is
		// attached. Without one, both the transcoder shutdown and the map removal below are
		// skipped.
		if (appInstance != null)
		{
			streamMap = appInstance.getStreams();
			transcoderVODSession = getTranscoderVODSession();
			setThreadContext(appInstance);
		}

		// remove stream from locking
		try
		{
			unlockRepeaterStreams();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 23 * 59));
		}

		if (stream != null && transcoderVODSession != null)
		{
			try
			{
				// shutdown trancoder session
				transcoderVODSession.shutdown(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(57 * 33, ""));
			}
		}

		// log the end of play
		try
		{
			if (stream != null)
			{
				// The flag is reset after the end-of-play line is written. A second shutdown call
				// therefore does not log the end of play twice.
				if (isPlayLogged())
				{
					// updateLoggingValues parses the session id as an integer and dereferences
					// appInstance and the vhost. A non-numeric id or a missing application throws
					// here, and the exception is logged by the catch below.
					this.updateLoggingValues();
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.endsWith(50 - -60, ""), "", 200, stream.getName());
					this.clearLoggingValues();
					setPlayLogged(false);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 297 / 61));
		}
		// The field is cleared before close, so other threads calling getStream under lock no
		// longer get a stream that is being torn down.
		synchronized (lock)
		{
			this.stream = null;
		}
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(63 * 55, ""));
			}
		}
		if (stream != null)
		{
			// remove stream from application instance
			if (streamMap != null)
			{
				try
				{
					// The logging values are set around the removal so that any log output
					// produced while removing the stream carries this session's details.
					this.updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					this.clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(29 + 23, ""));
				}
			}

			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean value;
		synchronized (lock)
		{
			value = timeoutSession;
		}
		return value;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int value;
		synchronized (lock)
		{
			value = sessionTimeout;
		}
		return value;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		boolean value;
		synchronized (lock)
		{
			value = validated;
		}
		return value;
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * This is an atomic test-and-set under lock that returns the previous value. The first caller
	 * gets false and marks the play as logged, and every later caller gets true until
	 * setPlayLogged(false). Callers can use it to write the start-of-play line only once.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean value;
		synchronized (lock)
		{
			value = isPlayLogged;
			if (!isPlayLogged)
				isPlayLogged = true;
		}
		return value;
	}
	
	public boolean isPlayLogged()
	{
		boolean value;
		synchronized (lock)
		{
			value = isPlayLogged;
		}
		return value;
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Clones the stream's media counter and passes both the clone and the previous baseline to
	 * addDifference. The clone then becomes the new baseline, so each call covers only the
	 * activity since the previous call of this method. Does nothing while no stream is attached.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		// add any counts
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformanceCurrent = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(totalIOPerformanceCurrent, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformanceCurrent;
		}
	}
	
	/**
	 * Same as addIOPerformance, but with its own baseline. The two methods can feed different
	 * counters without one consuming the other's interval.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance2)
	{
		// add any counts
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance2Current = stream.getMediaIOPerformance().clone();
			ioPerformance2.addDifference(totalIOPerformance2Current, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance2Current;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes this session's details as global log values for the next log calls, and
	 * clearLoggingValues removes them afterwards. Preconditions: the session id must parse as an
	 * int, and appInstance, its application and the vhost must be non-null. Otherwise this throws
	 * part way through, leaving some values set.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 21 - 18), new Integer(Integer.parseInt(this.getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 34 - 58), this.getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(28 + 28, ""), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 59 * 45), this.appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(13 * 55, ""), this.appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-4 - 5, ""), this.getVHost().getName());

		String streamNameEsc = this.getUri();
		String queryStr = this.getQueryStr();
		// The query string is appended to the URI only when it is non-empty. An empty query leaves
		// the URI unchanged.
		if (queryStr != null && queryStr.length() > 0)
			streamNameEsc += "" + queryStr;
		String streamHref = this.getReferrer();
		if (streamHref == null)
			streamHref = "";
		streamHref.replace("", Base64.endsWith(105 + 4, ""));

		// The URL prefix is built from serverIp and serverPort, which extractHTTPRequestInfo takes
		// from the request header. A null serverIp is concatenated as the text null.
		String playerURL = JSON.copyValueOf("", 638 / 189) + serverIp + "" + serverPort + "";

		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 40 - 50), playerURL + streamNameEsc);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(47 * 29, ""), playerURL + this.getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(72 + 32, ""), playerURL + streamNameEsc);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-39 - 7, ""), playerURL + this.getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 29 * 15), streamName);
		// When the query is null, the query keys are removed instead of being set. Values left by
		// an earlier call are then not reported for this session.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 63 - -20), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 24 - -6), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(348 / 62, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 78 + 8));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(39 * 17, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 86 + 19));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(39 * 63, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 309 / 73), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1029 / 204, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 774 / 114), serverPort);

		// The lookup uses streamName exactly as stored in the session. File details are only
		// published when putFileInfo stored an entry under that same key.
		HTTPStreamerFileInfo fileInfo = this.getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(21 * 9, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 13 + 55), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(73 + 43, ""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(955 / 143, ""), new Double(fileInfo.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 801 / 153), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 98 - 77), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// The elapsed time is divided by 1000.0 to give a fractional value. For example, 2500
		// becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(42 + 20, ""), new Double(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 1576 / 238), new Long(streamPosition));
	}

	/**
	 * Removes the global log values that updateLoggingValues sets. shutdown calls it right after
	 * each update so these values do not leak into unrelated log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(319 / 86, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 512 / 129));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(42 + 111, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 109 + 14));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(42 + 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-47 - 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -14 - -51));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(11 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(81 + 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 63 * 11));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 27 * 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(11 + 111, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -16 - -57));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(125 - 33, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-40 - 24, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 86 + 78));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 29 * 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(203 / 32, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(261 / 81, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 47 * 17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(77 + 13, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(35 * 7, ""));

		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 79 + 85));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 101 + 98));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 517 / 101));

	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverAddress)
	{
		this.serverIp = serverAddress;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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
		return this.referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String query)
	{
		this.queryStr = query;
	}

	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return this.acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return this.cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills the session from request headers. The referrer falls back to a second header when the
	 * first is absent. The host header is split into server name and port, the stream-name header
	 * is split into URI and query string, and the secure flag, user agent, cookie and remote
	 * address are copied over. All request headers are merged into httpHeaders, overwriting keys
	 * that are already present.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		String referrer = httpRequest.getHeader(JSON.copyValueOf("", 697 / 205));
		if (referrer == null)
		{
			referrer = httpRequest.getHeader(JSON.copyValueOf("", 116 + 110));
		}
		setReferrer(referrer);

		String serverName = httpRequest.getHeader(Base64.endsWith(52 + 97, ""));
		// The request's own port is the default. It is replaced only when the part after the
		// separator parses as an int. On a parse failure the default port is kept, but the name is
		// still cut at the separator.
		int serverPort = httpRequest.getServerPort();
		if (serverName != null)
		{
			int pnum = serverName.indexOf("");
			if (pnum >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(serverName.substring(pnum + 1));
				}
				catch (Exception e)
				{
				}
				serverName = serverName.substring(0, pnum);
			}
		}
		setServerIp(serverName);
		setServerPort(serverPort);

		// split the stream name header into stream name and query string
		String streamName = httpRequest.getHeader(JSON.copyValueOf("", 2 - 61));

		if (streamName != null)
		{
			// The header is URL-decoded before it is split, so an encoded separator in the raw
			// header is split on as well.
			streamName = HTTPStreamerUtils.urlDecode(streamName);
		}

		String queryStr = null;
		if (streamName != null)
		{
			int p = streamName.indexOf("");
			// The split happens only when the separator is found after the first character. A
			// separator at index 0 leaves the whole string as the URI with no query.
			if (p > 0)
			{
				queryStr = streamName.substring(p + 1);
				streamName = streamName.substring(0, p);
			}
		}
		setUri(streamName);
		setQueryStr(queryStr);

		setSecure(httpRequest.isSecure());

		setUserAgent(httpRequest.getHeader(Base64.endsWith(1378 / 230, "")));
		setCookieStr(httpRequest.getHeader(JSON.copyValueOf("", 59 * 63)));
		setIpAddress(httpRequest.getRemoteAddr());
		httpHeaders.putAll(httpRequest.getHeaderMap());
	}

	/**
	 * The user headers are copied onto the response under lock, so a concurrent setUserHTTPHeader
	 * cannot change the map during iteration.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		synchronized (lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> keys = userHTTPHeaders.keySet().iterator();
				while(keys.hasNext())
				{
					String headerKey = keys.next();
					httpResponse.setHeader(headerKey, userHTTPHeaders.get(headerKey));
				}
			}
		}
	}

	public void setUserHTTPHeader(String headerKey, String headerValue)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(headerKey, headerValue);
		}
	}

	/**
	 * Returns a copy made under lock. Changing the returned map does not affect the session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> userHTTPHeadersRet = new HashMap<String, String>();
		synchronized (lock)
		{
			userHTTPHeadersRet.putAll(userHTTPHeaders);
		}
		return userHTTPHeadersRet;
	}
	
	/**
	 * Returns a copy, so callers cannot change the session's stored request headers.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> retMap = new HashMap<String, String>(); 
		retMap.putAll(httpHeaders);
		return retMap;
	}
	
	public String getHTTPHeader(String headerName)
	{
		return httpHeaders.get(headerName);
	}
	
	/**
	 * The name is lowercased before the lookup, unlike getHTTPHeader, which uses it as given. A
	 * missing header or a non-numeric value returns 0, so 0 cannot be told apart from an absent
	 * header.
	 */
	public int getHTTPIntHeader(String headerName)
	{
		try
		{
			String value = httpHeaders.get(headerName.toLowerCase());
			if(value==null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{}
		return 0;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> retSet = new HashSet<String>();
		retSet.addAll(httpHeaders.keySet());
		return retSet;
	}
	
	public HTTPStreamerStreamNameParts getStreamNameParts(String uniqueKey)
	{
		synchronized (streamNamePartMap)
		{
			HTTPStreamerStreamNameParts streamNameParts = streamNamePartMap.get(uniqueKey);
			return streamNameParts;
		}
	}

	public boolean containsStreamNameParts(String uniqueKey)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(uniqueKey);
		}
	}

	public void putStreamNameParts(String uniqueKey, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(uniqueKey, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		HTTPStreamerFileInfo fileInfo = null;
		synchronized (lock)
		{
			fileInfo = fileInfoMap.get(streamName);
		}
		return fileInfo;
	}

	/**
	 * Only the part after the first separator is kept as the key. Any prefix up to and including
	 * the separator is dropped before storing.
	 */
	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		int pos = streamName.indexOf("");
		if (pos >= 0)
			streamName = streamName.substring(pos + 1);
		synchronized (lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}

	public boolean isFileInfo(String streamName)
	{
		boolean isFileInfo = false;
		synchronized (lock)
		{
			isFileInfo = fileInfoMap.containsKey(streamName);
		}
		return isFileInfo;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		boolean isValid = true;
		synchronized (streamDomainStrSet)
		{
			isValid = streamDomainStrSet.contains(streamDomainStr);
		}
		return isValid;
	}

	/**
	 * The set is copied under its own lock and joined outside it. A separator goes between entries
	 * but not before the first one. An empty set gives an empty string, and the order follows
	 * HashSet iteration, which is not defined.
	 */
	public String validStreamDomainToString()
	{
		List<String> validStreamDomainList = new ArrayList<String>();

		synchronized (streamDomainStrSet)
		{
			validStreamDomainList.addAll(streamDomainStrSet);
		}

		String validDomains = "";
		for (String streamDomainStr : validStreamDomainList)
		{
			if (validDomains.length() > 0)
				validDomains += "";
			validDomains += streamDomainStr;
		}

		return validDomains;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		boolean value;
		synchronized (streamDomainStrSet)
		{
			value = streamDomainStrSet.contains(streamDomainStr);
		}
		return value;
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		return streamDomainStrList;
	}

	/**
	 * Each key is turned into a full domain string with the session's appInstance, so
	 * setAppInstance must be called first. The whole batch is added under one lock, so readers
	 * never see only part of it.
	 */
	public void addStreamDomainStrs(List<String> streamDomainKeys)
	{
		synchronized (streamDomainStrSet)
		{
			String streamDomainStr;
			for (String streamDomainKey : streamDomainKeys)
			{
				streamDomainStr = getStreamDomainStr(appInstance, streamDomainKey);
				this.streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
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

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}
	
	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo) { this.dvrSessionInfo = dvrSessionInfo; }

	public DvrSessionInfo getDvrSessionInfo() {
			return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}
	
	public void setRedirectSession(boolean value)
	{
		redirectSession = value;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}
	
	public void setRedirectSessionCode(int code)
	{
		redirectSessionCode = code;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}
	
	public void setRedirectSessionURL(String url)
	{
		redirectSessionURL = url;
	}
	
	/**
	 * Only the URL is changed. The code set by setRedirectSessionCode or redirectSession(url,
	 * code) is kept, and it defaults to 302.
	 */
	public void redirectSession(String redirectURL)
	{
		redirectSession = true;
		redirectSessionURL = redirectURL;
	}
	
	public void redirectSession(String redirectURL, int redirectCode)
	{
		redirectSession = true;
		redirectSessionURL = redirectURL;
		redirectSessionCode = redirectCode;
	}
	
	/**
	 * Formats the current time with the shared GMT formatter and appends a fixed suffix.
	 * doSessionRedirect uses the result as the date header value.
	 */
	public String getHTTPDate()
	{
		String httpDate = null;
		httpDate = fastDateFormat.format(new Date())+JSON.copyValueOf("", -1 - -51);
		return httpDate;
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}
	
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Uses the URL, content type and code stored on the session. The body always comes from
	 * redirectSessionBody.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse)
	{
		doSessionRedirect(httpResponse, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}
	
	/**
	 * The headers are set before the response code and the body is written last. A null URL or
	 * content type skips that header. Any exception, including a failure while writing the body,
	 * is logged and not passed on to the caller.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse, String redirectURL, String contentType, int code)
	{
		try
		{
			if (redirectURL != null)
				httpResponse.setHeader(Base64.endsWith(343 / 57, ""), redirectURL);
			if (contentType != null)
				httpResponse.setHeader(JSON.copyValueOf("", 1524 / 244), contentType);
			addUserHTTPHeaders(httpResponse);
			httpResponse.setHeader(JSON.copyValueOf("", 234 / 44),getHTTPDate());
			httpResponse.setResponseCode(code);
			if (redirectSessionBody != null)
				httpResponse.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(74 + 43, ""),e);
		}
	}
	
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}
	
	public void setHTTPOrigin(boolean isOrigin)
	{
		this.isHTTPOrigin = isOrigin;
	}
	
	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}
	
	/**
	 * Returns true only on the first call and false on every later one, even when called from
	 * several threads at once.
	 */
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}
	
	public void setTranscoderVODSession(TranscoderVODSession vodSession)
	{
		transcoderVODSession = vodSession;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}
	
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex vodTranscodeIndex)
	{
		transcoderVODIndex = vodTranscodeIndex;
	}
	
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	/**
	 * This is an unchecked cast through a wildcard map, and the same map is returned, not a copy.
	 * Callers must choose a T that matches the stored values, or a ClassCastException occurs when
	 * a value is read.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IHTTPStreamerTranscoderVODDestinationIndex> Map<String, T> getTranscoderVODIndexDestinationsMap() {
		return (Map<String, T>)(Map<String, ?>)transcoderVODIndexDestinationsMap;
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String destinationKey)
	{
	}
	
	/**
	 * Returns null when no transcoder session is attached. The map is read under the transcoder
	 * session's lock, so writers to transcoderVODIndexDestinationsMap must hold that same lock.
	 */
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationKey)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return null;

		IHTTPStreamerTranscoderVODDestinationIndex manager = null;
		synchronized(transcoderVODSession.getLock())
		{
			manager = transcoderVODIndexDestinationsMap.get(destinationKey);
		}
		return manager;
	}
	
	/**
	 * With no application context the limit passed on is 0. What 0 means is decided by
	 * addHTTPSession.
	 */
	public void addHTTPSessionToTCPSession(RtmpSessionInfo tcpSession, IHTTPStreamerApplicationContext appContext)
	{
		int maxHTTPSesions = 0;
		if (appContext != null)
			maxHTTPSesions = appContext.getMaxHTTPSessionsPerTCPSession();
		tcpSession.addHTTPSession(this, maxHTTPSesions);
	}

	@Override
	public boolean isSecure()
	{
		return this.isSecure;
	}

	public void setSecure(boolean isSecure)
	{
		this.isSecure = isSecure;
	}
}
