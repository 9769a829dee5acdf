/*
 * Paces and sends media from a live source stream or a VOD media reader to per-track RTP
 * packetizers, which write it to an output stream. playAll does the work in two phases. Under the
 * shared lock it picks the packet list, chooses a start index and sets audio and video throttle
 * levels. It then walks the packets, taking the lock again for each one, filters them by type and
 * state flags, sends codec config before first frames, and ends by flushing the packetizers. VOD
 * state is built lazily by startVODStreaming and cleared by resetInternal.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPResponseTracker;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends LivePlayer
{
	/**
	 * Per-media-type timing baselines used only for timing logs. Each of the first 30 sent packets
	 * of a type resets the baseline; later packets are logged against it.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallStart = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioWallStart = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastTick = -1;
	}

	/**
	 * When zero or more, the instant-on start search picks the newest earlier packet whose seq is
	 * at least this value, instead of using the timecode threshold.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	private long vodStartMillis = -1;	// Millisecond time when we started VOD streaming
	private long vodStartTC = -1;		// Timecode of VOD media a startup 
	private long vodLastTC = -1;		// Timecode of last packet we sent
	/**
	 * Non-null once VOD streaming has started; startVODStreaming builds the cursor, counts, write
	 * control and results together and only while this is null.
	 */
	private PlaylistCursor vodCursor = null; 
	/**
	 * Eight-element counter array handed to the media reader on every VOD write.
	 */
	private long[] vodPacketCounts = null;
	/**
	 * Its max timecode bounds how far the reader writes packets on each call.
	 */
	private PlaylistWriteControl vodWriteControl = null;
	private PlaylistReaderWriteResults vodWriteResults = null;
	private long unusedSeq = 0;
	/**
	 * Non-null only when timing logging is enabled in init; every timing log path checks it first.
	 */
	private PacketTimecodeDebug packetTimecodeDebug = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap module)
	{
		super.init(stream, module);
		
		super.waitForKeyFrame = false;
		super.isEnhancedSeekCapable = false;		// We cannot seek when playing back a rtsp stream
		
		// Cached once here, so later changes to the logger level are not seen by this player.
		super.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
				
		if(stream != null)
		{
			WMSProperties props = stream.getProperties();
			if(props != null)
			{
				// The property key comes from Base64.indexOf. Either that property being true or
				// debug logging being on creates the timing record.
				boolean enabled = props.getPropertyBoolean(Base64.indexOf(15, ""),  false);
				if(enabled || super.isDebugLog)
				{
					this.packetTimecodeDebug = new PacketTimecodeDebug();
				}
			}
		}
	}
				
	public RTPPlayer(IMediaStreamPlay module)
	{
		super(module);
	}
	
	/**
	 * Both no-argument style play methods return true without doing anything; sending happens only
	 * through the packet-based play overloads.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
			
	/**
	 * A negative value turns off the target-seq rule in playAll's instant-on search.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		targetAudioSeq = seq;
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		targetVideoSeq = seq;
	}

	/**
	 * A single stream track, when the RTP stream has one, serves as both the video and audio
	 * track. With no packetizer the result is 1.
	 */
	public int getNextVideoSequence()
	{
		RTPStream stream = super.stream.getParent().getRTPStream();
	
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		RTPTrack track = stream.getStreamTrack();
		RTPTrack videoTrack = track != null?track:stream.getVideoTrack();
		RTPTrack audioTrack = track != null?track:stream.getAudioTrack();

		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();
		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		return videoPacketizer==null?1:videoPacketizer.getNextSequence();
	}

	/**
	 * Same track choice as getNextVideoSequence, but it reads the audio packetizer; the result is
	 * 1 when there is none.
	 */
	public int getNextAudioSequence()
	{
		RTPStream stream = super.stream.getParent().getRTPStream();
	
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		RTPTrack track = stream.getStreamTrack();
		RTPTrack videoTrack = track != null?track:stream.getVideoTrack();
		RTPTrack audioTrack = track != null?track:stream.getAudioTrack();

		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();
		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		return audioPacketizer==null?1:audioPacketizer.getNextSequence();
	}

	/**
	 * Clearing the VOD fields makes the next startVODStreaming rebuild the cursor from the
	 * stream's VOD start. Setting vodStartMillis to -1 makes playAll re-anchor wall-clock pacing
	 * on its next run. The work is done under the lock because playAll reads these fields under
	 * it.
	 */
	@Override
	protected void resetInternal(boolean releaseStream, boolean forward)
	{
		synchronized(super.lock)
		{
			vodStartMillis = -1;			
			vodStartTC = -1;
			vodLastTC = -1;
			vodCursor = null;
			vodPacketCounts = null;
			vodWriteControl = null;
			vodWriteResults = null;
			
			super.resetInternal(releaseStream, forward);
		}		
	}
	
	/**
	 * Does nothing while a cursor exists, so playAll and peekVODPackets can call it on every pass.
	 * The first call takes the start timecode and play length from the RTP stream. It also turns
	 * off buffer-fill waiting, instant-on and key-frame waiting, so VOD packets go straight
	 * through the send loop.
	 */
	protected void startVODStreaming(RTPStream rtpStream)
	{
		synchronized(super.lock)
		{
			if(vodCursor == null)
			{
				vodStartTC = rtpStream.getVODStartTimeTC();
				vodLastTC = -1;
				super.playLen = rtpStream.getVODPlayLen();

				vodCursor = new PlaylistCursor();
				vodPacketCounts = new long[8];
				vodWriteControl = vodCursor.getWriteControl();
				vodWriteResults = vodCursor.getWriteResults();

				super.waitForBufferFill = false;
				super.instantOn = false;
				super.waitForKeyFrame = false;
			}
		}		
	}
		
	/**
	 * Reads ahead up to timeLimit ms past the last paced timecode, or past the VOD start if
	 * nothing has been paced yet. For example, vodLastTC 10000 and timeLimit 2000 give a max of
	 * 12000. The reader position is saved and restored, so normal playback is not advanced.
	 * playAll sets its own max before each read, so the bound left here does not carry over.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long timeLimit)
	{
		List<AMFPacket> list = new ArrayList<AMFPacket>();
		synchronized(super.lock)
		{
			startVODStreaming(rtpStream);

			long startTC = vodLastTC >= 0?vodLastTC:vodStartTC; 	
			vodWriteControl.setMaxTC(startTC + timeLimit);
			IMediaReader reader = rtpStream.getMediaReader();
			IMediaReaderStreamPosition streamPosition = reader.getStreamPosition();            
			reader.writePackets(list, vodCursor, vodWriteControl, vodWriteResults , vodPacketCounts, null);
	        reader.setStreamPosition(streamPosition);
		}
		
		return list;
	}
	
	/**
	 * Re-bases pacing at the last paced timecode, or at endVODTC if none has been paced. The start
	 * time is put 500 ms in the past. For example, with vodLastTC 30000, a playAll run in the same
	 * millisecond reads up to 30500.
	 */
	public void resetVODThrottling(long endVODTC)
	{
		synchronized(super.lock)
		{
			vodStartTC = vodLastTC >= 0?vodLastTC:endVODTC;	
			vodStartMillis = System.currentTimeMillis()-500;
		}
	}
	
	// Pull packets off the stream and send them on the wire
	protected int playAll(IMediaStream icsmod, OutputStream inputStream, AMFObj amfObj, AMFObj audioHeader, AMFObj videoHeader, long[] timeDiff)
	{
		// Sum of the byte counts returned by the packetizer write and flush calls; this is the
		// method's result.
		int len = 0;
		
		if (!super.stream.getParent().isOpen())
			return 0;
		// Once the play length has been reached, every later call sends nothing.
		if (super.playlistEnd)
			return 0;
		
		RTPStream rtpStream = super.stream.getParent().getRTPStream();
		RTPSession session = rtpStream.getSession();
		
		List<AMFPacket> packets = null;
		AMFPacket keyFramePacket = null;
		boolean isLive = false;
		long currentTimeMillis = System.currentTimeMillis();
		boolean interleaved = false;
		int audioCount = 0;
		int videoCount = 0;

		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		RTPTrack track = rtpStream.getStreamTrack();
		RTPTrack videoTrack = track != null?track:rtpStream.getVideoTrack();
		RTPTrack audioTrack = track != null?track:rtpStream.getAudioTrack();

		if (videoTrack != null)
		{
			videoPacketizer = videoTrack.getRTPPacketizer();
			if (videoTrack.isInterleaved())
				interleaved = true;
		}
		if (audioTrack != null)
		{
			audioPacketizer = audioTrack.getRTPPacketizer();
			if (audioTrack.isInterleaved())
				interleaved = true;
		}
		
		// Timecode of the last audio or video packet handed to a packetizer; it is stored back
		// into the RTP stream for VOD after the loop.
		long lastPacketTC = -1;	               // The last timecode of the packet we sent
		// Video filter level handed to testVideoFrame; 7 lets every frame through
		int authorizeVideo = 7;
		boolean throttleAudio = false;		// Throttle (not send) audio on this run through
		long behindAmount = 0;						// Negative if we are farther behind and positive if we are ahead
		
		AMFPacket liveKeyframePacket = null;			// Keyframe to start from when joining
		LiveTracker liveTracker = null;
		RTPWriteListener listener = null;
		// Key under which this call's LiveTracker is stored in, and read back from, the session's
		// response trackers. The prefix comes from Base64.indexOf.
		String streamTrackerKey = Base64.indexOf(6,"") + super.stream.getParent().getSrc();
		long firstSeq = 0;
		
		int startingIdx = 0;
		int stopIdx = 0;
		// Every normal exit from the locked block clears this flag first. An exception leaves it
		// set, so the method then returns 0 without sending.
		boolean exceptionThrown = true;		// Initialize it to be TRUE
		
		// retrieve a copy of the interesting packets
		synchronized (super.lock)
		{
			try
			{
				// A reset request on the stream is consumed here. Player and VOD state are
				// cleared, then the flag is reset so this happens only once per request.
				if(rtpStream.isResetPlayStream())
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}
				
				isLive = rtpStream.isLive();
				boolean isPaused = rtpStream.isPaused();
				boolean isStreamStarted = rtpStream.isStreamStarted();
				// Nothing to send while paused or not started, or for live with no source stream.
				if (isPaused || !isStreamStarted || (isLive && (icsmod == null)))
				{
					exceptionThrown = false;
					return 0;
				}
				// The first active call anchors the VOD wall clock; resetInternal sets it back to
				// -1.
				if (vodStartMillis < 0)
				{
					vodStartMillis = currentTimeMillis;
				}

				if(isLive)
				{
					packets = getPlayPackets(icsmod);
					keyFramePacket = icsmod.getLastKeyFrame();
				}
				else
				{
					startVODStreaming(rtpStream);						// Get the streaming started
					// VOD pacing allows media time to run equal to wall time since the anchor. For
					// example, vodStartTC 5000 and an anchor 1200 ms ago let the reader write up
					// to 6200. vodLastTC records this bound for peekVODPackets and
					// resetVODThrottling.
					long maxTC = vodStartTC + (currentTimeMillis - vodStartMillis);
					vodWriteControl.setMaxTC(maxTC);
					vodLastTC = maxTC;
					
					packets = new ArrayList<AMFPacket>();
					rtpStream.getMediaReader().writePackets(packets, vodCursor, vodWriteControl, vodWriteResults, vodPacketCounts, null);
				}
				
				// Logs the time since the previous call and, for live, the seq of the newest
				// available packet.
				if(packetTimecodeDebug != null)
				{
					long ticks = currentTimeMillis;
				
					long tickDif = 0;
					if(packetTimecodeDebug.lastTick >= 0)
						tickDif = ticks - packetTimecodeDebug.lastTick; 
					packetTimecodeDebug.lastTick = ticks;
				
					long seqNumber = 0;
					if (isLive && (packets != null))
					{
						int count = packets.size();
						if (count > 0)
							seqNumber = packets.get(count-1).getSeq();
					}
					String strMsg = JSON.subSequence("", -18) + ((icsmod == null)?Base64.indexOf(89,""):icsmod.getContextStr()) + JSON.subSequence("", 5) + tickDif + JSON.subSequence("", 4) + seqNumber; 
					
					if (super.isDebugLog)
						WMSLoggerFactory.getLogger(null).debug(strMsg);
					else
						WMSLoggerFactory.getLogger(null).info(strMsg);
				}
				
				// If no packets available then return
				if(packets != null)
				{
					stopIdx = packets.size();
					int count = stopIdx;
					if (count <= 0)
					{
						// Once set, instant-on start selection no longer runs unless buffer-fill
						// waiting is on.
						super.bufferEmptyOnce = true;
						exceptionThrown = false;
						return 0;
					}
					
					// Takes a snapshot of the receive flags before the first key frame is sent, so
					// later toggles can be detected.
					if (super.sendFirstKeyFrame)
					{
						super.lastReceiveAudio = super.stream.getParent().isReceiveAudio();
						super.lastReceiveVideo = super.stream.getParent().isReceiveVideo();
					}
					if (interleaved)
					{
						listener = session.getRTPWriteListener();						
					}
					int currIdx = 0;
					AMFPacket firstPacket = packets.get(currIdx);
					// Buffer fill applies only before the first key frame is sent. The wait limit
					// is the smaller of the client buffer time and maximumLiveLatency; for
					// example, buffer 3000 and latency 2000 give 2000. Waiting ends once that much
					// wall time has passed since the wait began, unless waitForBufferKeyFrame is
					// set. Until then, a buffered span of 1500 ms returns 0, while 2100 ms
					// proceeds.
					if (super.waitForBufferFill && super.sendFirstKeyFrame)
					{
						boolean shouldWait = true;
						long packetTime = firstPacket.getAbsTimecode();
						long destTime = (long)super.stream.getParent().getBufferTime();
						long maxLiveBufferTime = destTime > super.maximumLiveLatency ? super.maximumLiveLatency : destTime;

						long currTime = currentTimeMillis;
						if (super.waitForBufferFillStarTime == -1)
						{
							super.waitForBufferFillStarTime = currTime;
						}
						else
						{
							if (currTime - super.waitForBufferFillStarTime > maxLiveBufferTime && !super.waitForBufferKeyFrame)
							{
								shouldWait = false;
							}
						}
						if (shouldWait)
						{
							if (maxLiveBufferTime > 0)
							{
								currIdx = packets.size()-1;
								packetTime = packets.get(currIdx).getAbsTimecode() - firstPacket.getAbsTimecode();
								if (packetTime >= maxLiveBufferTime)
								{
									currIdx = 0;
									// With no key frame on the source, the loop counts video
									// packets from the front. The call returns 0 as soon as a
									// third one is found, so it proceeds only when the list holds
									// at most two video packets.
									if (super.waitForBufferKeyFrame && keyFramePacket == null)
									{
										int videoPacketCount = 0;
										boolean stopLoop = false;
										while (!stopLoop)
										{
											if (currIdx >= count)
												stopLoop = true;
											else
											{
												AMFPacket currAmfPacket = packets.get(currIdx);
												int amftype = currAmfPacket.getType();
												if (amftype == 9)
													videoPacketCount++;
												if (videoPacketCount > 2)
													stopLoop = true;
												else
													currIdx++;
											}
										}
										if (videoPacketCount > 2)
										{
											exceptionThrown = false;
											return 0;
										}
									}
								}
								else
								{
									exceptionThrown = false;
									return 0;
								}
							}
						}
					}
					
					firstSeq = firstPacket.getSeq();
					startingIdx = 0;

					// If we have live packets check the packet sequence number to make sure we are on track
					if (isLive)
					{
						// Live playback resumes right after the last seq sent. For example,
						// lastSeq 104 and firstSeq 100 give index 5. An index below zero means the
						// list starts past lastSeq, so it is clamped to 0. An index at or beyond
						// the count means every packet was already sent, so the call returns 0.
						if (super.lastSeq == -1)
							startingIdx = 0;
						else
							startingIdx = (int)(super.lastSeq - firstSeq+1);
						if (startingIdx < 0)
							startingIdx = 0;
						if (startingIdx >= count)
						{
							exceptionThrown = false;
							return 0;
						}
					}
					long lastDispatchedAudioTimecode = -1;
					if (!super.bufferEmptyOnce || super.waitForBufferFill)
					{
						// The instant-on search scans audio and video packets backward from the
						// newest one, whose timecode is the reference. Until a start is chosen,
						// trackerBufferTime holds the span from the reference back to the packet
						// being examined. With the threshold at 0 and no target seq, the first
						// earlier packet with a lower timecode is chosen. Video key frames passed
						// during the scan are kept for the first-key-frame step. If no start is
						// found, the search falls back to index 0, replacing the index chosen from
						// lastSeq.
						if (super.instantOn && super.sendFirstKeyFrame)
						{
							int keyFrameIdx = -1;
							long bufferThreshold = 0;
							super.trackerBufferTime = 0;
							startingIdx = -1;
							for (int i = count-1; i >= 0; i--)
							{
								AMFPacket currAmfPacket = packets.get(i);
								int type = currAmfPacket.getType();
								if ((type == 9) || (type == 8))
								{
									long packcetTCStamp = currAmfPacket.getAbsTimecode();
									long currSeq = currAmfPacket.getSeq();
									
									if (lastDispatchedAudioTimecode == -1)
									{
										lastDispatchedAudioTimecode = packcetTCStamp;
									}
									else
									{
										if(keyFrameIdx == -1)
											super.trackerBufferTime = lastDispatchedAudioTimecode - packcetTCStamp;
										if (keyFrameIdx == -1)
										{
											if(targetAudioSeq >= 0)	// If we are degrading then pick the target audio seq
											{
												if(currSeq >= targetAudioSeq)
													keyFrameIdx = i;
											}
											else if(lastDispatchedAudioTimecode - packcetTCStamp > bufferThreshold)
												keyFrameIdx = i;																							
										}
									}
									if (type == 9)
									{
										if (FLVUtils.isVideoKeyFrame(currAmfPacket))
										{
											liveKeyframePacket = currAmfPacket;
										}
									}
									if (keyFrameIdx != -1)
										break;
								}
							}
							if (keyFrameIdx < 0)
							{
								startingIdx = 0;
							}
							else
							{
								startingIdx = keyFrameIdx;
							}
						}
					}					

					if (isLive)
					{							
						// If the list begins at 0 but its first seq is not lastSeq+1, packets were
						// skipped, so video waits for a key frame.
						if (startingIdx == 0 && (super.lastSeq != -1 && packets.get(startingIdx).getSeq() != super.lastSeq + 1))
						{
							super.waitForKeyFrame = true;
						}
					}

					// If we are interleaved then look for control packets and filter this iteration using the
					// destination's throttling control values
					if(interleaved)
					{			
						// The client's playback point is estimated from the last acknowledged
						// tracker by interpolating over the bytes sent. For example, firstTC 1000,
						// lastTC 2000 and 300 of 600 bytes give 1500. With a last sent lastTC of
						// 4000 and a trackerBufferTime of 500, behindAmount is 2000. Trackers
						// older than trackerStartSeq are ignored. A zero tracker size throws,
						// which is caught below and makes the call return 0.
						RTPResponseTracker tracker = listener.getLastTracker();					
						LiveTracker lt = tracker == null ? null : (LiveTracker)tracker.getInfo(streamTrackerKey);					
						if(lt != null && super.lastSentLiveTracker != null && lt.trackerSeq >= super.trackerStartSeq)
						{					
							long trackerSent = tracker.getSent();					
							long trackerSize = tracker.getSize();				
							long trackerRelTC = lt.firstTC + (lt.lastTC - lt.firstTC) * trackerSent / trackerSize;

							behindAmount = super.lastSentLiveTracker.lastTC-trackerRelTC-super.trackerBufferTime;

							// Audio is dropped above behindDropAudio. Video drops to level 0, 1 or
							// 3 above the K, P or D frame thresholds, and otherwise stays at 7.
							if(behindAmount > super.behindDropAudio)
								throttleAudio = true;
							if (behindAmount > super.behindDropKFrames)
								authorizeVideo = 0;
							else if(behindAmount > super.behindDropPFrames)
								authorizeVideo = 1;
							else if(behindAmount > super.behindDropDFrames)
								authorizeVideo = 3;

							// Report a change of the video filter level
							if(super.lastTCFilter != authorizeVideo)
							{	
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.subSequence("", 6) + streamTrackerKey + Base64.indexOf(3,"") + super.lastTCFilter + "" + authorizeVideo + JSON.subSequence("", 8) + behindAmount + Base64.indexOf(115,"") + super.lastSentLiveTracker.lastTC + JSON.subSequence("", 875) + lt.lastTC + Base64.indexOf(1147,"") + super.trackerBufferTime + JSON.subSequence("", -39) + super.lastTC);
							}

							super.lastTCFilter = authorizeVideo;
				
							// Only the video level is reset here; audio throttling decided above
							// still applies.
							if(super.disableLowBandwidthThrottling)
							{
								// Disable any throttling
								authorizeVideo = 7;								
							}
						}
					}
					// Stays 0 when the connection is not interleaved or no usable tracker was
					// found.
					super.lastTCOffset = behindAmount;

					int newReceiveVideoFPS = super.stream.getParent().getReceiveVideoFPS();
					// Receive-FPS code -2 caps an unrestricted level at 3. Code -3 lowers level 7
					// or 3 to 1 and waits for a key frame. Other values below -1 change nothing.
					if (newReceiveVideoFPS < -1)
					{
						if (newReceiveVideoFPS == -2 && authorizeVideo == 7)
						{
							authorizeVideo = 3;
						}
						else if (newReceiveVideoFPS == -3)
						{
							if (authorizeVideo == 7  || authorizeVideo == 3)
							{
								authorizeVideo = 1;
								super.waitForKeyFrame = true;
							}
						}
					}

					exceptionThrown = false;
				}
			}
			catch (Exception e)
			{
				// The log message includes the first stack frame when one exists.
				String str = JSON.subSequence("", 3);
				if (e != null)
				{
					StackTraceElement[] elements = e.getStackTrace();
					if (elements != null && elements.length > 0)
					{
						str = elements[0].getClassName() + "" + elements[0].getMethodName() + "" + elements[0].getFileName() + "" + elements[0].getLineNumber() + "";
					}
					str = e.toString() + JSON.subSequence("", 43) + str + "";
				}
				String encodedMsg = JSON.subSequence("", 57) + str;
				WMSLoggerFactory.getLogger(RTPPlayer.class).error(encodedMsg, e);
			}
		}
		if (exceptionThrown)
		{
			return 0;
		}
		
		// Now send all packets
		long lastPacketSeq = -1;
		boolean stopLoop = false;
		// The lock is taken again for each packet, so a reset request can stop the loop between
		// packets.
		while (!stopLoop)
		{
			synchronized (super.lock)
			{
				if (rtpStream.isResetPlayStream() || startingIdx >= stopIdx)
				{
					stopLoop = true;
				}
				else
				{
					AMFPacket amfPacket = packets.get(startingIdx);
				
					// When video has just been turned back on, video waits for a key frame before
					// sending resumes.
					if (super.lastReceiveVideo != super.stream.getParent().isReceiveVideo() && super.stream.getParent().isReceiveVideo())
					{
						super.waitForKeyFrame = true;
					}			
				
					long packetTC = 0;
					boolean sendData = false;
					int type = amfPacket.getType();						
					// Types 8, 9 and 15/18 are the FLV audio, video and data tags. timeDiff
					// collects bytes and counts in pairs: [0,1] audio, [2,3] video, [4,5] data and
					// [6,7] filtered video, so it needs at least eight slots.
					switch (type)
					{
					case 8:
					{
						if (super.stream.getParent().isReceiveAudio() && !throttleAudio)
						{	
							packetTC = amfPacket.getAbsTimecode();
							lastTC = packetTC;
							lastAudioTC = packetTC;
							timeDiff[0] += amfPacket.getSize();
							timeDiff[1]++;
							sendData = true;
						}
						break;
					}
					case 9:
					{
						if (super.stream.getParent().isReceiveVideo())
						{
							int firstByte = amfPacket.getFirstByte();
							// Level 7 skips the frame test; other levels pass the packet's first
							// byte to testVideoFrame.
							boolean allowed = authorizeVideo == 7 ? true : testVideoFrame(authorizeVideo, firstByte);
							if (allowed)
							{
								boolean sendVideo = true;
								// While waiting, non-key frames are dropped and not counted; the
								// first key frame ends the wait and is sent.
								if (super.waitForKeyFrame)
								{
									if (FLVUtils.isVideoKeyFrame(amfPacket))
									{
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.subSequence("", 4));
										super.waitForKeyFrame = false;
									}
									else
									sendVideo = false;
								}
								if (sendVideo)
								{
									packetTC = amfPacket.getAbsTimecode();
									lastTC = packetTC;
									lastVideoTC = packetTC;
									timeDiff[2] += amfPacket.getSize();
									timeDiff[3]++;
									sendData = true;
								}
							}
							else
							{
								timeDiff[6] += amfPacket.getSize();
								timeDiff[7]++;
							}
						}
						break;
					}
					// Data packets are sent whatever the receive flags and throttle levels are.
					case 15:
					case 18:
					{
						packetTC = amfPacket.getAbsTimecode();
						lastTC = packetTC;
						lastDataTC = packetTC;
						timeDiff[4] += amfPacket.getSize();
						timeDiff[5]++;
						sendData = true;
						break;
					}
					default:
					{
						// Unknown types are logged and not sent, but their seq still counts as
						// handled.
						WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.indexOf(1323,"")+amfPacket.getType());
					}
					}
					if (sendData)
					{
						// The first sent packet marks play as started and arms the play-stop flag.
						if (!super.sentPlayStart)
						{
							if (super.sendPlayStop)
								super.sendPlayStop = false;
							super.sentPlayStart = true;
							super.sendPlayStop = true;
						}
						if(interleaved)
						{					
							// The tracker spans the timecodes of the packets sent in this call; it
							// is only built for interleaved connections.
							if(liveTracker == null)
							{
								liveTracker = new LiveTracker(this);
								liveTracker.firstTC = amfPacket.getAbsTimecode();
							}
							liveTracker.lastTC = amfPacket.getAbsTimecode();
						}

						// If this is the first video frame after a pause then we must send it's
						// reference point (a keyframe)
						if (super.sendFirstKeyFrame)
						{
							// For live playback, falls back to the source's last key frame. Only
							// the codec config for that frame's time is written here, and the
							// frame's size is added to the video totals.
							if (isLive && liveKeyframePacket == null)
							{
								liveKeyframePacket = getLastKeyFrame(icsmod);
							}
							if (!(super.stream.getParent().isReceiveVideo()))
							{
								liveKeyframePacket = null;
							}
							if (liveKeyframePacket != null)
							{
								if(super.sendFirstVideoFrame)
								{
									if(isLive)
									{
										AMFPacket configPacket = icsmod.getVideoCodecConfigPacket(liveKeyframePacket.getAbsTimecode());
										if (configPacket != null && videoPacketizer != null)
											len += videoPacketizer.handleAMFPacket(inputStream, icsmod, videoTrack, configPacket, packetTC);
									}
									super.sendFirstVideoFrame = false;
								}
								timeDiff[2] += liveKeyframePacket.getSize();
								timeDiff[3]++;
							}

							// From now on, only trackers at or after this seq drive the throttling
							// check above.
							if(interleaved)
								super.trackerStartSeq = liveTracker.trackerSeq;

							super.sendFirstKeyFrame = false;
						}
						else if (super.lastReceiveAudio != super.stream.getParent().isReceiveAudio())
						{
							AMFPacket packet = new AMFPacket(8, (isLive ? icsmod.getSrc() : 0), 0);
							if (packet != null)
							{
								timeDiff[0] += 0;
								timeDiff[1]++;
							}
						}
						// Before the first audio or video frame, the live codec config packet for
						// that time is written first, so the packetizer sends config ahead of
						// media.
						if (super.sendFirstAudioFrame || super.sendFirstVideoFrame)
						{
							if (type == 8 && super.sendFirstAudioFrame)
							{
								AMFPacket packet = new AMFPacket(8, (isLive ? icsmod.getSrc() : 0), 0);
								if (packet != null)
								{
									timeDiff[0] += 0;
									timeDiff[1]++;
								}
								if(isLive)
								{
									AMFPacket configPacket = icsmod.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
									if (configPacket != null && audioPacketizer != null)
										len += audioPacketizer.handleAMFPacket(inputStream, icsmod, audioTrack, configPacket, packetTC);
								}
								super.sendFirstAudioFrame = false;
							}
							else if (type == 9 && super.sendFirstVideoFrame)
							{
								if(isLive)
								{
									AMFPacket configPacket = icsmod.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
									if (configPacket != null && videoPacketizer != null)
										len += videoPacketizer.handleAMFPacket(inputStream, icsmod, videoTrack, configPacket, packetTC);
								}
								super.sendFirstVideoFrame = false;
							}
						}
						if (type == 9)
						{
							// Every packet up to the thirtieth resets the baseline. After that,
							// wallDif is the baseline wall time plus elapsed media time, minus
							// now. For example, a baseline of wall 10000 at tc 0 and a packet at
							// tc 2000 sent at wall 11500 give 500; positive values get a leading
							// space.
							if(packetTimecodeDebug != null)
							{
								long wallClockNow = System.currentTimeMillis();
								if(packetTimecodeDebug.videoCount < 30)
								{
									packetTimecodeDebug.videoWallStart = wallClockNow;
									packetTimecodeDebug.videoStartTC = packetTC;
									packetTimecodeDebug.videoLastTC = packetTC;
									packetTimecodeDebug.videoCount++;
								}
								else
								{
									String ffString = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xFF, 2);
									String szString = StringUtils.intToStr(amfPacket.getSize(), 5);
									long wallDif = (packetTimecodeDebug.videoWallStart + (packetTC - packetTimecodeDebug.videoStartTC)) - wallClockNow;
									String wallDifString = wallDif + "";
									if(wallDif > 0)
										wallDifString = " " + wallDif;
									long tcDif = packetTC - packetTimecodeDebug.videoLastTC;

									String strMsg = Base64.indexOf(3213,"") + ((icsmod == null)?Base64.indexOf(87,""):icsmod.getContextStr()) + Base64.indexOf(2109,"") + ffString + Base64.indexOf(47,"") + szString + JSON.subSequence("", 3021) + packetTC + "" + tcDif + "" + wallClockNow + "" + wallDifString;
									if(super.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(strMsg);
									else
										WMSLoggerFactory.getLogger(null).info(strMsg);
									
									packetTimecodeDebug.videoLastTC = packetTC;
								}
							}
							
							// The packetizer writes the packet and returns its byte count.
							if (videoPacketizer != null)
								len += videoPacketizer.handleAMFPacket(inputStream, icsmod, videoTrack, amfPacket, packetTC);
							videoCount++;
							lastPacketTC = packetTC;
						}
						else if ( type == 8)
						{
							if(packetTimecodeDebug != null)
							{
								long wallClockNow = System.currentTimeMillis();
								if(packetTimecodeDebug.audioCount < 30)
								{
									packetTimecodeDebug.audioWallStart = wallClockNow;
									packetTimecodeDebug.audioStartTC = packetTC;
									packetTimecodeDebug.audioCount++;
									packetTimecodeDebug.audioLastTC = packetTC;
								}
								else
								{
									String ffString = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xFF, 2);
									String szString = StringUtils.intToStr(amfPacket.getSize(), 5);
									long wallDif = (packetTimecodeDebug.audioWallStart + (packetTC - packetTimecodeDebug.audioStartTC)) - wallClockNow;
									String wallDifString = wallDif + "";
									if(wallDif > 0)
										wallDifString = " " + wallDif;
									long tcDif = packetTC - packetTimecodeDebug.audioLastTC;

									String strMsg = Base64.indexOf(5,"") + ((icsmod == null)?Base64.indexOf(4,""):icsmod.getContextStr()) + Base64.indexOf(61,"") + ffString + JSON.subSequence("", -41) + szString + JSON.subSequence("", 319) + packetTC + "" + tcDif + "" + wallClockNow + "" + wallDifString;
									if(super.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(strMsg);
									else
										WMSLoggerFactory.getLogger(null).info(strMsg);
									packetTimecodeDebug.audioLastTC = packetTC;
								}
							}
							
							if (audioPacketizer != null)
								len += audioPacketizer.handleAMFPacket(inputStream, icsmod, audioTrack, amfPacket, packetTC);
							audioCount++;
							lastPacketTC = packetTC;
						}
						
						super.lastReceiveAudio = super.stream.getParent().isReceiveAudio();
						super.lastReceiveVideo = super.stream.getParent().isReceiveVideo();
					}
					// Receive flags are refreshed for every packet examined, whether sent or not,
					// so the toggle checks compare against the latest state.
					super.lastReceiveAudio = super.stream.getParent().isReceiveAudio();
					super.lastReceiveVideo = super.stream.getParent().isReceiveVideo();
					lastPacketSeq = amfPacket.getSeq();

					// packetTC is 0 for packets that were not sent, so only sent packets can end
					// play. The stop event is logged and notified once, guarded by its flag;
					// playlistEnd then makes later calls return 0.
					if ((super.playLen > 0) && (packetTC >= Math.round(super.playLen)))
					{
						if (super.stream.getParent().isSendPlayStopLogEvent()){
   							super.stream.getParent().setSendPlayStopLogEvent(false);
            				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream.getParent(), JSON.subSequence("", 124), "", 200, super.stream.getParent().getName());
            				super.stream.getParent().notifyActionStop();
            			}
						super.playlistEnd = true;
						stopLoop = true;
					}
					startingIdx++;
				}
				if (stopLoop)
				{
					// Running at level 0 or 1 dropped frames, so the next run waits for a key
					// frame.
					if(authorizeVideo == 0 ||
							authorizeVideo == 1)
					{					
						super.waitForKeyFrame = true;
					}
												
					// The seq of the last packet examined, sent or filtered, becomes the resume
					// point for the next live call.
					if (lastPacketSeq != -1)
					{
						super.lastSeq = lastPacketSeq;
					}
					// We can be configured so the audio and video are handled by two token tracks or only one token track
					// for both audio and video
					len += (track != null)?(videoPacketizer.flushPackets(inputStream, icsmod, track)):((videoPacketizer == null?0:videoPacketizer.flushPackets(inputStream, icsmod, videoTrack)) + (audioPacketizer == null?0:audioPacketizer.flushPackets(inputStream, icsmod, audioTrack)));
					if (!isLive)
					{
						// Records how far VOD media was actually sent, when any audio or video
						// went out.
						if (lastPacketTC >= 0)
						{
							rtpStream.setVODLastTimeTC(lastPacketTC);
						}
					}
					if(super.isDebugLog)
					{
						long now = System.currentTimeMillis();
						// The first summary shows a delta of 0, because no send time has been
						// recorded yet.
						long tickDelta = super.lastSendTime == -1 ? 0 : (now - super.lastSendTime);
						super.lastSendTime = now;
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(777,"") + super.stream.getParent().getClientId() + Base64.indexOf(3087,"") + len + JSON.subSequence("", 70) + authorizeVideo + Base64.indexOf(125,"") + tickDelta + Base64.indexOf(3,"") + behindAmount);
					}
					
					// If this is an interleaved connection then add an entry
					// to the latest/pending response tracker for this stream
					if(interleaved && liveTracker != null)
					{	
						// The tracker goes into the pending tracker under streamTrackerKey. Later
						// calls read the listener's last tracker under the same key to compute
						// behindAmount.
						liveTracker.totalLen = len;
						super.lastSentLiveTracker = liveTracker;
						RTPResponseTracker responseTracker = listener.getPendingTracker();
						responseTracker.putInfo(streamTrackerKey, liveTracker);
					}
										
					break;
				}
			}
		}
		return len;
	}

	/**
	 * Passes straight through to playAll.
	 */
	public int play(IMediaStream icsmod, OutputStream inputStream, AMFObj amfObj, AMFObj audioHeader,
					AMFObj videoHeader, long[] timeDif)
	{
		return playAll(icsmod, inputStream, amfObj, audioHeader, videoHeader, timeDif);
	}

	/**
	 * For live, the source is looked up by the stream's name, and no match returns 0. VOD runs
	 * with a null source.
	 */
	public int play(OutputStream inputStream, AMFObj amfObj, AMFObj audioHeader,
					AMFObj videoHeader, long[] timeDif)
	{
		int len = 0;
		if (!super.stream.getParent().isOpen())
			return 0;
		RTPStream rtpStream = super.stream.getParent().getRTPStream();
		IMediaStream icsmod = null;
		if (rtpStream.isLive())
			icsmod = super.stream.getParent().getStreams().getStream(super.stream.getParent().getName());
		if (icsmod != null || !rtpStream.isLive())
		{
			len += play(icsmod, inputStream, amfObj, audioHeader, videoHeader, timeDif);
		}
		return len;
	}
}
