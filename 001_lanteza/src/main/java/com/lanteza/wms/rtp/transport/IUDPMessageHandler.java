package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Receives the datagrams of a bound UDP address and the opening/closing of its transport session.
 */
public interface IUDPMessageHandler
{
	/**
	 * The session given here is what datagrams from this bound address are written through.
	 */
	public void sessionOpened(IUDPTransportSession transportSession);

	public void sessionClosed(IUDPTransportSession transportSession);

	/**
	 * @param remoteAddress sender of the datagram
	 * @param message the datagram (org.apache.mina.common.ByteBuffer)
	 */
	public void handleMessage(SocketAddress remoteAddress, Object message);
}
