/*
 * A live publishing media stream that passes nearly all of its work to one LiveReceiver. init
 * configures the receiver from the stream's properties and installs it as the metadata provider.
 * The add*Data methods forward incoming bytes together with the stream's current size and timecode
 * for that track, and the getters expose the receiver's timecode, packet and codec-configuration
 * state. Shared size and timecode fields are read under the inherited lock and passed on after it
 * is released, so the receiver never runs while the stream's lock is held.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream, but not usable until init has passed this stream to it.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	@Override
	public void init(MediaStreamMap streams, int streamId, WMSProperties mediaStreamProps)
	{
		super.init(streams, streamId, mediaStreamProps);
		
		liveReceiver.init(this);
		
		// Both limits fall back to defaults (8000 and 200) when the property is missing.
		int liveStreamMaxLatency = getProperties().getPropertyInt(JSON.startsWith("", 14 - 3), 8000);
		liveReceiver.setMaximumLiveLatency(liveStreamMaxLatency);
		
		int maxPacketsPerSecond = getProperties().getPropertyInt(Base64.endsWith(3 * 59, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);

		liveReceiver.setSrc(streamId);
		
		// attach to mediastream
		setMetaDataProvider(liveReceiver);
	}

	/**
	 * Empty here, so calling it changes nothing on this stream; the same holds for stopPublishing
	 * and publish.
	 */
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * The size is copied while holding lock, and the receiver works out the missing amount from
	 * that copy after the lock is released. Data and audio follow the same pattern.
	 */
	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized(lock)
		{
			videoSize = this.videoSize;
		}
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized(lock)
		{
			dataSize = this.dataSize;
		}
		return liveReceiver.getDataMissing(dataSize);
	}
	
	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized(lock)
		{
			audioSize = this.audioSize;
		}
		return liveReceiver.getAudioMissing(audioSize);
	}
	
	/**
	 * Timecode and size are read together under one lock, so the receiver gets a matching pair
	 * even while other threads update them. The audio and data methods do the same.
	 */
	public void addVideoData(byte[] data, int ts, int len)
	{
		long videoTC;
		int videoSize;
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		
		liveReceiver.addVideoData(data, ts, len, videoSize, videoTC);
	}
	
	public void addDataData(byte[] data, int ts, int len)
	{
		long dataTC;
		int dataSize;
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}

		liveReceiver.addDataData(data, ts, len, dataSize, dataTC);
	}
	
	public void addAudioData(byte[] data, int ts, int len)
	{
		long audioTC;
		int audioSize;
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}

		liveReceiver.addAudioData(data, ts, len, audioSize, audioTC);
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
	 * The receiver is shut down before the base stream, and close follows the same order.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	@Override
	public void close()
	{
		liveReceiver.close();
		
		super.close();
	}
	
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * Receiver values are refreshed only for streams that are not play streams. RTP session values
	 * are refreshed whenever both an RTP stream and its session exist.
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		if (!isPlay())
			liveReceiver.updateLoggingValues();
		
        RTPStream rtpStream = getRTPStream();
        if (rtpStream != null)
        {
            RTPSession rtpSession = rtpStream.getSession();
            if (rtpSession != null)
            {
                rtpSession.updateLoggingValues();
            }
        }		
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
	 * The transcoder runner calls this to find the configuration packet it sends ahead of AAC or
	 * H.264 data.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	/**
	 * dt and the packet go to the receiver unchanged; the video variant works the same way.
	 */
	public void addAudioCodecConfigPacket(long dt, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(dt, packet);
	}
	
	public void addVideoCodecConfigPacket(long dt, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(dt, packet);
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

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	/**
	 * The receiver decides readiness from whether audio and video are required.
	 */
	public boolean isPublishStreamReady(boolean requiresAudio, boolean requiresVideo)
	{
		return liveReceiver.isPublishStreamReady(requiresAudio, requiresVideo);
	}
}
