/*
 * Tracks the network sessions of one virtual host, each wrapped in a VHostSessionHolder keyed by
 * the session object. addSession stamps the arrival time. notifySessionOpen later records the
 * protocol and client and registers a protocol-specific idle handler with the vhost's idle
 * workers, and removeSession unregisters that handler. getUnidentifiedSessions picks sessions to
 * disconnect, and the remaining methods total or take the maximum of the MINA write and read
 * backlog over a snapshot of the keys.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.MinaSupport;

public class VHostSessionMap
{
	/**
	 * The vhost whose idle workers receive and release the handlers created here; it is also
	 * copied into each holder.
	 */
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself, so notifySessionOpen and removeSession only find a
	 * holder when given the same instance passed to addSession. Guarded by this object's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessions = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		super();
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// Any object that is not a BaseIoSession fails here with ClassCastException before
		// anything is stored. Adding the same session twice replaces its holder and resets its
		// start time.
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = this.vhost;
		sessionHolder.startTime = System.currentTimeMillis();
		sessions.put(session, sessionHolder);
	}

	/**
	 * Returns null, not an empty list, when no session qualifies, so callers must check.
	 * sessionTimeout is in milliseconds and is compared with the age since addSession.
	 */
	public List<Object> getUnidentifiedSessions(int sessionTimeout)
	{
		List<Object> disconnectList = null;
		List<VHostSessionHolder> holders = new ArrayList<VHostSessionHolder>();

		synchronized (this)
		{
			// The holders are copied under the lock and inspected without it, so the time checks
			// do not block addSession or removeSession.
			holders.addAll(sessions.values());
		}

		long now = System.currentTimeMillis();
		for (VHostSessionHolder holder : holders)
		{
			// sessions without an idle handler are dropped once timed out or once opened with an unhandled protocol
			if (holder.idleNotify == null && (holder.startTime < 0 || now-holder.startTime > sessionTimeout))
			{
				if (disconnectList == null)
					disconnectList = new ArrayList<Object>();
				// With sessionTimeout 5000, a session added 6000 ms ago and never opened is
				// listed; one added 3000 ms ago is not yet listed.
				disconnectList.add(holder.session);
			}
		}

		return disconnectList;
	}

	public synchronized void removeSession(Object session)
	{
		// Unregistering stops the idle workers from polling a session that is gone; a session that
		// was never opened has no handler and is simply dropped.
		VHostSessionHolder sessionHolder = sessions.remove(session);
		if (sessionHolder != null && sessionHolder.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessions.get(session);

		// Once a handler is assigned, later calls for the same session are ignored. If the
		// protocol produced no handler, idleNotify stays null and a later call may still set one.
		if (sessionHolder != null && sessionHolder.idleNotify == null)
		{
			// -1 marks the session as opened. If no handler is assigned below,
			// getUnidentifiedSessions lists the session on its next pass, whatever the timeout.
			sessionHolder.startTime = -1;
			IIdleNotify idleNotify = null;
			// Protocol codes select the handler type; for example 1 or 4 gives an RTMP handler and
			// 34 or 38 an RTSP one. Any code not listed leaves the session without a handler.
			switch(protocol)
			{
			case 1:
			case 4:
				idleNotify = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 17:
				idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 37:
				idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
			case 40:
				idleNotify = new VHostSessionIdleSIP(sessionHolder);
				break;
			default:
				idleNotify = null;
			}
			
			// The three fields are written under the holder's own lock, so code that synchronizes
			// on the holder sees client, protocol and handler together.
			synchronized(sessionHolder)
			{
				sessionHolder.client = (Client)client;
				sessionHolder.protocol = protocol;
				sessionHolder.idleNotify = idleNotify;
			}
		
			// The handler is registered only after the holder carries its client and protocol.
			if (idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}

	public synchronized List<Object> getSessions()
	{
		// Returns a copy, so callers can iterate while sessions are added or removed.
		return new ArrayList<Object>(sessions.keySet());
	}

	/**
	 * Largest pending write size of any single session; 0 when the map is empty or nothing is
	 * queued.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxBytes = 0;
		List<IoSession> sessionsList = null;
		
		synchronized (this)
		{
			// Keys are stored as Object. The raw cast assumes every key is an IoSession, and a key
			// of another type fails with ClassCastException during the loop.
			sessionsList = new ArrayList<IoSession>((java.util.Collection) sessions.keySet());
		}

		if (sessionsList != null)
		{
			for (IoSession session : sessionsList)
			{
				int bytes = session.getScheduledWriteBytes();
				if (bytes > maxBytes)
					maxBytes = bytes;
			}
		}
		
		return maxBytes;
	}

	/**
	 * Client id of the session with the most scheduled write bytes. Only a strictly larger count
	 * replaces the choice, so with counts 10, 40, 40 the first 40-byte session wins. Returns 0
	 * when nothing is queued or when the chosen session has no RtmpSessionInfo attribute.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long maxBytes = 0;
		List<IoSession> sessionsList = null;
		
		synchronized (this)
		{
			sessionsList = new ArrayList<IoSession>((java.util.Collection) sessions.keySet());
		}

		if (sessionsList != null)
		{
			for (IoSession session : sessionsList)
			{
				int bytes = session.getScheduledWriteBytes();
				if (bytes > maxBytes)
				{
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", -31 - 51));
					if (rtmpSessionInfo!=null)
						clientId = rtmpSessionInfo.getClientId();
					else
						clientId = 0;

					maxBytes = bytes;
				}
			}
		}
		
		return clientId;
	}

	/**
	 * Same scan as getScheduledWriteMaxSessionBytes, but over the inbound bytes waiting per
	 * session as reported by MinaSupport.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long maxBytes = 0;
		List<IoSession> sessionsList = null;
		
		synchronized (this)
		{
			sessionsList = new ArrayList<IoSession>((java.util.Collection) sessions.keySet());
		}

		if (sessionsList != null)
		{
			for (IoSession session : sessionsList)
			{
				long bytes = MinaSupport.getMessageBytesWaiting(session);
				if (bytes > maxBytes)
					maxBytes = bytes;
			}
		}
		
		return maxBytes;
	}

	/**
	 * Counts the sessions that have at least one queued write request, not the requests
	 * themselves.
	 */
	public long getScheduledWriteSessions()
	{
		long writeSessions = 0;
		List<IoSession> sessionsList = null;
		
		synchronized (this)
		{
			sessionsList = new ArrayList<IoSession>((java.util.Collection) sessions.keySet());
		}

		if (sessionsList != null)
		{
			for (IoSession session : sessionsList)
			{
				long requests = session.getScheduledWriteRequests();
				if (requests > 0)
					writeSessions++;
			}
		}

		return writeSessions;
	}

	/**
	 * Sum of queued write requests over all sessions.
	 */
	public long getScheduledWriteRequests()
	{
		long writeRequests = 0;
		List<IoSession> sessionsList = null;
		
		synchronized (this)
		{
			sessionsList = new ArrayList<IoSession>((java.util.Collection) sessions.keySet());
		}

		if (sessionsList != null)
		{
			for (IoSession session : sessionsList)
			{
				writeRequests += session.getScheduledWriteRequests();
			}
		}

		return writeRequests;
	}

	/**
	 * Sum of queued write bytes over all sessions.
	 */
	public long getScheduledWriteBytes()
	{
		long writeBytes = 0;
		List<IoSession> sessionsList = null;
		
		synchronized (this)
		{
			sessionsList = new ArrayList<IoSession>((java.util.Collection) sessions.keySet());
		}

		if (sessionsList != null)
		{
			for (IoSession session : sessionsList)
			{
				writeBytes += session.getScheduledWriteBytes();
			}
		}

		return writeBytes;
	}

	/**
	 * Sum of inbound bytes still waiting to be processed over all sessions.
	 */
	public long getWaitingReadBytes()
	{
		long waitingBytes = 0;
		List<IoSession> sessionsList = null;
		
		synchronized (this)
		{
			sessionsList = new ArrayList<IoSession>((java.util.Collection) sessions.keySet());
		}

		if (sessionsList != null)
		{
			for (IoSession session : sessionsList)
			{
				waitingBytes += MinaSupport.getMessageBytesWaiting(session);
			}
		}

		return waitingBytes;
	}
}
