/*
 * Holds an array reference with an offset and length in public fields, which the getters and
 * setters also expose. Nothing ties offset and len to the array's size, so readers such as
 * PacketFragmentList.toByteArray depend on callers keeping them in range.
 */
package com.lanteza.util;

/**
 * A slice of a byte array (buffer, offset, length).
 */
public class PacketFragment implements IPacketFragment
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public PacketFragment()
	{
	}

	public PacketFragment(byte[] buffer)
	{
		this.buffer = buffer;
		this.offset = 0;
		// A null array gives an empty slice instead of throwing; a 188-byte array gives offset 0
		// and len 188.
		this.len = buffer == null ? 0 : buffer.length;
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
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
