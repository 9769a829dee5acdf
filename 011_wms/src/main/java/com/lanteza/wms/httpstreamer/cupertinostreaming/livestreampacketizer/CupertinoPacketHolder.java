/*
 * Carries one media packet or a group of them through chunking, with its type, codec and flags,
 * and timecodes in milliseconds and on a 90 kHz clock. addHolder builds a group: it takes its
 * packet and timecodes from the first member, counts only members that are not codec
 * configuration, and sets its duration to the last member's timecode minus the first's.
 * CupertinoPacketHandler uses groups for audio and single holders for video.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Members in the order they were added; null for a single packet.
	 */
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec =0;
	private int type = 0;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	
	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet,long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
	}

	public CupertinoPacketHolder(AMFPacket packet,int type,int codec,boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}


	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}


	public long getTimecode()
	{
		return this.timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * Members at 1000, 1023 and 1046 ms give timecode 1000 and duration 46. A codec config member
	 * is kept in the list but not counted.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (this.holders == null)
			this.holders = new ArrayList<CupertinoPacketHolder>();
			
		holders.add(holder);
		
		if (!holder.isCodecConfig())
			this.packetCount++;
		
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
			this.duration = (int)(holder.timecode - this.timecode);
		
	}

	/**
	 * Any holder that has had a member added is a group, even if it was built with a packet.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}


	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public void setCodecConfig(boolean isCodecConfig)
	{
		this.isCodecConfig = isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	
}
