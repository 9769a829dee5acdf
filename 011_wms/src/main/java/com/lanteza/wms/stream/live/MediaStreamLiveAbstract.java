/*
 * A live stream base class that delegates publishing, packet, timecode and codec-config calls to
 * an ILiveReceiver chosen by a subclass. The inherited per-track size and timecode fields are
 * handed to the receiver with each piece of incoming data. Its init sets the receiver's latency
 * and source id but, unlike MediaStreamLive, does not register the receiver as metadata provider.
 * close shuts the receiver before the superclass.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Starts as null; init dereferences it, so a subclass must assign a receiver before init is
	 * called.
	 */
	protected ILiveReceiver liveReceiver = null;

	/**
	 * Receiver setup follows super.init. The property maxliveaudiolatency gives the latency, 8000
	 * when it is absent, and msid becomes the source id.
	 */
	@Override
	public void init(MediaStreamMap streamMap, int msid, WMSProperties props)
	{
		super.init(streamMap, msid, props);
		liveReceiver.init(this);
		int maxLatency = getProperties().getPropertyInt("maxliveaudiolatency", 8000);
		liveReceiver.setMaximumLiveLatency(maxLatency);
		liveReceiver.setSrc(msid);
	}

	public void startPublishing()
	{

	}

	public void stopPublishing()
	{

	}

	/**
	 * Each of the three missing-size calls passes the inherited size field for its own track.
	 */
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}

	/**
	 * videoSize and videoTC are passed as packetSize and absTimecode; data and audio use their own
	 * size and timecode fields in the same way.
	 */
	public void addVideoData(byte[] packet, int position, int length)
	{
		liveReceiver.addVideoData(packet, position, length, videoSize, videoTC);
	}

	public void addDataData(byte[] packet, int position, int length)
	{
		liveReceiver.addDataData(packet, position, length, dataSize, dataTC);
	}

	public void addAudioData(byte[] packet, int position, int length)
	{
		liveReceiver.addAudioData(packet, position, length, audioSize, audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
		
	}
	
	/**
	 * The receiver shuts first, then the superclass.
	 */
	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	
	// IMediaStreamTimecodeControl
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}
	
	/**
	 * Only a stream that is not playing adds the receiver's logging values.
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if(!isPlay())
			liveReceiver.updateLoggingValues();
	}
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}
	
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}	

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}
	
	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}	

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * A null result means the receiver holds no config for this timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long atc)
	{
		return liveReceiver.getAudioCodecConfigPacket(atc);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long atc)
	{
		return liveReceiver.getVideoCodecConfigPacket(atc);
	}
	
	public void addAudioCodecConfigPacket(long atc,AMFPacket audioPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(atc, audioPacket);
	}
	
	public void addVideoCodecConfigPacket(long atc,AMFPacket videoPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(atc, videoPacket);
	}
	
	public void flush()
	{
		liveReceiver.flush();
	}
	
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	/**
	 * The argument is the packetizer name passed to the receiver.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String state)
	{
		return liveReceiver.getLiveStreamPacketizer(state);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return liveReceiver.isPublishStreamReady(checkAudio, checkVideo);
	}



}
