package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for filling MPEG-TS packets and adaptation fields, one transport packet long.
 */
public class RTPMPEGTSFill
{
	/**
	 * 188 bytes is one MPEG-TS packet, so any stuffing run fits in one copy. The array is shared,
	 * so callers must only read it.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
