package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host ports (listening addresses and ports) configured for a virtual host.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
	 */
	public synchronized HostPort get(int index)
	{
		return hostPorts.get(index);
	}

	/**
	 * Each call takes the lock on its own, so a size then get pair can see ports added in between.
	 */
	public synchronized int size()
	{
		return hostPorts.size();
	}
}
