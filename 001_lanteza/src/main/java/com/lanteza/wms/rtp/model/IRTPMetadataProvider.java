package com.lanteza.wms.rtp.model;

/**
 * Builds the metadata (onMetaData) packet of an RTP stream.
 */
public interface IRTPMetadataProvider
{
	/**
	 * Returns the packet bytes for the stream given.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
