/*
 * Keeps the RTP sessions of one virtual host keyed by session id, along with listeners for session
 * creation and destruction. Ids come from the server's shared client id generator and go back to
 * it when a session is removed. The session map and the listener list are each locked on
 * themselves. The two-argument notify methods call this registry's listeners, then the application
 * instance, then its module functions, logging and swallowing each failure so one stage cannot
 * stop the next.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions {
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * The id is the generator's next integer written as a decimal string, which is the form
	 * releaseSessionId parses back.
	 */
	public String getNextSessionId() {
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}
	
	/**
	 * Returns a copy, so a caller can iterate it while sessions are being added or removed.
	 */
	public List<String> getSessionIds()
	{
		List<String> result = new ArrayList<String>();
		synchronized (sessions)
		{
			result.addAll(sessions.keySet());
		}
		return result;
	}
	
	public void releaseSessionId(String sessionId) {
		// The value stays -1 when the id does not parse as an integer (for example "abc" or null),
		// so nothing is released; "12" releases 12.
		int cid =-1;
		try {
			cid =Integer.parseInt(sessionId);
		} catch(Exception e){}
		
		if (cid >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(cid);
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions) {
			session = sessions.get(sessionId);
		}
		
		return session;
	}

	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions) {
			session = sessions.remove(sessionId);
		}
		
		// The id is released even when no session was mapped to it.
		releaseSessionId(sessionId);
		return session;
	}
	
	public RTPSession removeSession(RTPSession session)
	{
		RTPSession rsession = null;
		synchronized(sessions) {
			rsession = sessions.remove(session.getSessionId());
		}
		
		releaseSessionId(session.getSessionId());
		return rsession;
	}

	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions) {
			// A session whose id is already present replaces the earlier entry.
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		
		return session;
	}
	
	public IVHost getVHost(){
		return vHost;
	}
	
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners) {
			sessionListeners.add(listener);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners) {
			sessionListeners.remove(listener);
		}
	}
	
	public void notifySessionCreate(IApplicationInstance appi, RTPSession session) {
		
		try {
			notifySessionCreate(session);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.endsWith(78 + 58, ""), e);
		}
		try {
			appi.notifyRTPSessionCreate(session);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.copyValueOf("", 43 * 39), e);
		}
		try {
			appi.getModFunctions().onRTPSessionCreate(session);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.copyValueOf("", -59 - 40), e);
		}
	}

	public void notifySessionDestroy(IApplicationInstance appi, RTPSession session) {
		
		try {
			notifySessionDestroy(session);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.copyValueOf("", 44 + 64), e);
		}
		try {
			appi.notifyRTPSessionDestroy(session);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.copyValueOf("", 33 * 47), e);
		}
		try {
			appi.getModFunctions().onRTPSessionDestroy(session);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.endsWith(68 - 46, ""), e);
		}
	}
	
	public void notifySessionCreate(RTPSession session)
	{
		List<IRTPSessionNotify> tmp_sessionListeners = null;
		synchronized(sessionListeners) {
			// Listeners are copied under the lock and called after it is released, so a callback
			// may add or remove listeners without a ConcurrentModificationException. An exception
			// from any listener ends the loop and reaches the caller.
			tmp_sessionListeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		
		for (IRTPSessionNotify sessionListener : tmp_sessionListeners)
			sessionListener.onRTPSessionCreate(session);
	}

	public void notifySessionDestroy(RTPSession session)
	{
		List<IRTPSessionNotify> tmp_sessionListeners = null;
		synchronized(sessionListeners) {
			tmp_sessionListeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		
		for (IRTPSessionNotify sessionListener : tmp_sessionListeners)
			sessionListener.onRTPSessionDestroy(session);
	}
}
