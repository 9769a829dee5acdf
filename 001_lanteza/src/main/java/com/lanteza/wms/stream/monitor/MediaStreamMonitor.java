/*
 * Tracks the health of one media stream by polling its play-packet list. Each monitor() call reads
 * only the packets added since the previous call, matched by sequence number. It checks each
 * packet type for timecode jumps and checks audio/video drift, then derives a single health state
 * code from timeouts and tolerance flags. Counters, per-packet memory, settings and the health
 * state are kept under one lock object, which the getters, setters, reset() and the body of
 * monitor() all take. Call init() first, then call monitor() periodically and read
 * getHealthState() between passes; reset() returns to not-started and restarts the startup clock.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * This class monitors packet state of incoming media streams.
 */
public class MediaStreamMonitor
{
	/**
	 * Set true by init() when the logger has debug level on, making every monitor() pass log a
	 * counter dump.
	 */
	public boolean debugLog = false;
	
	/**
	 * Health state codes; 0 is the only good state, and healthStateToName maps each code to a
	 * label.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;

	/**
	 * Not-started and whole-stream timeout states, decided before any per-track check.
	 */
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;

	/**
	 * Timecode tolerance states; when several trip in one pass, the later check in monitor() wins,
	 * so AV sync beats data, data beats audio, and audio beats video.
	 */
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;

	/**
	 * Per-track timeout states, checked only when no whole-stream timeout was chosen, video before
	 * audio.
	 */
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	/**
	 * Single monitor shared by monitor(), reset() and every getter and setter, and exposed through
	 * getLock().
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;
	
	protected int healthState = MONITORSTATE_NOTSTARTED;

	/**
	 * Sequence number of the last packet consumed; -1 makes the next pass start at the head of the
	 * list.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecode of the last packet of each type, -1 until one is seen; each new packet of
	 * that type is compared with it.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	/**
	 * Wall-clock time of the monitor() pass that last saw each type, not the packet's own arrival
	 * time.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;

	/**
	 * Wall-clock time of the last pass that found new packets; the stream timeout is measured from
	 * it.
	 */
	protected long lastNewPacketsRT = -1;
	
	/**
	 * Wall-clock time of the first pass after construction or reset(); startup timeouts count from
	 * it, while lastMonitorTC only feeds the debug interval.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;

	/**
	 * Latched true by the first pass that finds any packet and cleared only by reset().
	 */
	protected boolean isStreamStarted = false;
	
	/**
	 * Running counts of tolerance violations, incremented whether or not the matching enable flag
	 * is on.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Whole-stream timeouts in milliseconds: 20 s to the first packet and 12 s without new
	 * packets; a value of 0 or below turns the check off.
	 */
	protected int streamMonitorStreamStartTimeout = 20 * 1000;
	protected int streamMonitorStreamTimeout = 12 * 1000;

	/**
	 * Per-track timeouts in milliseconds, off by default because 0 fails the greater-than-zero
	 * test in monitor().
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;

	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	
	/**
	 * Bounds on the difference between consecutive same-type timecodes; a step above the positive
	 * bound or below the negative one counts as a violation, and only the enable flag decides
	 * whether it changes the health state.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Largest allowed gap between the latest video and audio timecodes.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	public MediaStreamMonitor()
	{
	}

	/**
	 * Attaches the stream without taking the lock, so call it before monitor() runs on another
	 * thread; setStream() is the locked way.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if(WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Lets callers hold the monitor's lock across several calls to read one consistent snapshot.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Drops the stream; later passes find no packets, so once the stream has started, the stream
	 * timeout can fire.
	 */
	public void close()
	{
		this.stream = null;
	}
	
