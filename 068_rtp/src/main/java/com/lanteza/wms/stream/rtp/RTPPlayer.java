/*
 * Sends media from an RTP stream's source to its RTP packetizers, one batch per play call. Live
 * streams take new packets from the play stream's buffer by sequence number. VOD streams read from
 * the stream's media reader up to the media time that matches elapsed wall-clock time. For
 * interleaved tracks, write-tracker feedback from earlier calls sets how much video to filter and
 * whether to drop audio. Packets are then handed one at a time under the shared lock to the audio
 * or video packetizer, and the packetizers are flushed. The VOD reader state is created lazily by
 * startVODStreaming and cleared by resetInternal.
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

/**
 * Player that runs on top of LivePlayer state such as lock, lastSeq, the send-first flags and the
 * filter thresholds. play, peekVODPackets and resetVODThrottling are its entry points.
 */
public class RTPPlayer extends LivePlayer {
	/**
	 * Sequence targets; -1 means no target is set. Both are cleared by resetInternal.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	/**
	 * Wall-clock time in ms from which VOD reading is paced. -1 until the first playing call sets
	 * it to that call's start time.
	 */
	private long lastThrottleTime = -1;
	/**
	 * Media timecode that matches lastThrottleTime. It is the base for the VOD read window.
	 */
	private long vodStartTC = -1L;
	/**
	 * Highest timecode VOD reading was last allowed to reach. -1 until the first VOD read.
	 */
	private long vodCurrentTC = -1L;
	/**
	 * VOD reader state, created together by startVODStreaming. A null cursor means VOD reading has
	 * not started since the last reset.
	 */
	private PlaylistCursor playlistCursor = null;
	/**
	 * Passed to the media reader on every writePackets call and kept between calls.
	 */
	private long writeState[] = null;
	private PlaylistWriteControl writeControl = null;
	private PlaylistReaderWriteResults writeResults = null;
	
	private long unusedLength = 0;
	
	/**
	 * Per-media-type baselines for timing debug output. The first 30 packets of each type reset
	 * the baseline; later packets are logged against it.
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
		long lastCallTime = -1;
	}
	
	/**
	 * Stays null unless init enables timecode debugging, so all debug branches are skipped by
	 * default.
	 */
	private PacketTimecodeDebug debugInfo = null;

	public RTPPlayer(IMediaStreamPlay streamPlay)
	{
		super(streamPlay);
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap map)
	{
		super.init(stream, map);
		waitForKeyFrame = false;
		isEnhancedSeekCapable = false;
		// Cached once here, so changing the log level later does not affect this player.
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (stream != null)
		{
			WMSProperties properties = stream.getProperties();
			// packet timecode debugging is on by property or with debug logging
			if (properties != null && (properties.getPropertyBoolean(Base64.endsWith(57 * 35, ""), false) || isDebugLog))
				debugInfo = new PacketTimecodeDebug();
		}
	}
	
	/**
	 * Does nothing and reports success. Media is sent only by the play overloads that take an
	 * output stream.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
	
	public void setRTPTargetAudioPacketSeq(long targetSeq)
	{
		this.targetAudioSeq = targetSeq;
	}

	public void setRTPTargetVideoPacketSeq(long targetSeq)
	{
		this.targetVideoSeq = targetSeq;
	}

	/**
	 * A single stream track, if present, serves as both the audio and video track; otherwise the
	 * separate tracks are used. Returns 1 when there is no video packetizer.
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
			audioTrack = streamTrack;
			videoTrack = streamTrack;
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

		return videoPacketizer == null ? 1 : videoPacketizer.getNextSequence();
	}

	/**
	 * Resolves tracks the same way as getNextVideoSequence. Returns 1 when there is no audio
	 * packetizer.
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
			audioTrack = streamTrack;
			videoTrack = streamTrack;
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

		return audioPacketizer == null ? 1 : audioPacketizer.getNextSequence();
	}
	
	/**
	 * Clears this class's state before the superclass reset, under the lock. With playlistCursor
	 * null, the next VOD read starts over through startVODStreaming.
	 */
	@Override
	protected void resetInternal(boolean isSessionStop, boolean clearPauseTime)
	{
		synchronized(lock)
		{
			targetAudioSeq = -1;
			targetVideoSeq = -1;
			lastThrottleTime = -1L;
			vodStartTC = -1L;
	        vodCurrentTC = -1L;
			playlistCursor = null;
			writeState = null;
			writeControl = null;
			writeResults = null;

			super.resetInternal(isSessionStop, clearPauseTime);
			
		}
	}


