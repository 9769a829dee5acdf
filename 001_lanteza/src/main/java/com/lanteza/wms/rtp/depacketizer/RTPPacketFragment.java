package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.PacketFragment;

/**
 * A slice (buffer, offset, length) of a packet's payload.
 */
public class RTPPacketFragment extends PacketFragment
{
	/**
	 * offset and len mark the slice inside buffer.
	 */
	public RTPPacketFragment(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
