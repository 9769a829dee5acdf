/*
 * Builds EBML elements in a WebMWriterOutputStream: the id in its own bytes, a variable size
 * integer, then the payload. Leaf writers turn a number, double, string or byte array into payload
 * bytes and size them with the shortest size integer. Master elements get a fixed 8 byte size
 * field instead. A pushGroupStart placeholder is overwritten by popGroupStart once the children
 * are written, so pushes and pops must nest. Random ids come from a shared SecureRandom.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Writes EBML elements: the element id (given with its length marker bits, written in as many
 * bytes as it needs), the size as an EBML variable size integer, then the value.
 */
public class WebMWriterUtils
{
	public static final int UUID_DEFAULT_SIZE = 8;
	public static final int GROUP_SIZE_LENGTH = 8;

	private static final SecureRandom random = new SecureRandom();

	public static byte[] generateUUID()
	{
		return generateUUID(UUID_DEFAULT_SIZE);
	}

	public static byte[] generateUUID(int size)
	{
		byte[] uuid = new byte[size];
		random.nextBytes(uuid);
		// A zero first byte is replaced by 1, so any id of size one or more has a nonzero leading
		// byte; size 0 returns an empty array.
		if (size > 0 && uuid[0] == 0)
			uuid[0] = 1;
		return uuid;
	}

	private static void writeId(WebMWriterOutputStream stm, long id)
	{
		int bytes = 1;
		// The id is written big-endian in the fewest bytes that reach its highest nonzero byte, at
		// least one. For example, 0x4286 becomes 0x42 0x86; the marker bits must already be part
		// of the id.
		while (bytes < 8 && (id >>> (8 * bytes)) != 0)
			bytes++;
		for (int i = bytes - 1; i >= 0; i--)
			stm.write((int)((id >>> (8 * i)) & 0xFF));
	}

	/**
	 * An EBML variable size integer of the given length in bytes.
	 */
	private static void writeSize(WebMWriterOutputStream stm, long size, int length)
	{
		// Setting bit 7*length adds the length marker. For length 1 that is 0x80, so size 5
		// becomes 0x85; for length 8 it is bit 56, so the first byte is 0x01. Size must stay below
		// 2 to the power 7*length or it overwrites the marker.
		long marked = size | (1L << (7 * length));
		for (int i = length - 1; i >= 0; i--)
			stm.write((int)((marked >>> (8 * i)) & 0xFF));
	}

	/**
	 * The shortest EBML variable size integer that holds size.
	 */
	private static void writeSize(WebMWriterOutputStream stm, long size)
	{
		int length = 1;
		// A payload of all ones is not used here, so a size equal to 2^(7*length)-1 moves to the
		// next length. For example, 126 fits in one byte as 0xFE, while 127 takes two bytes, 0x40
		// 0x7F.
		while (length < 8 && size >= (1L << (7 * length)) - 1)
			length++;
		writeSize(stm, size, length);
	}

	private static void writeElement(WebMWriterOutputStream stm, long id, byte[] data)
	{
		writeId(stm, id);
		writeSize(stm, data.length);
		stm.write(data, 0, data.length);
	}

	private static byte[] unsignedBytes(long value)
	{
		// Uses the fewest big-endian bytes, at least one, so 0 becomes a single zero byte and
		// 0x1234 becomes 0x12 0x34.
		int bytes = 1;
		while (bytes < 8 && (value >>> (8 * bytes)) != 0)
			bytes++;
		byte[] data = new byte[bytes];
		for (int i = 0; i < bytes; i++)
			data[bytes - 1 - i] = (byte)((value >>> (8 * i)) & 0xFF);
		return data;
	}

	public static void writeUnsignedInt(WebMWriterOutputStream stm, long id, int value)
	{
		// The mask reads a negative int as unsigned 32 bit, so -1 is written as 4 bytes of 0xFF.
		// The int form of writeUnsignedLong sign-extends instead, so there -1 takes 8 bytes.
		writeElement(stm, id, unsignedBytes(value & 0xFFFFFFFFL));
	}

	public static void writeUnsignedLong(WebMWriterOutputStream stm, long id, long value)
	{
		writeElement(stm, id, unsignedBytes(value));
	}

	public static void writeUnsignedLong(WebMWriterOutputStream stm, long id, int value)
	{
		writeUnsignedLong(stm, id, (long)value);
	}

	public static void writeDouble(WebMWriterOutputStream stm, long id, double value)
	{
		// Always a big-endian 8 byte IEEE 754 value; no 4 byte float form is written.
		long bits = Double.doubleToLongBits(value);
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++)
			data[7 - i] = (byte)((bits >>> (8 * i)) & 0xFF);
		writeElement(stm, id, data);
	}

	public static void writeDouble(WebMWriterOutputStream stm, long id, int value)
	{
		writeDouble(stm, id, (double)value);
	}

	public static void writeString(WebMWriterOutputStream stm, long id, String value)
	{
		// A null string writes an element of size 0.
		writeElement(stm, id, value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream stm, long id, byte[] value)
	{
		writeElement(stm, id, value == null ? new byte[0] : value);
	}

	/**
	 * Starts a master element of known size (0x00FFFFFFFFFFFFFF for unknown size).
	 */
	public static void writeGroupStart(WebMWriterOutputStream stm, long id, long size)
	{
		writeId(stm, id);
		// With 8 size bytes the unknown size 0x00FFFFFFFFFFFFFF becomes 01 FF FF FF FF FF FF FF.
		writeSize(stm, size, GROUP_SIZE_LENGTH);
	}

	/**
	 * Starts a master element whose size is written by popGroupStart.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream stm, long id)
	{
		writeId(stm, id);
		// The position of the size field is taken before the zero placeholder is written, and
		// popGroupStart returns there later.
		int sizePosition = stm.getPosition();
		writeSize(stm, 0, GROUP_SIZE_LENGTH);
		return new WebMWriterGroupItem(id, sizePosition);
	}

	public static void popGroupStart(WebMWriterOutputStream stm, WebMWriterGroupItem item)
	{
		int end = stm.getPosition();
		// The size counts the bytes after the 8 byte size field: a field at 4 with the position
		// now at 30 gives 30 - 12 = 18.
		long size = end - (item.getSizePosition() + GROUP_SIZE_LENGTH);
		// The size is rewritten in place and the write position is then put back at end. Groups
		// must therefore be closed innermost first, or an outer size would miss inner content
		// written after it.
		stm.setPosition(item.getSizePosition());
		writeSize(stm, size, GROUP_SIZE_LENGTH);
		stm.setPosition(end);
	}
}
