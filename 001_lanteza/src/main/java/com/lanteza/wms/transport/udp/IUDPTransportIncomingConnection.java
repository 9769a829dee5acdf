package com.lanteza.wms.transport.udp;

/**
 * An address bound for incoming datagrams.
 */
public interface IUDPTransportIncomingConnection
{
	public boolean isMulticast();

	public boolean isOpen();

	/**
	 * The transport that bound this address; unbind goes through it.
	 */
	public IUDPTransportIncoming getParent();
}
