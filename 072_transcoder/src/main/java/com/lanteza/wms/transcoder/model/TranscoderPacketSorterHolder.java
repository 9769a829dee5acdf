package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

/**
 * An encoded packet waiting in the packet sorter: its type (8 audio, 9 video, 18 data), its timecode,
 * the timecode it is submitted at, its payload fragments and extra data, and the sender that publishes it.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	/**
	 * The value is -1 until a submit timecode is set.
	 */
	public long submitTimecode = -1;
	public long addIndex = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	/**
	 * Hands the packet to its sender for publishing.
	 */
	public void send()
	{
		// Without a sender the packet is dropped and nothing is reported.
		if (sender != null)
			sender.addSorterPacket(this);
	}
}
