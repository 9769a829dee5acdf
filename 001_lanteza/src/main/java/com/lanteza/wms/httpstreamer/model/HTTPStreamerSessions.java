/*
 * Registry of HTTP streamer sessions for one virtual host, keyed by session id, plus a two-way
 * mapping between HTTP origin ids and session ids that outlives its session for an hour. The three
 * maps are guarded by sessionLock; listeners have their own lock and are called from a copy.
 * checkTimeout shuts down timed-out sessions in two phases: the locked part under sessionLock and
 * the session's own lock, then shutdown and notifications outside both. doWatchdog removes origin
 * mappings whose session has been gone past the timeout and returns their ids to the server's
 * client id generator.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	/**
	 * 3,600,000 ms grace period between an origin session's removal and the release of its mapping
	 * and id.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 60 * 60 * 1000; // 1 hr

	/**
	 * Guards all three maps and is exposed to callers through getLock.
	 */
	private Object sessionLock = new Object();

	// sessionLock
	private Map<String, IHTTPStreamerSession> sessionsById = new HashMap<String, IHTTPStreamerSession>();

	// sessionLock
	private Map<String, HTTPOriginSession> originSessionsByOriginId = new HashMap<String, HTTPOriginSession>();
	/**
	 * Holds the same objects as originSessionsByOriginId, indexed by session id; the two maps are
	 * added to and removed from together.
	 */
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();

	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		/**
		 * -1 until removeHTTPOriginSession records the removal time; entries still at -1 are never
		 * expired.
		 */
		public long lastRemoveTC = -1L;
	}

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vHost = vhost;
	}

	@NoMBean
	public void doWatchdog()
	{
		try
		{
			// Exceptions are logged here so that one failing pass does not propagate to the
			// watchdog caller.
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith(3 * 5, ""), e);
		}
	}

	public Object getLock()
	{
		return sessionLock;
	}

	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> httpOriginSessions = null;

		synchronized (sessionLock)
		{
			if (originSessionsByOriginId.size() > 0)
			{
				// Works from a snapshot so logging and id release run without holding sessionLock.
				httpOriginSessions = new ArrayList<HTTPOriginSession>();
				httpOriginSessions.addAll(originSessionsByOriginId.values());
			}
		}

		if (httpOriginSessions != null)
		{
			long now = System.currentTimeMillis();
			for (HTTPOriginSession httpOriginSession : httpOriginSessions)
			{
				boolean releaseSession = false;

				synchronized (sessionLock)
				{
					// Each entry is re-checked under the lock, since it may have changed after the
					// snapshot was taken.
					if (httpOriginSession.lastRemoveTC < 0)
						continue;

					// A session registered again under the same id keeps its origin mapping.
					if (sessionsById.containsKey(httpOriginSession.sessionId))
						continue;

					// Removed at time 0: a check at 30 minutes keeps the entry, while one at 61
					// minutes drops it.
					if (now - httpOriginSession.lastRemoveTC < HTTPORIGINMAP_TIMEOUT)
						continue;

					originSessionsByOriginId.remove(httpOriginSession.httpOriginId);
					originSessionsBySessionId.remove(httpOriginSession.sessionId);
					releaseSession = true;
				}

				// Reached only for dropped entries, because every skip path above continues.
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.copyValueOf("", 302 / 99) + httpOriginSession.httpOriginId + "" + httpOriginSession.sessionId + Base64.endsWith(1194 / 252, ""));

				if (releaseSession)
					releaseSessionId(httpOriginSession.sessionId);
			}
		}
	}

	/**
	 * Returns the existing session id for a known origin id; otherwise it reserves a new id and
	 * records the pair in both maps.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		String sessionId = null;
		boolean debugLog = false;
		HTTPOriginSession httpOriginSession;

		synchronized (sessionLock)
		{
			httpOriginSession = originSessionsByOriginId.get(httpOriginId);

			if (httpOriginSession == null)
			{
				debugLog = true;

				httpOriginSession = new HTTPOriginSession();
				httpOriginSession.sessionId = getNextSessionId();
				httpOriginSession.httpOriginId = httpOriginId;

				originSessionsByOriginId.put(httpOriginId, httpOriginSession);
				originSessionsBySessionId.put(httpOriginSession.sessionId, httpOriginSession);
			}
			sessionId = httpOriginSession.sessionId;
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.copyValueOf("", 6 + 38) + httpOriginSession.httpOriginId + "" + httpOriginSession.sessionId + Base64.endsWith(-18 - 29, ""));

		return sessionId;
	}

	/**
	 * Records the removal time instead of deleting the mapping, which starts the grace period
	 * checked by checkHTTPOriginTimeout.
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession originSession = null;
		synchronized (sessionLock)
		{
			originSession = originSessionsBySessionId.get(sessionId);
			if (originSession != null)
				originSession.lastRemoveTC = System.currentTimeMillis();
		}

		if (originSession != null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.endsWith(41 * 21, "") + originSession.httpOriginId + "" + originSession.sessionId + JSON.copyValueOf("", -50 - 39));
	}

	public void checkTimeout(long now)
	{
		// Iterates over a snapshot of ids; sessions removed since then are skipped below.
		List<String> sessionIds = getSessionIds();
		for (String sessionId : sessionIds)
		{
			if (sessionId == null)
				continue;

			IHTTPStreamerSession httpStreamerSession = null;

			boolean timeoutSession = false;
			IApplicationInstance appInstance = null;

			synchronized (sessionLock)
			{
				httpStreamerSession = sessionsById.get(sessionId);

				if (httpStreamerSession == null)
					continue;

				// Lock order here is sessionLock, then the session's lock; taking them in the
				// other order elsewhere could deadlock.
				synchronized (httpStreamerSession.getLock())
				{
					if (httpStreamerSession.isTimeout(now))
					{
						timeoutSession = true;
						appInstance = httpStreamerSession.getAppInstance();
						try
						{
							// shutdown() happens outside of the sessionLock, so the locked part of the shutdown is done here
							((HTTPStreamerSessionBase) httpStreamerSession).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.copyValueOf("", 109 - 4), e);
						}
					}
				}
				if (timeoutSession)
					removeSession(sessionId);
			}

			if (timeoutSession)
			{
				try
				{
					// Shutdown and each notification step are wrapped separately, so one failure
					// does not skip the steps after it.
					httpStreamerSession.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.copyValueOf("", 35 * 13), e);
				}

				try
				{
					notifySessionDestroy(httpStreamerSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.copyValueOf("", 223 / 73), e);
				}

				if (appInstance != null)
				{
					try
					{
						appInstance.notifyHTTPSessionDestroy(httpStreamerSession);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.copyValueOf("", 43 * 45), e);
					}

					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(httpStreamerSession);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.copyValueOf("", 105 + 104), e);
					}
					// The session itself is notified as well when it implements the notify
					// interface.
					if (httpStreamerSession instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify) httpStreamerSession).notifyHTTPSessionDestroy(appInstance, httpStreamerSession);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.copyValueOf("", 277 / 66), e);
						}
					}
				}

			}
		}
	}

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}

	/**
	 * "42" tries to reserve 42 and falls back to the next random id if tryToGetId returns 0 or
	 * less; null, non-numeric or non-positive input goes straight to getNextId.
	 */
	public String getNextSessionId(String suggestedIdStr)
	{
		int suggestedId = -1;
		int nextSessionId = -1;

		if (suggestedIdStr != null)
		{
			try
			{
				suggestedId = Integer.parseInt(suggestedIdStr);
			}
			catch (Exception e)
			{
			}
		}

		RandomIdGenerator idGenerator = Server.getInstance().getClientIdGenerator();
		if (suggestedId > 0)
			nextSessionId = idGenerator.tryToGetId(suggestedId);

		if (nextSessionId <= 0)
			nextSessionId = idGenerator.getNextId();

		// Returned as a decimal string, matching the parse in releaseSessionId.
		return nextSessionId + "";
	}

	public void releaseSessionId(String sessionIdStr)
	{
		int sessionId = -1;
		try
		{
			// A string that does not parse leaves -1, so nothing is released.
			sessionId = Integer.parseInt(sessionIdStr);
		}
		catch (Exception e)
		{
		}

		if (sessionId >= 0)
		{
			RandomIdGenerator idGenerator = Server.getInstance().getClientIdGenerator();
			idGenerator.releaseId(sessionId);
		}
	}

	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized (sessionLock)
		{
			sessionIds.addAll(sessionsById.keySet());
		}
		return sessionIds;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		synchronized (sessionLock)
		{
			if (sessionId != null)
				httpStreamerSession = sessionsById.get(sessionId);
		}
		return httpStreamerSession;
	}

	/**
	 * Updates the session's access time with the current clock whenever the session is found.
	 */
	public IHTTPStreamerSession getSession(String sessionId, boolean touch)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		synchronized (sessionLock)
		{
			if (sessionId != null)
				httpStreamerSession = sessionsById.get(sessionId);

			if (httpStreamerSession != null)
				httpStreamerSession.touch(System.currentTimeMillis());

		}
		return httpStreamerSession;
	}

	/**
	 * An origin session keeps its id reserved and only has its removal time recorded. Other ids,
	 * including ones not found in the map, are released at once.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		boolean doReleaseId = true;
		IHTTPStreamerSession httpStreamerSession = null;
		synchronized (sessionLock)
		{
			httpStreamerSession = sessionsById.remove(sessionId);
			if (httpStreamerSession != null && httpStreamerSession.isHTTPOrigin())
			{
				removeHTTPOriginSession(sessionId);
				doReleaseId = false;
			}

		}
		if (doReleaseId)
			releaseSessionId(sessionId);

		return httpStreamerSession;
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized (sessionLock)
		{
			// The vHost is set before insertion; an existing session with the same id is replaced.
			httpStreamerSession.setVHost(vHost);
			sessionsById.put(httpStreamerSession.getSessionId(), httpStreamerSession);
		}
		return httpStreamerSession;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			this.sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			this.sessionListeners.remove(listener);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		List<IHTTPStreamerSessionNotify> listeners = null;
		synchronized (sessionListeners)
		{
			// Listeners are called from a copy, so they can register or unregister during the
			// callback; an exception from one listener stops the rest.
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		for (IHTTPStreamerSessionNotify sessionListener : listeners)
		{
			sessionListener.onHTTPStreamerSessionCreate(httpStreamerSession);
		}
	}

	public void notifySessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		List<IHTTPStreamerSessionNotify> listeners = null;
		synchronized (sessionListeners)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		for (IHTTPStreamerSessionNotify sessionListener : listeners)
		{
			sessionListener.onHTTPStreamerSessionDestroy(httpStreamerSession);
		}
	}
}
