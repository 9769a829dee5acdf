/*
 * Declares a writer that builds HDS chunks. It takes metadata and audio and video codec info;
 * startChunk opens a chunk with stream mode, track ids and timecode, addToChunk appends packets
 * and endChunk closes it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void setMetaData(SanJosePacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio info);
	public void setCodecInfoVideo(MediaCodecInfoVideo info);
	public void startChunk(int streamMode, int videoTrackId, int audioTrackId, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder holder);
	/**
	 * These flags tell which media types the writer packetizes.
	 */
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
