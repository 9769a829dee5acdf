package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16 bit RTP sequence number of the packets of a track to a 64 bit counter that
 * keeps counting across wraps.
 */
public class RTPSequence
{
	/**
	 * -1 until the first packet.
	 */
	private long sequence = -1;
	private int lastSequence16 = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		// Packets shorter than four bytes leave the counter unchanged.
		if (len < 4)
			return;

		int seq16 = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (lastSequence16 < 0)
			sequence = seq16;
		else
			sequence += (short)(seq16 - lastSequence16);
		lastSequence16 = seq16;
	}

	public long longValue()
	{
		return sequence;
	}

	public String toString()
	{
		return Long.toString(sequence);
	}
}
