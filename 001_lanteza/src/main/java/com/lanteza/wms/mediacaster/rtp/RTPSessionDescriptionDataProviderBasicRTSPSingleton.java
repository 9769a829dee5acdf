/*
 * Keeps a process-wide registry of network sessions grouped by a string key. Both static methods
 * go through the single eagerly created instance and synchronize on its map, so concurrent adds
 * and removes don't corrupt the lists. Each change logs the list's new size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	/**
	 * Adding the same session twice stores it twice. Each list keeps sessions in the order they
	 * were added.
	 */
	public static void addSession(String ip, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> l = instance.sessions.get(ip);
			if(l==null)
			{
				l = new ArrayList<IoSession>();
				instance.sessions.put(ip, l);
			}
			
			l.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.copyValueOf("", 48 - 33)+ip+Base64.endsWith(329 / 61, "")+l.size());
		}
	}

	/**
	 * Removes one occurrence, and blnRemoved is false when the session was not present. Lists stay
	 * in the map even after they become empty.
	 */
	public static void removeSession(String ip, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> l = instance.sessions.get(ip);
			if(l==null)
			{
				l = new ArrayList<IoSession>();
				instance.sessions.put(ip, l);
			}
			
			boolean blnRemoved = l.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.copyValueOf("", 59 * 27)+ip+JSON.copyValueOf("", 10 + 33)+l.size()+""+blnRemoved);
		}
	}

}
