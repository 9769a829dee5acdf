package com.lanteza.wms.rtp.depacketizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The depacketizers configured for an RTP context, by id, in the order they were defined.
 */
public class RTPDePacketizerList
{
	/**
	 * LinkedHashMap keeps definition order; putting an existing id replaces its item but keeps its
	 * place.
	 */
	private Map<String, RTPDePacketizerItem> dePacketizers = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return dePacketizers.containsKey(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		dePacketizers.put(name, item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizers.get(name);
	}

	public synchronized String[] getDePacketizerItemNames()
	{
		// A new array, so callers can walk the names while the list changes.
		return dePacketizers.keySet().toArray(new String[dePacketizers.size()]);
	}
}
