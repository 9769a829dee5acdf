package com.lanteza.wms.transport.udp;

/**
 * A connection whose datagrams a UDPSender sends from its own thread.
 */
public interface IUDPSender
{
	/**
	 * Called from the UDPSender's thread to send one datagram.
	 */
	public void handleSendMessage(byte[] buffer, int offset, int length);
}
