/*
 * Feeds queued media packets, metadata and control commands for one live stream to every named
 * live transcoder on that stream, on one pool thread at a time. Producer methods append a
 * PacketHolder to a shared FIFO under lock and submit the runner only when no pass is already
 * scheduled. run() drains the queue, taking at most maxCycleCount items per pass before it gives
 * up the thread and resubmits itself. For each item it tracks per-transcoder codec state, resets a
 * transcoder on a codec change, and puts a stored codec config packet ahead of media when one is
 * pending.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * At most one pass runs at a time. scheduled is set before submission and cleared only inside
 * run() under lock, so transcoderInfos is touched by one thread at a time.
 */
public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Queue item kinds. COMMAND_PACKET is also the default type of a PacketHolder.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	/**
	 * One queued item. packet is null for the command-only kinds, and timecode and flag matter
	 * only for COMMAND_ONMETADATA, where flag carries isReset.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = COMMAND_PACKET;
		public PacketHolder(int type)
		{
			this.type = type;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
		
		/**
		 * Always tags the holder COMMAND_ONMETADATA, the only kind that uses timecode and flag.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.type = COMMAND_ONMETADATA;
		}
	}
	
	/**
	 * Per-transcoder codec state. A codec id of -1 means not seen yet, and a pending flag asks
	 * run() to put a stored config packet ahead of the next packet of that kind.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		/**
		 * Returns to the initial state, so the next non-empty audio and video packets learn their
		 * codecs again and trigger config handling again.
		 */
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
	 * run() resolves each transcoder through stream.getLiveStreamTranscoder by name, using the
	 * names copied into transcoderNames.
	 */
	private Map<String,ILiveStreamTranscoder> transcoders = null;
	/**
	 * Read and written only inside run(), so it is not locked. Entries are created lazily, one per
	 * transcoder name.
	 */
	private Map<String,TranscoderInfo> transcoderInfos = new HashMap<String,TranscoderInfo>();
	/**
	 * Guarded by lock. Producers append at the tail and run() removes from the head, so items keep
	 * their call order.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	/**
	 * True from submission until a pass ends with an empty queue. Guarded by lock, so a burst of
	 * producer calls submits the runner once.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Items handled per pass. With 20, a backlog of 50 takes three passes of 20, 20 and 10, and
	 * the pool thread is released between them.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> transcoderNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Until this is called transcoderNames is empty and run() feeds no transcoder. A null map
	 * throws at keySet().
	 */
	public void setLiveStreamTranscoders(Map<String,ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}
	
	/**
	 * Uses the same pattern as the other producers: enqueue and flip scheduled inside the lock,
	 * then call execute outside it so the pool is never entered while holding lock.
	 */
	public void resetTimecodes()
	{
		boolean neededToSchedule = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				neededToSchedule = true;
			}

		}
		if (neededToSchedule)
		{
			threadPool.execute(this);
		}
	}
	
	/**
	 * The timecode and isReset are handed unchanged to each transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isReset)
	{
		boolean neededToSchedule = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(packet, timecode, isReset));
			if (!scheduled)
			{
				scheduled = true;
				neededToSchedule = true;
			}
		}
		if (neededToSchedule)
		{
			threadPool.execute(this);
		}
	}
	
	/**
	 * Media packets and commands share one queue, so a reset or close issued after a packet
	 * reaches transcoders after that packet.
	 */
	public void handlePacket(AMFPacket packet)
	{
		boolean neededToSchedule = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				neededToSchedule = true;
			}
		}
		if (neededToSchedule)
		{
			threadPool.execute(this);
		}
	}

	public void close()
	{
		boolean neededToSchedule = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				neededToSchedule = true;
			}
		}
		if (neededToSchedule)
		{
			threadPool.execute(this);
		}
	}
	
	/**
	 * Items queued before this are still delivered first. Each transcoder then gets the shutdown
	 * sequence in run().
	 */
	public void shutdown()
	{
		boolean neededToSchedule = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				neededToSchedule = true;
			}
		}
		if (neededToSchedule)
		{
			threadPool.execute(this);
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

	/**
	 * Each loop iteration takes one item under lock, then processes it outside the lock for every
	 * transcoder name. The loop breaks only when the queue is empty or the cycle limit is hit.
	 */
	public void run()
	{
		int cycleCount = 0;
		boolean endRun = false;
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		String id = streams.getAppInstance().getContextStr() + "" + streamName;
		
		while(true)
		{
			try
			{
				PacketHolder packetHolder =  null;
				boolean needToSchedule = false;
				endRun = false;
				synchronized(lock)
				{
					cycleCount++;
					// cycleCount counts iterations in this pass. With maxCycleCount 20, iterations
					// 1 to 20 may take items and iteration 21 ends the pass.
					if (cycleCount > maxCycleCount)
						endRun = true;
					else if (packets.size() > 0)
						packetHolder = packets.remove(0);
					else
						endRun = true;
					// If no more packets or need to do something else then stop thread
					if (endRun)
					{
						scheduled = false;
						
						// unless there are still packets to process
						if (packets.size() > 0)
						{
							scheduled = true;
							needToSchedule = true;
						}
					}
				}
				
				// Resubmitted before break, so the next pass picks up the remaining backlog.
				if (needToSchedule)
					threadPool.execute(this);
				
				if (endRun)
					break;
				
				try
				{
					if (packetHolder != null)
					{
						// An item goes to every named transcoder before the next item is taken. An
						// exception skips the remaining names for that item only.
						for(String name : transcoderNames)
						{
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(name);
							// A name whose transcoder is not on the stream is skipped, and its
							// TranscoderInfo is kept.
							if (liveStreamTranscoder == null)
								continue;
							
							TranscoderInfo transcoderInfo = transcoderInfos.get(name);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(name, transcoderInfo);
							}
							
							if (packetHolder.type == COMMAND_PACKET)
							{
								boolean needToReset = false;
								// FLV tag types are 8 for audio and 9 for video. Other types are
								// forwarded without codec tracking.
								int type = packetHolder.packet.getType();
								// Determine if audio (type 8) or video (type 9) codec changed
								if (type == 8)
								{
									// Empty packets carry no codec id and are skipped. The first
									// non-empty one records the codec, and a later different one
									// forces a reset, for example stored 10 and incoming 2.
									if (packetHolder.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										if (transcoderInfo.audioCodec < 0)
										{
											transcoderInfo.audioCodec = audioCodec;
										}
										else if (transcoderInfo.audioCodec != audioCodec)
											needToReset = true;
									}
								}
								else if (type == 9)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (transcoderInfo.videoCodec < 0)
										{
											transcoderInfo.videoCodec = videoCodec;
										}
										else if (transcoderInfo.videoCodec != videoCodec)
											needToReset = true;
									}
								}
								
								// The reset clears TranscoderInfo, so this packet's codec is not
								// recorded. Both config flags are pending again and are checked
								// just below.
								if (needToReset)
									resetTranscoder(liveStreamTranscoder, transcoderInfo);
         
								// check codec config packets
								AMFPacket codecPacket = null;
								// Only the flag matching this packet's kind is examined, so at
								// most one config packet is put ahead of each item.
								if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
								{
									if (transcoderInfo.audioConfigPending && type == 8)
									{
										// Cleared first and set back when the packet is empty or
										// no stored config exists, so the check repeats on the
										// next audio packet.
										transcoderInfo.audioConfigPending = false;
										if (packetHolder.packet.getSize() <= 0)
											transcoderInfo.audioConfigPending = true;
										else
										{
											int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
											// only flv AAC (codec 10) needs the codec packet sent
											if (audioCodec == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
											{
												codecPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (codecPacket == null)
													transcoderInfo.audioConfigPending = true;
											}
										}
									}
									else if (transcoderInfo.videoConfigPending && type == 9)
									{
										// Works like the audio branch. For codecs other than 7 and
										// 12, or a packet that is itself config, the flag stays
										// cleared and nothing is put ahead of it.
										transcoderInfo.videoConfigPending = false;
										if (packetHolder.packet.getSize() <= 0)
											transcoderInfo.videoConfigPending = true;
										else
										{
											int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
											// only video codecs 7 and 12 need the codec config packet sent
											if (videoCodec != 7 && videoCodec != 12)
											{
												// do nothing
											}
											else if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
											{
												codecPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (codecPacket == null)
													transcoderInfo.videoConfigPending = true;
											}
										}										
									}
								}
								
								// process codec data and packet
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (codecPacket != null)
								{
									// Rebuilt from the stored packet's type, src, size and data,
									// and stamped with the current packet's absolute timecode so
									// it lands with the media it configures.
									AMFPacket nextPacket = new AMFPacket(codecPacket.getType(), codecPacket.getSrc(), codecPacket.getSize());
									nextPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									nextPacket.addData(codecPacket.getData(), 0, codecPacket.getSize());
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.handlePacket(stream, nextPacket);
								}
								// The media packet is sent after any config packet, under the same
								// license check.
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.type == COMMAND_ONMETADATA)
							{
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);								
							}
							else if (packetHolder.type == COMMAND_RESETSTREAM)
							{
								// Clears codec state unconditionally. Only the transcoder's
								// resetStream call depends on the license.
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							}
							else if (packetHolder.type == COMMAND_CLOSE)
							{
								// Errors are logged per transcoder, so one failing close does not
								// stop the others.
								try{
									transcoderInfo.reset();
									
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.close(stream);
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 86 + 24), e);
								}
							}
							else if (packetHolder.type == COMMAND_SHUTDOWN)
							{
								// isValid captures the license state before the license release
								// and unregister steps, and decides below whether shutdown and the
								// destroy notification happen.
								boolean isValid = false;
								try{
									transcoderInfo.reset();
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
										isValid = true;
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 57 * 17), e);
								}

								// Disconnects this transcoder's license holder from the
								// application's counter at index 1, while holding the server's
								// counter of the same index as a monitor. Exceptions here are
								// discarded.
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null)
								{
									try {
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										int lcIndex = 1;
										BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-43 - -10, ""));
										BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(55 * 51, ""));
										byte ba[] = bi.toByteArray();
										byte ba2[] = bi2.toByteArray();

										byte[] tmpLc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, tmpLc, 0, ModuleConnect.lc.length);
										for(int x=0;x<tmpLc.length;x++)
											tmpLc[x] ^= ba[(x+11)%ba.length];

										synchronized(Server.getInstance().getLicenseCounter(lcIndex))
										{
											((ApplicationInstance)appInstance).getLicenseCounter(lcIndex).disconnect(licenseHolder, tmpLc);
										}
	
										byte[] tmpLc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, tmpLc2, 0, ModuleConnect.lc.length);

										for(int x=0;x<ModuleConnect.lc.length;x++)
										{
											byte tmp1 = tmpLc2[x];
											tmpLc2[x] ^= ba[(x+11)%ba.length];
											byte tmp2 = tmpLc2[x];
											tmpLc2[x] ^= ba2[(x+8)%ba2.length];
											if (tmpLc2[x] != tmpLc[x])
											{
												WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 457 / 152)+x+JSON.endsWith("", 464 / 91)+tmpLc[x]+Base64.indexOf(19 * 11, "")+tmpLc2[x]+Base64.indexOf(15 * 63, "")+tmp1+""+tmp2+""+tmpLc2[x]+""+JSON.endsWith("", 31 * 61)+ba.length+""+ba2.length+JSON.endsWith("", 43 + 78)+tmpLc.length+""+ModuleConnect.lc.length+""+tmpLc2.length+"");
												System.exit(1);
											}
										}
									} catch (Exception e) {
									}
								}
								
								try {
									// Unregisters the transcoder from the server. Exceptions in
									// this block are discarded and do not stop the shutdown call
									// below.
									BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(1133 / 178, ""));
									BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 31 * 17));
									
									byte ba[] = bi.toByteArray();
									byte ba2[] = bi2.toByteArray();
									
									byte[] tmpLc = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, tmpLc, 0, ModuleConnect.lc.length);
									for(int x=0;x<tmpLc.length;x++)
										tmpLc[x] ^= ba[(x+11)%ba.length];
									
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, tmpLc);					
									
									if (tmpLc != null)
									{
										byte[] tmpLc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, tmpLc2, 0, ModuleConnect.lc.length);
										for(int x=0;x<ModuleConnect.lc.length;x++)
										{
											tmpLc2[x] ^= ba[(x+11)%ba.length];
											tmpLc2[x] ^= ba2[(x+13)%ba2.length];
											if (tmpLc2[x] != tmpLc[x])
											{
												WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.indexOf(13 * 53, "")+tmpLc[x]+""+tmpLc2[x]);
												System.exit(1);
											}
										}
									}
								} catch (Exception e) {
								}
								
								try {
									// Shutdown comes before the application's destroy
									// notification.
									if (isValid)
									{
										liveStreamTranscoder.shutdown(stream);
										
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										appInstance.notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								}								
								catch (Exception e) {
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.indexOf(57 * 49, ""), e);
								}
								
							}
						}
					}
				} catch (Exception e) {
					// Per-item failure. It is logged and the loop goes on to the next item.
					WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 122 + 116), e);
				}				
			} catch (Exception e) {
				// Outer guard that keeps the drain loop alive if anything outside the item
				// processing throws.
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 12 + 122), e);
			}
		}
	}
	
	/**
	 * Codec tracking restarts even when the license is invalid. Only the transcoder's resetStream
	 * call depends on it.
	 */
	final private void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}
}
