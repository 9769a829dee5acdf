package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

/**
 * A growing in-memory byte buffer written like a file (a write position that moves), used
 * to build boxes whose sizes are filled in once their content is written.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensureCapacity(int needed)
	{
		// Grows at least twofold, e.g. 16 bytes needing 17 become 32, so small writes seldom copy.
		if (needed > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(needed, buffer.length * 2));
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		// length is a high-water mark, so seeking back and overwriting never shortens it.
		length = Math.max(length, position);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public long getFilePointer()
	{
		return position;
	}

	public void seek(long pos)
	{
		ensureCapacity((int)pos);
		position = (int)pos;
	}

	public long length()
	{
		return length;
	}

	/**
	 * Writes the size of the box that starts at the given position (from there to the
	 * current write position) into its first 4 bytes; the write position stays.
	 */
	public void writeAtomSize(long atomStart)
	{
		int start = (int)atomStart;
		// The size runs from the box start to the write position, e.g. start 8 and position 40
		// give 32. It is written big-endian.
		int size = position - start;
		ensureCapacity(start + 4);
		buffer[start] = (byte)((size >> 24) & 0xFF);
		buffer[start + 1] = (byte)((size >> 16) & 0xFF);
		buffer[start + 2] = (byte)((size >> 8) & 0xFF);
		buffer[start + 3] = (byte)(size & 0xFF);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		// Only the written length is copied, not the spare capacity.
		return Arrays.copyOf(buffer, length);
	}
}
