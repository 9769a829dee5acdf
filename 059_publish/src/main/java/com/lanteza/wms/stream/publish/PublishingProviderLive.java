/*
 * Relays a live stream's buffered packets to a Publisher, with play called repeatedly to push
 * whatever arrived since the previous call. The constructor and the first play with packets fix
 * lastSeq and lastTimecode. Later calls send only packets whose sequence number is past lastSeq,
 * through sendPacket. sendPacket rebases each timecode to lastTimecode plus timecodeOffset, and
 * sends metadata and codec config before the first packet that needs them. With
 * startOnPreviousKeyFrame, the first play can start from an earlier buffered key frame, and later
 * calls hold back the newest video so output keeps that lag behind live.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it is rebased against lastTimecode.
	 */
	private long timecodeOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet handed on; play compares the newest buffered seq against
	 * it to find new packets.
	 */
	private long lastSeq = -1;
	/**
	 * Base for outgoing timecodes, set only in the constructor and on the first play, so a packet
	 * at lastTimecode goes out at exactly timecodeOffset.
	 */
	private long lastTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While true, video packets that are not key frames are dropped; audio and data still pass.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Wall-clock limit in ms, counted from the first play call; 0 means no limit.
	 */
	private long duration = 0;
	private boolean active = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Most ms of buffered video walked back when looking for an earlier key frame to start on.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Ms of video buffered after the chosen start key frame; when above 0, play withholds that
	 * much of the newest video on each call.
	 */
	private long previousKeyFrameOffset = 0;
	private boolean stopIfStreamMissing = true;

	/**
	 * If the stream is missing or has no packets, lastSeq and lastTimecode stay -1 and
	 * debugEnabled stays false.
	 */
	public PublishingProviderLive(Publisher publisher, long timecodeOffset, String streamName)
	{
		this.timecodeOffset = timecodeOffset;
		this.streamName = streamName;

		IMediaStream stream = null;
		stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if(stream == null)
			return;

		List<AMFPacket> packets = stream.getPlayPackets();
		
		if(packets.size() == 0)
			return;
				
		// The newest packet marks the live edge, so nothing already buffered is sent unless play
		// picks an earlier start.
		AMFPacket lastPacket = packets.get(packets.size()-1); 
		lastSeq = lastPacket.getSeq(); 
		lastTimecode = lastPacket.getAbsTimecode();
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	/**
	 * Returns false once the duration has run out, or when the stream is gone and
	 * stopIfStreamMissing is set; otherwise it returns true, even when nothing was sent.
	 */
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long timecode = System.currentTimeMillis();
		if(playStartTime < 0)
		{
			playStartTime = timecode;
		}
		
		if(duration > 0 && (timecode-playStartTime) >= duration)
		{
			active = false;
		}
		else
		{
			IMediaStream stream = streams.getStream(streamName);
			if(stream == null)
			{
				if(stopIfStreamMissing)
					active = false;
			}
			else
			{
				List<AMFPacket> packets = stream.getPlayPackets();
				if(packets.size() > 0)
				{
					if(realTimeStartTime < 0)
						realTimeStartTime = timecode;
		
					if(firstPlay)
					{
						// The default start is the newest packet, with the stream's last key frame
						// sent ahead of it so playback opens on a picture.
						AMFPacket firstPacket = packets.get(packets.size()-1);
						AMFPacket firstKeyFrame = stream.getLastKeyFrame();

						if(startOnPreviousKeyFrame)
						{
							long prevTimecode = -1;
							long elapsed = 0;
							
							// Walks backward over video packets (type 9) only, summing the gaps
							// between neighbours.
							for(int i=packets.size()-1; i>=0; i--)
							{
								AMFPacket packet = packets.get(i);
								
								if(packet == null)
									continue;
								
								if(packet.getType() == 9)
								{
									long timecode2 = packet.getAbsTimecode(); 

									if(prevTimecode >= 0)
									{
										long delta = prevTimecode - timecode2;
										if(delta < 0)
											delta = 0;
										// treat large gaps as a single frame
										if(delta > 1500)
											delta = 33;
										elapsed += delta;

										// Once the window is used up without a key frame, the
										// newest packet remains the start.
										if(elapsed >= startOnPreviousBufferTime)
										{
											break;
										}
									}

									prevTimecode = timecode2;

									if(FLVUtils.isVideoKeyFrame(packet))
									{
										firstPacket = packet;
										// The start packet is itself a key frame, so the separate
										// key frame is not sent.
										firstKeyFrame = null;
										long keyFrameTimecode = packet.getAbsTimecode();
										
										// sum the video duration buffered after the key frame.
										long prevTimecode2 = keyFrameTimecode;
										// elapsed2 starts at the key frame's timecode and has it
										// subtracted afterwards, leaving the summed gaps. For
										// example, a key frame at 1000 with video at 1033 and 1066
										// gives an offset of 66.
										long elapsed2 = keyFrameTimecode;
										for(int j=i+1; j<packets.size(); j++)
										{
											AMFPacket nextPacket = packets.get(j);
											
											if(nextPacket == null)
												continue;
											
											if(nextPacket.getType() != 9)
												continue;
											
											long nextTimecode = nextPacket.getAbsTimecode();
											long delta = nextTimecode - prevTimecode2;
											if(delta < 0)
												delta = 0;
											
											if(delta > 1500)
												delta = 33;

											elapsed2 += delta;
											prevTimecode2 = nextTimecode;
										}

										previousKeyFrameOffset = elapsed2-keyFrameTimecode; 
										break;
									}
								}
							}
						}
					
						if(firstPacket != null)
						{
							// Seq minus one makes the start packet count as new in the send loop
							// below, and it goes out at timecode offset 0.
							lastSeq = firstPacket.getSeq()-1;	
							lastTimecode = firstPacket.getAbsTimecode();
						}

						if(firstKeyFrame != null)
						{
							// A null packet makes sendPacket emit an empty audio packet and flush
							// metadata; then the key frame follows at the same timecode.
							sendPacket(stream, publisher, null, lastTimecode);
							sendPacket(stream, publisher, firstKeyFrame, lastTimecode);
						}
						
						firstPlay = false;
					}

					AMFPacket lastPacket = packets.get(packets.size()-1);

					if(lastPacket.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(848 / 128, "")+packets.size()+""+lastPacket.getSeq()+""+lastSeq);

						// Assumes consecutive sequence numbers. For example, with 100 buffered
						// packets, newest seq 550 and lastSeq 540, the loop sends indexes 90 to
						// 99. A negative result means more packets arrived than are buffered, so
						// sending restarts at index 0 and waits for a key frame.
						int firstIndex = (int)(packets.size() - (lastPacket.getSeq()-lastSeq)); 
						if(firstIndex < 0)
						{
							firstIndex = 0;
							waitingForKeyFrame = true;
						}
						
						int lastIndex = packets.size();
						
						// Walks back from the newest video. Each packet still within
						// previousKeyFrameOffset ms of the newest moves lastIndex down, so those
						// packets wait for a later call.
						if(previousKeyFrameOffset > 0)
						{
							long prevTimecode = -1;
							long elapsed = 0;

							for(int i=packets.size()-1; i>=0; i--)
							{
								AMFPacket packet = packets.get(i);
								if(packet == null)
									continue;
								
								if(packet.getType() == 9)
								{
									long timecode2 = packet.getAbsTimecode(); 

									if(prevTimecode >= 0)
									{
										long delta = prevTimecode - timecode2;
										if(delta < 0)
											delta = 0;
										
										if(delta > 1500)
											delta = 33;
										elapsed += delta;

										if(elapsed >= previousKeyFrameOffset-1)
										{
											break;
										}
										else
											lastIndex = i+1;
									}

									prevTimecode = timecode2;
								}
							}
						}
						
						for(int i=firstIndex; i<lastIndex; i++)
						{
							AMFPacket packet = packets.get(i);
							if(waitingForKeyFrame)
							{
								if(packet.getType() == 9)
								{
									// Non-key video before the first key frame is skipped without
									// advancing lastSeq.
									if(!FLVUtils.isVideoKeyFrame(packet))
										continue;
									waitingForKeyFrame = false;
								}
							}
							
							sendPacket(stream, publisher, packet, -1);
							// lastSeq advances per packet sent, so withheld packets at the end are
							// picked up next call.
							lastSeq = packet.getSeq();
						}
					}					
				}
			}
		}
		return active;
	}
	
	/**
	 * A timecode below 0 means the packet's own timecode is used. A null packet stands for an
	 * empty audio packet.
	 */
	final private void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long timecode)
	{
		long deltaTimecode = 0;
		long tc = timecode;
		if(tc < 0)
			tc = packet.getAbsTimecode();
		
		deltaTimecode = tc - lastTimecode;
		// Anything older than lastTimecode is dropped before metadata is considered, so metadata
		// waits for the first packet at or after the base.
		if(deltaTimecode < 0)
			return;

		long tcOffset = deltaTimecode + timecodeOffset;

		if(metadataPending)
		{
			if(sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if(metaDataProvider != null)
					{
						List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaPackets, timecode);
						for(AMFPacket metaPacket : metaPackets)
						{
							if(metaPacket == null || metaPacket.getSize() <= 0)
								continue;
							
							byte[] data = metaPacket.getData();
							if(data == null)
								continue;
							
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.startsWith("", 1111 / 228)+tcOffset);
							
							publisher.addDataData(data, data.length, tcOffset);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.endsWith(370 / 67, "")+e.toString());
					e.printStackTrace();
				}
			}
			// Cleared even when sendOnMetadata is off or the provider threw, so metadata is tried
			// once at most.
			metadataPending = false;
		}
		
		if(packet == null)
		{
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(49 + 7, "")+tcOffset+Base64.endsWith(50 + 61, ""));
			publisher.addAudioData(new byte[0], 0, tcOffset);
		}
		else
		{
			switch(packet.getType())
			{
				case 15: //FlexDataMessage
				case 18: //DataMessage
				{
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.startsWith("", 21 * 19)+tcOffset+""+packet.getSeq());
					publisher.addDataData(packet.getData(), packet.getSize(), tcOffset);
					break;
				}
				case 8: //Audio
				{
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.startsWith("", 28 - 3)+tcOffset+""+packet.getSeq());
					if(audioConfigPending)
					{
						// The codec config packet matching this packet's timecode goes out once,
						// with the same outgoing timecode, ahead of the first audio packet; the
						// video branch below does the same.
						AMFPacket audioCodecPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						if(audioCodecPacket != null)
						{
							publisher.addAudioData(audioCodecPacket.getData(), audioCodecPacket.getSize(), tcOffset); 
						}
						audioConfigPending = false;
					}
					
					publisher.addAudioData(packet.getData(), packet.getSize(), tcOffset);
					break;
				}
				
				case 9: //Video
				{				
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(252 / 84, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+tcOffset+""+packet.getSeq());
					if(videoConfigPending)
					{
						AMFPacket videoCodecPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						if(videoCodecPacket != null)
						{
							publisher.addVideoData(videoCodecPacket.getData(), videoCodecPacket.getSize(), tcOffset); 
						}
						videoConfigPending = false;
					}
					publisher.addVideoData(packet.getData(), packet.getSize(), tcOffset);
					break;
				}
			}
		}
	}

	/**
	 * A live source cannot seek, so both overloads report failure.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int seekType)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}
}
