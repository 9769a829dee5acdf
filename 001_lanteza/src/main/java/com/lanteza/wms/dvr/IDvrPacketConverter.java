/*
 * Interface that turns buffered packets, or an AMF onMetadata packet, into DVR chunks, with one
 * factory method per track type, each given a UTC time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long utc, int sequence, int durationMs, DvrPacketHolder packetHolder);
	public DvrChunk createDvrOnMetadataChunk(long utc, long packetStart, AMFPacket amf);
	public DvrChunk createDvrAudioChunk(long utc, int sequence, int durationMs, DvrPacketHolder packetHolder);
	public DvrChunk createDvrDataChunk(long utc, int sequence, int durationMs, DvrPacketHolder packetHolder);
}
