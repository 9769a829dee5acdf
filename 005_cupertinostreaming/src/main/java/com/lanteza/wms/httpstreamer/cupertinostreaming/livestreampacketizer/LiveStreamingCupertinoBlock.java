package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

/**
 * A slice (buffer, offset, length) of a chunk's transport stream data.
 */
public class LiveStreamingCupertinoBlock implements IPacketFragment
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
