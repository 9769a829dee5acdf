package com.lanteza.wms.netconnection;

/**
 * Hands out the ids of a virtual host's outgoing connections. Callers synchronize on it.
 */
public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int netConnectionId)
	{
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Returns the next id.
	 */
	public int incNetConnectionID()
	{
		// Post-increment returns the current value, so the first id is the one given to the
		// constructor.
		return netConnectionId++;
	}
}
