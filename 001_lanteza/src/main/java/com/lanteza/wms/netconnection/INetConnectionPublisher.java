package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Writes the media a connection publishes to the other server. totals collects byte and message
 * counts. Returns the number of bytes written.
 */
public interface INetConnectionPublisher
{
	/**
	 * Installed on a connection with INetConnection.setPublishHandler.
	 */
	public int play(INetConnection netConnection, OutputStream out, long[] totals);
}
