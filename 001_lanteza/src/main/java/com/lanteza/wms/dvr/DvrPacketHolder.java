/*
 * Holds one media packet with its type, codec, timecodes, key and codec-config flags, byte count
 * and encryption entries, or acts as a group of such holders. A group is built by calling
 * addHolder: the first child supplies the group's packet, timecodes and metadata packet, and each
 * later child stretches the group's duration and adds to its packet count and data length.
 * getFirstPacket and getLastPacket descend through nested groups to reach a single packet at
 * either end.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;

	/**
	 * Byte count of the non-codec-config packets held, including the extra header bytes added for
	 * the packet kind checked in getPacketDataSize.
	 */
	private int dataLen = 0;

	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{

	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetRawTimecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		// The raw timecode argument is stored as packetTimecode90.
		this.packetTimecode90 = packetRawTimecode;

		// Codec-config packets leave dataLen and duration at 0; for other packets, the packet's
		// own timecode value is taken as the duration.
		if (packet != null && !codecConfig)
		{
			dataLen += getPacketDataSize(packet);
			duration = (int)packet.getTimecode();
		}
	}

	private final int getPacketDataSize(AMFPacket inPacket)
	{
		int packetSize = inPacket.getSize();

		// add header for AAC data packets
		if (inPacket.getType() == 8 && FLVUtils.getAudioCodec(inPacket) == 10)
			packetSize += 5;

		return packetSize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		if(holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		holders.add(holder);
		
		// Codec-config children stay in the list but add neither to packetCount nor to dataLen.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketDataSize(holder.getPacket());
		}
		
		// The first child's duration is not copied, so a group with one child keeps the duration
		// it had before, which is 0 for a holder made with the no-argument constructor.
		if(holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		}
		else if(holders.size() > 1)
		{
			// Duration spans from the first child's timecode to the end of the newest child:
			// children at 1000, 1020 and 1040 with duration 20 each give 1040 - 1000 + 20 = 60.
			duration = (int) (holder.packetTimecode - packetTimecode + holder.duration);
		}
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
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
	
	public int getDuration()
	{
		return duration;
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

	public static AMFPacket getLastPacket(DvrPacketHolder inPh)
	{
		if(inPh.isGroup())
		{
			List<DvrPacketHolder> holders = inPh.getHolders();
			// holders is created only inside addHolder, which adds an element right away, so the
			// list has a last element unless a caller emptied the list returned by getHolders.
			return getLastPacket(holders.get(holders.size() - 1));
		}
		else
		{
			return inPh.getPacket();
		}
	}
	
	public static AMFPacket getFirstPacket(DvrPacketHolder inPh)
	{
		if(inPh.isGroup())
		{
			List<DvrPacketHolder> holders = inPh.getHolders();
			return getFirstPacket(holders.get(0));
		}
		else
		{
			return inPh.getPacket();
		}
	}
	
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if(encryptions == null)
		{
			encryptions = new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryption(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> inEncryptions)
	{
		if(encryptions == null)
		{
			encryptions = new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryptions(inEncryptions);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public String toString()
	{
		String state = String.format(Base64.endsWith(13 * 9, ""), (key ? JSON.copyValueOf("", -21 - -33) : ""), (codecConfig ? JSON.copyValueOf("", -42 - 7) : ""));
		String type2S = (type == 8) ? "" : ((type == 9) ? "" : "");
		return String.format(JSON.copyValueOf("", 56 - 31), type2S, packetTimecode, utcTimecode, duration, state, codec, packetCount, dataLen, encryptions.size(), packet);
	}
}
