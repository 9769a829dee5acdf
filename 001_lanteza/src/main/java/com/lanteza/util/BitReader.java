package com.lanteza.util;

/**
 * Reads a byte range bit by bit, most significant bit first, with the Exp-Golomb codes of
 * H.264/H.265 headers. Bits past the end read as 0.
 */
public class BitReader implements IBitReader
{
	protected byte[] data = null;
	protected int start = 0;
	protected int limit = 0;
	protected int bitPos = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	/**
	 * Reads data[0] up to data[limit - 1].
	 */
	public BitReader(byte[] data, int limit)
	{
		this(data, 0, limit);
	}

	public BitReader(byte[] data, int offset, int length)
	{
		this.data = data;
		this.start = offset;
		this.limit = offset + length;
		// Positions are absolute in the array, so count subtracts the start.
		this.bitPos = offset * 8;
	}

	public int getBit()
	{
		// Reads past the limit give 0 but still advance, so remaining can go negative.
		if (bitPos >= limit * 8)
		{
			bitPos++;
			return 0;
		}
		int bit = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
		bitPos++;
		return bit;
	}

	public long getLong(int bits)
	{
		long value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getInt(int bits)
	{
		return (int)getLong(bits);
	}

	/**
	 * Reads bits as a two's complement value.
	 */
	public int getIntSigned(int bits)
	{
		if (bits <= 0)
			return 0;
		long value = getLong(bits);
		// Example: the 4 bits 1110 read as 14; minus 16 gives -2.
		if ((value & (1L << (bits - 1))) != 0)
			value -= (1L << bits);
		return (int)value;
	}

	public int peekInt(int bits)
	{
		int pos = bitPos;
		int value = getInt(bits);
		bitPos = pos;
		return value;
	}

	public void skip()
	{
		bitPos++;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	/**
	 * Unsigned Exp-Golomb code ue(v).
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// Stops at 32 zeros or once past the limit, so a run of zero bits cannot loop forever.
		// Example: 00111 has 2 leading zeros, giving 3 + 3 = 6.
		while (getBit() == 0 && leadingZeros < 32 && remaining() >= 0)
			leadingZeros++;
		if (leadingZeros == 0)
			return 0;
		return (int)((1L << leadingZeros) - 1 + getLong(leadingZeros));
	}

	/**
	 * Signed Exp-Golomb code se(v).
	 */
	public int readExpGolombSigned()
	{
		int k = readExpGolomb();
		// Odd codes map to positive values and even codes to negative: 1, 2, 3, 4 give 1, -1, 2,
		// -2.
		if ((k & 1) != 0)
			return (k + 1) / 2;
		return -(k / 2);
	}

	/**
	 * Bits read so far.
	 */
	public int count()
	{
		return bitPos - start * 8;
	}

	public int remaining()
	{
		return limit * 8 - bitPos;
	}
}
