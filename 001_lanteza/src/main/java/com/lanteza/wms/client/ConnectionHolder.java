package com.lanteza.wms.client;

/**
 * Holds the counted state of one connection (a client or a streaming session): whether it has
 * been counted yet, whether it was accepted, and its connection type (index into the per-type
 * counters).
 */
public class ConnectionHolder extends LicenseHolder
{
	/**
	 * Null for sessions without a client, so callers of getClient must check.
	 */
	private IClient client = null;
	/**
	 * Stays 0 until setConnectionType is called; it is used as an index, so it must stay within
	 * the range of the per-type counters.
	 */
	private int connectionType = 0;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	/**
	 * Gets the client this connection belongs to (null for sessions that have no client).
	 */
	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
