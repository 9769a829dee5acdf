/*
 * Feeds a live stream's packets and control commands to a set of named DVR recorders on a thread
 * pool. handlePacket, resetTimecodes and close add to a shared FIFO queue under lock. They submit
 * this runnable only when no run is already pending, so only one run takes items at a time. Each
 * run drains at most maxCycleCount items, then resubmits itself if work remains. For each item,
 * every known recorder name is matched against the stream's current recorder and codec state is
 * tracked in RecorderInfo. AAC or H.264 config packets are inserted before media, delivery needs a
 * valid license holder, and a close command also releases each recorder's license.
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
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> clazz = LiveStreamDvrRunner.class;
	
	/**
	 * Command codes carried by PacketHolder; run dispatches on them once per recorder name.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	
	/**
	 * Queue entry holding either a media packet with COMMAND_PACKET or a bare command with a null
	 * packet.
	 */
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
	
	/**
	 * Per-recorder-name state: which codec configs still have to be sent, and the codecs seen so
	 * far, where -1 means none seen yet.
	 */
	class RecorderInfo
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
	 * Cache of the recorder instance last started per name. run overwrites entries in this map,
	 * which is the one passed to setLiveStreamDvrs.
	 */
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Filled lazily in run, one entry per recorder name, and read or written only from run and
	 * resetRecorder.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	/**
	 * FIFO of pending items, guarded by lock together with scheduled.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True while a run is submitted or active, so each producer call submits at most one task and
	 * only when none is pending.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Items a single run takes before giving up the pool thread; 20 unless changed.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of the recorder names; run iterates this list, not the map's live key set.
	 */
	private List<String> streamNames = new ArrayList<String>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * The map is kept by reference, and names added to it after this call are not visited. Until
	 * this is called streamNames is empty and run delivers nothing.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRececorders)
	{
		this.dvrRecorders = dvrRececorders;
		streamNames.clear();
		streamNames.addAll(dvrRececorders.keySet());
	}

	/**
	 * Queues a reset that is applied to every recorder after any items already queued.
	 */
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

	/**
	 * execute is called after leaving the lock, and only by the caller that flipped scheduled from
	 * false to true.
	 */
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
		// ctxStr is used only in the error log messages below.
		String ctxStr = streamMap.getAppInstance().getContextStr() + "" + streamName;
		
		while(true)
		{
			try
			{
				PacketHolder packetHolder = null;
				boolean exit = false;
				boolean reschedule = false;
				synchronized (lock)
				{
					// Example with maxCycleCount 20 and 25 items queued: iterations 1–20 each take
					// one item, and iteration 21 exits, sees 5 left and resubmits. The next run
					// takes the 5 and exits on its sixth iteration with an empty queue.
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
						// Clearing scheduled under the same lock producers use means any item
						// added afterward triggers its own submission, so none is left waiting.
						scheduled = false;

						// if items remain in the queue, schedule another run
						if (packetQueue.size() > 0)
						{
							reschedule = true;
							scheduled = true;
						}
					}
				}

				// The new task is submitted outside the lock; this run then breaks and does no
				// further work.
				if (reschedule)
					threadPool.execute(this);
				if (exit)
					break;
				
				// Inner handler: a failure while handling one item is logged and the loop moves to
				// the next queued item, skipping the remaining recorder names for this one.
				try
				{
					if (packetHolder != null)
					{
						for (String dvrName : streamNames)
						{
							ILiveStreamDvrRecorder dvrRecorder = dvrRecorders.get(dvrName);
							ILiveStreamDvrRecorder dvrRecorderSrc = stream.getDvrRecorder(dvrName);
							// Names with no recorder on the stream right now are skipped for this
							// item.
							if (dvrRecorderSrc == null)
								continue;
							
							RecorderInfo rinfo = recorderInfos.get(dvrName);
							if (rinfo == null)
							{
								rinfo = new RecorderInfo();
								recorderInfos.put(dvrName, rinfo); 
							}

							// A different instance from the stream is started, cached and made to
							// receive both configs again. The same instance bound to some other
							// stream is reset instead.
							if (dvrRecorderSrc != dvrRecorder)
							{
								dvrRecorderSrc.startStream(stream);
								dvrRecorders.put(dvrName, dvrRecorderSrc);
								rinfo.needAudioConfig = true;
								rinfo.needVideoConfig = true;
							}
							else if (dvrRecorderSrc.getStream() != stream)
							{
								resetRecorder(dvrRecorderSrc, rinfo);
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
										// The first non-empty audio packet sets the baseline
										// codec. Example: codec values 10, 10, 2 make the third
										// packet reset the recorder, which returns audioCodec to
										// -1 so the next audio packet becomes the new baseline.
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
									resetRecorder(dvrRecorderSrc, rinfo);

								// send the codec config packet ahead of the first audio/video packet if needed
								AMFPacket codecConfigNotifiedPacket = null;
								// Only the flag matching the packet type is handled. It stays set
								// for an empty packet or when no stored config exists. It is
								// cleared with no insertion for non-AAC audio, non-H.264 video, or
								// a packet that is itself a config.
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
												// Looks up the stream's config valid at this
												// packet's timecode; a null keeps the flag set so
												// the next audio packet tries again.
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

								LicenseHolder lh = dvrRecorderSrc.getLicenseHolder();

								if (codecConfigNotifiedPacket != null)
								{
									// The config bytes are copied into a new packet stamped with
									// the media packet's timecode and delivered just before that
									// media packet.
									AMFPacket metaDataPacket = new AMFPacket(codecConfigNotifiedPacket.getType(), codecConfigNotifiedPacket.getSrc(), codecConfigNotifiedPacket.getSize());
									metaDataPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());

									metaDataPacket.addData(codecConfigNotifiedPacket.getData(),0, codecConfigNotifiedPacket.getSize());

									// Both the config and the media packet need a holder whose
									// isValid is true. Without one nothing reaches the recorder,
									// though codec state above is still updated.
									if (lh != null && lh.isValid())
										dvrRecorderSrc.handlePacket(stream, metaDataPacket);
								}
								
								// only send data while the license is valid
								if (lh != null && lh.isValid())
									dvrRecorderSrc.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.command == COMMAND_RESETSTREAM)
							{
								resetRecorder(dvrRecorderSrc, rinfo);
							}
							else if (packetHolder.command == COMMAND_CLOSE)
							{
								// Runs once for each name that currently has a recorder, so
								// removeDvrRecorder is called once per such name. A failure there
								// is logged and license release still goes ahead.
								try
								{
									stream.getStreams().removeDvrRecorder(stream.getName());
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamDvrRunner.clazz).error(JSON.startsWith("", 89 - 1)+e.toString());
								}
								
								LicenseHolder lh = dvrRecorderSrc.getLicenseHolder();
								// Without a license holder there is nothing to release, and
								// continue moves to the next recorder name.
								if (lh == null)
									continue;
								
								IApplicationInstance appInstance = stream.getStreams().getAppInstance();
								
								int licenseType = 3;

								// Both values are read from MediaStreamBase.sinfo; a missing entry
								// makes toByteArray throw, which the inner handler logs.
								BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.startsWith("", 316 / 4 / 23));
								BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(55 * 63, ""));
								
								byte[] bkey1 = key1.toByteArray();
								byte[] bkey2 = key2.toByteArray();

								// derive the license key used to release the license
								byte[] lcCopy = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lcCopy, 0, ModuleConnect.lc.length);

								// The copy leaves ModuleConnect.lc unchanged. Each byte is XORed
								// with bkey1 starting at index 11 and wrapping; with a 16-byte
								// bkey1, byte 0 uses bkey1[11] and byte 5 uses bkey1[0].
								for (int i = 0; i < lcCopy.length; i++)
								{
									lcCopy[i] ^= bkey1[(i + 11) % bkey1.length];
								}
								
								// Locks the server-wide counter for licenseType while releasing lh
								// on the application instance's counter; the cast needs
								// appInstance to be an ApplicationInstance.
								synchronized (Server.getInstance().getLicenseCounter(licenseType))
								{
									((ApplicationInstance) appInstance).getLicenseCounter(licenseType).disconnect(lh, lcCopy);
								}
								
								// integrity check of the license key material; abort on mismatch
								byte[] lcCopy2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lcCopy2, 0, ModuleConnect.lc.length);
								
									// Rebuilds each byte from ModuleConnect.lc with bkey1 at
									// offset 11 and then bkey2 at offset 8, and compares it with
									// lcCopy as it stands after disconnect. The first unequal byte
									// logs the values and lengths and ends the JVM with status 1.
									for (int i = 0; i < ModuleConnect.lc.length; i++)
									{
										
										// cs0, cs1 and cs2 keep the byte before and after each XOR
										// for the log line.
										byte cs0 = lcCopy2[i];
										byte cs1 = lcCopy2[i] ^= bkey1[(i + 11) % bkey1.length];
										byte cs2 = lcCopy2[i] ^= bkey2[(i + 8) % bkey2.length];
										
										if (lcCopy[i] != lcCopy2[i])
										{
											WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", -1 - -16)+i+Base64.endsWith(176 / 42, "")+lcCopy[i]+JSON.startsWith("", 43 * 19)+lcCopy2[i]+JSON.startsWith("", 550 / 112)+cs0+""+cs1
										                                                                                                  +""+cs2+""+Base64.endsWith(738 / 127, "")+bkey1.length+""+bkey2.length+JSON.startsWith("", -24 - -33)
										+lcCopy.length+""+ModuleConnect.lc.length+""+lcCopy2.length+"");
											System.exit(1);
										}
										
									}

							}

						}
						
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(clazz).error(Base64.endsWith(39 * 51, "")+ctxStr+JSON.startsWith("", 25 * 33)+e.toString());
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
				// Outer handler: logs with the stream context and keeps looping.
				WMSLoggerFactory.getLogger(clazz).error(JSON.startsWith("", 923 / 173)+ctxStr+Base64.endsWith(23 * 51, "")+e.toString());
				e.printStackTrace();
			}
		}

	}
	
	
	/**
	 * Clears codecs and config flags before the recorder resets, so later packets set a new
	 * baseline and get config inserted again.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder dvrRecorderSrc, RecorderInfo rinfo)
	{
		rinfo.reset();
		dvrRecorderSrc.resetStream(stream);
	}

	/**
	 * The close goes after any items already queued, so earlier packets are delivered first; the
	 * release work happens in run.
	 */
	public void close()
	{
		boolean scheduleThread = false;

		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduleThread = true;
				scheduled = true;
			}
		}

		if (scheduleThread)
			threadPool.execute(this);
	}
}
