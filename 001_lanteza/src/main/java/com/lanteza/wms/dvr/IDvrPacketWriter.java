/*
 * Methods for writing a DVR chunk: one opens it with a sequence, codec ids and start timecodes,
 * one adds packets, and one closes it with end timecodes. Codec info is set separately, and the
 * canRecord methods tell which tracks are accepted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void startChunk(int chunkSequence, int vCodecId, int aCodecId, long vTimecode, long aTimecode);
	public void sendOnMetadata(long utcTimecode, AMFPacket amfPacket);
	public void addToChunk(DvrPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void endChunk(long vTimecode, long aTimecode);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean canRecordVideo();
	public boolean canRecordAudio();
	public boolean canRecordData();
}
