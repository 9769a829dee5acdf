/*
 * Wraps one AMF packet with the packet type, codec, codec-config flag, timecode, and key and flush
 * flags that the packetizer needs when writing it. dataLen starts as the packet's size for
 * non-config packets and can be overwritten with setDataLen.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Counts only media bytes: a packet of 1200 bytes gives 1200, while a codec config packet or a
	 * null packet leaves it at 0.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	/**
	 * Leaves every field at its default, with a null packet and dataLen 0.
	 */
	public SanJosePacketHolder()
	{
		
	}
	
	/**
	 * packetType and codec are stored as given; the timecode can be replaced later with
	 * setTimecode.
	 */
	public SanJosePacketHolder(AMFPacket packet, int packetType, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = packetType;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		if (this.packet != null && !this.codecConfig)
		{
			dataLen += packet.getSize();
		}
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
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

	public void setForceFlush(boolean flush)
	{
		this.forceFlush = flush;
	}
	
	public int getDataLen()
	{
		return dataLen;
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

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Formats type, codec, one of two labels for the config flag, timecode and dataLen with a
	 * fixed pattern; the choice of label depends only on codecConfig.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.concat("",59*13), type, codec, ((codecConfig)? Base64.concat("",35*7):Base64.concat("",57*35)), timecode, dataLen);
	}	

	
}
