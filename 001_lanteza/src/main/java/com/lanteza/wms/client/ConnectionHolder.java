package com.lanteza.wms.client;

/**
 * Holds the counted state of one connection (a client or a streaming session): whether it has
 * been counted yet, whether it was accepted, and its connection type (index into the per-type
 * counters).
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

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

	/**
	 * Marks the connection as counted. Returns false if it was counted already, so a connection
	 * is only counted once.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the connection. Returns {was counted, was accepted} as they stood before the release.
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[2];
		ret[0] = grabbed;
		ret[1] = accepted;
		grabbed = false;
		accepted = false;
		return ret;
	}
}
