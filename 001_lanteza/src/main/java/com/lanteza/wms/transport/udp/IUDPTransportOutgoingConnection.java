package com.lanteza.wms.transport.udp;

/**
 * A destination that datagrams are sent to.
 */
public interface IUDPTransportOutgoingConnection
{
	/**
	 * Sends length bytes of buffer, starting at offset.
	 */
	public void sendMessage(byte[] buffer, int offset, int length);

	public boolean isMulticast();

	public boolean isOpen();

	public IUDPTransportOutgoing getParent();
}
