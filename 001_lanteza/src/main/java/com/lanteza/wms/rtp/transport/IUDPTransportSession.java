package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Sends datagrams from a bound UDP address.
 */
public interface IUDPTransportSession
{
	/**
	 * Sends data[offset] to data[offset+length-1] to remoteAddress.
	 */
	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress);
}
