package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * AMF3 primitives: U29 variable length integers, UTF-8 strings and dates.
 */
public class AMF3Utils
{
	/**
	 * Reads a U29: up to three bytes of 7 bits with the high bit set to continue, then a fourth
	 * byte of 8 bits. The 29-bit value is sign extended.
	 */
	public static int deserializeInt(ByteBuffer data)
	{
		int value = 0;
		int b = data.get() & 0xFF;
		int count = 0;
		// Example: bytes 0x81 0x00 give (1 << 7) | 0 = 128.
		while ((b & 0x80) != 0 && count < 3)
		{
			value = (value << 7) | (b & 0x7F);
			b = data.get() & 0xFF;
			count++;
		}
		// After three continuation bytes the fourth holds all 8 bits: 7 + 7 + 7 + 8 = 29 bits.
		if (count < 3)
			value = (value << 7) | b;
		else
			value = (value << 8) | b;
		// sign extend the 29-bit value
		if ((value & 0x10000000) != 0)
			value |= 0xE0000000;
		return value;
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Masking to 29 bits lets negatives round-trip: -1 is written as FF FF FF FF and reads
		// back as -1 through the sign extension.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
		{
			out.writeByte(value);
		}
		else if (value < 0x4000)
		{
			out.writeByte(((value >> 7) & 0x7F) | 0x80);
			out.writeByte(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.writeByte(((value >> 14) & 0x7F) | 0x80);
			out.writeByte(((value >> 7) & 0x7F) | 0x80);
			out.writeByte(value & 0x7F);
		}
		else
		{
			// The 4-byte form gives the last byte 8 bits, hence the shifts 22/15/8 rather than
			// 21/14/7.
			out.writeByte(((value >> 22) & 0x7F) | 0x80);
			out.writeByte(((value >> 15) & 0x7F) | 0x80);
			out.writeByte(((value >> 8) & 0x7F) | 0x80);
			out.writeByte(value & 0xFF);
		}
	}

	/**
	 * Reads an AMF3 string: a reference into the context's string table, or an inline string that
	 * is added to the table unless empty.
	 */
	public static String deserializeString(ByteBuffer data, AMFDataContextDeserialize ctxt)
	{
		int ref = deserializeInt(data);
		// Low bit 0 means a reference; the table index is the remaining bits.
		if ((ref & 1) == 0)
		{
			String str = ctxt.getString(ref >> 1);
			// An unknown reference index reads as "" rather than null.
			return str == null ? "" : str;
		}
		int len = ref >> 1;
		// An empty string is never added to the table, so references only count non-empty strings.
		if (len == 0)
			return "";
		String str = deserializeString(data, len);
		ctxt.addString(str);
		return str;
	}

	public static String deserializeString(ByteBuffer data, int len)
	{
		byte[] bytes = new byte[len];
		data.get(bytes);
		return toUTF8String(bytes);
	}

	static String toUTF8String(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Writes an inline AMF3 string (U29 length flag then UTF-8 bytes).
	 */
	public static void serializeString(DataOutputStream out, String str) throws IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		// Example: "abc" gives (3 << 1) | 1 = 7, one byte 0x07, then the three bytes.
		serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}

	public static void serializeStringNoLength(DataOutputStream out, String str) throws IOException
	{
		out.write(str.getBytes(StandardCharsets.UTF_8));
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		// 0x01 is the U29 for an inline string of length 0.
		out.writeByte(1);
	}

	/**
	 * Reads the milliseconds (a double) of a date whose inline flag was already read.
	 */
	public static Date deserializeDate(ByteBuffer data)
	{
		// Any fraction of a millisecond is dropped by the cast.
		return new Date((long)data.getDouble());
	}

	public static void serializeDate(DataOutputStream out, Date date) throws IOException
	{
		// The U29 1 marks the date as inline, not a reference.
		out.writeByte(1);
		out.writeDouble((double)date.getTime());
	}
}
