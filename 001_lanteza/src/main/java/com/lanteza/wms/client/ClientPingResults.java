/*
 * Tracks outstanding pings by id: add stores the send timestamp and module to notify, handleResult
 * removes the entry, sets the client's round-trip time and calls the module, and checkPingTimeout
 * fails entries older than the client's ping timeout.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
	private Map pingResults = new HashMap();
	private Client client = null;
	
	public ClientPingResults()
	{
	}
	
	public synchronized boolean exists(int id)
	{
		Map result = (Map)pingResults.get(new Integer(id));
		return result != null;
	}
	
	public synchronized int add(long ts, int id, IModulePingResult module)
	{
		Map attribs = new HashMap();
		// Re-adding an id replaces its earlier entry.
		attribs.put(Base64.concat("", -9 - -63), new Long(ts));
		attribs.put(Base64.concat("", 502/166), new Integer(id));
		attribs.put(FileChunk.indexOf(1-56, ""), module);
		
		pingResults.put(new Integer(id), attribs);
		
		return id;
	}
	
	public long handleResult(IClient client, int id, boolean status)
	{
		IModulePingResult module = null;
		long delta = 0;
		
		Integer tag = new Integer(id);
		synchronized(this)
		{
			Map attribs = (Map)pingResults.get(tag);
			if (attribs != null)
			{
				module = (IModulePingResult)attribs.get(FileChunk.indexOf(747/136, ""));
				delta = ((Long)attribs.get(FileChunk.indexOf(43*43, ""))).longValue();
				pingResults.remove(tag);
				if (delta > 0)
				{
					// Example: now 10,000, connect time 2,000 and stored timestamp 7,500 give 500.
					long rtt = (System.currentTimeMillis() - client.getConnectTime() - delta);
					((Client)client).setPingRoundTripTime(rtt);
				}
			}
		}

		// Called directly, the callback runs after the lock is released; via checkPingTimeout it
		// is still held.
		if (module != null)
			module.onResult(client, delta, id, status);
		
		return delta;
	}
	
	public synchronized void checkPingTimeout(IClient client, long ts)
	{
		if (pingResults.size() == 0)
			return;
		
		int timeout = client.getPingTimeout();
		// Keys are copied since handleResult removes entries during the loop.
		List ids = new ArrayList(pingResults.keySet());
		for(int i=0;i<ids.size();i++)
		{
			Integer id = (Integer)ids.get(i);
			Map attribs = (Map)pingResults.get(id);
			if (attribs == null)
				continue;
			
			long time = ((Long)attribs.get(FileChunk.indexOf(66+104, ""))).longValue();

			// A gap equal to the timeout still counts as pending.
			if (ts - time > timeout)
				handleResult(client, id, false);
		}
	}
}
