/*
 * Sends a stream's media packets to an RTP client. playAll gathers a batch of AMF packets and
 * chooses where in it to start. It then hands video and audio packets one at a time to the track
 * packetizers, which write to the given output stream, and flushes them when the loop ends. Live
 * batches come from the parent LivePlayer's getPlayPackets, and lastSeq skips packets already
 * sent; on-demand batches are read through a PlaylistCursor up to a timecode that grows with
 * elapsed wall time. Player state is changed under the inherited lock. With interleaved tracks,
 * each batch leaves a LiveTracker on the session's write listener, and the next call uses it to
 * measure client lag and drop video or audio.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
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

/**
 * Reuses the inherited LivePlayer state (lock, sendFirstKeyFrame, waitForKeyFrame, lastSeq,
 * playLen, the behindDrop thresholds), so changes here interact with the parent's own playback
 * logic.
 */
public class RTPPlayer extends LivePlayer
{
	/**
	 * Sequence number that instant-on uses to pick the start of a live batch; -1 means no target,
	 * and the start is then chosen by timecode span.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	
	/**
	 * Wall-clock millisecond mark from which on-demand pacing is measured; -1 until the first
	 * playAll call sets it to that call's time.
	 */
	private long vodThrottleTime = -1;
	/**
	 * Media timecode matching vodThrottleTime; each on-demand read limit is vodBaseTC plus the
	 * wall time elapsed since vodThrottleTime.
	 */
	private long vodBaseTC = -1;
	/**
	 * Read limit of the latest on-demand batch, or -1 before any; peekVODPackets and
	 * resetVODThrottling continue from it so the media timeline does not step back.
	 */
	private long vodSentTC= -1;
	
	/**
	 * Null means on-demand reading has not begun since the last reset; startVODStreaming creates
	 * it together with the counters, write control and write results below.
	 */
	private PlaylistCursor	vodCursor = null;
	/**
	 * Eight-slot array passed to every writePackets call together with the cursor.
	 */
	private long[] vodCounters = null;
	private PlaylistWriteControl vodWriteControl = null;
	private PlaylistReaderWriteResults vodWriteResults = null;
	
