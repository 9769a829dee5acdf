package com.lanteza.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Integers of each width to and from byte arrays (big endian unless the caller asks for little
 * endian), hex strings, byte strings and the MPEG-2 CRC32.
 */
public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private static final int[] CRC32_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			// Table of the most-significant-bit-first CRC of each byte value, for polynomial
			// 0x04C11DB7.
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
			CRC32_TABLE[i] = crc;
		}
	}

	public static int byteArrayToInt(byte[] buffer)
	{
		// Lengths over 4 keep only the last 4 bytes.
		return byteArrayToInt(buffer, 0, buffer.length, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset)
	{
		return byteArrayToInt(buffer, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int len)
	{
		return byteArrayToInt(buffer, offset, len, false);
	}

	/**
	 * Reads len bytes (at most 4) as an unsigned value, little endian when reverse is true.
	 */
	public static int byteArrayToInt(byte[] buffer, int offset, int len, boolean reverse)
	{
		// Example: bytes 01 02 give 0x0102, or 0x0201 when reverse is true.
		return (int)byteArrayToLong(buffer, offset, len, reverse);
	}

	public static long byteArrayToLong(byte[] buffer)
	{
		return byteArrayToLong(buffer, 0, buffer.length, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset)
	{
		return byteArrayToLong(buffer, offset, 8, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len)
	{
		return byteArrayToLong(buffer, offset, len, false);
	}

	/**
	 * Reads len bytes (at most 8) as an unsigned value, little endian when reverse is true.
	 */
	public static long byteArrayToLong(byte[] buffer, int offset, int len, boolean reverse)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Bytes beyond 8 shift the first ones out.
			int b = buffer[offset + (reverse ? len - 1 - i : i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	public static short byteArrayToShort(byte[] buffer, int offset)
	{
		return (short)byteArrayToLong(buffer, offset, 2, false);
	}

	public static short byteArrayToShort(byte[] buffer, int offset, int len)
	{
		return (short)byteArrayToLong(buffer, offset, len, false);
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Moves the buffer position forward by 2.
		return buffer.getShort() & 0xFFFF;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buffer = new byte[len];
		intToByteArray(value, buffer, 0, len, false);
		return buffer;
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len)
	{
		intToByteArray(value, buffer, offset, len, false);
	}

	/**
	 * Writes the low len bytes of value, little endian when reverse is true.
	 */
	public static void intToByteArray(int value, byte[] buffer, int offset, int len, boolean reverse)
	{
		// The value is masked to unsigned, so lengths over 4 pad with zeros rather than the sign:
		// -1 over 8 bytes gives 00 00 00 00 FF FF FF FF.
		longToByteArray(value & 0xFFFFFFFFL, buffer, offset, len, reverse);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buffer = new byte[len];
		longToByteArray(value, buffer, 0, len, false);
		return buffer;
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int len)
	{
		longToByteArray(value, buffer, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int len, boolean reverse)
	{
		for (int i = 0; i < len; i++)
		{
			// Example: value 0x0102 with len 2 gives 01 02, or 02 01 when reverse is true; bytes
			// above len are dropped.
			byte b = (byte)((value >>> (8 * (len - 1 - i))) & 0xFF);
			buffer[offset + (reverse ? len - 1 - i : i)] = b;
		}
	}

	/**
	 * The bytes as characters 0-255.
	 */
	public static String byteArrayToString(byte[] buffer)
	{
		return byteArrayToString(buffer, 0, buffer.length);
	}

	public static String byteArrayToString(byte[] buffer, int offset, int len)
	{
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append((char)(buffer[offset + i] & 0xFF));
		return sb.toString();
	}

	public static String byteArrayToString(byte[] buffer, int offset, int len, String charset)
	{
		try
		{
			return new String(buffer, offset, len, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown charset falls back to one character per byte.
			return byteArrayToString(buffer, offset, len);
		}
	}

	public static boolean startsWith(byte[] buffer, byte[] prefix)
	{
		if (buffer == null || prefix == null || buffer.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buffer[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buffer)
	{
		return encodeHexString(buffer, 0, buffer.length);
	}

	public static String encodeHexString(byte[] buffer, int offset, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++)
		{
			int b = buffer[offset + i] & 0xFF;
			sb.append(HEX_DIGITS[b >> 4]);
			sb.append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Hex digits (either case) to bytes; an odd count takes the last digit as a whole byte.
	 */
	public static byte[] decodeHexString(String hex)
	{
		int len = hex.length();
		byte[] ret = new byte[(len + 1) / 2];
		for (int i = 0; i < ret.length; i++)
		{
			// Example: "abc" gives ab 0c.
			int hi = Character.digit(hex.charAt(i * 2), 16);
			if (i * 2 + 1 < len)
				ret[i] = (byte)((hi << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
			else
				ret[i] = (byte)hi;
		}
		return ret;
	}

	/**
	 * MPEG-2 CRC32 (polynomial 0x04C11DB7, no reflection, no final xor) of len bytes, started
	 * from crc. The result is byte swapped, as callers write it least significant byte first
	 * and the section needs it most significant byte first.
	 */
	public static int doCRC32(int crc, byte[] buffer, int offset, int len)
	{
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC32_TABLE[((crc >>> 24) ^ buffer[offset + i]) & 0xFF];
		// Chained calls must pass the running value unswapped, since the return value is swapped.
		// MPEG-2 sections start with crc 0xFFFFFFFF.
		return Integer.reverseBytes(crc);
	}
}
