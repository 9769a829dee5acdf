/*
 * Uses the same queue-and-drain scheme as LiveStreamPacketizerRunner, for live stream transcoders
 * and five commands: media packets, onMetadata, reset, close and shutdown. Producer methods append
 * a holder under lock and submit the runner only if no drain is pending; run processes at most
 * maxCycleCount holders per call and resubmits itself when more remain. Packets, metadata, resets
 * and close reach a transcoder only while its LicenseHolder is non-null and valid. Shutdown also
 * releases the transcoder's slot in the application license counter and unregisters it from the
 * Server, each time checking a key derived from ModuleConnect.lc and ending the process on a
 * mismatch.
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
	 * Values stored in PacketHolder.command; run dispatches on each of the five.
	 */
	static public final int COMMAND_PACKET = 1;
	static public final int COMMAND_RESETSTREAM = 2;
	static public final int COMMAND_CLOSE = 3;
	static public final int COMMAND_ONMETADATA = 4;
	static public final int COMMAND_SHUTDOWN = 5;
	
	/**
	 * Queue entry: command 1 carries a packet, command 4 a metadata packet with its timecode and
	 * isModified flag, and the remaining commands leave packet null.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean isModified = false;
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

		/**
		 * This constructor always tags the holder as COMMAND_ONMETADATA.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean isModified)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.isModified = isModified;
			this.command = 4;
		}
	}
	
	/**
	 * Per-transcoder codec and config-pending state keyed by name, with the same meaning as in the
	 * packetizer runner: -1 means no codec seen yet.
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
	 * Only the key set is used; run looks each transcoder up from mediaStream by name and never
	 * reads this map.
	 */
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Holders processed per run call before the runner yields and resubmits itself.
	 */
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	/**
	 * Names are snapshotted for indexed iteration; later map changes are unseen until this is
	 * called again.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}
	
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

	/**
	 * Queued rather than delivered directly, so metadata keeps its order relative to packets
	 * already queued.
	 */
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isModified)
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(packet, timecode, isModified));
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
	
	
	/**
	 * The close is applied in queue order, after every holder queued before it.
	 */
	public void close()
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				execute = true;
			}
		}

		if (execute)
			threadPool.execute(this);
	}

	/**
	 * Queues the shutdown command, which run applies to every named transcoder in turn.
	 */
	public void shutdown()
	{
		boolean execute = false;
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_SHUTDOWN));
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
		
		while (true)
		{
			try
			{
				packetHolder = null;
				runAgain = false;
				exiting = false;

				synchronized (lock)
				{
					cycleCount++;
					// Example: with maxCycleCount 20, passes 1 to 20 take a holder each and pass
					// 21 ends the run.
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

					// On the cycle limit with holders left, scheduled stays true and the runner
					// resubmits itself; on an empty queue scheduled is cleared for the next
					// producer.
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
					if (packetHolder == null)
					{
						continue;
					}

					int transcoderCount = transcoderNames.size();
					for (int p=0;p<transcoderCount;p++)
					{
						String name = transcoderNames.get(p);
						// Looked up on every holder, so a transcoder added or removed on the
						// stream takes effect on the next holder; names with no transcoder are
						// skipped without creating state.
						ILiveStreamTranscoder transcoder = mediaStream.getLiveStreamTranscoder(name);
						if (transcoder == null)
							continue;
						
						TranscoderInfo tinfo = transcoderInfos.get(name);
						if (tinfo == null)
						{
							tinfo = new TranscoderInfo();
							transcoderInfos.put(name, tinfo);
						}

						if (packetHolder.command == COMMAND_PACKET)
						{
							boolean resetTranscoder = false;
							// packet type 8 is audio, 9 is video
							int packetType = packetHolder.packet.getType();
							// The first non-empty packet of a kind fixes its codec; a later one
							// with a different codec resets the transcoder and state, and the new
							// codec is recorded from the following packet.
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
								resetTranscoder(transcoder, tinfo);

							AMFPacket configPacket = null;
							// Each flag is cleared first and set again when the packet is empty or
							// no cached config exists, so a later packet retries; only AAC and
							// H.264/H.265 packets that are not already config packets get one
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

							// The copied config and the media packet are both dropped for this
							// transcoder unless its license holder is present and valid, though
							// tinfo has already been updated above.
							LicenseHolder licenseHolder = transcoder.getLicenseHolder();
							if (configPacket != null)
							{
								AMFPacket newPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
								newPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								newPacket.addData(configPacket.getData(), 0, configPacket.getSize());
								if (licenseHolder != null && licenseHolder.isValid())
									transcoder.handlePacket(mediaStream, newPacket);
							}
							if (licenseHolder != null && licenseHolder.isValid())
								transcoder.handlePacket(mediaStream, packetHolder.packet);
						}
						else if (packetHolder.command == COMMAND_ONMETADATA)
						{
							LicenseHolder licenseHolder = transcoder.getLicenseHolder();
							if (licenseHolder != null && licenseHolder.isValid())
								transcoder.handleOnMetadata(mediaStream, packetHolder.packet, packetHolder.timecode, packetHolder.isModified);
						}
						else if (packetHolder.command == COMMAND_RESETSTREAM)
						{
							resetTranscoder(transcoder, tinfo);
						}
						else if (packetHolder.command == COMMAND_CLOSE)
						{
							try
							{
								// tinfo is reset whatever the license state; an exception is
								// logged here so the other transcoders still receive the close.
								tinfo.reset();
								LicenseHolder licenseHolder = transcoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
								{
									transcoder.close(mediaStream);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.subSequence("", 676/212) , e);
							}
						}
						else if (packetHolder.command == COMMAND_SHUTDOWN)
						{
							// valid captures the license state before the slot is released below,
							// and decides whether the transcoder is finally shut down.
							boolean valid = false;
							try
							{
								tinfo.reset();
								LicenseHolder licenseHolder = transcoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
									valid =true;
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.indexOf(9*19, ""), e);
							}
							
							// release the license slot and verify the derived key
							LicenseHolder licenseHolder = transcoder.getLicenseHolder();
							try {
								if (licenseHolder != null)
								{
									IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
									int ltype = 1;
									BigInteger incA = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 115-96));
									BigInteger incB = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(127+68, ""));
									byte[] inc1 = incA.toByteArray();
									byte[] inc2 = incB.toByteArray();
									byte[] trial1 = null;
									byte[] lk = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lk, 0, ModuleConnect.lc.length);
									for (int i=0;i<lk.length;i++)
									{
										lk[i] = (byte)(lk[i] ^ inc1[(i+11)%inc1.length]);
									}
									trial1 = lk;

									// The disconnect on the application's counter runs while
									// holding the Server's counter for the same type.
									synchronized(Server.getInstance().getLicenseCounter(ltype))
									{
										((ApplicationInstance)appInstance).getLicenseCounter(ltype).disconnect(licenseHolder, trial1);
									}

									byte[] keyTrial1 = new byte[ModuleConnect.lc.length];
								
									System.arraycopy(ModuleConnect.lc, 0, keyTrial1, 0, ModuleConnect.lc.length);
									for (int i=0;i<ModuleConnect.lc.length;i++)
									{
										byte orig = keyTrial1[i];
										keyTrial1[i] = (byte)(keyTrial1[i] ^ (inc1[(i+11)%inc1.length]));
										byte afterInc1 = keyTrial1[i];
										keyTrial1[i] = (byte)(keyTrial1[i] ^ (inc2[(i+8)%inc2.length]));
										byte afterInc2 = keyTrial1[i];
										if (trial1[i] != keyTrial1[i])
										{
											WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 19*57)+i+JSON.subSequence("", 55*23)+trial1[i]+JSON.subSequence("", 99+52)+keyTrial1[i]+Base64.indexOf(373/79, "")+orig+""+afterInc1+""+afterInc2+""+Base64.indexOf(-39-3, "")+inc1.length+""+inc2.length+Base64.indexOf(49*29, "")+trial1.length+""+ModuleConnect.lc.length+""+keyTrial1.length+"");
											System.exit(1);
										}
									}
								}
							} catch (Exception e) {}
		
							try {
								// Builds the unregister key the same way, lc XOR inc1 at offset
								// 11, then checks it against lc XOR inc1 XOR inc2 at offset 13; a
								// mismatch logs and exits with status 1, and exceptions are
								// swallowed.
								BigInteger incA = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", -22 - -12));
								BigInteger incB = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 1219/216));
								byte[] inc1 = incA.toByteArray();
								byte[] inc2 = incB.toByteArray();
								
								byte[] trial0 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, trial0, 0, ModuleConnect.lc.length);
								
								for (int i=0;i<trial0.length;i++)
								{
									trial0[i] = (byte)(trial0[i] ^ inc1[(i+11)%inc1.length]);
								}
								
								Server.getInstance().unregisterLiveStreamTranscoder(transcoder, trial0);
								if (trial0 != null)
								{
									byte[] keyTrial0 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, keyTrial0, 0, ModuleConnect.lc.length);
									for (int i=0;i<ModuleConnect.lc.length;i++)
									{
										keyTrial0[i] = (byte)(keyTrial0[i] ^ (inc1[(i+11)%inc1.length]));
										keyTrial0[i] = (byte)(keyTrial0[i] ^ (inc2[(i+13)%inc2.length]));
										if (keyTrial0[i] != trial0[i])
										{
											WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.indexOf(31-58, "")+trial0[i]+""+keyTrial0[i]);
											System.exit(1);
										}
									}
								}
							} catch (Exception e) {}

							try
							{
								// Only a transcoder whose license was valid before release is shut
								// down and reported to the application instance as destroyed.
								if (valid)
								{
									transcoder.shutdown(mediaStream);
									mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, mediaStream);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.indexOf(59*25, "") , e);
							}
						}
					}
				}
				catch (Exception e)
				{
					// A failure on one holder is logged with the stream context and the loop moves
					// on to the next holder.
					WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.indexOf(104+19, "") , e);
				}
			}
			catch (Exception e)
			{
				// Keeps the drain loop alive if the lock section or rescheduling throws.
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.subSequence("", 96+92), e);
			}
		}
	}
	
	/**
	 * Tracking state is always cleared, but the transcoder itself is reset only while its license
	 * holder is present and valid.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder transcoder, TranscoderInfo tinfo)
	{
		tinfo.reset();
		LicenseHolder licenseHolder = transcoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			transcoder.resetStream(mediaStream);
	}
}
