package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A packet read for an HTTP chunk: the AMF packet, its alternate timecode (set by the
 * packetizer's time base), codec, the offset of the media data after the tag header,
 * and the sample it came from (-1 for codec config packets).
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = -1;
	private int codec = -1;
	private int dataOffset = 0;
	private boolean isCodecConfig = false;
	private long sample = -1;
	private long sampleDesc = -1;

	/**
	 * For codec config packets: sample and sampleDesc stay -1, which marks a packet with no source
	 * sample.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, boolean isCodecConfig)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.isCodecConfig = isCodecConfig;
	}

	/**
	 * For packets read from a sample: isCodecConfig stays false.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, long sample, long sampleDesc)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		// Gives -1 when no AMF packet is held; getTimecode gives 0 in that case.
		return packet == null ? -1 : packet.getType();
	}

	public long getTimecode()
	{
		return packet == null ? 0 : packet.getAbsTimecode();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public void setTimecodeAlt(long timecodeAlt)
	{
		this.timecodeAlt = timecodeAlt;
	}

	public int getCodec()
	{
		return codec;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}
}
