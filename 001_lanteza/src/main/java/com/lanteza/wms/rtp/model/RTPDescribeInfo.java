package com.lanteza.wms.rtp.model;

/**
 * What a packetizer tells the SDP (DESCRIBE) builder about a track: its SDP lines, RTP payload type,
 * clock rate and (audio) channel count.
 */
public class RTPDescribeInfo
{
	private String sdpStr = "";
	/**
	 * 96 is the first RTP dynamic payload type.
	 */
	private int sdpTypeId = 96;
	/**
	 * 90000 Hz is the standard RTP video clock.
	 */
	private int timescale = 90000;
	/**
	 * Only meaningful for audio tracks.
	 */
	private int channels = 1;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