	/**
	 * Can be called repeatedly: once the cursor exists it returns at once, so the start timecode
	 * and play length are taken only on the first call after a reset. Callers already hold the
	 * lock, which is reentrant.
	 */
	protected void startVODStreaming(RTPStream rtpStream)
	{	
		synchronized(lock)
		{
			if (playlistCursor != null)
				return;
	
			vodStartTC = rtpStream.getVODStartTimeTC();
			vodCurrentTC = -1L;
			
			// playLen is what ends playback in playAll once a sent packet's timecode reaches it.
			playLen = rtpStream.getVODPlayLen();
			
			playlistCursor = new PlaylistCursor();
	        writeState = new long[8];
	        writeControl = playlistCursor.getWriteControl();
	        writeResults = playlistCursor.getWriteResults();
			
			// turn off all of those live playback features
			waitForBufferFill = false;
			instantOn = false;
			waitForKeyFrame = false;
		}
	}
	
	/**
	 * Reads the next VOD chunk into a new list without moving the reader. The stream position is
	 * saved before writePackets and restored after it. vodCurrentTC is not advanced. Example:
	 * vodCurrentTC -1, vodStartTC 10000 and nextChunkTCLen 2000 give a maximum timecode of 12000.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long nextChunkTCLen)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		
		synchronized(lock)
		{ 
			startVODStreaming(rtpStream);
	
	        // Continues from the last paced read if there was one; otherwise starts from the VOD
	        // start time.
	        long tc = vodCurrentTC >= 0 ? vodCurrentTC : vodStartTC;
	        
	        // limit reading to the next chunk
	       writeControl.setMaxTC(tc + nextChunkTCLen);
	       
	       IMediaReader mediaReader = rtpStream.getMediaReader();
	       IMediaReaderStreamPosition pos = mediaReader.getStreamPosition();
	        
	        mediaReader.writePackets(packets, playlistCursor, writeControl, writeResults, writeState, null);
	        mediaReader.setStreamPosition(pos);
		}
		
        return packets;
	}

	/**
	 * Rebases VOD pacing. The start timecode becomes the last read position, or clockTC if nothing
	 * was read yet. The clock start is set 500 ms in the past. Example: vodCurrentTC 8000 makes
	 * the next playAll at the same moment read up to 8500.
	 */
	public void resetVODThrottling(long clockTC)
	{
		synchronized(lock)
		{
			vodStartTC = vodCurrentTC >= 0 ? vodCurrentTC : clockTC;
			lastThrottleTime = System.currentTimeMillis()-500L;
		}
	}
	
