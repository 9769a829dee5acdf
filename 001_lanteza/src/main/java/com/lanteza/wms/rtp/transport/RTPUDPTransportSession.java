package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a plain socket UDP listener: sends through the listener's socket.
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Writes are dropped silently until init has given a listener.
	 */
	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
	{
		if (listener != null)
			listener.write(data, offset, length, remoteAddress);
	}
}
