/*
 * Carries one AMF packet with its type, codec, flags and timecodes, or acts as a group of such
 * holders. A group is built through addHolder: the first member supplies the group's packet and
 * timecodes, and each later member sets the duration as its span from the first. dataLen and
 * packetCount count only non-codec-config members, measured by measurePacket, which adds 5 bytes
 * for AAC.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	/**
	 * Stays -1 until setSample is called.
	 */
	private long sample = -1;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Measured bytes of the non-codec-config packets counted into this holder.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public CupertinoPacketHolder()
	{

	}

	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
			this.dataLen += measurePacket(packet);
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets add nothing to dataLen.
		if (packet != null && !codecConfig)
			this.dataLen += measurePacket(packet);
	}

	/**
	 * An AAC packet whose getSize is 200 measures 205; every other packet measures its own size.
	 */
	private final int measurePacket(AMFPacket packet)
	{
		int len = packet.getSize();
		// AAC audio (packet type 8, audio codec 10) takes 5 extra bytes
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			len += 5;
			
		return len;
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
	 * A non-codec-config holder must carry a packet, because measurePacket reads its size and
	 * type.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (this.holders == null)
			this.holders = new ArrayList<CupertinoPacketHolder>();

		this.holders.add(holder);
		if (!holder.isCodecConfig())
		{
			this.packetCount++;
			this.dataLen += measurePacket(holder.getPacket());
		}
		
		// The first member sets the group's packet and timecodes even when it is codec config.
		if (this.holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (this.holders.size() > 1)
		{
			// With the first member at 1000, a member at 1040 sets duration 40. A member at 990
			// sets the previous duration plus 47, and spans above Integer.MAX_VALUE are clamped.
			long dur = holder.timecode - this.timecode;
			if (dur < 0)
				dur = this.duration + 47;

			if (dur > Integer.MAX_VALUE)
				dur = Integer.MAX_VALUE;
			this.duration = (int) dur;
		}

	}

	/**
	 * True once addHolder has run at least once.
	 */
	public boolean isGroup()
	{
		return this.holders != null;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return this.holders;
	}

	public int getPacketCount()
	{
		return this.packetCount;
	}

	public int getCodec()
	{
		return this.codec;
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
		return this.codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return this.key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return this.forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return this.dataLen;
	}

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
		return String.format(Base64.endsWith(17 - -58, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
