package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * An item of an encoder's queue: a decoded frame to encode, a packet to pass through, or an onMetaData
 * packet to pass through at a timecode.
 */
public class TranscoderEncodeFrameHolder
{
	/**
	 * Each constructor sets only one of encoderNextFrame, packet and onMetadataPacket, and the
	 * other two stay null; the non-null field tells the item's kind. timecode and isSetDataFrame
	 * are set only for metadata.
	 */
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	public long timecode = 0;
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
