package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A response carried as a list of buffers (written one after the other, without joining them)
 * together with its total size.
 */
public class FastMinaMessage
{
	private List<ByteBuffer> buffers = null;
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> buffers, long size)
	{
		// The list is kept as passed, so later changes to it show in getBuffers.
		this.buffers = buffers;
		// Narrowed to int, the type getSize returns.
		this.size = (int)size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}
}
