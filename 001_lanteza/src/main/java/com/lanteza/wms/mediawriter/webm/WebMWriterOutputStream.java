package com.lanteza.wms.mediawriter.webm;

/**
 * Growable byte buffer the WebM (EBML) writer writes into. Bytes can be written at any position
 * up to the current end, so sizes can be filled in after the content.
 */
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// Never below 16 bytes, because ensure grows by doubling and a zero length buffer would
		// never grow.
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensure(int size)
	{
		if (size <= buffer.length)
			return;
		// Doubles until the request fits. From 16 bytes, a request for 40 gives 32 and then 64.
		int newSize = buffer.length * 2;
		while (newSize < size)
			newSize *= 2;
		byte[] newBuffer = new byte[newSize];
		// Only the first length bytes are content, so only those are carried over.
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * Moves the write position; moving past the end extends the content with zero bytes.
	 */
	public void setPosition(int position)
	{
		// The new bytes of a fresh array are zero, so a gap made by moving past the end reads as
		// zeros.
		ensure(position);
		this.position = position;
		if (position > length)
			length = position;
	}

	public int getLength()
	{
		return length;
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		// Writing after moving the position back overwrites bytes in place. length grows only when
		// the write passes the old end.
		if (position > length)
			length = position;
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	/**
	 * The bytes written so far: a copy when copy is set, else the internal buffer when it holds
	 * exactly the content (a copy otherwise).
	 */
	public byte[] getBuffer(boolean copy)
	{
		if (!copy && length == buffer.length)
			return buffer;
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
