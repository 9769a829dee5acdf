/*
 * Queues live media packets and stream-reset commands for one media stream and drains them on a
 * thread pool, handing each to every named live stream packetizer. handlePacket and resetTimecodes
 * append under lock and submit the runner only when the scheduled flag is clear, so one drain is
 * queued or running at a time. run takes holders in order, at most maxCycleCount per call, then
 * resubmits itself if work remains. For each packetizer name it keeps codec and config-pending
 * state, resets the packetizer when a codec or start stream changes, and inserts a cached AAC or
 * H.264/H.265 config packet ahead of the first media packet that lacks one.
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
	/**
	 * run acts on these two values only; a holder with any other command is dequeued and ignored.
	 */
	static public final int COMMAND_PACKET = 1;
	static public final int COMMAND_RESETSTREAM = 2;
	
	/**
	 * Queue entry: a media packet with command 1, or a bare reset command whose packet stays null.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		int command = 1;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = 1;
		}
	}
	
	/**
	 * Per-packetizer state keyed by name and touched only from run. A codec of -1 means none seen
	 * yet; a pending flag means a codec config packet may still have to go out before the next
	 * packet of that kind.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	private ThreadPool threadPool = null;
	/**
	 * The caller's map is stored as is, and run writes replacement packetizer instances back into
	 * it.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * True while a run is queued or executing, guarded by lock together with packetHolders.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	private List<String> packetizerNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	/**
	 * Names are snapshotted so run can iterate by index; keys added to the map later are not
	 * visited until this is called again.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}
	
	/**
	 * The reset is queued, not applied here, so it takes effect in order after packets already
	 * queued; the pool is called after the lock is released.
	 */
	public void resetTimecodes()
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				execute = true;
			}
		}

		if (execute)
			threadPool.execute(this);		
	}

	public void handlePacket(AMFPacket packet)
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				execute = true;
			}
		}

		if (execute)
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
		PacketHolder packetHolder = null;
		int cycleCount = 0;

		boolean runAgain = false;
		boolean exiting = false;

		String streamName = mediaStream.getName();
		MediaStreamMap streams = mediaStream.getStreams();
		String contextStr = streams.getAppInstance().getContextStr() + "" + streamName;
		// If another stream object now holds this name, mediaStream differs from it and every
		// dequeued holder is dropped unprocessed.
		IMediaStream stream = streams.getStream(streamName);
		
		while (true)
		{
			try
			{
				packetHolder = null;
				runAgain = false;
				exiting = false;

				synchronized (lock)
				{
					// Example: with maxCycleCount 20, passes 1 to 20 each take one holder and pass
					// 21 ends the run even if holders remain.
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						exiting = true;
					}
					else
					{
						if (packetHolders.size() > 0)
						{
							packetHolder = packetHolders.remove(0);
						}
						else
						{
							exiting = true;
						}
					}

					// When the cycle limit ends the run with holders still queued, scheduled stays
					// true and the runner resubmits itself; when the queue is empty scheduled is
					// cleared, so the next producer call submits it.
					if (exiting)
					{
						scheduled = false;
						if (packetHolders.size() > 0)
						{
							scheduled = true;
							runAgain = true;
						}
					}
				}
				if (runAgain)
				{
					threadPool.execute(this);
				}

				if (exiting)
				{
					break;
				}
				
				try
				{
					if (mediaStream != stream || packetHolder == null)
					{
						continue;
					}

					int packetizerCount = packetizerNames.size();
					for (int p=0;p<packetizerCount;p++)
					{
						String name = packetizerNames.get(p);
						ILiveStreamPacketizer oldPacketizer = packetizers.get(name);
						// The packetizer currently registered for this stream and name can differ
						// from the instance stored in packetizers.
						ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, name, true);
						if (packetizer == null)
							continue;
						
						TranscoderInfo tinfo = transcoderInfos.get(name);
						if (tinfo == null)
						{
							tinfo = new TranscoderInfo();
							transcoderInfos.put(name, tinfo);
						}

						IMediaStream startStream = packetizer.getAndSetStartStream(mediaStream);
						// A packetizer whose previous start stream was another stream is reset;
						// otherwise a newly seen instance is started on this stream, stored, and
						// both config flags raised.
						if (startStream != null && startStream != mediaStream)
						{
							resetPacketizer(packetizer, tinfo);
						}
						else if (packetizer != oldPacketizer)
						{
							packetizer.startStream(mediaStream);
							packetizers.put(name, packetizer);
							tinfo.audioConfigPending = true;
							tinfo.videoConfigPending = true;
						}
						
						if (packetHolder.command == COMMAND_PACKET)
						{
							boolean resetTranscoder = false;
							// packet type 8 is audio, 9 is video
							int packetType = packetHolder.packet.getType();
							// The first non-empty packet of a kind fixes its codec; a later one
							// with a different codec resets packetizer and state, e.g. audio codec
							// 10 then 2 resets, and 2 is recorded from the following packet.
							if (packetType == 8)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
									if (tinfo.audioCodec < 0)
										tinfo.audioCodec = audioCodec;
									else if (tinfo.audioCodec != audioCodec)
										resetTranscoder = true;
								}
							}
							else if (packetType == 9)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
									if (tinfo.videoCodec < 0)
										tinfo.videoCodec = videoCodec;
									else if (tinfo.videoCodec != videoCodec)
										resetTranscoder = true;
								}
							}

							if (resetTranscoder)
								resetPacketizer(packetizer, tinfo);

							AMFPacket configPacket = null;
							// Each flag is cleared optimistically and set again when the packet is
							// empty or no cached config exists, so the next packet retries.
							// Already-config packets and other codecs clear it with nothing
							// inserted.
							if (tinfo.audioConfigPending || tinfo.videoConfigPending)
							{
								if (tinfo.audioConfigPending && packetType == 8)
								{
									tinfo.audioConfigPending = false;
									if (packetHolder.packet.getSize() <= 0)
										tinfo.audioConfigPending = true;
									// audio codec 10 is AAC
									else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
									{
										configPacket = mediaStream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
										if (configPacket == null)
											tinfo.audioConfigPending = true;
									}
								}
								else if (tinfo.videoConfigPending && packetType == 9)
								{
									tinfo.videoConfigPending = false;
									if (packetHolder.packet.getSize() <= 0)
										tinfo.videoConfigPending = true;
									else
									{
										// video codec 7 is H.264, 12 is H.265
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (videoCodec == 7 || videoCodec == 12)
										{
											if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
											{
												configPacket = mediaStream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (configPacket == null)
													tinfo.videoConfigPending = true;
											}
										}
									}
								}
							}

							if (configPacket != null)
							{
								// The cached config is copied into a new packet carrying the
								// current packet's timecode, so it goes out just before that
								// packet.
								AMFPacket newPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
								newPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								newPacket.addData(configPacket.getData(), 0, configPacket.getSize());
								packetizer.handlePacket(mediaStream, newPacket);
							}

							packetizer.handlePacket(mediaStream, packetHolder.packet);
						}
						else if (packetHolder.command == COMMAND_RESETSTREAM)
						{
							resetPacketizer(packetizer, tinfo);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.indexOf(54+2, "")+contextStr+JSON.subSequence("", 815/247) , e);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.indexOf(29*51, "")+contextStr+JSON.subSequence("", 515/112), e);
			}
		}
	}
	
	/**
	 * Clears codec tracking and raises both config flags before resetting the packetizer for this
	 * stream.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo tinfo)
	{
		tinfo.reset();
		packetizer.resetStream(mediaStream);
	}
}
