package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

/**
 * Handles one RTP or RTCP message received on a port or interleaved in an RTSP connection.
 */
public interface IRTPMessageHandler
{
	/**
	 * offset and length bound the message inside buffer.
	 */
	public void handleMessage(SocketAddress socketAddress, byte[] buffer, int offset, int length);
}
