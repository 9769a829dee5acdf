package com.lanteza.wms.transport.udp;

/**
 * State shared by the outgoing connections: the transport that opened it, whether it is multicast and
 * whether it is still open.
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isMulticast = false;
	/**
	 * Starts true; isOpen() reads it under this object's lock, while the other getters read their
	 * fields without it.
	 */
	public boolean isOpen = true;

	public abstract void sendMessage(byte[] buffer, int offset, int length);

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public synchronized boolean isOpen()
	{
		return isOpen;
	}

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}
}