	/**
	 * Returns the bytes written by the packetizers. It returns 0 when the parent is closed, the
	 * playlist has ended, the stream is paused or not started, no new packets exist, buffering is
	 * still filling, or selection threw. The first phase picks packets and the filter level in one
	 * lock hold. The second phase takes the lock once per packet. counters needs at least 8
	 * entries.
	 */
	protected int playAll(IMediaStream playStream, OutputStream outFinal, AMFObj amfRequest, AMFObj amf, AMFObj amfReply, long counters[])
	{
		int totalLen = 0;	

		if (!stream.getParent().isOpen())
		{
			return 0;
		}

		if (playlistEnd)
		{
			return 0;			
		}
		
		RTPStream rtpStream = stream.getParent().getRTPStream();
		RTPSession rtpSession = rtpStream.getSession();

		List<AMFPacket> packets = null;
		AMFPacket lastKeyFrame = null;
		boolean isLive = false;
		
		long startTime = System.currentTimeMillis();
		boolean interleaved = false;
		int packetsAudio = 0;
		int packetsVideo = 0;
		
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
		{
			videoPacketizer = videoTrack.getRTPPacketizer();
			// If either track is interleaved, write-tracker feedback is used both to throttle and
			// to record what this call sends.
			interleaved |= videoTrack.isInterleaved();
		}
		if (audioTrack != null)
		{
			audioPacketizer = audioTrack.getRTPPacketizer();
			interleaved |= audioTrack.isInterleaved();
		}
		
		long lastSentTC = -1;
		// Video filter level passed to testVideoFrame; 7 sends every frame.
		int tcFilter = 7;
		boolean isDropAudio = false;
		long behindTC = 0;
		AMFPacket lastKeyFrameToSend = null;
		LiveTracker liveTracker = null;	
		RTPWriteListener writeListener = null;
		// Includes the stream source so this stream's trackers are kept apart from others in the
		// write listener's info map.
		String trackerInfoKey = Base64.endsWith(27 * 55, "")+stream.getParent().getSrc();
		
		int startAt = 0;
		int len = 0;
		
		// Stays true unless selection ends with packets to send, including when an exception is
		// caught, so those cases return 0.
		boolean resultsEmpty = true;
		
		synchronized(lock)
		{
			try
			{
				// The reset request is consumed here once; the send loop also checks it per
				// packet.
				if (rtpStream.isResetPlayStream())
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}
				
				isLive = rtpStream.isLive();
				
				boolean isPaused = rtpStream.isPaused();
				boolean isPlaylistStarted = rtpStream.isStreamStarted();
				
                // Live playback needs a play stream to read from. VOD goes on with playStream
                // null.
                if (!isPaused && isPlaylistStarted && ((!isLive || playStream != null)))
                {
                    if (lastThrottleTime < 0)
                    	lastThrottleTime = startTime;
                    
					// grab the chunk if this is a VOD stream, or the RTPStream buffer if it's a live stream
					if (isLive)
					{
						packets = getPlayPackets(playStream);
						lastKeyFrame = playStream.getLastKeyFrame();
					}
					else
					{
						startVODStreaming(rtpStream);
						
						// Example: vodStartTC 0, lastThrottleTime 1000 and now 3500 allow reading
						// up to timecode 2500, so VOD output follows wall-clock time.
						long windowLen = startTime - lastThrottleTime;
				        long tc = vodStartTC + windowLen;
				        
				        // read up to the elapsed play time
				        writeControl.setMaxTC(tc);
				        vodCurrentTC = tc;
				        
						packets = new ArrayList<AMFPacket>();
					 	rtpStream.getMediaReader().writePackets(packets, playlistCursor, writeControl, writeResults, writeState, null);
					}
					
					// Logs the interval since the previous call and, for live, the newest buffered
					// sequence number.
					if (debugInfo != null)
					{
						long debugReqInterval = 0;
						
						if (debugInfo.lastCallTime >= 0)
							debugReqInterval = startTime - debugInfo.lastCallTime;
								
 						debugInfo.lastCallTime = startTime;

 						long debugLastSeqId = 0;
 						
						if (isLive && packets != null)
						{
							int bufferCount = packets.size();
							if (bufferCount > 0)
							{
								AMFPacket lastPacket = packets.get(bufferCount-1);
								debugLastSeqId = lastPacket.getSeq();
							}
						}
						
						String debugLine = Base64.endsWith(21 - -30, "")+(playStream == null ? Base64.endsWith(1226 / 200, "") : playStream.getContextStr())+Base64.endsWith(22 - 52, "")+debugReqInterval+JSON.copyValueOf("", 772 / 124)+debugLastSeqId;
    					if (isDebugLog)
    						WMSLoggerFactory.getLogger(null).debug(debugLine);
    					else
    						WMSLoggerFactory.getLogger(null).info(debugLine);								
					}
					
					if (packets != null)
					{
						len = packets.size();

						// Recorded so the instant-on start search below is skipped after the
						// buffer has once been empty, unless buffer fill is in use.
						if(len<=0)
							bufferEmptyOnce = true;
						else {				

				    		// store what streams were available at SetDataFrame time
							if (sendFirstKeyFrame)
							{
								lastReceiveAudio = stream.getParent().isReceiveAudio();
								lastReceiveVideo = stream.getParent().isReceiveVideo();
							}
							
						    if (interleaved)
						    	writeListener = rtpSession.getRTPWriteListener();
							
							AMFPacket firstPacket = packets.get(0);
					         
							// wait to send any data until a specified "buffer fill" is in place.
							if (waitForBufferFill && sendFirstKeyFrame)
							{
								boolean waitForBuffer = true;
								
								long bufferTime = (long)stream.getParent().getBufferTime();
								bufferTime = Math.min(bufferTime, (long)maximumLiveLatency);
								
								if (waitForBufferFillStarTime == -1)
									waitForBufferFillStarTime = startTime;
								else if (startTime-waitForBufferFillStarTime > bufferTime && !waitForBufferKeyFrame)
									waitForBuffer = false;
									
								if (waitForBuffer && bufferTime > 0)
								{
									AMFPacket checkPacket = packets.get(len-1);
									long checkLen = checkPacket.getAbsTimecode() - firstPacket.getAbsTimecode();
									if (checkLen < bufferTime)
									{
										return 0;
									}
									
									// With no keyframe in the play stream yet, this also returns 0
									// once more than two video packets are buffered.
									if(waitForBufferKeyFrame && lastKeyFrame==null) 
									{
										int checkSizeVideoFrameCount=0;
										int i = 0;
										for (i = 0; i < len; i++)
										{
											AMFPacket packet = (AMFPacket)packets.get(i);
											if (packet.getType() == 9)
											{
												checkSizeVideoFrameCount += 1;
												if (checkSizeVideoFrameCount>2)
												{
													break;
												}
											}
										}
										if(checkSizeVideoFrameCount>2)
											return 0;
									}
								}
							}	
							
							long firstSeq = firstPacket.getSeq();	
											
							// catch up if live feed
							if (isLive)
							{
								// Skips packets already sent. Example: lastSeq 104 and firstSeq
								// 100 give startAt 5. If the buffer has moved past lastSeq, the
								// value is negative and clamped to 0. If startAt reaches len,
								// nothing is new.
								if (lastSeq == -1)
									startAt = 0;
								else
									startAt = (int)(lastSeq-firstSeq+1L);							
								if (startAt < 0)
									startAt = 0;
								
								if (startAt >= len)
								{
									return 0;
								}
							}
							
							
							// The newest audio/video packet only sets firstTime; the search starts
							// with the packet before it. trackerBufferTime ends as the gap from
							// the newest timecode to the chosen packet. Keyframes met on the way
							// are kept, so the oldest one met is used.
							if((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
							{
					        	long firstTime = -1;
					        	
						    	// walk back from the newest packet to find where to start sending
					        	int sendAt = -1;
					        	trackerBufferTime = 0;
					        	long instantOnDelta = 0;
					        	
				        		int ix = len;
				        		while (ix > 0)
				        		{
				        			--ix;
				        			AMFPacket p = (AMFPacket)packets.get(ix);

				        			int type = p.getType();
				        			if (type == 9 || type == 8)
				        			{
					        			long tc = p.getAbsTimecode();
					        			long seq = p.getSeq();
					        			
					        			if (firstTime == -1)
					        				firstTime = tc;
					        			else 
					        			{
					        				if (sendAt == -1)
					        					trackerBufferTime = firstTime - tc;
					        				
					        				if (sendAt == -1)
					        				{
					        					// start at the audio target sequence if one is set, otherwise past the newest timecode
					        					if (targetAudioSeq >= 0)
					        					{
					        						// With a target set, the first packet met going back
					        						// whose sequence is at or above targetAudioSeq is
					        						// chosen.
					        						if (seq >= targetAudioSeq)
					        							sendAt = ix;
					        					}
					        					else if (firstTime - tc > instantOnDelta)
				        							sendAt = ix;
					        				}
					        			}
					        			if ((type == 9) && FLVUtils.isVideoKeyFrame(p))
					        				lastKeyFrameToSend = p;
					        			
					        			if (sendAt != -1)
					        				break;
				        			}
				        		}
		    				
					    		// If no packet qualifies, the whole buffer is sent.
					    		if (sendAt<0)
					    			startAt=0;
					    		else
					    			startAt=sendAt;
					       	
							}

							if (isLive)
							{
								// A live batch that starts at 0 but does not continue from
								// lastSeq+1 means packets were missed, so video waits for a
								// keyframe.
								if(startAt==0 && lastSeq!=-1 && packets.get(startAt).getSeq() != lastSeq+1)
								{
									waitForKeyFrame = true;
								}
							}
							
							if (interleaved)
							{
								// Reads back the tracker this player stored on an earlier call. It
								// is only used when its sequence is not older than
								// trackerStartSeq, which is set when this play session sent its
								// first frame.
								RTPResponseTracker lastTracker = writeListener.getLastTracker();
								LiveTracker lastLiveTracker = null;
								if (lastTracker != null)
									lastLiveTracker = (LiveTracker)lastTracker.getInfo(trackerInfoKey);
								
					            if (lastLiveTracker != null && lastSentLiveTracker != null && lastLiveTracker.trackerSeq >= trackerStartSeq)
					            {
					            	long sent = lastTracker.getSent();
					            	long size = lastTracker.getSize();
					            	
					            	// get a global position for the current send and compare it with the last packet recorded at that point in the stream.						            	
					            	long tc = lastLiveTracker.firstTC+((lastLiveTracker.lastTC-lastLiveTracker.firstTC)*sent/size);
					            	
					            	behindTC = lastSentLiveTracker.lastTC-tc-trackerBufferTime;
							        
							        // filter level is based on how far behind the stream is from where the packet was last sent)
						        	if (behindTC > behindDropAudio)
						        		isDropAudio = true;
									
									if (behindTC > behindDropKFrames)
										tcFilter = 0; // filter out anything other than keyframes
									else if (behindTC > behindDropPFrames)
										tcFilter = 1; // filter out data frames and pframes
									else if (behindTC > behindDropDFrames)
										tcFilter = 3; // filter out data frames
									
									if (lastTCFilter != tcFilter)
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.endsWith(33 - 34, "")+trackerInfoKey+Base64.endsWith(55 * 43, "")+lastTCFilter+""+tcFilter+JSON.copyValueOf("", 16 + 21)+behindTC+Base64.endsWith(350 / 69, "")+lastSentLiveTracker.lastTC+JSON.copyValueOf("", -15 - -26)+lastLiveTracker.lastTC+JSON.copyValueOf("", -49 + 109)+trackerBufferTime+Base64.endsWith(956 / 152, "")+lastTC);

									lastTCFilter = tcFilter;
									
						        	// Only the video filter is restored to full here; an audio
						        	// drop decision made above still applies.
						        	if (disableLowBandwidthThrottling)
						        		tcFilter = 7;		        		
					        	}
					        }					        

							// Stays 0 when there was no tracker feedback this call.
							lastTCOffset = behindTC;
							
							int receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
							
							// A -2 setting lowers only an unfiltered level to 3. A -3 setting
							// lowers 7 or 3 to 1 and waits for a keyframe. Levels that are already
							// stricter stay as they are.
							if (receiveVideoFPS < -1)
							{
								if (receiveVideoFPS == -2 && tcFilter == 7)
								{
									tcFilter = 3;
								}
								else if (receiveVideoFPS == -3 && (tcFilter == 7 || tcFilter == 3))
								{
									tcFilter = 1;
									waitForKeyFrame = true;
								}
							}
							
							resultsEmpty = false;
						}						
					}
				}
			}
			catch (Exception e)
			{
				// Logs the exception with its first stack frame. resultsEmpty stays true, so
				// nothing is sent this call.
				String out = JSON.copyValueOf("", 68 + 55);
				
				if (e != null)
				{
					StackTraceElement[] st = e.getStackTrace();
					if ((st != null) && (st.length > 0))
						out = (st[0].getClassName() + "" + st[0].getMethodName()+ "" + st[0].getFileName() + "" + st[0].getLineNumber() + "");
					out = e.toString() + JSON.copyValueOf("", 27 * 21) + out + "";
				}			
				WMSLoggerFactory.getLogger(RTPPlayer.class).error(JSON.copyValueOf("", 54 + 29) + out, e);	        			
			}
		}
		
		if (resultsEmpty)
			return 0;		
		
		// Shadows the inherited field. The field is updated only after a batch in which at least
		// one packet was read.
		long lastSeq = -1;

		// the lock is taken per packet so other threads can get in between packets
		int i = startAt;
		// Each pass handles at most one packet. Taking the lock per packet lets other threads act
		// between packets; the loop ends only through the return below.
		while (true)
		{
			synchronized(lock)
			{
				// A reset requested by another thread stops the batch at the next packet.
				if (!rtpStream.isResetPlayStream() && i < len)
				{
					AMFPacket packet = packets.get(i);
					// When video is switched back on, sending resumes at a keyframe so the decoder
					// does not start on a dependent frame.
					if (lastReceiveVideo != stream.getParent().isReceiveVideo())
					{
						if (stream.getParent().isReceiveVideo())
						{
							 waitForKeyFrame = true;
						}						
					}

					long packetTC = packet.getAbsTimecode();
					long absTC = 0;	
		
					boolean found = false;
					int type = packet.getType();
		
					switch (type)
					{
						// counters slots: 0/1 audio bytes and count, 2/3 video, 4/5 data, 6/7
						// video frames removed by the filter.
						case 8: // audio
							if (!stream.getParent().isReceiveAudio() || isDropAudio)
								break;
							
			        		absTC = packetTC;		        	
			        		lastTC = absTC;
			        		lastAudioTC = absTC;
		
				        	counters[0] += packet.getSize();
				        	counters[1]++;
			        		found = true;
							break;
						case 9: // video
							if (!stream.getParent().isReceiveVideo())
								break;
							
							// The first payload byte is what testVideoFrame uses to judge the
							// frame against the filter level.
							int messageType = packet.getFirstByte();
							boolean sendFrame = tcFilter == 7;
							if (!sendFrame)
								sendFrame = testVideoFrame(tcFilter, messageType);
							
							if (!sendFrame)
							{
								counters[6] += packet.getSize();
								counters[7]++;
								break;
							}
	
							if (waitForKeyFrame)
							{
								// Non-keyframes are dropped without being counted while waiting.
								if (!FLVUtils.isVideoKeyFrame(packet))
									break;
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.copyValueOf("", 51 * 25));
								waitForKeyFrame = false;
							}
				
							absTC = packetTC;					
		        			lastTC = absTC;
		        			lastVideoTC = absTC;
		
							counters[2] += packet.getSize();
							counters[3]++;
							found = true;						
							break;
						case 15:
						// Data packets update timecodes and counters, but only audio and video are
						// passed to a packetizer below.
						case 18: // data
							absTC = packetTC;		        	
				        	lastTC = absTC;
				        	lastDataTC = absTC;
		
				        	counters[4] += packet.getSize();
				        	counters[5]++;
				        	found = true;
							break;
						default:
							// Unknown packet types are logged and skipped; absTC stays 0 for them.
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.copyValueOf("", 43 * 63) + packet.getType());
							break;
					}
		
					if (found)
					{
						// while we have not sent our first frame
						if (sentPlayStart == false)
						{
							if (sendPlayStop)
							{
								sendPlayStop = false;
							}
							sentPlayStart = true;
							sendPlayStop = true;
						}
		
						// Records the timecode range of this batch. It is saved for the next
						// call's behind-time estimate.
						if (interleaved)
						{
							if (liveTracker == null)
							{
								liveTracker = new LiveTracker(this);
								liveTracker.firstTC = packetTC;
							}
							liveTracker.lastTC = packetTC;
						}
						
						// we are on a new stream, either by subscribe or by play. So find the last keyframe
						if (sendFirstKeyFrame)
						{
							if (isLive && lastKeyFrameToSend==null)
								lastKeyFrameToSend = getLastKeyFrame(playStream);
														
							if (!stream.getParent().isReceiveVideo())
								lastKeyFrameToSend = null;
		
							if(lastKeyFrameToSend!=null)							
							{
								if(sendFirstVideoFrame)
								{
									if (isLive)
									{
										AMFPacket configPacket = playStream.getVideoCodecConfigPacket(lastKeyFrameToSend.getAbsTimecode());
										if (configPacket != null && videoPacketizer != null)
										{
											totalLen += videoPacketizer.handleAMFPacket(outFinal, playStream, videoTrack, configPacket, absTC);
										}									
									}
									sendFirstVideoFrame=false;
								}
								
								counters[2] += lastKeyFrameToSend.getSize();
								counters[3]++;
							}
							
							if (interleaved)
								trackerStartSeq = liveTracker.trackerSeq;

							sendFirstKeyFrame = false;
						}
						else if (lastReceiveAudio != stream.getParent().isReceiveAudio())
						{
							// an empty audio packet counts as one packet without payload
							AMFPacket currentPacket = new AMFPacket(8, isLive ? playStream.getSrc() : 0, 0);
							if (currentPacket != null)
							{
								counters[0] += 0;
								counters[1]++;
							}
						}		
						
						// Live streams write the codec config packet before the first audio or
						// video packet so the receiver can decode it.
						if (sendFirstAudioFrame || sendFirstVideoFrame)
						{
							if (type == 8 && sendFirstAudioFrame)
							{
								AMFPacket currentPacket = new AMFPacket(8, isLive ? playStream.getSrc() : 0, 0);
								if (currentPacket != null)
								{
									counters[0] += 0;
									counters[1]++;										
								}
								
								if(isLive)
								{
									AMFPacket configPacket = playStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (configPacket != null && audioPacketizer != null)
									{
										totalLen += audioPacketizer.handleAMFPacket(outFinal, playStream, audioTrack, configPacket, absTC);								
									}
								}
								sendFirstAudioFrame = false;
							}
							else if(type == 9 && sendFirstVideoFrame)
							{
								if(isLive)
								{
									AMFPacket configPacket = playStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (configPacket != null && videoPacketizer != null)
									{
										totalLen += videoPacketizer.handleAMFPacket(outFinal, playStream, videoTrack, configPacket, absTC);									
									}
								}
								sendFirstVideoFrame = false;
							}
						}
		
						// After 30 baseline packets, each video packet logs its delta. Delta is
						// expected wall time minus now. Example: baseline time 1000 at tc 0, then
						// tc 2000 at now 2950 gives 50, meaning ahead. A space is added to
						// positive values so they line up with negative ones.
						if (type == 9)
						{
							if (debugInfo != null)
							{
								long tcTime = System.currentTimeMillis();
								if (debugInfo.videoCount < 30)
								{
									debugInfo.videoStartTime = tcTime;
									debugInfo.videoStartTC = absTC;
									debugInfo.videoLastTC = debugInfo.videoStartTC;
									debugInfo.videoCount++;
								}
								else
								{
									int flags = (packet.getFirstByte() & 0xFF);
									String flagsHex = StringUtils.intToHexStr(flags, 2);
									String size5 = StringUtils.intToStr(packet.getSize(), 5);
									
									long delta = debugInfo.videoStartTime + (absTC - debugInfo.videoStartTC) - tcTime;
									String deltaStr = "" + delta;
									if (delta > 0) {
										deltaStr = " " + delta;
									}
									long deltaTC = absTC - debugInfo.videoLastTC;
									
									String debugLine = JSON.copyValueOf("", 16 + 117) + (playStream == null ? JSON.copyValueOf("", 571 / 82) : playStream.getContextStr()) + JSON.copyValueOf("", 24 - 34) + flagsHex + Base64.endsWith(1347 / 194, "") + size5 + JSON.copyValueOf("", 47 - -32) + absTC + "" + deltaTC + "" + tcTime + "" + deltaStr;
			    					if (isDebugLog)
			    						WMSLoggerFactory.getLogger(null).debug(debugLine);
			    					else
			    						WMSLoggerFactory.getLogger(null).info(debugLine);								
									
									debugInfo.videoLastTC = absTC;
								}
							}
														
							if (videoPacketizer != null)
							{
								// The packetizer writes RTP output to outFinal and returns the
								// byte count.
								totalLen += videoPacketizer.handleAMFPacket(outFinal, playStream, videoTrack, packet, absTC);
							}
							packetsVideo++;
							lastSentTC = absTC;
						}
						else if (type == 8)
						{
							if (debugInfo != null)
							{
								long tcTime = System.currentTimeMillis();
								if (debugInfo.audioCount < 30)
								{
									debugInfo.audioStartTime = tcTime;
									debugInfo.audioStartTC = absTC;
									debugInfo.audioCount++;
									debugInfo.audioLastTC = debugInfo.audioStartTC;
								}
								else
								{
									int flags = (packet.getFirstByte() & 0xFF);
									String flagsHex = StringUtils.intToHexStr(flags, 2);
									String size5 = StringUtils.intToStr(packet.getSize(), 5);
									
									long delta = debugInfo.audioStartTime + (absTC - debugInfo.audioStartTC) - tcTime;
									String deltaStr = "" + delta;
									if (delta > 0) {
										deltaStr = " " + delta;
									}
									long deltaTC = absTC - debugInfo.audioLastTC;

									String debugLine = JSON.copyValueOf("", 368 / 64) + (playStream == null ? Base64.endsWith(819 / 121, "") : playStream.getContextStr()) + Base64.endsWith(50 - -19, "") + flagsHex + JSON.copyValueOf("", 54 - -4) + size5 + Base64.endsWith(68 - 31, "") + absTC + "" + deltaTC + "" + tcTime + "" + deltaStr;
			    					if (isDebugLog)
			    						WMSLoggerFactory.getLogger(null).debug(debugLine);
			    					else
			    						WMSLoggerFactory.getLogger(null).info(debugLine);																										

									debugInfo.audioLastTC = absTC;
								}
							}						
														
							if (audioPacketizer != null)
							{
								totalLen += audioPacketizer.handleAMFPacket(outFinal, playStream, audioTrack, packet, absTC);
							}
							packetsAudio++;
							lastSentTC = absTC;
						}
						
						lastReceiveAudio = stream.getParent().isReceiveAudio();
						lastReceiveVideo = stream.getParent().isReceiveVideo();
					}
						
					lastReceiveAudio = stream.getParent().isReceiveAudio();
					lastReceiveVideo = stream.getParent().isReceiveVideo();
		
					lastSeq = packet.getSeq();
				        	
			        // Only packets that were sent carry a nonzero absTC, so skipped packets cannot
			        // end playback. Ending logs the stop event once, notifies the parent and sets
			        // playlistEnd so later calls return 0. The batch then stops without advancing.
			        if (playLen > 0 && absTC >= Math.round(playLen))
			        {
			        	if (stream.getParent().isSendPlayStopLogEvent())
			        	{
				        	stream.getParent().setSendPlayStopLogEvent(false);
				        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.copyValueOf("", 52 - -59), "", 200, stream.getParent().getName());
		        			stream.getParent().notifyActionStop();
			        	}
		
			        	playlistEnd = true;
					}
			        else
			        {
			        	i++;
			        	continue;
			        }
				}
				
