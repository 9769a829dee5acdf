/*
 * Sends a player's media over RTP. Each playAll call gathers a batch of packets, either from a
 * live stream's packet list or, for VOD, from a media reader read up to a timecode taken from the
 * wall clock. It then picks where in the batch to start and chooses a video frame filter from how
 * far the client lags. Finally it hands the accepted packets one by one to the audio and video
 * packetizers and flushes them. Player state lives in these fields and in the LivePlayer
 * superclass, and it is read and changed under the shared lock. startVODStreaming must run before
 * any VOD read, and resetInternal clears VOD state so that the next call builds it again.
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
	 * Timing state used only by debug logging. The first 30 video packets and the first 30 audio
	 * packets each re-anchor the arrival time and first timecode. Later packets are logged with
	 * the gap between when they were due and when they were actually sent.
	 */
	private class PacketTimecodeDebug
	{
		long videoArrivalTime = -1L;
		long videoFirstTC = -1L;
		long videoPrevTC = -1L;
		int videoCount = 0;
		long audioArrivalTime = -1L;
		long audioFirstTC = -1L;
		long audioPrevTC = -1L;
		int audioCount = 0;
		long lastPlayAllTime = -1L;
	}

	/**
	 * -1 means no target. When it is 0 or more, the instant-on start search stops at the first
	 * media packet, scanning backwards after the newest one, whose sequence is at least this
	 * value, instead of using the time window.
	 */
	private long targetAudioPacketSeq = -1;
	private long targetVideoPacketSeq = -1;
	/**
	 * Wall-clock milliseconds that VOD throttling counts from; -1 makes the next playAll set it to
	 * the current time.
	 */
	private long throttleStartTime = -1;
	/**
	 * Media timecode that matches throttleStartTime. VOD reads go up to vodStartTimeTC + (now -
	 * throttleStartTime).
	 */
	private long vodStartTimeTC = -1;
	/**
	 * Maximum timecode requested by the last VOD read; -1 until the first read after a reset.
	 */
	private long vodCurrentTC = -1;
	/**
	 * The cursor and the three fields after it are created together in startVODStreaming. A null
	 * cursor means VOD streaming has not started.
	 */
	private PlaylistCursor playlistCursor = null;
	/**
	 * Scratch array of 8 longs handed to IMediaReader.writePackets on every VOD read.
	 */
	private long[] writeBuffer = null;
	private PlaylistWriteControl writeControl = null;
	private PlaylistReaderWriteResults writeResults = null;
	private long totalMediaBytesSent = 0;

	// DEBUG: TC DEBUG
	private PacketTimecodeDebug packetTimecodeDebug = null;

	/**
	 * Turns off key-frame waiting and enhanced seek for RTP. Timecode debugging is switched on
	 * when a boolean stream property is true or when debug logging is enabled for the LivePlayer
	 * logger.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap map)
	{
		super.init(stream, map);

		this.waitForKeyFrame = false;
		this.isEnhancedSeekCapable = false;
		
		super.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		// DEBUG: TC DEBUG
		if (stream != null)
		{
			WMSProperties props = stream.getProperties();
			if (props != null)
			{
				if (props.getPropertyBoolean(Base64.copyValueOf(10 + 94, ""), false) || super.isDebugLog)
				{
					packetTimecodeDebug = new PacketTimecodeDebug();
				}
			}
		}
	}
	
	public RTPPlayer(IMediaStreamPlay header)
	{
		super(header);
	}

	/**
	 * Reports success without starting anything. Packets are only sent by the play overloads that
	 * take an output stream, which call playAll.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		targetAudioPacketSeq = seq;
	}
	
	public void setRTPTargetVideoPacketSeq(long seq)
	{
		targetVideoPacketSeq = seq;
	}
	
	/**
	 * When the stream has one shared stream track, that track serves as both the video and the
	 * audio track. The result is the video packetizer's next sequence, or 1 when there is no video
	 * packetizer.
	 */
	public int getNextVideoSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();

		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		RTPTrack streamTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;

		streamTrack = rtpStream.getStreamTrack();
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
		else
			return videoPacketizer.getNextSequence();
	}
	
	/**
	 * Uses the same track resolution as getNextVideoSequence, but reads the audio packetizer
	 * instead, and returns 1 when there is none.
	 */
	public int getNextAudioSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		RTPTrack streamTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		
		streamTrack = rtpStream.getStreamTrack();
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
		else
			return audioPacketizer.getNextSequence();
	}	

	/**
	 * Clears the VOD cursor, the targets and the throttle clock under the lock before the
	 * superclass reset. The next VOD playAll then reads the start timecode again and restarts the
	 * clock.
	 */
	@Override
	protected void resetInternal(boolean fullReset, boolean freeReset)
	{
		synchronized (lock)
		{
			targetAudioPacketSeq = -1;
			targetVideoPacketSeq = -1;
			throttleStartTime = -1;
			vodStartTimeTC = -1;
			vodCurrentTC = -1;
			playlistCursor = null;
			writeBuffer = null;
			writeControl = null;
			writeResults = null;
			
			super.resetInternal(fullReset, freeReset);
		}
	}
	
	/**
	 * Does nothing once a cursor exists, so it is safe to call on every playAll and every peek. It
	 * also takes playLen from the stream, which later ends playback. It turns off buffer-fill
	 * waiting, instant-on and key-frame waiting, so the first VOD batch is sent as it is read.
	 */
	protected void startVODStreaming(RTPStream rtpStream)
	{
		synchronized (lock)
		{
			if (playlistCursor == null)
			{
				vodStartTimeTC = rtpStream.getVODStartTimeTC();
				vodCurrentTC = -1;
				
				playLen = rtpStream.getVODPlayLen();
				
				playlistCursor = new PlaylistCursor();
				writeBuffer = new long[8];
				writeControl = playlistCursor.getWriteControl();
				writeResults = playlistCursor.getWriteResults();
				
				waitForBufferFill = false;
				this.instantOn = false;
				this.waitForKeyFrame = false;
			}
		}
	}

	// this is used to peek at what RTP packets are going to be sent next
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long timecodeOffset)
	{
		// Reads packets up to the next timecode plus the offset, then restores the reader's stream
		// position so the following playAll can read them again. For example, with vodCurrentTC
		// 4000 and an offset of 500, it reads up to 4500. The max timecode stays set to this peek
		// value until playAll sets it again.
		ArrayList<AMFPacket> packets = new ArrayList<AMFPacket>();
		synchronized (lock)
		{
			startVODStreaming(rtpStream);

			long nextTC;
			if (vodCurrentTC >= 0)
				nextTC = vodCurrentTC;
			else
				nextTC = vodStartTimeTC;
			
			writeControl.setMaxTC(nextTC + timecodeOffset);
			
			IMediaReader mr = rtpStream.getMediaReader();
			IMediaReaderStreamPosition pos = mr.getStreamPosition();
			mr.writePackets(packets, playlistCursor, writeControl, writeResults, writeBuffer, null);
			mr.setStreamPosition(pos);
		}
		return packets;
	}
	
	/**
	 * Re-anchors throttling: the current VOD timecode (or resetTC if no read has happened yet) is
	 * matched to a time 500 ms in the past. For example, with vodCurrentTC 10000, an immediate
	 * playAll computes nextTC of about 10500, which gives the client half a second of lead.
	 */
	public void resetVODThrottling(long resetTC)
	{
		synchronized (lock)
		{
			if (vodCurrentTC >= 0)
				vodStartTimeTC = vodCurrentTC;
			else
				vodStartTimeTC = resetTC;
			
			this.throttleStartTime = System.currentTimeMillis()-500;		
		}
	}
	
	/**
	 * Returns the bytes written to outStream. The first phase, under one lock, selects the batch,
	 * the start index and the filter. The second phase takes the lock once per packet, and a reset
	 * request seen between packets ends the batch early.
	 */
	protected int playAll(IMediaStream liveStream, OutputStream outStream, AMFObj playEventObj, AMFObj statusObj, AMFObj metaDataObj, long[] dropCountBuffer)
	{
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		RTPStream rtpStream = stream.getParent().getRTPStream();
		
		RTPSession rtpSession = rtpStream.getSession();
		
		List<AMFPacket> playPackets = null;
		AMFPacket lastKeyFrame = null;

		boolean isLive = false;
		
		long now = System.currentTimeMillis();
		boolean useReliable = false;
		int sentAudioPacketCount = 0;
		int sentVideoPacketCount = 0;

		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		RTPTrack streamTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;

		// A shared stream track carries both media types, so it serves as both the video and the
		// audio track.
		streamTrack = rtpStream.getStreamTrack();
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
			// An interleaved track turns on tracker-based lag measurement through the session's
			// RTPWriteListener.
			if (videoTrack.isInterleaved())
				useReliable = true;
		}
		if (audioTrack != null)
		{
			audioPacketizer = audioTrack.getRTPPacketizer();
			if (audioTrack.isInterleaved())
				useReliable = true;
		}
		

		int startPacket = 0;
		long tc = -1;
		long lastSentTC = -1;
		// 7 means no video filtering; testVideoFrame is called only for other values. The lag
		// checks below lower it to 3, 1 or 0, and 0 and 1 make the next batch wait for a key
		// frame.
		int newFilter = 7;
		boolean skipAudio = false;
		long tcOffset = 0;
		AMFPacket lastNoFilterKeyFrame = null;
		
		LiveTracker lastSentLiveTracker = null;

		RTPWriteListener rtpWriteListener = null;
		// Key under which this stream's LiveTracker is stored in, and read back from, the response
		// tracker info. It joins a fixed prefix with the stream source.
		String trackerKey = Base64.copyValueOf(-23 + 78, "") + stream.getParent().getSrc();

		long firstPacketSeq = 0;
		
		int packetCount = 0;
		boolean error = false;

		synchronized (lock)
		{
			try
			{
				// A reset requested on the RTP stream is done here, with a full reset, and the
				// flag is cleared so it runs only once.
				if (rtpStream.isResetPlayStream())
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}

				isLive = rtpStream.isLive();
				boolean isStreamPaused = rtpStream.isPaused();
				boolean isStreamStarted = rtpStream.isStreamStarted();

				// Nothing is sent while the stream is paused or not started, or for a live stream
				// that has no source stream.
				if (isStreamPaused || !isStreamStarted || (isLive && liveStream == null))
					return 0;

				if (throttleStartTime < 0)
					throttleStartTime = now;

				if (isLive)
				{
					playPackets = getPlayPackets(liveStream);
					lastKeyFrame = liveStream.getLastKeyFrame();
				}
				else
				{
					startVODStreaming(rtpStream);
					
					// For example, with throttleStartTime 1000, now 3500 and vodStartTimeTC 20000,
					// nextTC is 22500, and the reader writes every packet up to timecode 22500.
					long playTime = now - throttleStartTime;
					long nextTC = vodStartTimeTC + playTime;
					writeControl.setMaxTC(nextTC);
					vodCurrentTC = nextTC;
					playPackets = new ArrayList<AMFPacket>();
					
					IMediaReader mr = rtpStream.getMediaReader();
					mr.writePackets(playPackets, playlistCursor, writeControl, writeResults, writeBuffer, null);
				}
				
				// DEBUG: TC DEBUG
				if (packetTimecodeDebug != null)
				{
					// drift is the milliseconds since the previous playAll. nextSeq is the
					// sequence of the last packet in a live batch.
					long drift = 0;
					if (packetTimecodeDebug.lastPlayAllTime >= 0)
						drift = now - packetTimecodeDebug.lastPlayAllTime;
					packetTimecodeDebug.lastPlayAllTime = now;
					long nextSeq = 0;
					if (isLive && playPackets != null)
					{
						int packetListSize = playPackets.size();
						if (packetListSize > 0)
							nextSeq = playPackets.get(packetListSize - 1).getSeq();
					}
					
					String debugStr = JSON.indexOf("", 19 * 33) + (liveStream == null ? JSON.indexOf("", 117 + 37) : liveStream.getContextStr()) + JSON.indexOf("", 37 * 15) + drift + Base64.copyValueOf(21 * 15, "") + nextSeq;
					if (isDebugLog)
						WMSLoggerFactory.getLogger(null).debug(debugStr);
					else
						WMSLoggerFactory.getLogger(null).info(debugStr);
				}

				if (playPackets == null)
					return 0;
				
				packetCount = playPackets.size();
				// An empty batch sets bufferEmptyOnce, which turns off the instant-on start search
				// below unless buffer-fill waiting is on.
				if (packetCount <= 0)
				{
					bufferEmptyOnce = true;
					return 0;
				}
				
				// Records the receive flags while the first key frame is still pending, so later
				// packets can detect a change.
				if (sendFirstKeyFrame)
				{
					lastReceiveAudio = stream.getParent().isReceiveAudio();
					lastReceiveVideo = stream.getParent().isReceiveVideo();
				}

				if (useReliable)
					rtpWriteListener = rtpSession.getRTPWriteListener();
				
				AMFPacket tempPacket = playPackets.get(0);

				// The wait time is the smaller of the client buffer time and maximumLiveLatency.
				// The first call records the start. Once the wait time has passed, the wait ends
				// unless waiting for a key frame. While waiting, a batch spanning less than the
				// wait time returns 0. For example, with a 2000 ms wait and timecodes from 5000 to
				// 6200, the 1200 ms span returns 0.
				if (waitForBufferFill)
				{
					if (sendFirstKeyFrame)
					{
						boolean waitForBuffer = true;
						long bufferTimeToWait = Math.min((long) stream.getParent().getBufferTime(), (long) maximumLiveLatency);

						if (waitForBufferFillStarTime == -1)
						{
							waitForBufferFillStarTime = now;
						}
						else if (now - waitForBufferFillStarTime > bufferTimeToWait && !waitForBufferKeyFrame)
						{
							waitForBuffer = false;
						}

						if (waitForBuffer)
						{
							if (bufferTimeToWait > 0)
							{
								if (playPackets.get(packetCount - 1).getAbsTimecode() - tempPacket.getAbsTimecode() < bufferTimeToWait)
									return 0;
								else if (waitForBufferKeyFrame && lastKeyFrame == null)
								{
									// With no known key frame, this returns 0 as soon as the batch
									// holds more than two video packets.
									int keyFrameCount = 0;
									for (int i = 0; i < packetCount; i++)
									{
										// video packet
										if (playPackets.get(i).getType() == 9)
										{
											keyFrameCount++;
											if (keyFrameCount > 2)
												return 0;
										}
									}
								}
							}
						}
					}
				}

				firstPacketSeq = tempPacket.getSeq();

				if (isLive)
				{
					// Resumes after the last packet sent. For example, with lastSeq 105 and a
					// first sequence of 100, the start is index 6. A negative start is clamped to
					// 0, and a start past the end means nothing new has arrived.
					startPacket = (int) (lastSeq == -1L ? 0 : lastSeq - firstPacketSeq + 1);
					if (startPacket < 0)
						startPacket = 0;
					if (startPacket >= packetCount)
						return 0;
				}

				// Instant-on scans backwards from the newest media packet. trackerBufferTime
				// tracks the span from the newest packet until a start is found. With a window of
				// 0, the first older packet with a smaller timecode becomes the start. For
				// example, with timecodes 960, 1000, 1000 (newest last), the start is the 960
				// packet and trackerBufferTime is 40. Any key frame seen is kept as
				// lastNoFilterKeyFrame.
				if (!bufferEmptyOnce || waitForBufferFill)
				{
					// ON START or reset stream start one step back and filter out
					if (instantOn)
					{
						// instant ON
						if (sendFirstKeyFrame)
						{
							long newestTC = -1;
							int packetIdx = packetCount - 1;
							startPacket = -1;
							trackerBufferTime = 0L;
							long instantOnWindow = 0L;

							while (packetIdx >= 0)
							{
								AMFPacket amfPacket = playPackets.get(packetIdx);

								int packetType = amfPacket.getType();

								// video or audio packet
								if (packetType == 9 || packetType == 8)
								{
									long newTC = amfPacket.getAbsTimecode();
									long tempPacketSeq = amfPacket.getSeq();

									if (newestTC == -1L)
									{
										newestTC = newTC;
									}
									else
									{
										if (startPacket == -1)
											trackerBufferTime = newestTC - newTC;
										
										if (targetAudioPacketSeq >= 0)
										{
											if (tempPacketSeq >= targetAudioPacketSeq)
												startPacket = packetIdx;
										}
										else if (newestTC - newTC > instantOnWindow)
											startPacket = packetIdx;
									}

									if (packetType == 9)
									{
										if (FLVUtils.isVideoKeyFrame(amfPacket))
											lastNoFilterKeyFrame = amfPacket;
									}

									if (startPacket != -1)
										break;
								}
								packetIdx--;
							}

							if (startPacket == -1)
								startPacket = 0;
						}
					}
				}

				// If a live batch starts at index 0 but its first sequence is not lastSeq + 1,
				// packets were missed, so video waits for the next key frame.
				if (isLive && (startPacket == 0 && lastSeq != -1L && playPackets.get(startPacket).getSeq() != lastSeq + 1))
				{
					waitForKeyFrame = true;
				}

				if (useReliable)
				{
					// The tracker info holds the LiveTracker stored at the end of an earlier
					// playAll. It is used only if its trackerSeq is at least trackerStartSeq,
					// which is set when the first key frame went out.
					RTPResponseTracker lastTracker = rtpWriteListener.getLastTracker();
					
					LiveTracker liveTracker = null;
					if (lastTracker == null)
						liveTracker = null;
					else
						liveTracker = (LiveTracker) lastTracker.getInfo(trackerKey);
					
					if (liveTracker != null && this.lastSentLiveTracker != null && liveTracker.trackerSeq >= trackerStartSeq)
					{
						long trackerSent = lastTracker.getSent();
						long trackerSize = lastTracker.getSize();
						// Estimates the timecode the client has reached from the sent fraction.
						// For example, with firstTC 1000, lastTC 2000, and 300 of 1200 bytes sent,
						// the estimate is 1250. tcOffset is then the last sent timecode minus 1250
						// minus trackerBufferTime.
						long trackerCurrentTC = liveTracker.firstTC + ((liveTracker.lastTC - liveTracker.firstTC) * trackerSent / trackerSize);

						tcOffset = this.lastSentLiveTracker.lastTC - trackerCurrentTC - trackerBufferTime;
						
						if (tcOffset > behindDropAudio)
							skipAudio = true;

						// The thresholds are checked from largest to smallest, so the deepest lag
						// picks the strictest filter. A lag below behindDropDFrames leaves the
						// filter at 7.
						if (tcOffset > behindDropKFrames)
							newFilter = 0;
						else if (tcOffset > behindDropPFrames)
							newFilter = 1;
						else if (tcOffset > behindDropDFrames)
							newFilter = 3;
						
						if (lastTCFilter != newFilter)
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.copyValueOf(118 + 21, "") + trackerKey + Base64.copyValueOf(9 * 43, "") + lastTCFilter + "" + newFilter + Base64.copyValueOf(372 / 58, "") + tcOffset + JSON.indexOf("", 1042 / 179) + this.lastSentLiveTracker.lastTC + JSON.indexOf("", 26 - 35) + liveTracker.lastTC + Base64.copyValueOf(1223 / 230, "") + trackerBufferTime + Base64.copyValueOf(-17 - 4, "") + lastTC);

						// The computed level is remembered before the override below, so with
						// throttling disabled the level is still logged, but packets are sent
						// unfiltered.
						lastTCFilter = newFilter;

						if (disableLowBandwidthThrottling)
						{
							newFilter = 7;
						}
					}
				}
				
				lastTCOffset = tcOffset;

				// Negative receive-video FPS values force filtering. -2 caps an unfiltered stream
				// at filter 3. -3 turns filter 3 or 7 into filter 1 and waits for a key frame.
				int setPlayLiveVideoSkip = stream.getParent().getReceiveVideoFPS();
				if (setPlayLiveVideoSkip < -1)
				{
					if (setPlayLiveVideoSkip == -2 && newFilter == 7)
					{
						newFilter = 3;
					}
					else if (setPlayLiveVideoSkip == -3)
					{
						if (newFilter == 3 || newFilter == 7)
						{
							newFilter = 1;
							waitForKeyFrame = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				// The exception is logged with its first stack frame, and the method returns 0
				// once the lock is released.
				error = true;
				String fctName = Base64.copyValueOf(59 - 58, "");
				Throwable t = e;
				if (t != null)
				{
					StackTraceElement[] ste = t.getStackTrace();
					if (ste != null && ste.length > 0)
					{
						fctName = ste[0].getClassName() + "" + ste[0].getMethodName() + "" + ste[0].getFileName() + "" + ste[0].getLineNumber() + "";
					}
					fctName = t.toString() + JSON.indexOf("", 29 * 3) + fctName + "";
				}
				WMSLoggerFactory.getLogger(RTPPlayer.class).error(Base64.copyValueOf(-49 - 42, "") + fctName, e);
			}
		}

		if (error)
			return 0;
		
		long lastSeq2 = -1;

		int packetIdx = startPacket;
		boolean done = true;
		// Each pass handles one packet under its own lock and sets done when the batch runs out, a
		// reset is requested or playLen is reached.
		do
		{
			synchronized (lock)
			{
				done = true;
				if (!rtpStream.isResetPlayStream() && packetIdx < packetCount)
				{
					AMFPacket amfPacket = playPackets.get(packetIdx);

					// When video is switched back on, playback waits for a key frame so that
					// decoding restarts cleanly.
					if (lastReceiveVideo != stream.getParent().isReceiveVideo() && stream.getParent().isReceiveVideo())
						waitForKeyFrame = true;

					tc = amfPacket.getAbsTimecode();
					boolean addToBuffer = false;
					// timecode handed to the packetizer; stays 0 for packets that are not sent
					long packetTC = 0;

					int packetType = amfPacket.getType();
					switch (packetType)
					{
						// dropCountBuffer slots hold byte sums and counts in pairs: 0 and 1 for
						// audio, 2 and 3 for video, 4 and 5 for data, 6 and 7 for filtered-out
						// video. The caller must pass at least 8 slots.
						case 8: // audio
							if (stream.getParent().isReceiveAudio() && !skipAudio)
							{
								addToBuffer = true;
								packetTC = tc;
								lastTC = tc;
								lastAudioTC = tc;
								dropCountBuffer[0] += amfPacket.getSize();
								dropCountBuffer[1]++;
							}
							break;
						case 9: // video

							if (stream.getParent().isReceiveVideo())
							{
								int firstByte = amfPacket.getFirstByte();

								boolean filterOK = true;

								if (newFilter != 7)
									filterOK = testVideoFrame(newFilter, firstByte);

								if (filterOK)
								{
									// While waiting for a key frame, non-key video frames leave
									// the switch with addToBuffer still false, so they are neither
									// sent nor counted.
									if (waitForKeyFrame)
									{
										if (FLVUtils.isVideoKeyFrame(amfPacket))
										{
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.indexOf("", -47 - 53));
											waitForKeyFrame = false;
										}
										else
											break;
									}
									addToBuffer = true;
									packetTC = tc;
									lastTC = tc;
									lastVideoTC = tc;
									dropCountBuffer[2] += amfPacket.getSize();
									dropCountBuffer[3]++;
								}
								else
								{
									dropCountBuffer[6] += amfPacket.getSize();
									dropCountBuffer[7]++;
								}
							}

							break;

						// Data packets are always accepted and counted, and they move lastTC
						// forward. Only audio and video branches below pass packets to a
						// packetizer.
						case 15: // data
						case 18:
							addToBuffer = true;
							packetTC = tc;
							lastTC = tc;
							lastDataTC = tc;
							dropCountBuffer[4] += amfPacket.getSize();
							dropCountBuffer[5]++;
							break;
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.copyValueOf(76 + 42, "") + amfPacket.getType());
							break;
					}

					if (addToBuffer)
					{
						// The first accepted packet marks play as started and arms the play stop.
						if (!sentPlayStart)
						{
							if (sendPlayStop)
							{
								sendPlayStop = false;
							}
							sentPlayStart = true;
							sendPlayStop = true;
						}

						if (useReliable)
						{
							// Records the timecode range sent in this batch. It is stored at the
							// end of the batch for the next lag estimate.
							if (lastSentLiveTracker == null)
							{
								lastSentLiveTracker = new LiveTracker(this);
								lastSentLiveTracker.firstTC = tc;
							}
							lastSentLiveTracker.lastTC = tc;
						}

						// On the first accepted packet, it uses the key frame found by the scan,
						// or for live the stream's last key frame. None is used when video is off.
						// The video codec config is sent first, and the key frame is counted in
						// the video slots.
						if (sendFirstKeyFrame)
						{
							if (isLive && lastNoFilterKeyFrame == null)
								lastNoFilterKeyFrame = getLastKeyFrame(liveStream);

							if (!stream.getParent().isReceiveVideo())
								lastNoFilterKeyFrame = null;
							if (lastNoFilterKeyFrame != null)
							{
								if (sendFirstVideoFrame)
								{
									if (isLive)
									{
										AMFPacket configPacket = liveStream.getVideoCodecConfigPacket(lastNoFilterKeyFrame.getAbsTimecode());
										if (configPacket != null)
										{
											if (videoPacketizer != null)
												totalLen += videoPacketizer.handleAMFPacket(outStream, liveStream, videoTrack, configPacket, packetTC);
										}
									}
									sendFirstVideoFrame = false;
								}

								dropCountBuffer[2] += lastNoFilterKeyFrame.getSize();
								dropCountBuffer[3]++;
							}

							if (useReliable)
								trackerStartSeq = lastSentLiveTracker.trackerSeq;

							sendFirstKeyFrame = false;
						}
						else if (lastReceiveAudio != stream.getParent().isReceiveAudio())
						{
							AMFPacket audioPacket = new AMFPacket(8, isLive ? liveStream.getSrc() : 0, 0);
							if (audioPacket != null)
							{
								dropCountBuffer[0] += 0L;
								dropCountBuffer[1]++;
							}
						}

						// Before the first audio or video packet of a live stream, that type's
						// codec config for the packet's timecode is sent.
						if (sendFirstAudioFrame || sendFirstVideoFrame)
						{
							if (packetType == 8 && sendFirstAudioFrame)
							{
								AMFPacket audioPacket = new AMFPacket(8, isLive ? liveStream.getSrc() : 0, 0);
								if (audioPacket != null)
								{
									dropCountBuffer[0] += 0L;
									dropCountBuffer[1]++;
								}
								
								if (isLive)
								{
									AMFPacket configPacket = liveStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
									if (configPacket != null)
									{
										if (audioPacketizer != null)
											totalLen += audioPacketizer.handleAMFPacket(outStream, liveStream, audioTrack, configPacket, packetTC);
									}
								}
								
								sendFirstAudioFrame = false;
							}
							else if (packetType == 9 && sendFirstVideoFrame)
							{
								if (isLive)
								{
									AMFPacket configPacket = liveStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
									if (configPacket != null)
									{
										if (videoPacketizer != null)
											totalLen += videoPacketizer.handleAMFPacket(outStream, liveStream, videoTrack, configPacket, packetTC);
									}
								}
								sendFirstVideoFrame = false;
							}
						}

						if (packetType == 9)
						{
							// DEBUG: TC DEBUG
							if (packetTimecodeDebug != null)
							{
								long debugNow = System.currentTimeMillis();
								if (packetTimecodeDebug.videoCount < 30)
								{
									packetTimecodeDebug.videoArrivalTime = debugNow;
									packetTimecodeDebug.videoFirstTC = packetTC;
									packetTimecodeDebug.videoPrevTC = packetTC;
									packetTimecodeDebug.videoCount++;
								}
								else
								{
									String v = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xFF, 2);
									String len2 = StringUtils.intToStr(amfPacket.getSize(), 5);
									// delta is when the packet was due (anchor arrival plus
									// elapsed timecode) minus now, so a positive value means ahead
									// of schedule. For example, with arrival 10000, first timecode
									// 5000, packetTC 6000 and now 10900, delta is 100.
									long delta = (packetTimecodeDebug.videoArrivalTime + (packetTC - packetTimecodeDebug.videoFirstTC)) - debugNow;
									String deltaStr = delta + "";
									if (delta > 0)
										deltaStr = " " + delta;
									long deltaSend = packetTC - packetTimecodeDebug.videoPrevTC;
									String debugStr = Base64.copyValueOf(792 / 139, "") + (liveStream == null ? Base64.copyValueOf(61 * 35, "") : liveStream.getContextStr()) + Base64.copyValueOf(261 / 72, "") + v + JSON.indexOf("", -31 - 45) + len2 + Base64.copyValueOf(1048 / 169, "") + packetTC + "" + deltaSend + "" + debugNow + "" + deltaStr;
									if (isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(debugStr);
									else
										WMSLoggerFactory.getLogger(null).info(debugStr);
									packetTimecodeDebug.videoPrevTC = packetTC;
								}
							}

							if (videoPacketizer != null)
								totalLen += videoPacketizer.handleAMFPacket(outStream, liveStream, videoTrack, amfPacket, packetTC);

							sentVideoPacketCount++;

							lastSentTC = packetTC;
						}
						else if (packetType == 8)
						{
							// DEBUG: TC DEBUG
							if (packetTimecodeDebug != null)
							{
								long debugNow = System.currentTimeMillis();
								if (packetTimecodeDebug.audioCount < 30)
								{
									packetTimecodeDebug.audioArrivalTime = debugNow;
									packetTimecodeDebug.audioFirstTC = packetTC;
									packetTimecodeDebug.audioCount++;
									packetTimecodeDebug.audioPrevTC = packetTC;
								}
								else
								{
									String v = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xFF, 2);
									String len2 = StringUtils.intToStr(amfPacket.getSize(), 5);
									long delta = (packetTimecodeDebug.audioArrivalTime + (packetTC - packetTimecodeDebug.audioFirstTC)) - debugNow;
									String deltaStr = delta + "";
									if (delta > 0)
										deltaStr = " " + delta;
									long deltaSend = packetTC - packetTimecodeDebug.audioPrevTC;
									String debugStr = JSON.indexOf("", 19 - -19) + (liveStream == null ? JSON.indexOf("", 30 + 44) : liveStream.getContextStr()) + Base64.copyValueOf(19 * 55, "") + v + Base64.copyValueOf(-43 - 31, "") + len2 + Base64.copyValueOf(43 * 9, "") + packetTC + "" + deltaSend + "" + debugNow + "" + deltaStr;
									if (isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(debugStr);
									else
										WMSLoggerFactory.getLogger(null).info(debugStr);
									packetTimecodeDebug.audioPrevTC = packetTC;
								}
							}

							if (audioPacketizer != null)
								totalLen += audioPacketizer.handleAMFPacket(outStream, liveStream, audioTrack, amfPacket, packetTC);

							sentAudioPacketCount++;

							lastSentTC = packetTC;
						}

						lastReceiveAudio = stream.getParent().isReceiveAudio();
						lastReceiveVideo = stream.getParent().isReceiveVideo();

					}
					

					// The receive flags are updated for every packet, including ones that were
					// dropped, so a toggle is seen only once.
					lastReceiveAudio = stream.getParent().isReceiveAudio();
					lastReceiveVideo = stream.getParent().isReceiveVideo();

					lastSeq2 = amfPacket.getSeq();

					// Playback ends when the sent timecode reaches playLen rounded, for example
					// 30000 for 30000.4. The stop event is logged only once, and playlistEnd makes
					// later calls return 0 at the top.
					if (playLen > 0.0 && packetTC >= Math.round(playLen))
					{
						if (stream.getParent().isSendPlayStopLogEvent())
						{
							stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info
							(null, stream.getParent(), Base64.copyValueOf(14 + 77, ""), "", 200, stream.getParent().getName());

							stream.getParent().notifyActionStop();
						}

						playlistEnd = true;
					}
					else
					{
						packetIdx++;
						done = false;
					}
				}
		
				if (done)
				{
					// Filters 0 and 1 drop frames that later ones depend on, so the next batch
					// waits for a key frame.
					if (newFilter == 0 || newFilter == 1)
						waitForKeyFrame = true;	
					
					// lastSeq is where the next live batch resumes.
					if (lastSeq2 != -1L)
						lastSeq = lastSeq2;
					
					if (streamTrack != null)
					{
						totalLen += videoPacketizer.flushPackets(outStream, liveStream, streamTrack);
					}
					else
					{
						if (videoPacketizer != null)
							totalLen += videoPacketizer.flushPackets(outStream, liveStream, videoTrack);
						
						if (audioPacketizer != null)
							totalLen += audioPacketizer.flushPackets(outStream, liveStream, audioTrack);
					}
					
					// The last VOD timecode sent is stored on the RTP stream.
					if (!isLive && lastSentTC >= 0)
						rtpStream.setVODLastTimeTC(lastSentTC);
					
					if (isDebugLog)
					{
						long curr = System.currentTimeMillis();
						long diff = (lastSendTime == -1L) ? 0 : curr - lastSendTime;
						lastSendTime = curr;
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.indexOf("", 700 / 101) + stream.getParent().getClientId() + JSON.indexOf("", 5 * 59) + totalLen + JSON.indexOf("", 47 * 3) + newFilter + Base64.copyValueOf(-7 - -62, "") + diff + JSON.indexOf("", 360 / 90) + tcOffset);
					}
		
					// The tracker is stored in the pending response tracker under trackerKey, and
					// it comes back through getLastTracker for the next lag estimate.
					if (useReliable && lastSentLiveTracker != null)
					{
						lastSentLiveTracker.totalLen = totalLen;
						this.lastSentLiveTracker = lastSentLiveTracker;
						rtpWriteListener.getPendingTracker().putInfo(trackerKey, lastSentLiveTracker);
					}
					
					break;
				}				
			}

		} while (!done);

		return totalLen;
	}



	/**
	 * Sends one batch for a stream that is already resolved.
	 */
	public int play(IMediaStream liveStream, OutputStream outStream, AMFObj playEventObj, AMFObj statusObj, AMFObj metaDataObj, long[] dropCountBuffer)
	{
		return playAll(liveStream, outStream, playEventObj, statusObj, metaDataObj, dropCountBuffer);
	}

	/**
	 * For a live RTP stream, it looks up the source stream by the parent's name. A live stream
	 * with no published source sends nothing, while VOD always runs with a null live stream.
	 */
	public int play(OutputStream outStream, AMFObj playEventObj, AMFObj statusObj, AMFObj metaDataObj, long[] dropCountBuffer)
	{
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		RTPStream rtpStream = stream.getParent().getRTPStream();
		IMediaStream liveStream = null;
		if (rtpStream.isLive())
			liveStream = stream.getParent().getStreams().getStream(stream.getParent().getName());

		if (liveStream != null || !rtpStream.isLive())
			totalLen += play(liveStream, outStream, playEventObj, statusObj, metaDataObj, dropCountBuffer);

		return totalLen;
	}


}
