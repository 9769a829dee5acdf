/*
 * Declares the receiving side of a published live stream. Audio, video and data bytes come in
 * through the add*Data methods, each kind with its own start*Packet call, and the packets held are
 * read back as AMFPackets for playback. The receiver also stores codec configuration packets
 * looked up by timecode, tracks received, sent and flushed timecodes for each track, and returns
 * live stream packetizers by name. MediaStreamLive and MediaStreamLiveAbstract delegate to it,
 * calling init, setMaximumLiveLatency and setSrc in that order when their stream is initialized.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public abstract void init(IMediaStream stream);
	public abstract void resetTimecodes();
	/**
	 * MediaStreamLive passes its inherited videoSize field here; the data and audio variants take
	 * dataSize and audioSize in the same way.
	 */
	public abstract int getVideoMissing(int videoSize);
	public abstract int getDataMissing(int dataSize);
	public abstract int getAudioMissing(int audioSize);

	public abstract void startVideoPacket();
	/**
	 * packetSize and absTimecode are the stream's current size and timecode fields for this track,
	 * for example videoSize and videoTC from MediaStreamLive.
	 */
	public abstract void addVideoData(byte[] packet, int position, int length, int packetSize, long absTimecode);

	public abstract void startDataPacket();
	public abstract void addDataData(byte[] packet, int position, int length, int packetSize, long absTimecode);

	public abstract void startAudioPacket();
	public abstract void addAudioData(byte[] packet, int position, int length, int packetSize, long absTimecode);

	public abstract int getPacketCount();

	public abstract long getLastPacketTC();

	public abstract long getFirstPacketTC();

	public abstract AMFPacket getLastPacket();
	
	public abstract List<AMFPacket> getPlayPackets();
	
	public abstract AMFPacket getLastKeyFrame();

	public abstract void trim(List<AMFPacket> localPackets);
	public abstract void trim();

	/**
	 * The live streams set this from the property maxliveaudiolatency, which defaults to 8000 when
	 * it is absent.
	 */
	public abstract int getMaximumLiveLatency();

	public abstract void setMaximumLiveLatency(int maximumLiveLatency);

	public abstract int getSrc();

	public abstract void setSrc(int src);

	public abstract void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);

	public abstract void setVideoCodecId(int videoCodecId);

	public abstract void setAudioCodecId(int audioCodecId);

	public abstract void shutdown();
	public abstract void close();

	public abstract long getMaxTimecode();
	
	public abstract long getTimecodeOffset();
	
	public abstract void updateLoggingValues();
	
	public abstract long getLastReceivedAudioTC();
	public abstract long getLastReceivedVideoTC();
	public abstract long getLastReceivedDataTC();
	
	public abstract long getLastSentAudioTC();
	public abstract long getLastSentVideoTC();
	public abstract long getLastSentDataTC();

	public abstract long getLastFlushAudioTC();
	public abstract long getLastFlushVideoTC();
	public abstract long getLastFlushDataTC();
	public abstract long getLastFlushTimecode();
	public abstract long getLastFlushRTTimecode();
	public abstract long getLastFlushTime();
	
	public abstract void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket);
	public abstract AMFPacket getVideoCodecConfigPacket(long timecode);
	public abstract void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket);
	
	public abstract void onStreamStart(List localPackets, long startTC);
	public abstract void flush();

	public abstract ILiveStreamPacketizer getLiveStreamPacketizer(String packetizer);

	/**
	 * LiveStreamPacketizerRunner calls this with a packet's absolute timecode; on a null result it
	 * tries again with a later audio packet.
	 */
	public abstract AMFPacket getAudioCodecConfigPacket(long timecode);
	
	public abstract int getVideoCodecId();
	
	public abstract int getAudioCodecId();
	
	public abstract boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);


}
