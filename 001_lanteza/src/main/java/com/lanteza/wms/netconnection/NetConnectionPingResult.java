/*
 * Tracks pings awaiting a reply, keeping per ping id a small map with the time given to add, the
 * id and a callback. handleResult removes an entry, fires its callback outside the lock and
 * returns a Long time read from it, or 0 for an unknown id. checkPingTimeout sweeps entries more
 * than 12000 below the value passed in and resolves them through handleResult.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pendingPings = new HashMap();

	public synchronized boolean exists(int pingId)
	{
		Map pingData = (Map)pendingPings.get(pingId);
		return pingData != null;
	}
	
	/**
	 * An existing entry for the same pingId is replaced, and the id is returned unchanged.
	 */
	public synchronized int add(long timeIn, int pingId, INetConnectionPingResult irtr)
	{
		Map pingData = new HashMap();
		pingData.put(JSON.copyValueOf("", -27 + 92), new Long(timeIn));
		pingData.put(JSON.copyValueOf("", 43 * 57), new Integer(pingId));
		pingData.put(JSON.copyValueOf("", 44 - 3), irtr);
		pendingPings.put(pingId, pingData);
		return pingId;
	}

	public long handleResult(INetConnection conn, int pingId, boolean fromTimeout)
	{
		INetConnectionPingResult onPingResult = null;
		long timeIn = 0;
		Integer i = new Integer(pingId);
		synchronized(this)
		{

			Map pingData = (Map)pendingPings.get(i);
	        if (pingData != null) {
	        	onPingResult = (INetConnectionPingResult)pingData.get(JSON.copyValueOf("", -33 - 30));
	        	timeIn = ((Long)pingData.get(JSON.copyValueOf("", 63 * 61))).longValue();
	        	pendingPings.remove(i);
	        }
		}
		
		if (onPingResult != null)
			onPingResult.onResult(conn, timeIn, pingId, fromTimeout);
		
		return timeIn;
	}

	public synchronized void checkPingTimeout(INetConnection conn, long timeout)
	{
		if(pendingPings.size() == 0)
			return;
		
		// Keys are copied because handleResult removes entries during the loop. Since this method
		// is synchronized, callbacks fired from here run with this object's lock held.
		ArrayList<Integer> keys = new ArrayList<Integer>(pendingPings.keySet());
		for(Integer i : keys)
		{
			Map pingData = (Map)pendingPings.get(i);
			if(pingData == null)
				continue;
			
			long timeIn = ((Long)pingData.get(JSON.copyValueOf("", -22 - 3))).longValue();
			// With 20000 passed in, an entry added at 5000 (difference 15000) is resolved and one
			// added at 10000 (difference 10000) stays.
			if ((timeout - timeIn) > 12000)
				handleResult(conn, i, false);
		}
	}

}