	private long unusedCount = 0;
	
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap map)
	{
		// The parent's init runs first, so the flag assignments below override whatever it set.
		super.init(stream, map);
		// RTP playback starts without waiting for a key frame; playAll sets this flag again on a
		// sequence gap, a strong video filter or video receiving being turned back on.
		waitForKeyFrame = false;
		isEnhancedSeekCapable = false;
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		// check if to use the packet timecode debug
		if (stream != null)
		{
			WMSProperties props = stream.getProperties();
			// The stream property is read with a default of false, so without it and without debug
			// logging timecodeDebug stays null and all per-packet timing logs in playAll are
			// skipped.
			if (props != null && (props.getPropertyBoolean(FileChunk.copyValueOf(10 - 31, ""), false) || isDebugLog))
			{
				timecodeDebug = new PacketTimecodeDebug();
			}
		}
	}
	
	public RTPPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		super(mediaStreamPlay);
	}

	
	/**
	 * Returns true without sending anything; packets go out only through the play overloads that
	 * take an output stream.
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
	 * A value of -1 returns instant-on to choosing its start by timecode span.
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
	 * Picks the video track as playAll does: a single stream track carries both media, otherwise
	 * the separate video track is used. Returns 1 when there is no video packetizer, else that
	 * packetizer's next sequence number. The parent must have an RTP stream.
	 */
	public int getNextVideoSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}
		
		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();

		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		if (videoPacketizer == null)
			return 1;
		
		return videoPacketizer.getNextSequence();
	}
	
	/**
	 * Same track choice as getNextVideoSequence, but returns the audio packetizer's next sequence
	 * number, or 1 when there is none.
	 */
	public int getNextAudioSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}
		
		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();

		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		if (audioPacketizer == null)
			return 1;
		
		return audioPacketizer.getNextSequence();
	}
	
	
	@Override
	protected void resetInternal(boolean setIsReset, boolean isDestroy)
	{
		// All fields are cleared under the lock, so playAll never sees a half-reset player; a null
		// vodCursor makes the next startVODStreaming begin again from the stream's start timecode.
		synchronized(lock)
		{
			targetAudioSeq = -1;
			targetVideoSeq = -1;
			vodThrottleTime = -1;
			vodBaseTC = -1;
			vodSentTC = -1;
			
			vodCursor = null;
			vodCounters = null;
			vodWriteControl= null;
			vodWriteResults = null;

			super.resetInternal(setIsReset, isDestroy);
		}
	}
	
	

	
	/**
	 * Sets up on-demand reading once per reset. When vodCursor is null it takes the start timecode
	 * and play length from the RTP stream and creates a fresh cursor; later calls change nothing.
	 */
	protected void startVODStreaming(RTPStream rtpStream)
	{
		synchronized(lock)
		{
			if (vodCursor == null)
			{
				vodBaseTC = rtpStream.getVODStartTimeTC();
				vodSentTC = -1;
				
				playLen = rtpStream.getVODPlayLen();
				
				vodCursor = new PlaylistCursor();
				vodCounters = new long[8];
				
				vodWriteControl = vodCursor.getWriteControl();
				vodWriteResults = vodCursor.getWriteResults();
				
				// On-demand packets arrive at a paced rate, so buffer-fill waiting, instant-on and
				// key-frame waiting are switched off for them.
				waitForBufferFill = false;
				instantOn = false;
				waitForKeyFrame = false;				
			}
		}
	}
	
	/**
	 * Reads up to amount milliseconds of on-demand media past the current read point. The reader's
	 * stream position is saved before the read and put back after it. Example: vodSentTC 4000 and
	 * amount 2000 set the limit to 6000.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long amount)
	{
		List<AMFPacket> rpackets = new ArrayList<AMFPacket>();

		
		synchronized(lock)
		{
			startVODStreaming(rtpStream);
			
			// Continues from the last sent limit when one exists, otherwise from the on-demand
			// start timecode.
			long newBaseTC = vodSentTC >= 0 ? vodSentTC : vodBaseTC;
			
			vodWriteControl.setMaxTC(newBaseTC + amount);

			IMediaReader reader = rtpStream.getMediaReader();
			IMediaReaderStreamPosition mediaReaderStreamPosition = reader.getStreamPosition();
			
			reader.writePackets(rpackets, vodCursor, vodWriteControl, vodWriteResults, vodCounters,null);
			
			reader.setStreamPosition(mediaReaderStreamPosition);
		}

		return rpackets;
	}

	/**
	 * Restarts the pacing clock. The base becomes the last sent limit, or newBaseTC if nothing was
	 * sent yet, and the clock is set 500 ms in the past so the next playAll reads half a second at
	 * once. Example: vodSentTC -1, newBaseTC 10000 at wall time T gives a throttle time of T-500,
	 * and a playAll at T reads up to 10500.
	 */
	public void resetVODThrottling(long newBaseTC)
	{
		synchronized(lock)
		{
			vodBaseTC = vodSentTC >= 0 ? vodSentTC : newBaseTC;
			vodThrottleTime = System.currentTimeMillis() - 500;
		}
	}
	
	
	/**
	 * Timing state for per-packet logs. Each of the first 30 video or audio packets overwrites
	 * that type's start marks, so the reference point is the 30th packet; later packets log how
	 * far their timecode runs from wall time since then.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		long audioStartTime = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;

		/**
		 * Wall time of the previous playAll batch log, used to report the gap between batches.
		 */
		long lastPlayTime = -1;
	}
	
	/**
	 * Stays null unless init enabled timecode logging.
	 */
	private PacketTimecodeDebug	timecodeDebug = null;
		
	///////// playback method ////////////////////////	
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj videos, AMFObj audios, AMFObj data, long[] stats)
	{
		// playAll returns the total bytes the packetizers report for this call. It returns 0 when
		// the parent is closed, playback has ended, the stream is paused or not started, the batch
		// is empty, or buffering is still being waited for.
		int len = 0;
		
		// These two checks return before the lock is taken.
		if (!super.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		RTPStream rtpStream = super.stream.getParent().getRTPStream();
		RTPSession session =  rtpStream.getSession();
		
		List<AMFPacket> packets = null;
		AMFPacket lastKeyFrame = null;
		
		boolean isLive = false;
		
		long nowTime = System.currentTimeMillis();
		
		boolean isInterleaved = false;
		
		int trackAudioSentCount = 0;
		int trackVideoSentCount = 0;
		long lastPacketTimecode = -1;
		
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		// A stream track, if present, serves as both the video and audio track, matching the
		// sequence getters above.
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}
		
		if (videoTrack != null)
		{
			videoPacketizer = videoTrack.getRTPPacketizer();
			// If either track is interleaved, the whole call uses tracker-based throttling through
			// the session's write listener.
			if (videoTrack.isInterleaved())
				isInterleaved = true;
		}

		if (audioTrack != null)
		{
			audioPacketizer = audioTrack.getRTPPacketizer();
			if (audioTrack.isInterleaved())
				isInterleaved = true;
		}

		// Becomes false only when the guarded setup reaches its last step. If the stream is paused
		// or not started, a live stream has no source stream, or an exception is caught, it stays
		// true and nothing is written.
		boolean queueEmpty = true;

		// video filter level: 7 passes all frames, 3, 1 and 0 drop more and more frames
		int tcFilter = 7;
		// When set, every audio packet of this batch is skipped because the client lags more than
		// behindDropAudio.
		boolean tcAudioFilter = false;
		long tcDeltaDebug = 0;
		
		AMFPacket lastKeyFramePacket = null;
		
		LiveTracker liveTracker = null;
		
		RTPWriteListener writeListener = null;
		
		RTPResponseTracker lastTracker = null;
		
		// Key that joins a fixed prefix with the parent's source value; it is used both to store
		// and to look up this player's LiveTracker in response trackers.
		String trackerID = Base64.startsWith("", 873/237) + super.stream.getParent().getSrc();
		
		// Index of the first packet of the batch to send; packetsLen is the batch size.
		int packetIdx = 0;
		int packetsLen = 0;

		synchronized(lock)
		{
			try
			{
				// A reset requested on the RTP stream is applied here, inside the lock, and the
				// flag is cleared so the reset runs once; the send loop also stops while the flag
				// is set.
				if (rtpStream.isResetPlayStream())
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}
				
				isLive = rtpStream.isLive();

				boolean isPaused = rtpStream.isPaused();
				
				boolean isStreamStarted = rtpStream.isStreamStarted();
				// A live stream also needs a source stream, whereas on-demand packets come from
				// the RTP stream's media reader and work with a null stream.
				if (!isPaused && isStreamStarted && (!isLive || stream != null))
				{
					// The first call starts the pacing clock, so its throttle delta is 0 and it
					// reads only up to vodBaseTC.
					if (vodThrottleTime < 0)
						vodThrottleTime = nowTime;
					
					long throttleDelta = 0;
					if (isLive)
					{
						packets = getPlayPackets(stream);
						lastKeyFrame = stream.getLastKeyFrame();
					}
					else
					{
						startVODStreaming(rtpStream);
						
						// The read limit grows one media millisecond per wall millisecond.
						// Example: vodBaseTC 0 and a call 250 ms after vodThrottleTime read
						// packets up to timecode 250 and set vodSentTC to 250.
						throttleDelta = nowTime - vodThrottleTime;
						
						long newBaseTC = vodBaseTC + throttleDelta;
						
						vodWriteControl.setMaxTC(newBaseTC);
						
						vodSentTC = newBaseTC;

						packets = new ArrayList<AMFPacket>();
						
						// Unlike peekVODPackets, the reader's stream position is not restored
						// here.
						rtpStream.getMediaReader().writePackets(packets, vodCursor, vodWriteControl, vodWriteResults, vodCounters, null);
					}
					
					
					// Logs the gap since the previous batch and, for live batches, the sequence
					// number of the newest packet; on-demand batches log 0.
					if (timecodeDebug != null)
					{
						long packetsDelta = 0;
						if (timecodeDebug.lastPlayTime >= 0)
							packetsDelta = nowTime - timecodeDebug.lastPlayTime;
						timecodeDebug.lastPlayTime = nowTime;

						long packetsTimecode = 0;
						if (isLive && packets != null)
						{
							int packetCount = packets.size();
							if (packetCount > 0)
							{
								AMFPacket packet = packets.get(packetCount-1);
								packetsTimecode = packet.getSeq();
							}
						}
						
						String logStr = FileChunk.copyValueOf(58 - 12, "") + (stream != null ? stream.getContextStr() : FileChunk.copyValueOf(43 * 61, "")) + FileChunk.copyValueOf(-54 - -9, "") + packetsDelta + FileChunk.copyValueOf(88 - 26, "") + packetsTimecode;
						
						if (isDebugLog)
							WMSLoggerFactory.getLogger(null).debug(logStr);
						else
							WMSLoggerFactory.getLogger(null).info(logStr);
					}
					
					if (packets != null)
					{
						packetsLen = packets.size();
						
						// An empty batch marks that the buffer ran dry once, which skips the
						// instant-on search in later calls unless waitForBufferFill is set.
						if (packetsLen <= 0)
						{
							bufferEmptyOnce = true;
							return 0;
						}
						
						// Before the first key frame is sent, the receive flags are snapshot so
						// the first send is not taken for a receive toggle.
						if (sendFirstKeyFrame)
						{
							lastReceiveAudio = super.stream.getParent().isReceiveAudio();
							lastReceiveVideo = super.stream.getParent().isReceiveVideo();
						}
						
						
						if (isInterleaved)
							writeListener = session.getRTPWriteListener();
						
						
						AMFPacket firstPacket = packets.get(0);
		
						
						//////////////////////////////////////////
						// handle buffer fill
						if (waitForBufferFill && sendFirstKeyFrame)
						{
							boolean delayPlay = true;
							long bufferLen = Math.min((long)super.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
							// The first waiting call only records the start time. Once more than
							// bufferLen ms have passed, waiting stops, unless
							// waitForBufferKeyFrame is set.
							if (waitForBufferFillStarTime == -1)
							{
								// capture the wait start time
								waitForBufferFillStarTime = nowTime;
							}
							else if ((nowTime - waitForBufferFillStarTime) > bufferLen && waitForBufferKeyFrame == false)
							{
								// waited longer than the buffer length, stop waiting
								delayPlay = false;
							}
							
							// A bufferLen of 0 or less never delays.
							if (delayPlay && bufferLen > 0)
							{
								AMFPacket lastPacket = packets.get(packetsLen-1);
								long bufferTime = lastPacket.getAbsTimecode() - firstPacket.getAbsTimecode();
								
								if (bufferTime < bufferLen)
									return 0;
							
								// With no known last key frame, this counts type 9 packets, not
								// just key frames; finding a third one ends the scan and this call
								// returns 0.
								if (waitForBufferKeyFrame && lastKeyFrame == null)
								{
									boolean foundKeyFrame = false;
									int keyFrameCount = 0;
									for(int i = 0; i < packetsLen; i++)
									{
										AMFPacket packet = packets.get(i);
										if (packet.getType() == 9)
										{
											keyFrameCount++;
											if (keyFrameCount > 2)
											{
												foundKeyFrame = true;
												break;
											}
										}
									}
									
									if (foundKeyFrame)
										return 0;
								}
							}
						}
						
						
						//////////////////////////////////////////	
						if (isLive)
						{
							// Resumes right after the last sent sequence. Example: lastSeq 104 and
							// a batch starting at 100 give packetIdx 5. A batch starting past
							// lastSeq gives a negative value, which is clamped to 0, and a batch
							// ending at or before lastSeq returns 0.
							if (lastSeq == -1)
								packetIdx = 0;
							else
								packetIdx = (int)(lastSeq - firstPacket.getSeq()) + 1;
							if (packetIdx < 0)
								packetIdx = 0;
							
							if (packetIdx >= packetsLen)
								return 0;
						}
						
						//////////////////////////////////////////
						// handle instant on
						if (!bufferEmptyOnce || waitForBufferFill)
						{
							if (instantOn && sendFirstKeyFrame)
							{
								long firstPacketTC = -1;
								
								int fq = -1;
								
								long minTCSpan = 0;

								// While no start is chosen, this holds the span from the newest
								// media packet to the packet being checked; later it is subtracted
								// from the measured client lag.
								super.trackerBufferTime = 0;
								
								// Scans audio and video from newest to oldest to start near the
								// live edge. Without a target, the first older packet whose
								// timecode is below the newest one becomes the start. Example:
								// timecodes 1000, 1020 and 1040 pick index 1, and
								// trackerBufferTime becomes 20.
								for(int i = packetsLen-1; i >= 0; i--)
								{
									AMFPacket packet = packets.get(i);
									int type = packet.getType();
									
									// video or audio
									if (type == 9 || type == 8)
									{
										long fp = packet.getAbsTimecode();
										long seq = packet.getSeq();
										if (firstPacketTC == -1)
											firstPacketTC = fp;
										else
										{
											if (fq == -1)
												super.trackerBufferTime = firstPacketTC - fp;
											
											if (fq == -1)
											{
												// With a target, the first packet met in the scan
												// whose sequence is at or past targetAudioSeq
												// becomes the start.
												if (targetAudioSeq >= 0)
												{
													if (seq >= targetAudioSeq)
														fq = i;
												}
												else
												{
													if ((firstPacketTC - fp) > minTCSpan)
														fq = i;
												}
											}
										}
										
										// Key frames passed during the scan are remembered; the
										// last one stored is the oldest seen before the scan
										// stopped.
										if (type == 9 && FLVUtils.isVideoKeyFrame(packet))
										{
											lastKeyFramePacket = packet;
										}
										
										if (fq != -1)
											break;
									}
								}
								
								int keyFramePacketIdx = fq;
								
								// If no start was found, the whole batch is sent from index 0.
								if (keyFramePacketIdx < 0)
									keyFramePacketIdx = 0;
						
								packetIdx = keyFramePacketIdx;
							}
						}
						
						// A live batch sent from index 0 whose first sequence is not lastSeq+1
						// means packets were missed, so video waits for a key frame. Example:
						// lastSeq 200 and a first sequence of 205.
						if (isLive && packetIdx == 0 && lastSeq != -1)
						{
							AMFPacket packet = packets.get(packetIdx);
							if (packet.getSeq() != (lastSeq+1))
							{
								waitForKeyFrame = true;
							}
						}

						
						//////////////////////////////////////////
						// handle throttling
						if (isInterleaved)
						{
							// The most recent write's response tracker holds the LiveTracker of an
							// earlier batch; how much of that write was sent locates the client in
							// media time.
							lastTracker = writeListener.getLastTracker();
							
							LiveTracker lastInfoTracker = null;
							if (lastTracker != null)
								lastInfoTracker = (LiveTracker)lastTracker.getInfo(trackerID);
							
							// handle video filtering for client side rate control
							if (lastInfoTracker != null && lastSentLiveTracker != null)
							{
								// Trackers from batches before trackerStartSeq, which is set when
								// the first key frame goes out, are ignored.
								if (lastInfoTracker.trackerSeq >= trackerStartSeq)
								{
									long sent = lastTracker.getSent();
									long size = lastTracker.getSize();
									
									// Example: firstTC 1000, lastTC 2000 and 300 of 600 bytes sent
									// give trackedTC 1500. With the last sent batch ending at 4000
									// and trackerBufferTime 500, tcDelta is 2000. A size of 0
									// throws, which the catch below logs.
									long trackedTC = lastInfoTracker.firstTC + (lastInfoTracker.lastTC - lastInfoTracker.firstTC) * sent / size;
									long tcDelta =  lastSentLiveTracker.lastTC - trackedTC - trackerBufferTime;
									
									if (tcDelta > behindDropAudio)
										tcAudioFilter = true;
									
									// More lag selects a lower level. Above behindDropKFrames it
									// is 0, above behindDropPFrames 1, and above behindDropDFrames
									// 3; otherwise it stays 7.
									if (tcDelta > behindDropKFrames)
									{
										tcFilter = 0;
									}
									else if (tcDelta > behindDropPFrames)
									{
										tcFilter = 1;
									}
									else if (tcDelta > behindDropDFrames)
									{
										tcFilter = 3;
									}
									
									if (lastTCFilter != tcFilter)
									{
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.startsWith("", 51 * 37) + trackerID + Base64.startsWith("", -10 - -41) + lastTCFilter + "" + tcFilter + Base64.startsWith("", -50 - 32) + tcDelta + FileChunk.copyValueOf(-31 - -60, "") + lastSentLiveTracker.lastTC + FileChunk.copyValueOf(294 / 59, "") + lastInfoTracker.lastTC + Base64.startsWith("", 1368 / 247) + trackerBufferTime + FileChunk.copyValueOf(36 + 15, "") + lastTC);
									}
									
									tcDeltaDebug = tcDelta;
			
									
									// The computed level is remembered even when
									// disableLowBandwidthThrottling forces 7, so the change log
									// follows the measured lag.
									lastTCFilter = tcFilter;
									if (disableLowBandwidthThrottling)
									{
										tcFilter = 7;
									}
								}
							}
						}

						
						
						// Stays 0 when no lag was measured in this call.
						lastTCOffset = tcDeltaDebug;
						
						int userVideoFPS = super.stream.getParent().getReceiveVideoFPS();
						
						// Receive-FPS values below -1 cap the level. -2 lowers 7 to 3, and -3
						// lowers 7 or 3 to 1 and waits for a key frame.
						if (userVideoFPS < -1)
						{
							if (userVideoFPS == -2)
							{
								if (tcFilter == 7)
									tcFilter = 3;
							}
							else if (userVideoFPS == -3)
							{
								if (tcFilter == 7 || tcFilter == 3)
								{
									tcFilter = 1;
									waitForKeyFrame = true;
								}
							}
						}
						
						queueEmpty = false;
					}
				}
			}
			catch(Exception e)
			{
				// Any exception in setup is logged with its text and the top stack frame's class,
				// method, file and line; queueEmpty stays true, so the call returns 0.
				String errStack = Base64.startsWith("", 63*5);
				Throwable  ex=e;
				if(ex!=null){	                        	
					StackTraceElement[]  stackElements = ex.getStackTrace();
					if(stackElements!=null){
						if(stackElements.length>0){	                	
							errStack =  stackElements[0].getClassName() + "" +
							stackElements[0].getMethodName() + "" +
							stackElements[0].getFileName() + "" +
							stackElements[0].getLineNumber()+ "";
						}		                		
					}
					errStack=ex.toString() + Base64.startsWith("", 188/40)+errStack+"";  				            	
				}
				
				WMSLoggerFactory.getLogger(RTPPlayer.class).error(FileChunk.copyValueOf(27 - -12, "")+errStack);
			}
		}
		
		
		if (queueEmpty)
			return 0;

		
		//////////////////////////////////////////
		// write packets
		long lastSeqSent = -1;
		int sendIdx = packetIdx;
		boolean queuePlayed = true;
		// Each pass sends at most one packet and takes the lock for that pass only. A pass ends
		// the loop when it finds a reset request, the end of the batch or the play length, and it
		// then flushes and returns.
		do
		{
			queuePlayed = true;
		
			synchronized(lock)
			{
				if (!rtpStream.isResetPlayStream() && sendIdx < packetsLen)
				{
					AMFPacket packet = packets.get(sendIdx);
				
					{
						// Only a switch of video receiving from off to on makes video wait for a
						// key frame.
						if (lastReceiveVideo != super.stream.getParent().isReceiveVideo())
						{
							if (super.stream.getParent().isReceiveVideo())
								waitForKeyFrame = true;
						}
						
						long pts = packet.getAbsTimecode();
						long packetWriteTimecode = 0;
						int type = packet.getType();
						boolean isPacketAvailable = false;
						
						
						switch (type)
						{
							case 9: // video
								if (super.stream.getParent().isReceiveVideo())
								{
									int b = packet.getFirstByte();
									// At level 7 every video packet passes; at lower levels
									// testVideoFrame decides from the packet's first byte.
									boolean tcis = tcFilter == 7;
									if (!tcis)
										tcis = testVideoFrame(tcFilter, b);

									if (tcis)
									{
										// While waiting, non-key video packets leave the switch
										// unsent, yet still count toward lastSeqSent, so they are
										// not fetched again.
										if (waitForKeyFrame)
										{
											if (FLVUtils.isVideoKeyFrame(packet))
											{
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.copyValueOf(351 / 51, ""));
												waitForKeyFrame = false;
											}
											else
												break;
										}
										
										packetWriteTimecode = pts;
		
										lastTC = packetWriteTimecode;
										lastVideoTC = packetWriteTimecode;
										
										isPacketAvailable = true;
										// Stats slots: 0/1 are audio bytes and count, 2/3 are
										// video, 4/5 are data, and 6/7 are video dropped by the
										// filter.
										stats[2] += packet.getSize();
										stats[3]++;
									}
									else
									{
										stats[6] += packet.getSize();
										stats[7]++;
									}
								}
								break;
							
							case 8: // audio
								// Audio that is not received or is filtered is neither sent nor
								// counted.
								if (super.stream.getParent().isReceiveAudio() && !tcAudioFilter)
								{
									packetWriteTimecode = pts;
									
									lastTC = packetWriteTimecode;
									lastAudioTC = packetWriteTimecode;
									
									isPacketAvailable = true;
									
									stats[0] += packet.getSize();
									stats[1]++;
								}
								break;
								
							// Data packets update timecodes and stats but are not handed to a
							// packetizer below.
							case 15: // data
							case 18:
								packetWriteTimecode = pts;
								
								lastTC = packetWriteTimecode;
								lastDataTC = packetWriteTimecode;
								
								isPacketAvailable = true;
								stats[4] += packet.getSize();
								stats[5]++;
								break;
								
							// Unknown types are logged and skipped.
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.startsWith("", 25 * 7) + packet.getType());
								break;
						}
						
		
						if (isPacketAvailable)
						{
							// The first available packet after a reset marks play start and arms
							// sendPlayStop.
							if (!sentPlayStart)
							{
								// first available packet: flag play start and play stop
								if (sendPlayStop)
								{
									sendPlayStop = false;
								}
								sentPlayStart = true;
								sendPlayStop = true;
							}
		
		
							// One LiveTracker spans the timecodes from the first to the last
							// available packet of this batch.
							if (isInterleaved)
							{
								if (liveTracker == null)
								{
									liveTracker = new LiveTracker();
									liveTracker.firstTC = pts;
								}
								liveTracker.lastTC = pts;
							}
							
		
							// Handle codec config and first video packet
							if (sendFirstKeyFrame)
							{
								if (isLive && lastKeyFramePacket == null)
								{
									lastKeyFramePacket = getLastKeyFrame(stream);
								}
								
								// Without video receiving, no key frame or video config is sent.
								if (!super.stream.getParent().isReceiveVideo())
									lastKeyFramePacket = null;
								
								if (lastKeyFramePacket != null)
								{
									if (sendFirstVideoFrame)
									{
										if (isLive)
										{
											AMFPacket videoConfig = stream.getVideoCodecConfigPacket(lastKeyFramePacket.getAbsTimecode());
											if (videoConfig != null)
											{
												if (videoPacketizer != null)
													len += videoPacketizer.handleAMFPacket(out, stream, videoTrack, videoConfig, packetWriteTimecode);
											}
										}
										sendFirstVideoFrame = false;
									}
									
									stats[2] += lastKeyFramePacket.getSize();
									stats[3]++;
								}
			
								if (isInterleaved)
									trackerStartSeq = liveTracker.trackerSeq;
			
								sendFirstKeyFrame = false;
							}
							else
							{
								// A change in audio receiving builds an empty audio packet that
								// only raises the audio count; it is not passed to a packetizer.
								if (lastReceiveAudio != super.stream.getParent().isReceiveAudio())
								{
									AMFPacket zp = new AMFPacket(8, isLive?stream.getSrc():0, 0);
									if (zp != null)
									{
										stats[0] += 0;
										stats[1]++;
									}
								}
							}
							
							// Sends the audio or video codec config before the first frame of that
							// type, once each, for live streams only.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (type == 8  && sendFirstAudioFrame)
								{
									AMFPacket zp = new AMFPacket(8, isLive?stream.getSrc():0, 0);
									if (zp != null)
									{
										stats[0] += 0;
										stats[1]++;
									}
									if (isLive)
									{
										AMFPacket audioConfig = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
										if (audioConfig != null)
										{
											if (audioPacketizer != null)
												len += audioPacketizer.handleAMFPacket(out, stream, audioTrack, audioConfig, packetWriteTimecode);
										}
									}
									sendFirstAudioFrame = false;
								}
								else if (type == 9 && sendFirstVideoFrame)
								{
									if (isLive)
									{
										AMFPacket videoConfig = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
										if (videoConfig != null)
										{
											if (videoPacketizer != null)
												len += videoPacketizer.handleAMFPacket(out, stream, videoTrack, videoConfig, packetWriteTimecode);
										}
									}
									sendFirstVideoFrame = false;
								}
							}
		
							
							if (type == 9)
							{
								if (timecodeDebug != null)
								{
									nowTime = System.currentTimeMillis();
									// Each of the first 30 video packets resets the reference
									// marks; logging starts with the 31st.
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoStartTime = nowTime;
										timecodeDebug.videoStartTC = packetWriteTimecode;
										timecodeDebug.videoLastTC = packetWriteTimecode;
										timecodeDebug.videoCount++;
									}
									else
									{
										int firstByte = packet.getFirstByte() & 0xff;
										String firstByteStr = StringUtils.intToHexStr(firstByte, 2);
										String sizeStr = StringUtils.intToStr(packet.getSize(), 5);
									
										// Example: reference wall time 5000 at timecode 2000, and
										// a packet at timecode 3000 logged at 5900, give 100.
										// Positive values get a leading space.
										long nowTimeDelta = timecodeDebug.videoStartTime + (packetWriteTimecode - timecodeDebug.videoStartTC) - nowTime;
									
										String nowTimeDeltaStr = nowTimeDelta + "";
										if (nowTimeDelta > 0)
											nowTimeDeltaStr = " " + nowTimeDelta;
										
										long currentDeltaTimecode = packetWriteTimecode - timecodeDebug.videoLastTC;
										
										String logStr = FileChunk.copyValueOf(51 * 9, "") + (stream != null ? stream.getContextStr() : FileChunk.copyValueOf(39 * 13, "")) + FileChunk.copyValueOf(507 / 81, "") + firstByteStr + Base64.startsWith("", 55 * 47) + sizeStr + FileChunk.copyValueOf(65 + 101, "") + packetWriteTimecode + "" + currentDeltaTimecode + "" + nowTime + "" + nowTimeDeltaStr;
										
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
										
										timecodeDebug.videoLastTC = packetWriteTimecode;
									}
								}
		
								// The packetizer writes to out and returns the byte count that is
								// added to len.
								if (videoPacketizer != null)
									len += videoPacketizer.handleAMFPacket(out, stream, videoTrack, packet, packetWriteTimecode);
								
								trackVideoSentCount++;
								lastPacketTimecode = packetWriteTimecode;
							}
							else if (type == 8)
							{
								if (timecodeDebug != null)
								{
									nowTime = System.currentTimeMillis();
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioStartTime = nowTime;
										timecodeDebug.audioStartTC = packetWriteTimecode;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = packetWriteTimecode;
									}
									else
									{
										int firstByte = packet.getFirstByte() & 0xff;
										String firstByteStr = StringUtils.intToHexStr(firstByte, 2);
										String sizeStr = StringUtils.intToStr(packet.getSize(), 5);
									
										long nowTimeDelta = timecodeDebug.audioStartTime + (packetWriteTimecode - timecodeDebug.audioStartTC) - nowTime;
									
										String nowTimeDeltaStr = nowTimeDelta + "";
										if (nowTimeDelta > 0)
											nowTimeDeltaStr = " " + nowTimeDelta;
										
										long currentDeltaTimecode = packetWriteTimecode - timecodeDebug.audioLastTC;
										
										String logStr = Base64.startsWith("", 19 * 5) + (stream != null ? stream.getContextStr() : FileChunk.copyValueOf(20 - 2, "")) + Base64.startsWith("", 57 * 7) + firstByteStr + FileChunk.copyValueOf(1273 / 238, "") + sizeStr + FileChunk.copyValueOf(31 - -23, "") + packetWriteTimecode + "" + currentDeltaTimecode + "" + nowTime + "" + nowTimeDeltaStr;
										
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
										
										timecodeDebug.audioLastTC = packetWriteTimecode;
									}
								}
		
								if (audioPacketizer != null)
									len += audioPacketizer.handleAMFPacket(out, stream, audioTrack, packet, packetWriteTimecode);
								
								trackAudioSentCount++;
								lastPacketTimecode = packetWriteTimecode;
							}
		
							// The flags are refreshed after every packet, sent or not, so each
							// receive toggle is acted on once.
							lastReceiveAudio = super.stream.getParent().isReceiveAudio();
							lastReceiveVideo = super.stream.getParent().isReceiveVideo();
						}
						
						lastReceiveAudio = super.stream.getParent().isReceiveAudio();
						lastReceiveVideo = super.stream.getParent().isReceiveVideo();
						
						// Dropped packets also advance lastSeqSent.
						lastSeqSent = packet.getSeq();
		
						// Once playLen is positive and a packet's timecode reaches
						// Math.round(playLen), the stop is logged and notified if the parent's
						// flag allows it, and playlistEnd makes later calls return 0.
						if (playLen > 0 && packetWriteTimecode >= Math.round(playLen))
						{
							// play length reached: log and notify the stop
							if (super.stream.getParent().isSendPlayStopLogEvent())
							{
								super.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream.getParent(), Base64.startsWith("", 106 - 39), "", 200, super.stream.getParent().getName());
								super.stream.getParent().notifyActionStop();
							}
							playlistEnd = true;
						}
						else
						{
							// Only this branch continues the loop, with the next packet.
							queuePlayed = false;
							sendIdx++;
						}
					}
				}
				
				if (queuePlayed)
				{
					// Levels 0 and 1 make the next batch wait for a key frame.
					if (tcFilter == 0 || tcFilter == 1)
						waitForKeyFrame = true;
						
					// lastSeq is updated only when some packet was handled, which keeps the live
					// resume point on an empty pass.
					if (lastSeqSent != -1)
						lastSeq = lastSeqSent;
		
					// With a shared stream track, only the video packetizer flushes, since it
					// belongs to that single track.
					if (streamTrack != null)
						len += videoPacketizer.flushPackets(out, stream, streamTrack);
					else
					{
						if (videoPacketizer != null)
							len += videoPacketizer.flushPackets(out, stream, videoTrack);
						if (audioPacketizer != null)
							len += audioPacketizer.flushPackets(out, stream, audioTrack);
					}

					
					
					// On-demand progress is reported as the timecode of the last audio or video
					// packet sent.
					if (!isLive && lastPacketTimecode >= 0)
					{
						rtpStream.setVODLastTimeTC(lastPacketTimecode);
					}
					
					if (isDebugLog)
					{
						nowTime = System.currentTimeMillis();
						// t is the wall time since the previous debug log, 0 on the first one.
						long t = lastSendTime == -1 ? 0 : nowTime - lastSendTime;
						lastSendTime = nowTime;
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.startsWith("", 35 * 51) + super.stream.getParent().getClientId() + FileChunk.copyValueOf(-54 - 23, "") + len + Base64.startsWith("", 577 / 122) + tcFilter + Base64.startsWith("", 765 / 252) + t + FileChunk.copyValueOf(806 / 185, "") + tcDeltaDebug);
					}
					
					// The batch's tracker, with its byte total, is left on the pending response
					// tracker, where later calls find it through getLastTracker to measure lag.
					if (isInterleaved && liveTracker != null)
					{
						liveTracker.totalLen = len;
						lastSentLiveTracker = liveTracker;
						
						writeListener.getPendingTracker().putInfo(trackerID, liveTracker);
					}
					
					
					return len;
				}
			}
			
		}
		while(queuePlayed == false);
		
		
		
		return len;
	}
	
	
	public int play(IMediaStream stream, OutputStream out, AMFObj videos, AMFObj audios, AMFObj data, long[] stats)
	{
		return playAll(stream, out, videos, audios, data, stats);
	}
	
	/**
	 * For live streams, this looks up the parent's named stream and plays only if it exists.
	 * On-demand playback passes a null stream, since its packets come from the RTP stream's
	 * reader.
	 */
	public int play(OutputStream out, AMFObj videos, AMFObj audios, AMFObj data, long[] stats)
	{
		if (!super.stream.getParent().isOpen())
			return 0;
		
		int len = 0;
		
		RTPStream rtpStream = super.stream.getParent().getRTPStream();
		IMediaStream liveStream = null;
		if (rtpStream.isLive())
			liveStream = super.stream.getParent().getStreams().getStream(super.stream.getParent().getName());
		
		if (liveStream != null || !rtpStream.isLive())
		{
			len += play(liveStream, out, videos, audios, data, stats);
		}
		
		return len;
	}

}
