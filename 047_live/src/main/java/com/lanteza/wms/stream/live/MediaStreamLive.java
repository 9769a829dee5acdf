/*
 * Represents a published live stream whose buffering, timecode bookkeeping, codec config storage
 * and publish codec ids are held by one LiveReceiver. init runs base setup, then configures the
 * receiver from stream properties and makes it the metadata provider. The add*Data and get*Missing
 * methods read the track's current timecode or size under the inherited lock and pass those
 * snapshots to the receiver. Lifecycle calls stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Bound to this stream only in init(). Every delegating method below uses this instance.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	public MediaStreamLive()
	{
	}
	
	@Override
	public void init(MediaStreamMap streams, int src, WMSProperties props)
	{
		// Base initialization comes first, because the receiver setup below reads this stream's
		// properties.
		super.init(streams, src, props);
		
		liveReceiver.init(this);
		
		// When a property is absent the defaults apply: 8000 for the latency and 200 packets per
		// second.
		int maximumLiveLatency = getProperties().getPropertyInt(JSON.endsWith("", 123 + 7), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		
		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.indexOf(27 * 29, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
		
		liveReceiver.setSrc(src);
		
		// From here on, metadata queries on this stream are answered by the receiver.
		this.setMetaDataProvider(liveReceiver);
	}

	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}
	
	public int getVideoMissing()
	{
		// The size is read under the lock for a consistent snapshot, and the receiver is called
		// after the lock is released.
		int vSrcToCheck = 0;
		synchronized(this.lock)
		{
			vSrcToCheck = videoSize;
		}
		return this.liveReceiver.getVideoMissing(vSrcToCheck);
	}

	public int getDataMissing()
	{
		int vSrcToCheck = 0;
		synchronized(this.lock)
		{
			vSrcToCheck = dataSize;
		}
		return this.liveReceiver.getDataMissing(vSrcToCheck);
	}
	
	public int getAudioMissing()
	{
		int aSrcToCheck = 0;
		synchronized(this.lock)
		{
			aSrcToCheck = audioSize;
		}
		return this.liveReceiver.getAudioMissing(aSrcToCheck);
	}
	
	public void addVideoData(byte[] inBuf, int offset, int len)
	{
		// The timecode and size are read in one lock hold, so they describe the same moment. The
		// bytes then go to the receiver without the lock held.
		long currentTimecode = 0;
		int lastVSrc = 0;
		synchronized(this.lock)
		{
			currentTimecode = videoTC;
			lastVSrc = videoSize;
		}
		this.liveReceiver.addVideoData(inBuf, offset, len, lastVSrc, currentTimecode);
	}
	
	public void addDataData(byte[] inBuf, int offset, int len)
	{
		long currentTimecode = 0;
		int lastVSrc = 0;
		synchronized(this.lock)
		{
			currentTimecode = dataTC;
			lastVSrc = dataSize;
		}
		this.liveReceiver.addDataData(inBuf, offset, len, lastVSrc, currentTimecode);
	}
	
	public void addAudioData(byte[] inBuf, int offset, int len)
	{
		long currentTimecode = 0;
		int lastASrc = 0;
		synchronized(this.lock)
		{
			currentTimecode = audioTC;
			lastASrc = audioSize;
		}
		this.liveReceiver.addAudioData(inBuf, offset, len, lastASrc, currentTimecode);
	}
	
	/**
	 * This and the packet, trim and timecode accessors below return the receiver's values
	 * unchanged.
	 */
	public long getMaxTimecode()
	{
		return this.liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return this.liveReceiver.getPacketCount();
	}
	
	@Override
	public AMFPacket getLastPacket()
	{
		return this.liveReceiver.getLastPacket();
	}
	
	@Override
	public AMFPacket getLastKeyFrame()
	{
		return this.liveReceiver.getLastKeyFrame();
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return this.liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		this.liveReceiver.trim();
	}
		
	public void publish()
	{
	}
	
	@Override
	public void shutdown()
	{
		// Receiver first, then base shutdown. close() uses the same order.
		this.liveReceiver.shutdown();
		super.shutdown();
	}
	
	@Override
	public void close()
	{
		this.liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes()
	{
		this.liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver logging values are refreshed only for publishing streams. The RTP session, when
		// there is one, is refreshed in either case.
		if (!isPlay())
			this.liveReceiver.updateLoggingValues();
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return this.liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return this.liveReceiver.getLastReceivedVideoTC();
	}
	
	public long getLastReceivedDataTC()
	{
		return this.liveReceiver.getLastReceivedDataTC();
	}
	
	public long getLastSentAudioTC()
	{
		return this.liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return this.liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC()
	{
		return this.liveReceiver.getLastSentDataTC();
	}
	
	public long getLastFlushAudioTC()
	{
		return this.liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return this.liveReceiver.getLastFlushVideoTC();
	}
	
	public long getLastFlushDataTC()
	{
		return this.liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode()
	{
		return this.liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return this.liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return this.liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		// When LiveStreamTranscoderRunner's stream is a MediaStreamLive, its config-packet lookups
		// by absolute timecode land here.
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}	
	
	/**
	 * Stores config packets keyed by timecode in the receiver, where the getters above look them
	 * up.
	 */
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

	public void startAudioPacket() {
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket() {
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket() {
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String instanceName)
	{
		return liveReceiver.getLiveStreamPacketizer(instanceName);
	}
	
	public int getPublishVideoCodecId()
	{
		// Publish codec ids are kept in the receiver, and these accessors map onto its
		// getVideoCodecId and getAudioCodecId pair.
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
	
	public boolean isPublishStreamReady(boolean isPublishStream, boolean resetIfNotReady) 
	{
		// Both flags go to the receiver unchanged, and the receiver decides readiness and any
		// reset.
		return liveReceiver.isPublishStreamReady(isPublishStream, resetIfNotReady);
	}
	
	public void addAudioExtraData(Map<String,IAMFPacketExtraData> extraData)
	{
		// Extra data maps are passed to the receiver per track.
		liveReceiver.addAudioExtraData(extraData);
	}
	
	public void addVideoExtraData(Map<String,IAMFPacketExtraData> extraData)
	{
		liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String,IAMFPacketExtraData> extraData)
	{
		liveReceiver.addDataExtraData(extraData);
	}

}
