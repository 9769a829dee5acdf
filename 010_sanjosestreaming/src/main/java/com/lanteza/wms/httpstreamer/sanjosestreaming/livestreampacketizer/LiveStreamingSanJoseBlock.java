/*
 * Wraps a byte array with an offset and length marking the fragment's slice of it; each of the
 * three values can be read or replaced on its own, with no cross-checks.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

public class LiveStreamingSanJoseBlock implements IPacketFragment
{
	byte block[] = null;
	int offset = 0;
	int len = 0;
	
	/**
	 * Keeps the caller's array itself rather than a copy, so later writes to that array show
	 * through getBuffer.
	 */
	public LiveStreamingSanJoseBlock(byte[] block,int offset,int len)
	{
		this.block =block;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return block;
	}

	public void setBuffer(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
	
}
