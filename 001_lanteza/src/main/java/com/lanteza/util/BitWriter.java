package com.lanteza.util;

/**
 * Writes bit fields into a byte array, most significant bit first.
 */
public class BitWriter
{
	private byte[] data = null;
	private int bitPos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Writes the low bits of value.
	 */
	public void putInt(int bits, int value)
	{
		// Each bit is set or cleared, so earlier bits in the same place are overwritten; writing
		// past the end of the array throws.
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int shift = 7 - (bitPos & 7);
			if (((value >>> i) & 1) != 0)
				data[index] |= (byte)(1 << shift);
			else
				data[index] &= (byte)~(1 << shift);
			bitPos++;
		}
	}
}
