/*
 * Runs a set of live stream transcoders on a thread pool, one command at a time in arrival order.
 * Producer methods add commands (media packets, metadata, timecode reset, close, shutdown) to a
 * shared queue under one lock, and they submit this runnable only when no pass is already
 * scheduled. run() takes commands off the front of the queue, at most maxCycleCount per pass, and
 * gives each one to every named transcoder that the stream still returns. It keeps codec state for
 * each transcoder so that a codec change resets that transcoder and AAC or H.264 decoder
 * configuration is sent ahead of the first media packet. setLiveStreamTranscoders has to be called
 * before packets are delivered, because run() walks its name list.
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

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command kinds stored in PacketHolder.kind; run() chooses its branch by comparing against
	 * these values.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	/**
	 * One queued command. packet is null for reset, close and shutdown, and timecode and replace
	 * are only read for metadata.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean replace = false;
		int kind = COMMAND_PACKET;
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.kind = COMMAND_PACKET;
		}

		/**
		 * The constructor used fixes the kind, so a metadata packet always goes through the
		 * handleOnMetadata branch and never through the media packet path.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean replace)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.replace = replace;
			this.kind = COMMAND_ONMETADATA;
		}

		/**
		 * For commands that carry no packet (reset, close, shutdown); the other fields keep their
		 * defaults.
		 */
		public PacketHolder(int kind) 
		{
			this.kind = kind;
		}
	}
	
	
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Codec tracking per transcoder name. run() creates entries on first use and is the only code
	 * that reads or writes them, so they are not guarded by lock.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * Commands in arrival order, shared between producer threads and run(); every access is made
	 * while holding lock.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True while a pass is submitted or running. Producers therefore submit this runnable once per
	 * burst of commands rather than once per packet.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Limits how many commands one pass handles before it gives up its thread and resubmits
	 * itself. With 20 and 50 commands queued, the passes handle 20, 20 and 10.
	 */
	private int maxCycleCount = 20;
	
	private IMediaStream stream = null;
    /**
     * Holds only names. run() fetches each transcoder again through the stream, so a name whose
     * transcoder has gone is skipped.
     */
    private List<String> transcoderNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * A codec id of -1 means no non-empty packet has been seen on that track yet. A pending flag
	 * means decoder configuration may still have to be sent to this transcoder for that track.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		/**
		 * Puts the state back to its starting values, so the next packets record codecs afresh and
		 * configuration is sent again.
		 */
		final void reset()
		{
			this.audioConfigPending=true;
			this.videoConfigPending=true;
			this.audioCodec=-1;
			this.videoCodec=-1;
		}
	}
	
	/**
	 * Replaces the set of transcoders. The name list is cleared and refilled from the map's keys.
	 * While the list is empty, run() still takes commands off the queue but delivers none of them.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.transcoders = liveStreamTranscoders;
		
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}
	
	/**
	 * Every producer method works the same way: add to the queue and claim the scheduled flag
	 * while holding lock, then call execute outside the lock so the pool is never entered while
	 * lock is held.
	 */
	public void resetTimecodes()
	{
		boolean doSchedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			
			if (scheduled == false)
			{
				scheduled = true;
				doSchedule = true;
			}
		}
		
		if (doSchedule)
			threadPool.execute(this);
	}
	
	/**
	 * The packet, timecode and replace values reach each transcoder's handleOnMetadata unchanged.
	 */
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean replace)
	{
		boolean doSchedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet, timecode, replace));
			
			if (scheduled == false)
			{
				scheduled = true;
				doSchedule = true;
			}
		}
		
		if (doSchedule)
			threadPool.execute(this);
	}
	
	/**
	 * Media packets go through the same queue as the other commands, so they keep their order
	 * relative to resets, closes and shutdowns.
	 */
	public void handlePacket(AMFPacket packet)
	{
		boolean doSchedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet));
			
			if (scheduled == false)
			{
				scheduled = true;
				doSchedule = true;
			}
		}
		
		if (doSchedule)
			threadPool.execute(this);
	}
	
	/**
	 * Transcoders are closed later on a pool thread, after every command queued before this one.
	 */
	public void close()
	{
		boolean doSchedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			
			if (scheduled == false)
			{
				scheduled = true;
				doSchedule = true;
			}
		}
		
		if (doSchedule)
			threadPool.execute(this);
	}
	
	/**
	 * Queues the final command for each transcoder: reset its tracking, the license counter steps,
	 * then shutdown and a destroy notification.
	 */
	public void shutdown()
	{
		boolean doSchedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			
			if (scheduled == false)
			{
				scheduled = true;
				doSchedule = true;
			}
		}
		
		if (doSchedule)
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
	
	
	/**
	 * Each loop turn takes one command under lock and then applies it to each transcoder outside
	 * the lock. A failure while handling one command is logged and the loop goes on to the next
	 * command.
	 */
	public void run()
	{
		int cycleCount = 0;
		
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
        String streamNameAlt = streams.getAppInstance().getContextStr()+""+streamName;
		
		while(true)
		{
			try
			{
				PacketHolder packetHolder = null;
				
				boolean doRemove = false;
				boolean doSchedule = false;
				
				synchronized(lock)
				{
					// Every attempt to take a command counts, including the last one. With a limit
					// of 20, twenty commands are handled and the 21st attempt ends the pass.
					cycleCount++;
					
					if (cycleCount > maxCycleCount)
					{
                        doRemove = true;
					}
					else if (packetQueue.size() > 0)
					{
						packetHolder = packetQueue.remove(0);
					}
					else
					{
                        doRemove = true;
					}
					
					// Ending a pass clears scheduled while still holding lock. If commands remain,
					// which happens only when the cycle limit was hit, the flag is set again and
					// this runnable is resubmitted, so no queued command is left without a pass.
					if (doRemove == true) 
					{
						scheduled = false; 
						if (packetQueue.size() > 0 )
						{
							scheduled = true;
							doSchedule = true;
						}
					}
				}

				if (doSchedule)
					threadPool.execute(this);

				if (doRemove == true)
					break;
				
				try
				{
					if (packetHolder != null)
					{
						for(String transcoderName : transcoderNames)
						{
					        // Fetched through the stream on every command, so a transcoder the
					        // stream no longer returns is skipped for that command.
					        ILiveStreamTranscoder transcoder = stream.getLiveStreamTranscoder(transcoderName);
					        if (transcoder == null)
					            continue;
					        
					        TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
					        if (transcoderInfo == null)
					        {
					            transcoderInfo = new TranscoderInfo();
					            transcoderInfos.put(transcoderName, transcoderInfo);
					        }
					        
							if (packetHolder.kind == COMMAND_PACKET)
							{
								boolean reset = false;

								int type = packetHolder.packet.getType();
								
								// 8 = audio packet, 9 = video packet
								if (type == 8)
								{
									// Zero-size packets carry no codec header, so they neither
									// record a codec nor trigger a reset.
									if (packetHolder.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										// The first non-empty packet fixes the codec, and a later
										// packet with a different codec triggers a reset. The
										// reset sets the codec back to -1 without recording the
										// new one, so the next non-empty packet on that track
										// records it.
										if (transcoderInfo.audioCodec < 0)
											transcoderInfo.audioCodec = audioCodec;
										else if (transcoderInfo.audioCodec != audioCodec)
											reset=true;
									}
								}
								else if (type == 9)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (transcoderInfo.videoCodec < 0)
											transcoderInfo.videoCodec = videoCodec;
										else if (transcoderInfo.videoCodec != videoCodec)
											reset=true;
									}
								}
								
								// A reset clears the codecs and pending flags of both tracks, so
								// configuration is looked for again on audio as well as video.
								if (reset)
								    resetTranscoder(transcoder, transcoderInfo);
								
								
								AMFPacket codecConfigPacket = null;
								
								// At most one configuration packet is sent per media packet: audio
								// packets are checked against the audio flag only, and video
								// packets against the video flag only.
								if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
								{
									if (transcoderInfo.audioConfigPending && type == 8)
									{
										// The flag is cleared first and set again only when
										// nothing could be sent: the packet was empty, or no
										// stored configuration was found for a non-config AAC
										// packet. For other codecs, or when the packet is itself
										// the configuration, the flag stays cleared.
										transcoderInfo.audioConfigPending = false;
										
										if (packetHolder.packet.getSize() <= 0)
										{
										    transcoderInfo.audioConfigPending = true;
										}
										// 10 = AAC
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
										{
											// The stored configuration is looked up by this
											// packet's absolute timecode.
											codecConfigPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (codecConfigPacket == null)
												transcoderInfo.audioConfigPending = true;
										}
									}
									else if (transcoderInfo.videoConfigPending && type == 9)
									{
										transcoderInfo.videoConfigPending = false;
										
										if (packetHolder.packet.getSize() <= 0)
										{
										    transcoderInfo.videoConfigPending = true;
										}
										// 7 = H.264/AVC
										else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
										{
											codecConfigPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (codecConfigPacket == null)
												transcoderInfo.videoConfigPending = true;
										}
									}
								}
								
								// Every call to the transcoder in this branch needs a non-null,
								// valid holder. Otherwise the packet is dropped for this
								// transcoder, but its codec tracking has already been updated.
								LicenseHolder th=transcoder.getLicenseHolder();
								if (codecConfigPacket != null)
								{
								    // A fresh packet is built from the stored one's type, src,
								    // size and data, so setting the timecode does not change the
								    // packet the stream keeps.
								    AMFPacket codecConfigPacketCopy = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
								    codecConfigPacketCopy.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								    codecConfigPacketCopy.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());

									if (th!=null && th.isValid())
										transcoder.handlePacket(stream, codecConfigPacketCopy);
								}

								// Any configuration packet is delivered before this one, so the
								// transcoder has decoder setup before the data that depends on it.
								if (th!=null && th.isValid())
									transcoder.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.kind == COMMAND_ONMETADATA)
							{
                                LicenseHolder th=transcoder.getLicenseHolder();
								if (th!=null && th.isValid())
									transcoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.replace);
							}
							else if (packetHolder.kind == COMMAND_RESETSTREAM)
							{
							    // A reset command clears tracking for every transcoder, whether or
							    // not its holder is valid.
							    resetTranscoder(transcoder, transcoderInfo);
							}
							else if (packetHolder.kind == COMMAND_CLOSE)
							{
								// Tracking is cleared so a later stream starts fresh. An exception
								// is logged for this transcoder and the loop goes on to the
								// remaining ones.
								try
								{
								    transcoderInfo.reset();
								    LicenseHolder th=transcoder.getLicenseHolder();
	                                if (th!=null && th.isValid()) 
	                                    transcoder.close(stream);
								}
								catch (Exception e)
								{
	                                WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.startsWith("", -61 - 8) + e.toString()); 
								}
							}
							else if (packetHolder.kind == COMMAND_SHUTDOWN)
							{
							    // destroyEvent records whether the holder was valid at the start
							    // of this command; it alone decides whether shutdown and the
							    // destroy notification run at the end.
							    boolean destroyEvent = false;
							    
							    try
                                {
                                    transcoderInfo.reset();
                                    LicenseHolder th=transcoder.getLicenseHolder();
                                    if (th!=null && th.isValid()) 
                                        destroyEvent = true;
                                }
								catch (Exception e)
								{
	                                WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.startsWith("", 1031 / 198) + e.toString());                                
								}

								// With a non-null holder, the transcoder is disconnected from the
								// application's license counter for key 1. Any exception in this
								// block is ignored.
								LicenseHolder th=transcoder.getLicenseHolder();
                                if (th!=null)
                                {
                                    try
                                    {
                                        IApplicationInstance appInstance=stream.getStreams().getAppInstance();
                                        int licenseKey = 1;
                                        BigInteger editionProductId = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(15 * 61, ""));
         						        BigInteger releaseId = (BigInteger)MediaStreamBase.sinfo.get(JSON.startsWith("", 402 / 98));
         						        byte[] editionId = editionProductId.toByteArray();
         						        byte[] releaseIdArray = releaseId.toByteArray();
         						        byte[] s = null;
         								byte[] lc1 = new byte[ModuleConnect.lc.length];
         								System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
         
         								// Byte i is XORed with editionId[(i+11) %
         								// editionId.length], so a shorter array is reused
         								// cyclically. With a length of 4, byte 0 uses index 3.
         								for (int i=0; i<lc1.length; i++)
         								    lc1[i] ^= editionId[(i+11)%editionId.length];

         								// The disconnect runs while holding the server's counter
         								// object for the same key as its monitor.
         								synchronized(Server.getInstance().getLicenseCounter(licenseKey)) {
         								    ((ApplicationInstance)appInstance).getLicenseCounter(licenseKey).disconnect(th, lc1);
         								}

         								byte[] lc2 = new byte[ModuleConnect.lc.length];
         								System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);

         								for (int i=0; i<ModuleConnect.lc.length; i++)
         								{
         								    byte b1=lc2[i];
         								    lc2[i] ^= editionId[(i+11)%editionId.length];
         								    byte b2=lc2[i];
         								    lc2[i] ^= releaseIdArray[(i+8)%releaseIdArray.length];
         								    byte b3=lc2[i];
         								    
         								    // If any byte differs between the two derivations, the
         								    // index and values are logged and the process ends
         								    // through System.exit(1).
         								    if (lc1[i] != lc2[i])
         								    {
         								        WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", -42 - 37)+i+JSON.startsWith("", -16 - 26)+lc1[i]+JSON.startsWith("", 82 + 88)+lc2[i]+JSON.startsWith("", 939 / 233)+b1+""+b2+""+b3+""+JSON.startsWith("", 7 - -29)+editionId.length+""+releaseIdArray.length+JSON.startsWith("", 17 + 103)+lc1.length+""+ModuleConnect.lc.length+""+lc2.length+"");
         								        System.exit(1);
         								    }
         								}
                                    }
                                    catch (Exception e) {}
                                }

                                // Unregisters the transcoder from the server using the same XOR
                                // derivation. Exceptions are ignored, so the shutdown steps below
                                // still run.
                                try
                                {
                                    BigInteger editionProductId = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(38 - 12, ""));
                                    BigInteger releaseId = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(33 - -23, ""));
                                    byte[] editionId = editionProductId.toByteArray();
                                    byte[] releaseIdArray = releaseId.toByteArray();

                                    byte[] lc1 = new byte[ModuleConnect.lc.length];
                                    System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
                                    for (int i=0; i<lc1.length; i++)
                                        lc1[i] ^= editionId[(i+11)%editionId.length];

                                    Server.getInstance().unregisterLiveStreamTranscoder(transcoder, lc1);
                                    if (lc1 != null)
                                    {
                                        byte[] lc2 = new byte[ModuleConnect.lc.length];
                                        System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
                                        for (int i=0; i<ModuleConnect.lc.length; i++)
                                        {
                                            lc2[i] ^= editionId[(i+11)%editionId.length];
                                            lc2[i] ^= releaseIdArray[(i+13)%releaseIdArray.length];
                                            
                                            if (lc2[i] != lc1[i])
                                            {
                                                WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.startsWith("", 41 * 3)+lc1[i]+""+lc2[i]);
                                                System.exit(1);
                                            }
                                        }
                                    }
                                }
                                catch (Exception e) {}
								
                                // Shutdown comes before the destroy notification, and both happen
                                // only when the holder was valid at the start of the command.
                                try
                                {
                                    if (destroyEvent)
                                    {
                                        transcoder.shutdown(stream);
                                        stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, stream);
                                    }
                                }
                                catch (Exception e)
                                {
                                    WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.endsWith(31 - -1, "") + e.toString()); 
                                }
							}
						}
					}
				}
				catch (Exception e)
				{
	                WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.startsWith("", 33 * 27)+e.toString());
				}
				
			}
			catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.endsWith(-20 - -29, "")+e.toString());
			}
		}		
	}

    /**
     * Shared by the codec-change path and the reset command. Tracking is always cleared, but
     * resetStream is called only with a valid holder.
     */
    private final void resetTranscoder(ILiveStreamTranscoder transcoder, TranscoderInfo transcoderInfo)
    {
        transcoderInfo.reset();
    
        LicenseHolder th=transcoder.getLicenseHolder();
        if (th!=null && th.isValid())
            transcoder.resetStream(stream);
    }
	
	
}
