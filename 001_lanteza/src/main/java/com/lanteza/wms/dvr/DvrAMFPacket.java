/*
 * Wraps an existing AMFPacket and adds a UTC time to it. The overridden accessors and mutators
 * forward to the wrapped packet, so reads and writes reach the inner packet. Only utcTime is held
 * by the wrapper itself. Any AMFPacket method not overridden here works on the wrapper's own
 * inherited state, which this constructor never sets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{

	private AMFPacket packet;
	private long utcTime;

	/**
	 * Keeps the packet by reference, so later changes made through the caller's reference show
	 * through this wrapper.
	 */
	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}

	/**
	 * Clones the inner packet through its own clone and copies the UTC time by value into the new
	 * wrapper.
	 */
	@Override
	public AMFPacket clone()
	{
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	@Override
	public int getSize()
	{
		return packet.getSize();
	}

	@Override
	public void setSize(int size)
	{
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int offset)
	{
		packet.truncatePacket(offset);
	}

	@Override
	public int getMissing()
	{
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer data)
	{
		packet.setDataBuffer(data);
	}

	@Override
	public void setDataBuffer(byte[] data)
	{
		packet.setDataBuffer(data);
	}

	@Override
	public int addData(byte[] data, int offset, int size)
	{
		return packet.addData(data, offset, size);
	}

	@Override
	public int getType()
	{
		return packet.getType();
	}

	@Override
	public void setType(int type)
	{
		packet.setType(type);
	}

	@Override
	public int getSrc()
	{
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	@Override
	public long getTimecode()
	{
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long absTimecode, long absTimecodeExt)
	{
		packet.setTimecodes(absTimecode, absTimecodeExt);
	}

	@Override
	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode)
	{
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq()
	{
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio()
	{
		return packet.isAudio();
	}

	@Override
	public boolean isVideo()
	{
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData()
	{
		return packet.getData();
	}

	@Override
	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] data, int srcOfs, int count, int limit)
	{
		return packet.addDataEx(data, srcOfs, count, limit);
	}

	/**
	 * Formats size, type, source, sequence, absolute timecode, timecode and UTC time with a format
	 * string from JSON.copyValueOf. All values except the UTC time come from the inner packet.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 43 - 4),
				packet.getSize(),
				packet.getType(),
				packet.getSrc(),
				packet.getSeq(),
				packet.getAbsTimecode(),
				packet.getTimecode(),
				utcTime);
	}

}
