/*
 * Reads big-endian bit fields from a byte range, taking up to eight bits per step from the current
 * byte rather than one bit at a time.
 */
package com.lanteza.util;

/**
 * A bit reader for short fields (up to 32 bits) that takes whole bytes at a time.
 */
public class BitReaderFast implements IBitReader
{
	private byte[] data = null;
	private int limit = 0;
	private int bitPos = 0;

	public BitReaderFast(byte[] data, int offset, int length)
	{
		this.data = data;
		// limit and bitPos count bits from the start of data, so offset 2 and length 3 give bits
		// 16 to 40.
		this.limit = (offset + length) * 8;
		this.bitPos = offset * 8;
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		bitPos += bits;
		return value;
	}

	public int peekInt(int bits)
	{
		long value = 0;
		int pos = bitPos;
		int left = bits;
		while (left > 0)
		{
			int bitInByte = pos & 7;
			int take = Math.min(8 - bitInByte, left);
			int b = pos < limit ? data[pos >> 3] & 0xFF : 0;
			// The shift brings the wanted bits to the bottom and the mask keeps take of them; at
			// bit 5 with take 3 the shift is 0.
			int part = (b >> (8 - bitInByte - take)) & ((1 << take) - 1);
			value = (value << take) | part;
			pos += take;
			left -= take;
		}
		return (int)value;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		return limit - bitPos;
	}
}
