/*
 * Ties a MulticastListener to the incoming transport that bound it. It always answers isMulticast
 * with true and reports the open flag.
 */
package com.lanteza.wms.transport.udp;

/**
 * A multicast group joined by a MulticastListener thread of MulticastIncoming.
 */
public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public MulticastListener listener = null;
	/**
	 * Starts true. Because the field is public, code holding the connection can clear it directly
	 * without the lock.
	 */
	public boolean isOpen = true;

	public MulticastIncomingConnection(IUDPTransportIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}

	public boolean isMulticast()
	{
		return true;
	}

	/**
	 * Reads the flag under this object's lock; writes to the public field are not forced through
	 * that lock.
	 */
	public synchronized boolean isOpen()
	{
		return isOpen;
	}

	public IUDPTransportIncoming getParent()
	{
		return parent;
	}
}
