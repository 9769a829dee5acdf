/*
 * Writes live packetizer chunks. It has codec info setters, flags for which tracks are packetized,
 * and codec id checks. A chunk is started with a type, codec ids, start timecode, repeater context
 * and encryption info, filled with packet holders, and ended at a stop timecode.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void startChunk(int type, int videoCodecId, int audioCodecId, long startTimecode, String originRepeaterContext, CencInfo encInfo);
	public void endChunk(long stopTimecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public boolean isValidAudioCodec(int codecId);
	public boolean isValidVideoCodec(int codecId);
}
