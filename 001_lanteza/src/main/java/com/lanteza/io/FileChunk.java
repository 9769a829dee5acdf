/*
 * Holds one chunk of a file: a start position, a capacity that sizes a lazily created buffer, and
 * caller-set length and offset counters, plus two static string helpers. getBuffer returns null
 * until allocate or setBuffer runs.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;
	
	public FileChunk(long pos, int limit)
	{
		super();
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate()
	{
		// Allocates only once, so a later setLimit does not resize an existing buffer.
		if (buffer == null)
			buffer = new byte[limit];		
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// decodes a string by XOR-ing each char with a rolling, masked key
	public static String indexOf(int key, String encoded)
	{
		char[] chars = encoded.toCharArray();
		int count = chars.length, decoded;
		// Since + binds tighter than <<, this is (4 << 5) - 1 = 127, then XOR 0x20 gives 95.
		int mask = (4 << 4 + 1) - 1 ^ 0x20;
		for(int i = 0; i != count; ++i) 
		{
			int pos = i;
			// key grows by one per char, so equal chars at different positions map differently.
			decoded = (key & mask) ^ chars[pos];
			key++;
			pos = i;
			chars[pos] = (char) decoded;
		}
		return String.valueOf(chars, 0, count).intern();
	}

	/**
	 * Returns text unchanged; key is not read.
	 */
	public static String copyValueOf(int key, String text)
	{
		return text;
	}
}
