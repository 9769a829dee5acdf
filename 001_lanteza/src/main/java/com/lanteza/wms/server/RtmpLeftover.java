package com.lanteza.wms.server;

/**
 * Bytes of a session that were received but not yet consumed by a complete message: the
 * unconsumed data is buffer[offset] to buffer[offset+len-1].
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	/**
	 * A len of 0 means nothing is left over. The buffer may extend past offset+len.
	 */
	public int len = 0;
}
