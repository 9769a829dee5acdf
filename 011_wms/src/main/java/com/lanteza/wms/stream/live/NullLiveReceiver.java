/*
 * Implements ILiveReceiver without buffering or forwarding packets; its only state is a running
 * byte count for each media type. Each add call adds the chunk size to that type's count and
 * resets it to zero once it reaches the declared total. The matching missing method returns how
 * many bytes of that total are still outstanding. Other queries return fixed values (0, null, -1,
 * true or an empty list), and the remaining methods do nothing.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Bytes counted so far toward the current packet of each type; the three counters are
	 * independent, and only the add methods change them.
	 */
	protected int videoLevel = 0;
	protected int audioLevel = 0;
	protected int dataLevel = 0;
	
	public NullLiveReceiver()
	{
	}

	@Override
	public int getAudioMissing(int audioSize)
	{
		// The remaining bytes are the total minus the count: with audioSize 100, adds of 40 and 40
		// give 100 - 80 = 20. A total below the current count gives a negative result.
		int infill = audioSize - audioLevel;
		return infill;
	}

	@Override
	public int getDataMissing(int dataSize)
	{
		int infill = dataSize - dataLevel;
		return infill;
	}

	@Override
	public int getVideoMissing(int videoSize)
	{
		int infill = videoSize - videoLevel;
		return infill;
	}

	@Override
	public void addAudioData(byte[] adata, int dtsDelta, int size, int audioSize, long timecode)
	{
		// Reaching or passing the total resets the count to 0, so a count of 80 plus a chunk of 30
		// gives 110 >= 100, and the surplus 10 is dropped, not carried over. The buffer, dtsDelta
		// and timecode are ignored.
		audioLevel += size;
		if (audioLevel >= audioSize)
			audioLevel = 0;
	}

	@Override
	public void addDataData(byte[] ddata, int dtsDelta, int size, int dataSize, long timecode)
	{
		dataLevel += size;
		if (dataLevel >= dataSize)
			dataLevel = 0;
	}

	@Override
	public void addVideoData(byte[] vdata, int dtsDelta, int size, int videoSize, long timecode)
	{
		videoLevel += size;
		if (videoLevel >= videoSize)
			videoLevel = 0;
	}

	@Override
	public void addAudioCodecConfigPacket(long tc, AMFPacket newPacket)
	{
	}

	@Override
	public void addVideoCodecConfigPacket(long tc, AMFPacket newPacket)
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public void flush()
	{
	}

	@Override
	public AMFPacket getAudioCodecConfigPacket(long tS)
	{
		// No codec config packets are stored, so both config lookups return null for any timecode.
		return null;
	}

	@Override
	public long getFirstPacketTC()
	{
		return 0;
	}

	@Override
	public long getLastFlushAudioTC()
	{
		return 0;
	}

	@Override
	public long getLastFlushDataTC()
	{
		return 0;
	}

	@Override
	public long getLastFlushRTTimecode()
	{
		return 0;
	}

	@Override
	public long getLastFlushTime()
	{
		return 0;
	}

	@Override
	public long getLastFlushTimecode()
	{
		return 0;
	}

	@Override
	public long getLastFlushVideoTC()
	{
		return 0;
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return null;
	}

	@Override
	public long getLastPacketTC()
	{
		return 0;
	}

	@Override
	public long getLastReceivedAudioTC()
	{
		return 0;
	}

	@Override
	public long getLastReceivedDataTC()
	{
		return 0;
	}

	@Override
	public long getLastReceivedVideoTC()
	{
		return 0;
	}

	@Override
	public long getLastSentAudioTC()
	{
		return 0;
	}

	@Override
	public long getLastSentDataTC()
	{
		return 0;
	}

	@Override
	public long getLastSentVideoTC()
	{
		return 0;
	}

	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizer)
	{
		return null;
	}

	@Override
	public int getMaximumLiveLatency()
	{
		return 0;
	}

	@Override
	public long getMaxTimecode()
	{
		return 0;
	}

	@Override
	public int getPacketCount()
	{
		return 0;
	}

	/**
	 * A raw list created empty with the receiver; nothing in this class adds to it, and
	 * getPlayPackets returns this same instance on every call.
	 */
	protected List playPackets = new ArrayList();
	
	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return playPackets;
	}

	@Override
	public int getSrc()
	{
		return 0;
	}

	@Override
	public long getTimecodeOffset()
	{
		return 0;
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long tS)
	{
		return null;
	}

	@Override
	public void init(IMediaStream stream)
	{
	}

	@Override
	public void onStreamStart(List playPacketCache, long startTimecode)
	{
	}

	@Override
	public void resetTimecodes()
	{
	}

	@Override
	public void setMaximumLiveLatency(int latency)
	{
	}

	@Override
	public void setSrc(int src)
	{
	}

	@Override
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
	}

	@Override
	public void setVideoCodecId(int videoCodecId)
	{
	}

	@Override
	public void setAudioCodecId(int audioCodecId)
	{
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public void startAudioPacket()
	{
	}

	@Override
	public void startDataPacket()
	{
	}

	@Override
	public void startVideoPacket()
	{
	}

	@Override
	public void trim()
	{
	}

	@Override
	public void trim(List<AMFPacket> extraPlayPackets)
	{
	}

	@Override
	public void updateLoggingValues()
	{
	}

	@Override
	public int getVideoCodecId()
	{
		// Both codec ids are -1 because no codec is tracked.
		return -1;
	}
	
	@Override
	public int getAudioCodecId()
	{
		return -1;
	}

	@Override
	public boolean isPublishStreamReady(boolean checkVideo, boolean checkAudio)
	{
		// Reports ready whatever checkVideo and checkAudio ask for.
		return true;
	}



}