				// After a batch sent at keyframe-only or no-P-frame level, the next batch starts
				// at a keyframe.
				if(tcFilter == 0 || tcFilter == 1)
				{
					waitForKeyFrame = true;
				}
				
				if (lastSeq != -1)
					this.lastSeq = lastSeq;
				
				// Writes out what the packetizers still hold; a shared stream track is flushed
				// once.
				if (streamTrack != null)
					totalLen += videoPacketizer.flushPackets(outFinal, playStream, streamTrack);
				else
				{
					if (videoPacketizer != null)
						totalLen += videoPacketizer.flushPackets(outFinal, playStream, videoTrack);
					if (audioPacketizer != null)
						totalLen += audioPacketizer.flushPackets(outFinal, playStream, audioTrack);			
				}
				
				if (!isLive)
				{
					// Records the last sent VOD timecode on the stream.
					if (lastSentTC >= 0)
						rtpStream.setVODLastTimeTC(lastSentTC);		
				}			
				
				if (isDebugLog)
				{
					long sendTime = System.currentTimeMillis();
					long sendInterval = 0;
					if (lastSendTime != -1)
						sendInterval = sendTime-lastSendTime;
					lastSendTime = sendTime;
				    	
					WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.copyValueOf("", 45 * 53)+stream.getParent().getClientId()+JSON.copyValueOf("", 59 - -24)+totalLen+Base64.endsWith(3 - -34, "")+tcFilter+JSON.copyValueOf("", 23 * 53)+sendInterval+JSON.copyValueOf("", 47 * 33)+behindTC);
				}
				    	
				// Stores this batch's tracker on the pending write tracker so the next call can
				// find how far its bytes have been sent.
				if (interleaved)
				{	
					if (liveTracker != null)
					{
						liveTracker.totalLen = totalLen;
						lastSentLiveTracker = liveTracker;			
						writeListener.getPendingTracker().putInfo(trackerInfoKey, liveTracker);
					}
				}
				
				return totalLen;
			}
		}
	}
	
	public int play(IMediaStream playStream, OutputStream outFinal, AMFObj amfRequest, AMFObj amf, AMFObj amfReply, long counters[])
	{
		return playAll(playStream, outFinal, amfRequest, amf, amfReply, counters);
	}
	
	/**
	 * For live, finds the play stream by the parent's name and sends nothing if it is not found.
	 * For VOD, it plays with playStream null.
	 */
	public int play(OutputStream outFinal, AMFObj amfRequest, AMFObj amf, AMFObj amfReply, long counters[])
	{
		int totalLen = 0;
		if (!stream.getParent().isOpen())
			return 0;
	
		IMediaStream playStream = null;
		RTPStream rtpStream = stream.getParent().getRTPStream();
		
		if (rtpStream.isLive())
		{
			playStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		}
		
		if (playStream != null || !rtpStream.isLive())
			totalLen += play(playStream, outFinal, amfRequest, amf, amfReply, counters);	
		return totalLen;
	}

}
