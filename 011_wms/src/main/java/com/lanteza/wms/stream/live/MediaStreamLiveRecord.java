/*
 * Records a live published stream through the MediaStreamRecord superclass and feeds each audio,
 * video and data packet to a LiveReceiver, which also acts as the stream's metadata provider. Each
 * add method runs the superclass first. It then passes the same buffer, offset and timecode to the
 * receiver, with the superclass's size and timecode fields for that media type. Timecode, packet,
 * codec-config and packetizer queries, flush and the start-packet calls go to the receiver only.
 * init binds the receiver to this stream and sets its latency cap and source mode.
 */
package com.lanteza.wms.stream.live;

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
	 * Created with the record and bound to it in init; it holds the live timecode, packet and
	 * codec state that most queries here return.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * When false, data packets stay out of the superclass record but still reach the receiver;
	 * init overrides it from the recordDataPackets property.
	 */
	protected boolean recordDataPackets = true;

	public void init(MediaStreamMap streamMap, int mode, WMSProperties properties)
	{
		// The superclass is initialised before the receiver is bound to this stream and
		// configured.
		super.init(streamMap, mode, properties);
		liveReceiver.init(this);
		// The receiver's latency cap comes from maxliveaudiolatency and is 8000 when the property
		// is absent.
		int maxAudioLatency = getProperties().getPropertyInt("maxliveaudiolatency", 8000);
		liveReceiver.setMaximumLiveLatency(maxAudioLatency);
		liveReceiver.setSrc(mode);
		this.setMetaDataProvider(liveReceiver);
		
		// The field's current value, true, is the default when the property is unset.
		recordDataPackets = getProperties().getPropertyBoolean("recordDataPackets", recordDataPackets);
	}
	
	public void addVideoData(byte[] vdata,int offset,int timecode){
		// Because the superclass records first, the receiver gets videoSize and videoTC as the
		// superclass leaves them after this packet.
		super.addVideoData(vdata, offset,timecode);
		liveReceiver.addVideoData(vdata, offset,timecode, videoSize, videoTC);
	}

	public void addDataData(byte[] ddata,int offset,int timecode)
	{
		if (recordDataPackets)
			super.addDataData(ddata, offset,timecode);
		liveReceiver.addDataData(ddata,offset, timecode, dataSize, dataTC);
	}

	public void addAudioData(byte[] adata,int offset,int timecode)
	{
		super.addAudioData(adata, offset,timecode);

		liveReceiver.addAudioData(adata, offset,timecode, audioSize, audioTC);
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
		super.trim();
		liveReceiver.trim();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The receiver's logging figures are refreshed only when this stream is not in play mode.
		if (!this.isPlay())
			liveReceiver.updateLoggingValues();
	}

	/**
	 * This getter and the timecode getters down to getFirstPacketTC report the receiver's state,
	 * not the superclass record's.
	 */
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

	public void resetTimecodes()
	{
		// Clears the superclass record through resetRecord, then the receiver's timecodes.
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}

	public AMFPacket getAudioCodecConfigPacket(long tcDelta)
	{
		return liveReceiver.getAudioCodecConfigPacket(tcDelta);
	}

	public AMFPacket getVideoCodecConfigPacket(long tcDelta)
	{
		return liveReceiver.getVideoCodecConfigPacket(tcDelta);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket newPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, newPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket newPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, newPacket);
	}

	public void flush()
	{
		// Only the receiver is flushed; this method does not touch the superclass record.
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

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizer)
	{
		return liveReceiver.getLiveStreamPacketizer(packetizer);
	}

	@Override
	public int getPublishVideoCodecId()
	{
		// The publish codec ids and the readiness check all come from the receiver.
		return liveReceiver.getVideoCodecId();
	}

	@Override
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	 @Override
	public boolean isPublishStreamReady(boolean checkVideo, boolean checkAudio)
	{
    	return liveReceiver.isPublishStreamReady(checkVideo, checkAudio);
	}	

}
