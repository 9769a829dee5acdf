package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Helpers for writing HDS bootstrap boxes and fragments.
 */
public class SanJoseUtilities
{
	public static final int FLV_TAG_HEADER_SIZE = 11;
	public static final int FLV_PREVIOUS_TAG_SIZE = 4;

	/**
	 * Bytes a null terminated string takes in a bootstrap box.
	 */
	public static int getABSTStringLength(String value)
	{
		// A null string still takes its terminator byte. Otherwise it is the byte count in the
		// default charset plus one, e.g. "abc" gives 4.
		if (value == null)
			return 1;
		return value.getBytes().length + 1;
	}

	/**
	 * The packet of the holder as an FLV tag (tag header, data, previous tag size), the
	 * form media is carried in inside an HDS fragment's mdat box.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		if (holder == null)
			return null;
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int dataSize = packet.getSize();
		if (data == null || dataSize <= 0)
			return null;

		int tagSize = FLV_TAG_HEADER_SIZE + dataSize;
		byte[] block = new byte[tagSize + FLV_PREVIOUS_TAG_SIZE];
		long timecode = holder.getTimecode();
		int type = holder.getType() > 0 ? holder.getType() : packet.getType();

		int pos = 0;
		block[pos++] = (byte)(type & 0x1F);
		block[pos++] = (byte)((dataSize >> 16) & 0xFF);
		block[pos++] = (byte)((dataSize >> 8) & 0xFF);
		block[pos++] = (byte)(dataSize & 0xFF);
		block[pos++] = (byte)((timecode >> 16) & 0xFF);
		block[pos++] = (byte)((timecode >> 8) & 0xFF);
		block[pos++] = (byte)(timecode & 0xFF);
		// FLV keeps the low 24 timestamp bits first and bits 24-31 in a trailing extended byte.
		// Three zero stream id bytes follow.
		block[pos++] = (byte)((timecode >> 24) & 0xFF);
		block[pos++] = 0;
		block[pos++] = 0;
		block[pos++] = 0;
		System.arraycopy(data, 0, block, pos, Math.min(dataSize, data.length));
		pos += dataSize;
		// The previous tag size is header plus data, e.g. 100 data bytes give 111 and a 115-byte
		// block.
		block[pos++] = (byte)((tagSize >> 24) & 0xFF);
		block[pos++] = (byte)((tagSize >> 16) & 0xFF);
		block[pos++] = (byte)((tagSize >> 8) & 0xFF);
		block[pos++] = (byte)(tagSize & 0xFF);
		return block;
	}
}