	/**
	 * Clears per-packet memory so the next pass rereads the whole list and treats every type as
	 * unseen; counters, health state and the start flag are kept.
	 */
	private final void resetLastSeenValues()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Full restart: under the lock it returns to NOTSTARTED and clears packet memory, the startup
	 * clock and every counter, while all settings are kept.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.copyValueOf("", 37 - 27) + getStreamContext() + "");

		synchronized(lock)
		{			
			healthState = MONITORSTATE_NOTSTARTED;
		
			resetLastSeenValues();
		
			firstMonitorTC = -1;
			lastMonitorTC = -1;
		
			isStreamStarted = false;
		
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Stream context string for log lines, or a fixed fallback text when no stream is attached.
	 */
	private final String getStreamContext()
	{
		return stream==null?Base64.endsWith(-2 - -7, ""):stream.getContextStr();
	}
	
	/**
	 * One polling pass: it reads the clock, consumes new packets, then picks at most one new state
	 * in this priority order: startup timeout, stream timeout, video timeout, audio timeout,
	 * tolerance states. With no finding, only NOTSTARTED moves to HEALTHY, so a fault state
	 * persists until another finding or reset(). Exceptions are logged and swallowed, and whatever
	 * changed before the throw stays.
	 */
	public void monitor()
	{
		try
		{
			long tc = System.currentTimeMillis();
			long tcSinceLast = 0;
			
			// Zero on the first pass because lastMonitorTC is still -1; used only in the debug
			// dump.
			if (lastMonitorTC>0)
				tcSinceLast = tc - lastMonitorTC;
			
			lastMonitorTC = tc;
			
			if (firstMonitorTC<0)
				firstMonitorTC = tc;
			
			// Per-pass results; the flags record whether any packet in this pass broke a
			// tolerance, and the diffs keep the last offending step for the log.
			long firstSeq = -1L;
			long lastSeqDiff = -1L;
			boolean hasPackets = false;
			boolean hasNewPackets = false;

			boolean videoTCPos = false;
			boolean videoTCNeg = false;

			boolean audioTCPos = false;
			boolean audioTCNeg = false;
			
			boolean dataTCPos = false;
			boolean dataTCNeg = false;

			boolean avSyncTC = false;
			
			int packetCount = 0;
			
			int videoPacketCount = 0;
			int audioPacketCount = 0;
			int dataPacketCount = 0;

			long audioTCDiff = 0;
			long videoTCDiff = 0;
			long dataTCDiff = 0;
			
			synchronized(lock)
			{
				if (stream != null)
				{
					List<AMFPacket> ppList = stream.getPlayPackets();
					
					if (ppList!=null)
					{
						int ppSize = ppList.size();
					
						if (ppSize > 0)
						{
							hasPackets = true;
							
							// The newest packet's sequence number tells how many list entries are
							// new.
							AMFPacket pp = ppList.get(ppSize-1);

							int ppIndex = 0;
							
							// Start index is the list size minus the packets since lastSeq: size
							// 10, newest seq 105, lastSeq 100 gives 5, so entries 5 to 9 are read.
							// If nothing is new, the index equals the size and the loop does
							// nothing.
							if (lastSeq<0)
								ppIndex = 0;
							else
								ppIndex = (int) (ppSize - (pp.getSeq() - lastSeq));
							
							// reset if more packets arrived than the list holds
							if (ppIndex < 0)
							{
								// Example: size 10, newest seq 120, lastSeq 100 gives -10, so
								// packets left the list unseen; timecode memory is cleared rather
								// than compared across the gap, and the whole list is read.
								resetLastSeenValues();
								ppIndex = 0;
							}
							
							for(int i=ppIndex; i<ppSize; i++)
							{
								pp = ppList.get(i);
								// Updated per packet so the next pass resumes right after the last
								// one consumed.
								lastSeq = pp.getSeq();
								
								packetCount++;
								
								int type = pp.getType();							
								long packetTC = pp.getAbsTimecode();
								
								if (firstSeq<0)
								{
									firstSeq = lastSeq;
								}
								// Ends as the last sequence read; firstSeq and this value only
								// feed the debug log.
								lastSeqDiff = lastSeq;
								
								// Other packet types still count toward packetCount and lastSeq
								// but skip every timecode check.
								switch(type)
								{
									case 8: // audio
										
										// The first audio packet since construction, reset() or an
										// overrun has no predecessor to compare with. With the
										// defaults, 1000 then 4500 is a step of 3500 > 3000
										// (positive), 3900 next is -600 < -500 (negative), and
										// exactly -500 passes.
										if (lastAudioTC >= 0)
										{
											if ((packetTC - lastAudioTC)>streamMonitorAudioTCPosTolerance)
											{
												audioTCPos = true;
												audioTCDiff = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if ((packetTC - lastAudioTC)<streamMonitorAudioTCNegTolerance)
											{
												audioTCNeg = true;
												audioTCDiff = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
	
										// Stored even when out of tolerance, so one jump is
										// counted once and not again on every later packet.
										lastAudioTC = packetTC;
										lastAudioRT = tc;
										audioPacketCount++;
										break;
										
									case 9: // video
										// Same rule as audio, using the video bounds.
										if (lastVideoTC >= 0)
										{
											if ((packetTC-lastVideoTC)>streamMonitorVideoTCPosTolerance)
											{
												videoTCPos = true;
												videoTCDiff = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if ((packetTC-lastVideoTC)<streamMonitorVideoTCNegTolerance)
											{
												videoTCNeg = true;
												videoTCDiff = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										
										lastVideoTC = packetTC;
										lastVideoRT = tc;
										videoPacketCount++;
										break;

									case 15: // data
									case 18:
										// Both data types share one timecode history and are
										// compared with each other.
										if (lastDataTC >= 0)
										{
											if ((packetTC-lastDataTC)>streamMonitorDataTCPosTolerance)
											{
												dataTCPos = true;
												dataTCDiff = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if ((packetTC-lastDataTC)<streamMonitorDataTCNegTolerance)
											{
												dataTCNeg = true;
												dataTCDiff = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										
										lastDataTC = packetTC;
										lastDataRT = tc;
										dataPacketCount++;
										break;
								}
								
								// Runs once both tracks have a timecode, after each audio or video
								// packet, so one pass can count several violations; video 10000
								// and audio 8200 differ by 1800, above the 1500 default.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if (type == 9 || type == 8)
									{	
										long syncDiff = Math.abs(lastVideoTC - lastAudioTC);
										if (syncDiff > streamMonitorAVSyncTolerance)
										{
											avSyncTC = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
								
							}
							
							if (packetCount > 0)
								hasNewPackets = true;
						}
					}
				}
				
				int newState = -1;
						
				// Before the first packet, only the startup timeout can set a state; no packets by
				// first pass plus 21000 ms exceeds the 20000 default.
				if (!isStreamStarted)
				{
					if (hasPackets)
					{
						isStreamStarted = true;
					}
					else
					{					
						if (tc - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0) 
							newState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}

				// On the pass that starts the stream, hasNewPackets is also true because lastSeq
				// was -1 and the whole list was read, so lastNewPacketsRT is set before any
				// stream-timeout test.
				if (isStreamStarted && newState < 0)
				{
					if (hasNewPackets)
						lastNewPacketsRT = tc;
					else if (tc - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						newState = MONITORSTATE_STREAMTIMEOUT;
					
					if (newState < 0)
					{
						// The startup limit counts from the first pass, not from stream start; the
						// track timeout applies only when this pass saw no video and the last pass
						// that did is older than the limit.
						if (lastVideoTC < 0)
						{
							if ((streamMonitorVideoStartTimeout>0) && (tc - firstMonitorTC > streamMonitorVideoStartTimeout))
								newState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else if (videoPacketCount<=0)
						{
							if ((streamMonitorVideoTimeout>0) && (tc - lastVideoRT > streamMonitorVideoTimeout))
								newState = MONITORSTATE_VIDEOTIMEOUT;
						}

						if (newState < 0)
						{
							// Same rules as video, reached only when no video timeout was chosen.
							if (lastAudioTC < 0)
							{
								if ((streamMonitorAudioStartTimeout>0) && (tc - firstMonitorTC > streamMonitorAudioStartTimeout))
									newState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (audioPacketCount<=0)
							{
								if ((streamMonitorAudioTimeout>0) && (tc - lastAudioRT > streamMonitorAudioTimeout))
									newState = MONITORSTATE_AUDIOTIMEOUT;
							}
							
							// Tolerance states apply only without a timeout; each enabled check
							// may overwrite the one before, and within a type the negative case
							// wins.
							if (newState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoTCNeg)
									{
										// video timecode is behind
										newState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									}
									else if (videoTCPos)
									{
										// video timecode is ahead
										newState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
									}
								}

								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioTCNeg)
									{
										// audio timecode is behind
										newState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									}
									else if (audioTCPos)
									{
										// audio timecode is ahead
										newState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
									}
								}

								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataTCNeg)
									{
										// data timecode is behind
										newState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									}
									else if (dataTCPos)
									{
										// data timecode is ahead
										newState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
									}
								}

								// av sync out of sync
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncTC)
									{
										// audio and video timecodes are too far apart
										newState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
									}
								}
							}
						}
					}
				}
				
				// -1 means no finding this pass, so the old state, including any fault, is kept.
				if (newState >= 0)
					healthState = newState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
				{
					// switch to healthy
					healthState = MONITORSTATE_HEALTHY;
				}				
				
				// Dumps stream context, pass interval, sequence range, state, per-type counts,
				// then each violation count with its enable flag and last step.
				if (debugLog)
				{
					StringBuffer dataDump = new StringBuffer();

					dataDump.append(JSON.copyValueOf("", -13 - 5) + getStreamContext() + Base64.endsWith(341 / 58, ""));
					dataDump.append(JSON.copyValueOf("", 61 * 33) + tcSinceLast);
					dataDump.append(Base64.endsWith(271 / 53, "") + firstSeq + "" + lastSeqDiff + "" + lastSeq);
					dataDump.append(Base64.endsWith(-49 - -18, "") + healthState);
					dataDump.append(Base64.endsWith(3 + 93, "") + packetCount + "" + audioPacketCount + "" + videoPacketCount + "" + dataPacketCount);
					dataDump.append(JSON.copyValueOf("", 887 / 250) + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioTCDiff);
					dataDump.append(Base64.endsWith(59 * 57, "") + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoTCDiff);
					dataDump.append(JSON.copyValueOf("", 416 / 109) + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataTCDiff);
					dataDump.append(Base64.endsWith(48 - 44, "") + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
					
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(dataDump.toString());					
				}
			}
		}
		catch (Exception e)
		{
			// Logs the failure instead of throwing so the periodic caller keeps running.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.copyValueOf("", 113 - 62), e);
		}
	}

	/**
	 * Waits for any running pass to finish, so the value comes from a completed pass.
	 */
	public int getHealthState()
	{
		int hs = -1;
		
		synchronized(lock)
		{
			hs = healthState;
		}
		
		return hs;
	}
	
	/**
	 * Maps a state code to its label; a code not listed keeps the default label assigned first.
	 */
	public static String healthStateToName(int healthState)
	{
		String name = Base64.endsWith(15 * 9, "");
		
		switch (healthState)
		{
			case MONITORSTATE_HEALTHY:
				name = Base64.endsWith(29 * 43, "");
				break;
			case MONITORSTATE_NOTSTARTED:
				name = Base64.endsWith(62 - -20, "");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				name = JSON.copyValueOf("", 329 / 100);
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				name = Base64.endsWith(451 / 79, "");
				break;
				
	    	// timecodes out of tolerance states
			
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				name = JSON.copyValueOf("", 793 / 156);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				name = Base64.endsWith(17 * 55, "");
				break;
			
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				name = JSON.copyValueOf("", 11 * 43);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				name = Base64.endsWith(119 + 47, "");
				break;

			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				name = Base64.endsWith(17 - -3, "");
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				name = Base64.endsWith(36 + 6, "");
				break;
			
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				name = JSON.copyValueOf("", 103 - 32);
				break;
				
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				name = JSON.copyValueOf("", 351 / 78);
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				name = JSON.copyValueOf("", 58 - 2);
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				name = JSON.copyValueOf("", 3 * 53);
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				name = Base64.endsWith(13 * 23, "");
				break;
		}
		
		return name;
	}

	
	/**
	 * Every setting accessor takes the lock, so a change never lands in the middle of a pass.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorStreamStartTimeout = timeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorStreamTimeout = timeout;
		}
	}

	/**
	 * Only decides whether video violations change the health state; the counter advances either
	 * way.
	 */
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCToleranceEnable = timeout;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * A same-type video step larger than this is a violation.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int tolerance)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCPosTolerance = tolerance;
		}
	}
	
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * A video step smaller than this is a violation; with a positive value, ordinary small forward
	 * steps would also count.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int tolerance)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCNegTolerance = tolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCToleranceEnable = timeout;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int tolerance)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCPosTolerance = tolerance;
		}
	}
	
	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int tolerance)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCNegTolerance = tolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean timeout)
	{
		synchronized(lock)
		{
			streamMonitorDataTCToleranceEnable = timeout;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int tolerance)
	{
		synchronized(lock)
		{
			streamMonitorDataTCPosTolerance = tolerance;
		}
	}
	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int tolerance)
	{
		synchronized(lock)
		{
			streamMonitorDataTCNegTolerance = tolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean timeout)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncToleranceEnable = timeout;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int tolerance)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncTolerance = tolerance;
		}
	}

	/**
	 * Returns -1 before the first pass and again after reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}
	
	/**
	 * Cumulative since construction or the last reset().
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}
	
	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Locked alternative to init(); it keeps packet memory, so lastSeq still holds the previous
	 * stream's numbers until a reset or list overrun.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * Measured in milliseconds from the first pass; 0 or below disables it.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoStartTimeout = timeout;
		}
	}

	/**
	 * Time since the last pass that saw video; 0 or below disables it.
	 */
	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTimeout = timeout;
		}
	}
	
	/**
	 * Measured in milliseconds from the first pass; 0 or below disables it.
	 */
	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioStartTimeout = timeout;
		}
	}

	/**
	 * Time since the last pass that saw audio; 0 or below disables it.
	 */
	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTimeout = timeout;
		}
	}
}
