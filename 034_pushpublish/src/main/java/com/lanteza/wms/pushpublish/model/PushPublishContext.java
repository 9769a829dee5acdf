/*
 * Keeps per-virtual-host push-publish state shared between publishers: named profile maps and a
 * running map index, guarded by one lock, and named cross sessions, guarded by another. Cross
 * sessions are added, looked up and removed by name, and doWatchdog periodically drops those that
 * report themselves invalid. getCrossSessionLock exposes the second lock so callers can combine
 * several cross-session steps under it.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext {
	
	public static final Class<PushPublishContext> CLASS = PushPublishContext.class;
	public static final String CLASSNAME = "PushPublishContext";

	private IVHost vhost = null;
	private Map<String,HashMap<String,String>> profileDataMap = new HashMap<String,HashMap<String,String>>();
	private Object profileLock = new Object();
	private int mapIndex = 0;
	private long lastWatchdogTime = -1;
	private Map<String,IPushPublishCrossSession> crossSessions = new HashMap<String,IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();
	
	public PushPublishContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Returns the stored map itself, not a copy, so the lock covers only the lookup.
	 */
	public HashMap<String, String> getProfileData(String preMapName) {
		HashMap<String,String> mapData = null;
		synchronized(profileLock) {
			mapData = profileDataMap.get(preMapName);
		}
		return mapData;
	}

	public void putProfileData(String inPreMapName, HashMap<String, String> mapData)
	{
		synchronized(profileLock) {
			profileDataMap.put(inPreMapName, mapData);
		}
	}

	public int getNextMapIndex()
	{
		int nextIndex;
		synchronized(profileLock) {
			// Pre-increment under the lock gives each caller a distinct value; the first call
			// returns 1.
			nextIndex = ++mapIndex;
		}
		return nextIndex;
	}

	public void putCrossSession(String name, IPushPublishCrossSession session) {
		synchronized(crossSessionLock) {
			crossSessions.put(name, session);
		}
	}
	
	public IPushPublishCrossSession getCrossSession(String name) {
		IPushPublishCrossSession session;
		synchronized(crossSessionLock) {
			session = crossSessions.get(name);
		}
		return session;
	}

	public IPushPublishCrossSession removeCrossSession(String name) {
		IPushPublishCrossSession session;
		synchronized(crossSessionLock) {
			session = crossSessions.remove(name);
		}
		return session;
	}

	
	// At most every 5 seconds, removes cross sessions that are no longer valid
	public void doWatchdog() {
		try {
			long curTime = System.currentTimeMillis(); 
			// The -1 start value makes the first call run the sweep; after that it runs only when
			// more than 5000 ms have passed since the last run.
			if (lastWatchdogTime<0 || (curTime - lastWatchdogTime) > 5000L) {
				lastWatchdogTime = curTime;
				synchronized (crossSessionLock) {
					// Removing through the iterator avoids ConcurrentModificationException while
					// the map is walked under the lock.
					for (Iterator<Map.Entry<String,IPushPublishCrossSession>> iterator = crossSessions.entrySet().iterator(); iterator.hasNext(); ) {
						Map.Entry<String,IPushPublishCrossSession> entry = iterator.next();
						IPushPublishCrossSession crossSession = entry.getValue();
						if (!crossSession.isSessionValid())
							iterator.remove();
					}
				}				
			}
		} catch (Exception e) {
			// Errors are logged and swallowed; the timestamp was already updated, so the next
			// sweep still waits for the full interval.
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-41-22, ""), e);
		}
	}
	
	public Object getCrossSessionLock() {
		return crossSessionLock;
	}
	
}
