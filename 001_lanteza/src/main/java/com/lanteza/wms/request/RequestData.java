/*
 * Carries one socket read as a fixed record: the constructor stores the buffer, src and size, and
 * the getters hand them back unchanged.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Data read from a client's socket, queued for the client's worker.
 */
public class RequestData
{
	private ByteBuffer byteBuffer = null;
	private int src = 0;
	private int size = 0;
	private List writeListeners = null;

	/**
	 * Stores each argument as given, with no null or range checks.
	 */
	public RequestData(ByteBuffer byteBuffer, int src, int size, List writeListeners)
	{
		this.byteBuffer = byteBuffer;
		this.src = src;
		this.size = size;
		this.writeListeners = writeListeners;
	}

	public ByteBuffer getByteBuffer()
	{
		return byteBuffer;
	}

	public int getSrc()
	{
		return src;
	}

	public int getSize()
	{
		return size;
	}
}
