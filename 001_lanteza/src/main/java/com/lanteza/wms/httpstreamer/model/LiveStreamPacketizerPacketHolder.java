/*
 * Holds one media packet, or a group of packets, with the timing, codec and flag values a live
 * stream packetizer needs. Constructing from a packet starts dataLen at that packet's counted
 * size; the six-argument constructor skips codec configuration packets. addHolder turns the holder
 * into a group: the first child supplies the group's packet and timecodes, later children extend
 * duration from that first timecode, and non-configuration children add to packetCount and
 * dataLen. Setters let callers adjust timecodes, codec, type and flags after construction.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Running byte total: the constructor's packet plus each counted child, with AAC audio packets
	 * weighted by computePacketSize.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder()
	{
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
			dataLen += computePacketSize(packet);
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		if (packet != null && !codecConfig)
			dataLen += computePacketSize(packet);
	}
	
    /**
     * Returns the packet's own size, adding 5 bytes only for AAC audio, so a 200-byte AAC packet
     * counts as 205 while a 200-byte video packet counts as 200.
     */
    private final int computePacketSize(AMFPacket packet)
    {
    	int size = packet.getSize();
    	// audio packet (8) carrying AAC (10)
    	if(packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
    		size = size + 5;
    	return size;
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
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * Codec configuration children are stored in the list but add nothing to packetCount or
	 * dataLen, so the list size can exceed packetCount.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();

		holders.add(holder);

		if (!holder.isCodecConfig())
		{
			packetCount++;
    		dataLen += computePacketSize(holder.getPacket());
		}

		// The first child defines the group's start; e.g. children at timecodes 1000, 1033 and
		// 1066 leave duration at 66, measured from 1000 to the newest child.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{		
			// The long difference is narrowed to int, so duration is only meaningful while the
			// group spans less than the int range.
			duration = (int)(holder.timecode - timecode);
		}
	}

	/**
	 * The holders list is created lazily by the first addHolder call, so a holder counts as a
	 * group exactly once a child has been added.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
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
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Replaces the accumulated total outright; later addHolder calls keep adding to the new value.
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Formats ten fields, in the order type, codec, codecConfig, key, timecode, timecode90,
		// duration, packetCount, forceFlush and dataLen, with the pattern returned by
		// Base64.endsWith.
		return String.format(Base64.endsWith(564/181,"")
				,type,codec,codecConfig,key,timecode,timecode90,duration,packetCount,forceFlush,dataLen);
	}

}
