package com.lanteza.wms.transcoder.model;

/**
 * The worker that publishes the sorted packets of a destination.
 */
public interface ITranscoderWorkerSorterSender
{
	/**
	 * TranscoderPacketSorterHolder.send calls this with the holder itself.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder);
}
