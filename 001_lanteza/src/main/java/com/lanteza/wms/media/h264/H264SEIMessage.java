package com.lanteza.wms.media.h264;

/**
 * One sei_message() of an H.264 SEI NAL unit: its payload type and payload bytes, and the index
 * of the SEI NAL unit it came from (-1 for a message added by the server).
 */
public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payloadBuffer = null;
	private int payloadOffset = 0;
	private int payloadLen = 0;
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}

	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
