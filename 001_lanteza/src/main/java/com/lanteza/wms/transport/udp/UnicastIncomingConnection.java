/*
 * Keeps what an incoming unicast binding was made with: the transport that bound it, the MINA
 * DatagramAcceptor, an index and the RTPUDPHandler. The bound address is read from the handler,
 * and the connection always reports itself as not multicast.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A unicast address bound on one of the datagram acceptors of UnicastIncoming.
 */
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	/**
	 * Stays -1 unless the constructor is given another index; it is stored as passed.
	 */
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;
	public boolean isOpen = true;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * Returns null when the connection was built without a handler adapter; otherwise returns the
	 * adapter's local address.
	 */
	public InetSocketAddress getAddress()
	{
		return handlerAdapter == null ? null : handlerAdapter.getLocalAddress();
	}

	public boolean isMulticast()
	{
		return false;
	}

	/**
	 * Reads isOpen under this object's lock. The field starts true and is public, so it can also
	 * change without that lock.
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
