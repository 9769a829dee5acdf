/*
 * Feeds a live stream's packets and reset commands to a set of named live packetizers on a thread
 * pool. It uses the same queue, scheduled flag and maxCycleCount batching as the DVR runner:
 * handlePacket and resetTimecodes enqueue under lock and submit at most one pending run, which
 * drains a bounded batch and resubmits if items remain. Before delivering, a run checks that its
 * stream is the one registered under its name in the stream map. Per packetizer it tracks codecs
 * and config needs in TranscoderInfo, resets on a codec change or a start by another stream, and
 * inserts AAC or H.264 config packets. Delivery has no license check and there is no close
 * command.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	
	class PacketHolder
	{
		AMFPacket packet = null;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}
	
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			
			videoCodec = -1;
			audioCodec = -1;
		}
	}
	
	private ThreadPool threadPool = null;
	/**
	 * Cache of the packetizer instance last started per name, updated in place by run, so the map
	 * passed to setLiveStreamPacketizers changes too.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Per-packetizer-name codec state, created on first use in run.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> streamNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * The map is kept by reference while its names are copied; until this is called no packetizer
	 * is visited.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		streamNames.clear();
		streamNames.addAll(packetizers.keySet());
	}

	public void resetTimecodes()
	{
		boolean scheduleThread = false;

		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduleThread = true;
				scheduled = true;
			}
		}

		if (scheduleThread)
			threadPool.execute(this);
	}

	public void handlePacket(AMFPacket dataPacket)
	{
		boolean scheduleThread = false;

		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(dataPacket));
			if (!scheduled)
			{
				scheduleThread = true;
				scheduled = true;
			}
		}

		if (scheduleThread)
			threadPool.execute(this);
	}


	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		int loopCounter = 0;

		String streamName = stream.getName();
		MediaStreamMap streamMap = stream.getStreams();
		String ctxStr = streamMap.getAppInstance().getContextStr() + "" + streamName;
		
		// Looked up once per run, so a stream registered under this name later is seen only by the
		// next run.
		IMediaStream streamTest = streamMap.getStream(streamName);
		
		while(true)
		{
			try
			{
				PacketHolder packetHolder = null;
				boolean exit = false;
				boolean reschedule = false;
				synchronized (lock)
				{
					// Same batching as the DVR runner: with maxCycleCount 20 a run takes at most
					// 20 items, then resubmits itself if more are queued.
					loopCounter++;

					// check to make sure we have not exceed the max cycle count
					if (loopCounter > maxCycleCount)
					{
						exit = true;
					}
					else if (packetQueue.size() > 0)
					{
						packetHolder = packetQueue.remove(0);
					}
					else
					{
						exit = true;
					}

					if (exit)
					{
						// Cleared under the lock so a producer adding afterward submits a fresh
						// run.
						scheduled = false;

						// if items remain in the queue, schedule another run
						if (packetQueue.size() > 0)
						{
							reschedule = true;
							scheduled = true;
						}
					}
				}

				if (reschedule)
					threadPool.execute(this);
				if (exit)
					break;
				
				// When the stream check below fails, the item already taken off the queue is
				// dropped, not requeued. Other errors are logged without a stack trace and the
				// loop continues.
				try
				{
					// only process packets for the stream registered under this name
					if(stream != streamTest)
						continue;
					
					if (packetHolder != null)
					{
						for (String packetizerName : streamNames)
						{
							ILiveStreamPacketizer packetizer = packetizers.get(packetizerName);
							// The stream map's current packetizer for this name; a null result
							// skips this name for the item.
							ILiveStreamPacketizer packetizerStream = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
							if (packetizerStream == null)
								continue;
							
							TranscoderInfo rinfo = transcoderInfos.get(packetizerName);
							if (rinfo == null)
							{
								rinfo = new TranscoderInfo();
								transcoderInfos.put(packetizerName, rinfo); 
							}

							// A different non-null result causes a reset. Otherwise an instance
							// differing from the cached one is started and cached, and both
							// configs are required again.
							IMediaStream startedStream = packetizerStream.getAndSetStartStream(stream);
							
							if (startedStream != null && startedStream != stream)
							{
								resetTranscoder(packetizerStream, rinfo);
							}
							else if (packetizerStream != packetizer)
							{
								packetizerStream.startStream(stream);
								packetizers.put(packetizerName, packetizerStream);
								rinfo.needAudioConfig = true;
								rinfo.needVideoConfig = true;
							}

							if (packetHolder.command == COMMAND_PACKET)
							{
								boolean flagCodecChanged = false;
								int packetType = packetHolder.packet.getType();
								// 8 = audio packet
								if (packetType == 8)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										// Example with video codec values 7, 7, 2: the first sets
										// the baseline, and the third resets the packetizer and
										// returns videoCodec to -1. The next video packet then
										// sets a new baseline.
										int audioCodecLast = FLVUtils.getAudioCodec(packetHolder.packet);

										if (rinfo.audioCodec < 0)
											rinfo.audioCodec = audioCodecLast;
										else if (rinfo.audioCodec != audioCodecLast)
											flagCodecChanged = true;
									}
								}
								// 9 = video packet
								else if (packetType == 9)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int videoCodecLast = FLVUtils.getVideoCodec(packetHolder.packet);

										if (rinfo.videoCodec < 0)
											rinfo.videoCodec = videoCodecLast;
										else if (rinfo.videoCodec != videoCodecLast)
											flagCodecChanged = true;
									}
								}

								if (flagCodecChanged)
									resetTranscoder(packetizerStream, rinfo);

								// send the codec config packet ahead of the first audio/video packet if needed
								AMFPacket codecConfigNotifiedPacket = null;
								// Only the flag matching the packet type is handled. Config is
								// fetched only for AAC or H.264 media that is not itself a config,
								// and the flag stays set when the packet is empty or no config
								// exists at its timecode.
								if (rinfo.needAudioConfig || rinfo.needVideoConfig)
								{
									if (rinfo.needAudioConfig && packetType == 8)
									{
										rinfo.needAudioConfig = false;
										
										if (packetHolder.packet.getSize() <= 0)
										{
											rinfo.needAudioConfig = true;
										}
										// 10 = AAC
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10)
										{
											if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
											{
												codecConfigNotifiedPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (codecConfigNotifiedPacket == null)
													rinfo.needAudioConfig = true;
											}
										}
									}
									else if (rinfo.needVideoConfig && packetType == 9)
									{
										rinfo.needVideoConfig = false;
										
										if (packetHolder.packet.getSize() <= 0)
										{
											rinfo.needVideoConfig = true;
										}
										// 7 = H.264
										else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7)
										{
											if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
											{
												codecConfigNotifiedPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (codecConfigNotifiedPacket == null)
													rinfo.needVideoConfig = true;
											}
										}
									}
								}

								if (codecConfigNotifiedPacket != null)
								{
									// A new packet carries the config bytes with the current media
									// packet's timecode and is delivered just before it.
									AMFPacket metaDataPacket = new AMFPacket(codecConfigNotifiedPacket.getType(), codecConfigNotifiedPacket.getSrc(), codecConfigNotifiedPacket.getSize());
									metaDataPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());

									metaDataPacket.addData(codecConfigNotifiedPacket.getData(),0, codecConfigNotifiedPacket.getSize());
									packetizerStream.handlePacket(stream, metaDataPacket);
								}
								
								// Every media packet reaches the packetizer, with no license
								// check.
								packetizerStream.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.command == COMMAND_RESETSTREAM)
							{
								resetTranscoder(packetizerStream, rinfo);
							}
						}
					}					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.endsWith(44+14, "")+ctxStr+Base64.endsWith(0x16+100, "")+e.toString());
				}
			}
			catch (Exception e)
			{
				// Outer handler: logs with the stream context, without a stack trace, and keeps
				// looping.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.endsWith(1272 / 216, "")+ctxStr+JSON.startsWith("", 17 * 55)+e.toString());
			}
		}
	}
	
	
	/**
	 * Clears codecs and config flags before the packetizer resets, so later packets set a new
	 * baseline and get config inserted again.
	 */
	private final void resetTranscoder(ILiveStreamPacketizer packetizerStream, TranscoderInfo rinfo)
	{
		rinfo.reset();
		packetizerStream.resetStream(stream);
	}
}
