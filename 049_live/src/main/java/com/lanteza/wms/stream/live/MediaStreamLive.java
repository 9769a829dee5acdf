/*
 * A live stream that hands almost all of its work to the single LiveReceiver it holds: buffering
 * incoming audio, video and data chunks, tracking received, sent and flushed timecodes, storing
 * codec config packets and finding packetizers by name. init must run before the receiver is used,
 * because it binds the receiver to this stream, applies the latency limit and source id, and
 * registers the receiver as the metadata provider. Each add*Data call passes along the
 * superclass's current size and timecode fields for that media type. close shuts the receiver
 * before the superclass.
 */
package com.lanteza.wms.stream.live;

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
	 * Built with the stream, but bound to it only when init calls its init; every delegating
	 * method below reads or changes its state.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	public MediaStreamLive()
	{
	}
	
	@Override
	public void init(MediaStreamMap streams, int streamid, WMSProperties connectionProps)
	{
		// The superclass is initialised before the receiver is bound and before getProperties is
		// read.
		super.init(streams, streamid, connectionProps);

		liveReceiver.init(this);
		
		// Reads the "maxliveaudiolatency" property and uses 8000 when it is absent; a configured
		// value of 4000 would reach setMaximumLiveLatency as 4000.
		int audioLatency = getProperties().getPropertyInt("maxliveaudiolatency", 8000);
		liveReceiver.setMaximumLiveLatency(audioLatency);
		// The stream id also serves as the receiver's source id.
		liveReceiver.setSrc(streamid);
		
		// Metadata requests for this stream are answered by the receiver.
		this.setMetaDataProvider(liveReceiver);
	}
	
	
	/**
	 * Empty in this class, as are stopPublishing and publish, so calling them does nothing here.
	 */
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

    /**
     * Each missing-count query passes the receiver the superclass's current expected size for that
     * media type, and returns whatever the receiver works out from it.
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
	 * videoSize and videoTC are read when this is called, so they should already describe the
	 * packet this chunk belongs to; audio and data follow the same pattern.
	 */
	public void addVideoData(byte[] data, int offset, int size)
	{
		liveReceiver.addVideoData(data, offset, size, videoSize, videoTC);
	}


	public void addDataData(byte[] data, int offset, int size)
	{
		liveReceiver.addDataData(data, offset, size, dataSize, dataTC);
	}
	

	public void addAudioData(byte[] data, int offset, int size)
	{
		liveReceiver.addAudioData(data, offset, size, audioSize, audioTC);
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

	@Override
	public void close()
	{
		// The receiver is closed before the superclass, so the stream's own shutdown runs after
		// the receiver has stopped.
		liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// The receiver's logging values are refreshed only for a stream that is not playing.
		if (isPlay() == false)
			liveReceiver.updateLoggingValues();
		
		// If the stream has an RTP stream and that stream has a session, the session refreshes its
		// logging values too; a null at either step skips this.
		RTPStream mediaDeviceStream = getRTPStream(); 
		if (mediaDeviceStream != null)
		{
			RTPSession mediaDevice = mediaDeviceStream.getSession();
			
			if (mediaDevice != null)
				mediaDevice.updateLoggingValues();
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
	 * Codec config packets are stored and fetched by timecode in the receiver.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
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
	 * The packetizer lookup by name is done entirely by the receiver.
	 */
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

	/**
	 * Both flags reach the receiver unchanged, and the receiver decides whether the stream is
	 * ready.
	 */
	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo)
	{
		return liveReceiver.isPublishStreamReady(requireAudio, requireVideo);
	}
}
