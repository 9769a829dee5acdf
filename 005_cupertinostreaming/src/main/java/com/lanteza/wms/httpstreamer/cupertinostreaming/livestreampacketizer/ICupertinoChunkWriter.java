/*
 * Declares the calls a chunk writer gets from the live packetizer: a chunk is opened with codec
 * ids, codec info and both timecodes, packets are added, the chunk is ended, and the stream can be
 * reset; the isPacketize queries tell which media kinds the writer takes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void addToChunk(CupertinoPacketHolder holder);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, long timecode, long timecode90);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void endChunk(long timecode);
	public void resetStream();
	public boolean isPacketizeVideo();
	public boolean isPacketizeAudio();
	public boolean isPacketizeData();
}
