package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 "synchsafe" integers: 7 bits per byte, the top bit of each byte always clear.
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] buff, int offset, int len)
	{
		int ret = 0;
		for (int i = 0; i < len; i++)
		{
			// Example: bytes 00 00 02 01 give 2*128+1 = 257.
			ret <<= 7;
			ret |= (buff[offset + i] & 0x7f);
		}
		return ret;
	}

	/**
	 * Bits above 7*len are dropped; four bytes hold at most 268435455.
	 */
	public static void intToByteArraySafeSync(int value, byte[] buff, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buff[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
