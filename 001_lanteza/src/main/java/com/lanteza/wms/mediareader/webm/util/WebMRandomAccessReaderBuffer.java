/*
 * Presents the bytes from start up to end of a byte array as a random access stream.
 * getFilePointer, seek and length count from start, while reads and skips move an index into the
 * whole array and stop at end.
 */
package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads WebM (EBML) data from a byte array between a start and an end position.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.start = start;
		this.end = Math.min(end, buffer.length);
		this.position = start;
	}

	public long getFilePointer()
	{
		return position - start;
	}

	public void seek(long pos)
	{
		position = (int)(start + pos);
	}

	public long length()
	{
		return end - start;
	}

	public boolean isEOF()
	{
		return position >= end;
	}

	public int read()
	{
		if (position >= end)
			return -1;
		// The byte is masked to 0 to 255, so -1 can only mean the end of the window.
		return buffer[position++] & 0xFF;
	}

	public int read(byte[] data, int offset, int len)
	{
		int count = Math.min(len, end - position);
		if (count <= 0)
			return -1;
		System.arraycopy(buffer, position, data, offset, count);
		position += count;
		return count;
	}

	public void skip(long len)
	{
		// A skip past end stops at end, which leaves isEOF true rather than moving the position
		// beyond the data.
		position = (int)Math.min(end, position + len);
	}
}
