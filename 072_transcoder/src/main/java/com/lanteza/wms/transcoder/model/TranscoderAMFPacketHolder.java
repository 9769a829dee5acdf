package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet queued for decoding, with the system time it was queued at.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = 0;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		// The queue time is wall-clock milliseconds taken when the holder is built, not when the
		// packet is decoded.
		this.systime = System.currentTimeMillis();
	}
}
