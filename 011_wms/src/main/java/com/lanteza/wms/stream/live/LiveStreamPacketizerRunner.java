/*
 * Moves live packets and reset commands from a stream to each of its named packetizers on a
 * thread-pool thread. handlePacket and resetTimecodes add entries to a FIFO under lock and
 * schedule this runner only when it is not already running. run then works through up to
 * maxCycleCount entries per turn and reschedules itself through kickIt if any are left. For each
 * entry it looks up the packetizer that is current in the stream map, restarts the stream on a
 * replacement, and places the stored AAC or H.264 codec config in front of the first media packet
 * that needs it, tracking config state by packetizer name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	
	/**
	 * A queued unit of work: either a packet with COMMAND_PACKET, or a bare command such as
	 * COMMAND_RESETSTREAM with a null packet.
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

	private ThreadPool threadPool = null;
	
	/**
	 * Keyed by packetizer name. run writes replacement instances into this same map object, so the
	 * caller's map sees them as well.
	 */
	private Map<String, ILiveStreamPacketizer> liveStreamPacektizers = null;
	
	private List<PacketHolder>					packets				= new ArrayList<PacketHolder>();
	/**
	 * True from the moment a run is handed to the thread pool until that run clears it, so these
	 * methods never schedule a second run while one is pending.
	 */
	private boolean								isRunning			= false;
	private Object								lock				= new Object();
	/**
	 * With 20, passes 1 to 20 each take one entry and pass 21 ends the turn, so a turn handles at
	 * most 20 entries.
	 */
	private int maxCycleCount=20;
	
	private IMediaStream stream = null;
	/**
	 * A copy of the map's keys taken in setLiveStreamPacketizers. The puts in run reuse existing
	 * keys, so this list stays in step with the map.
	 */
	private List<String> names = new ArrayList<String>();

	/**
	 * Scratch flags for the packetizer being handled in run. They are loaded from the sets below
	 * and written back by storeConfigState.
	 */
	private boolean sendAudioCodecConfig = true;
	private boolean sendVideoCodecConfig = true;

	/**
	 * A name present in a set means no config is pending for that track; the sets start empty, so
	 * every packetizer begins needing both configs.
	 */
	private Set<String> audioConfigSent = new HashSet<String>();
	private Set<String> videoConfigSent = new HashSet<String>();

	private void storeConfigState(String name)
	{
		if (sendAudioCodecConfig) audioConfigSent.remove(name); else audioConfigSent.add(name);
		if (sendVideoCodecConfig) videoConfigSent.remove(name); else videoConfigSent.add(name);
	}

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Until this is called, names is empty, and run removes entries without passing them to any
	 * packetizer.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacektizers)
	{
		this.liveStreamPacektizers = liveStreamPacektizers;
		this.names.clear();
		this.names.addAll(liveStreamPacektizers.keySet());
	}
	
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			// The reset is queued behind earlier packets, so packetizers see it only after those
			// packets.
			packets.add(new PacketHolder(COMMAND_RESETSTREAM));
			
			if (!isRunning)
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packets.add(new PacketHolder(packet));
			
			if (!isRunning)
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called at the end of run while lock is still held; the nested synchronized on the same
	 * object is reentrant.
	 */
	public void kickIt()
	{
		synchronized (lock)
		{
			if (!isRunning && packets.size() > 0)
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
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
		int cycles = 0;
		boolean done = false;

		// an exception is logged and processing resumes with the next queued item
		while (true)
		{
			try
			{
				while (true)
				{
					PacketHolder ph = null;
					
					synchronized (lock)
					{
						cycles++;
						if (cycles > maxCycleCount)
						{
							done = true;
						}
						else if (packets.size() > 0)
						{
							ph = packets.remove(0);
						}
						else
						{
							done = true;
						}
					}
					
					// Read on every pass so that a packetizer replaced in the stream map is picked
					// up for the next entry.
					String streamName = stream.getName();

					MediaStreamMap streams = stream.getStreams();
					
					if(ph != null)
					{
						for(String npacketizer:names)
						{
							ILiveStreamPacketizer liveStreamPacketizerOrg = liveStreamPacektizers.get(npacketizer);
							ILiveStreamPacketizer liveStreamPacketizerPlay = streams.getLiveStreamPacketizer(streamName,npacketizer,true);
							
							// With no packetizer there is nothing to deliver, and the config state
							// for this name is left as it was.
							if(liveStreamPacketizerPlay==null)
								continue;
							
							sendAudioCodecConfig = !audioConfigSent.contains(npacketizer);
							sendVideoCodecConfig = !videoConfigSent.contains(npacketizer);
							
							// A new instance has not seen this stream, so it is started and
							// recorded, and both codec configs are forced to be sent again.
							if(liveStreamPacketizerPlay!=liveStreamPacketizerOrg)
							{
								liveStreamPacketizerPlay.startStream(stream);
								liveStreamPacektizers.put(npacketizer,liveStreamPacketizerPlay);
								sendAudioCodecConfig=true;
								sendVideoCodecConfig=true;
							}
							
							if (ph.command == COMMAND_PACKET)
							{
								
								AMFPacket codecConfigPacket = null;
								
								// Example: the first AAC audio packet after a start clears the
								// audio flag; if it is not itself a config packet, the stored
								// config for its timecode is fetched, and if none exists yet the
								// flag is set again so the next audio packet retries. A non-AAC
								// packet, or a config packet, just leaves the flag cleared.
								if(sendAudioCodecConfig || sendVideoCodecConfig)
								{
									int packetType = ph.packet.getType();
									// 8 = audio packet
									if(sendAudioCodecConfig && packetType==8)
									{
										sendAudioCodecConfig=false;
										// An empty packet gives no codec byte to inspect, so the
										// config stays pending.
										if (ph.packet.getSize()<=0)
											sendAudioCodecConfig=true;
										else
										{
											int codecId = FLVUtils.getAudioCodec(ph.packet);
											// 10 = AAC
											if(codecId==10)
											{
												boolean isCodecConfig = FLVUtils.isAudioCodecConfig(ph.packet);
												if(!isCodecConfig)
												{
													codecConfigPacket = stream.getAudioCodecConfigPacket(ph.packet.getAbsTimecode());
													if(codecConfigPacket==null)
														sendAudioCodecConfig=true;
												}
											}
										}
									}
									// 9 = video packet
									else if (sendVideoCodecConfig && packetType==9)
									{
										sendVideoCodecConfig=false;
										if (ph.packet.getSize()<=0)
											sendVideoCodecConfig=true;
										else
										{
											int codecId = FLVUtils.getVideoCodec(ph.packet);
											// 7 = H.264
											if(codecId==7)
											{
												boolean isCodecConfig = FLVUtils.isVideoCodecConfig(ph.packet);
												if(!isCodecConfig)
												{
													codecConfigPacket = stream.getVideoCodecConfigPacket(ph.packet.getAbsTimecode());
													if(codecConfigPacket==null)
														sendVideoCodecConfig=true;
												}
											}
										}
									}
								}
								
								if(codecConfigPacket!=null)
								{
									// Builds a separate packet with the config bytes and the
									// current packet's absolute timecode, so it goes just ahead of
									// that packet and the stored config packet's own timecode
									// stays unchanged.
									AMFPacket packet=new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
									packet.setAbsTimecode(ph.packet.getAbsTimecode());
									packet.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
									liveStreamPacketizerPlay.handlePacket(stream,packet);
								}

								liveStreamPacketizerPlay.handlePacket(stream,ph.packet);
								// Saved only after delivery, so the next entry for this name
								// starts from the updated flags.
								storeConfigState(npacketizer);
							}
							else if (ph.command == COMMAND_RESETSTREAM)
							{
								// After a reset, every packetizer must be sent the codec configs
								// again.
								sendAudioCodecConfig=true;
								sendVideoCodecConfig=true;
								liveStreamPacketizerPlay.resetStream(stream);
								storeConfigState(npacketizer);
							}						
						}
					}
					
					if (done)
					{
						break;
					}
				}

				synchronized (lock)
				{
					// Clearing isRunning and calling kickIt under one lock means an entry queued
					// while this run was active, when handlePacket therefore did not schedule a
					// run, still gets a new run.
					isRunning = false;
					kickIt();
				}
				return;
			}
			catch (Exception e)
			{
				// cycles and done keep their values across the restart, so the per-turn limit
				// still applies. The entry that threw was already removed and is not retried.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run: "+ e.toString());
			}
		}
	}

}
