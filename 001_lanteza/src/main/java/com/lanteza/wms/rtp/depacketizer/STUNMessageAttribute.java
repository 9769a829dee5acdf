/*
 * Models one STUN attribute and writes it in wire form; getLength returns exactly the bytes
 * serialize writes, so a caller can size the buffer first.
 */
package com.lanteza.wms.rtp.depacketizer;

/**
 * One STUN attribute: 16 bit type, 16 bit value length, value padded to a multiple of four bytes.
 */
public class STUNMessageAttribute
{
	public static final int HEADER_SIZE = 4;

	private int type = 0;
	private byte[] value = null;

	public STUNMessageAttribute(int type)
	{
		this.type = type;
	}

	public STUNMessageAttribute(int type, byte[] value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getValue()
	{
		return value;
	}

	public int getLength()
	{
		int valueLen = value == null ? 0 : value.length;
		// Example: a 5 byte value rounds up to 8, giving 12; a null value gives just the 4 byte
		// header.
		return HEADER_SIZE + ((valueLen + 3) & ~3);
	}

	public int serialize(byte[] data, int offset)
	{
		int valueLen = value == null ? 0 : value.length;
		data[offset] = (byte)((type >> 8) & 0xff);
		data[offset + 1] = (byte)(type & 0xff);
		// The length field holds the unpadded value length, while the padding is still written
		// after the value.
		data[offset + 2] = (byte)((valueLen >> 8) & 0xff);
		data[offset + 3] = (byte)(valueLen & 0xff);
		offset += HEADER_SIZE;
		if (valueLen > 0)
			System.arraycopy(value, 0, data, offset, valueLen);
		int padded = (valueLen + 3) & ~3;
		for (int i = valueLen; i < padded; i++)
			data[offset + i] = 0;
		// Returns the offset just past the padded attribute, ready for the next one.
		return offset + padded;
	}
}
