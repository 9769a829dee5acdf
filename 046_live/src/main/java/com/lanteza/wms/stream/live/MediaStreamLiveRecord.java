/*
 * Live stream that records while it publishes: each incoming packet first goes to the
 * MediaStreamRecord base, then to a LiveReceiver created with the object. init binds the receiver,
 * sets its latency and rate limits from properties, and makes it the metadata provider in place of
 * the base class's. Data packets reach the recorder only while recordDataPackets is true, but
 * always reach the receiver. The timecode, packet and codec queries are answered by the receiver.
 * The lifecycle calls reach both sides, in an order that differs between methods.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the object, so it already exists when init calls into it.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * Defaults to true; init replaces it with a property value, keeping true when that property is
	 * unset.
	 */
	protected boolean recordDataPackets = true;

	public void init(MediaStreamMap streamMap, int ioPerfIndex, WMSProperties wmsPropertiesInstance)
	{
		super.init(streamMap, ioPerfIndex, wmsPropertiesInstance);
		
		liveReceiver.init(this);
		
		// Defaults of 8000 for latency and 200 packets per second apply when these properties are
		// unset.
		int maximumLiveLatency = getProperties().getPropertyInt(Base64.endsWith(147 / 45, ""), 8000);

		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		
		int maximumPacketRatePerSecond = getProperties().getPropertyInt(Base64.endsWith(698 / 146, ""), 200);
		
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketRatePerSecond);
		
		liveReceiver.setSrc(ioPerfIndex);

		setMetaDataProvider(liveReceiver);	// override base class metaData provider
		
		// Read after the receiver is set up, with the field's current value, true, as the
		// fallback.
		recordDataPackets = getProperties().getPropertyBoolean(JSON.startsWith("", 1287 / 227), recordDataPackets);

	}
	
	/**
	 * The recorder base gets the bytes first; the timecode and size snapshot is taken after that
	 * call and handed to the receiver outside lock.
	 */
	public void addVideoData(byte[] videoData, int offset, int size)
	{
		super.addVideoData(videoData, offset, size);

		int videoSize;
		long videoTC;
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(videoData, offset, size, videoSize, videoTC);		
	}

	/**
	 * When recordDataPackets is false only the recording of data packets is skipped; the receiver
	 * still gets every one.
	 */
	public void addDataData(byte[] dataData, int offset, int size)
	{
		if(recordDataPackets)
			super.addDataData(dataData, offset, size);

		int dataSize;
		long dataTC;
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		
		liveReceiver.addDataData(dataData, offset, size, dataSize, dataTC);		
	}

	/**
	 * Same order as addVideoData: recorder first, then a locked snapshot forwarded to the
	 * receiver.
	 */
	public void addAudioData(byte[] audioData, int offset, int size)
	{
		super.addAudioData(audioData, offset, size);
		int audioSize;
		long audioTC;
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(audioData, offset, size, audioSize, audioTC);		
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
	



	/**
	 * Receiver is shut down before the base recorder.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();		
	}
	

	/**
	 * Unlike shutdown, the base recorder is closed before the receiver.
	 */
	public void close()
	{
		super.close();
		liveReceiver.close();
	}
	
	/**
	 * Base recorder is trimmed before the receiver.
	 */
	public void trim()
	{
		super.trim();
		liveReceiver.trim();		
	}

	/**
	 * Receiver logging values are refreshed only when isPlay() is false.
	 */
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
	 * Clears recording state through resetRecord, then resets the receiver's timecodes.
	 */
	public void resetTimecodes()
	{
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}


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


	/**
	 * Flush goes to the receiver alone.
	 */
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
	 * The access list is passed through unchanged; the receiver chooses the packetizer.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String accessList)
	{
		return liveReceiver.getLiveStreamPacketizer(accessList);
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
	 * Publish codec ids are stored in the receiver, not in the recorder base.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}


	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	/**
	 * The answer depends on the caller's flags and the receiver's state.
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio)
	{
		return liveReceiver.isPublishStreamReady(hasVideo, hasAudio);
	}
}
