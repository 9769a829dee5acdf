package com.lanteza.wms.protocol.wowz;

/**
 * Recognizes a peer that speaks the framing of WOWZSession from its RTMP handshake block. Such a
 * peer puts a marker in the version field of its 1536 byte handshake block (bytes 4 to 7): a zero
 * byte, the two marker bytes and the framing version. The leading zero makes other peers treat the block
 * as a plain (undigested) handshake.
 */
public class WOWZUtils
{
	public static final int FRAMING_VERSION = 1;
	public static final byte MARKER1 = (byte)0xFE;
	public static final byte MARKER2 = (byte)0xCA;

	/**
	 * Writes the marker for the given version into the handshake block that starts at offset.
	 */
	public static void setFramingVersion(byte[] handshake, int offset, int version)
	{
		// The array must hold at least offset+8 bytes; unlike the reader, this method does not
		// check.
		handshake[offset+4] = 0;
		handshake[offset+5] = MARKER1;
		handshake[offset+6] = MARKER2;
		handshake[offset+7] = (byte)version;
	}

	private static int getFramingVersion(byte[] handshake, int offset)
	{
		// A null or short array, or a block without the zero byte and both marker bytes, reads as
		// version 0, the same as a plain peer.
		if (handshake == null || handshake.length < offset+8)
			return 0;
		if (handshake[offset+4] != 0 || handshake[offset+5] != MARKER1 || handshake[offset+6] != MARKER2)
			return 0;
		// Read unsigned, so version bytes from 128 to 255 never come back negative.
		return handshake[offset+7] & 0xFF;
	}

	/**
	 * Framing version announced in a client's handshake block (C1), 0 if none.
	 */
	public static int getWOWZClientVersion(byte[] handshake, int offset)
	{
		// Client and server blocks carry the marker in the same place, so both read the same
		// bytes.
		return getFramingVersion(handshake, offset);
	}

	/**
	 * Framing version announced in a server's handshake block (S1), 0 if none.
	 */
	public static int getWOWZServerVersion(byte[] handshake, int offset)
	{
		return getFramingVersion(handshake, offset);
	}
}
