/*
 * Turns media from a live source stream or a VOD media reader into RTP output by handing each
 * packet to the track packetizers and flushing them at the end of every call. Each playAll pass
 * first decides, under the inherited lock, which packets to send and how much video to drop, then
 * sends them one by one, taking the lock again for each packet. VOD reading is set up lazily by
 * startVODStreaming and paced by wall-clock time since throttleStartTime. resetInternal clears
 * that VOD state, so the next pass rebuilds it. For interleaved tracks, a LiveTracker stored with
 * the session's write listener lets a later pass estimate how far behind the written data is.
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
	 * Target RTP sequence numbers, where -1 means unset; playAll's instant-on scan uses the audio
	 * target to choose its start packet.
	 */
	private long rtpTargetAudioPacketSeq = -1;
	private long rtpTargetVideoPacketSeq = -1;
	/**
	 * Wall-clock ms at which VOD pacing began; the elapsed time since then, added to
	 * vodStartTimeTC, gives the VOD read limit.
	 */
	private long throttleStartTime = -1;
	private long vodStartTimeTC = -1;
	/**
	 * Timecode limit of the most recent VOD read, or -1 before the first read; peek and throttle
	 * reset start from it when set.
	 */
	private long vodCurrentTC = -1;
	/**
	 * VOD cursor state, created together in startVODStreaming and cleared together in
	 * resetInternal; a null cursor means VOD reading has not been set up.
	 */
	private PlaylistCursor vodCursor = null;
	private long[] vodPacketBuffer = null;
	private PlaylistWriteControl vodWriteControl = null;
	private PlaylistReaderWriteResults vodWriteResults = null;
	
	private long unusedSeq = 0;
		
    /**
     * Per-type latency bookkeeping. While fewer than 30 packets of a type have arrived, each one
     * overwrites the wall time and first timecode, so the baseline ends up being the 30th packet.
     * Later packets log wallTime+(tc-firstTC)-now. Example: a baseline at wall 1000 with tc 5000,
     * then a packet with tc 5400 at wall 1300, gives 100, meaning the packet is 100 ms ahead of
     * real-time pace.
     */
    private class PacketTimecodeDebug
    {
    	long videoWallTime = -1;
    	long videoFirstTC = -1;
    	long videoLastTC = -1;
    	int videoCount = 0;
    	long audioWallTime = -1;
    	long audioFirstTC = -1;    	
    	long audioLastTC = -1;
    	int audioCount = 0;
    	long lastLogTime = -1;
    }
    private PacketTimecodeDebug packetTimecodeDebug = null;
	
    public RTPPlayer(IMediaStreamPlay stream)
    {
    	super(stream);
    }
    
    /**
     * Turns off key-frame waiting and enhanced seek after the base init. The debug holder is
     * created when a boolean stream property is set or debug logging is on, and a null holder
     * disables all timecode logging.
     */
    @Override
	public void init(IMediaStream stream, MediaStreamMap streams)
    {
    	super.init(stream, streams);
    	
    	super.waitForKeyFrame = false;
    	super.isEnhancedSeekCapable = false;
    	super.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

    	if(stream != null)
    	{
    		WMSProperties props = stream.getProperties();
    		if(props != null)
    		{
    			if(props.getPropertyBoolean(Base64.indexOf(242/44,""), false) || super.isDebugLog)
    				packetTimecodeDebug =  new PacketTimecodeDebug();
    		}
    	}
    }
    
    /**
     * Both argument-light play overloads report success without doing anything; sending happens in
     * the stream-and-output overloads below.
     */
    public boolean play(IMediaStream stream)
    {
    	return true;
    }

    public boolean play()
    {
		return true;
    }
    
    public void setRTPTargetAudioPacketSeq(long rtpTargetAudioPacketSeq)
    {
    	this.rtpTargetAudioPacketSeq = rtpTargetAudioPacketSeq;
    }

    public void setRTPTargetVideoPacketSeq(long rtpTargetVideoPacketSeq)
    {
    	this.rtpTargetVideoPacketSeq = rtpTargetVideoPacketSeq;
    }
    
    /**
     * When the RTP stream has one shared stream track, it serves as both video and audio track.
     * Returns 1 when there is no video packetizer, otherwise the packetizer's next sequence
     * number.
     */
    public int getNextVideoSequence()    
    {
    	RTPStream rtpStream = super.stream.getParent().getRTPStream();
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if(streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}
		
		if(videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();
		if(audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		if(videoPacketizer == null)
			return 1;
		
    	return videoPacketizer.getNextSequence();
	}

    /**
     * Same track choice as getNextVideoSequence, but reads the audio packetizer and returns 1 when
     * it is absent.
     */
    public int getNextAudioSequence()    
    {
    	RTPStream rtpStream = super.stream.getParent().getRTPStream();
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if(streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}
		
		if(videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();
		if(audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		if(audioPacketizer == null)
			return 1;
		
    	return audioPacketizer.getNextSequence();
	}

    /**
     * Clears targets, pacing and VOD cursor state under the lock before the base reset, so the
     * next startVODStreaming builds a new cursor from the stream's current VOD start time and play
     * length.
     */
    @Override
    protected void resetInternal(boolean clearLastData, boolean resetTimecode)
    {
    	synchronized(super.lock)
    	{
    		rtpTargetAudioPacketSeq = -1;
    		rtpTargetVideoPacketSeq = -1;
    		throttleStartTime = -1;
    		vodStartTimeTC = -1;
    		vodCurrentTC = -1;
    		vodCursor = null;
    		vodPacketBuffer = null;
    		vodWriteControl = null;
    		vodWriteResults = null;

    		super.resetInternal(clearLastData, resetTimecode);
    	}
    }
    	    	
    /**
     * Does nothing when a cursor already exists, so callers may invoke it on every pass. The first
     * call copies the VOD start timecode and play length and allocates an 8-element packet buffer
     * for the reader. It also clears buffer-fill, instant-on and key-frame waiting, since VOD
     * reading starts at a chosen point.
     */
    protected void startVODStreaming(RTPStream rtpStream)
    {
    	synchronized(super.lock)
    	{
    		if(vodCursor == null)
    		{
    	    	vodStartTimeTC = rtpStream.getVODStartTimeTC();
    	    	vodCurrentTC = -1;
    	    	super.playLen = rtpStream.getVODPlayLen();
        		vodCursor = new PlaylistCursor();
        		vodPacketBuffer = new long[8];
        		vodWriteControl = vodCursor.getWriteControl();
        		vodWriteResults = vodCursor.getWriteResults();

            	super.waitForBufferFill = false;
    			super.instantOn = false;
    			super.waitForKeyFrame = false;
    		}
    	}
    }
    
    /**
     * Reads VOD packets up to the current limit plus msTargetLatency without moving the reader.
     * Example: vodCurrentTC 10000 and latency 2000 set the max timecode to 12000. The saved stream
     * position is restored afterward, and vodCurrentTC is not changed.
     */
    public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long msTargetLatency)
    {
    	List<AMFPacket> vodPackets = new ArrayList<AMFPacket>();
    	
    	synchronized(super.lock)
    	{
    		startVODStreaming(rtpStream);
    		
    		long targetTC = 0;
    		if(vodCurrentTC >= 0)
    			targetTC = vodCurrentTC;
			else
				targetTC = vodStartTimeTC;

			vodWriteControl.setMaxTC(targetTC+msTargetLatency);

			IMediaReader mediaReader = rtpStream.getMediaReader();
			IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
			mediaReader.writePackets(vodPackets, vodCursor, vodWriteControl, vodWriteResults, vodPacketBuffer, null);
			mediaReader.setStreamPosition(streamPosition);
    	}
    	    	
    	return vodPackets;
    }
    
    /**
     * Rebases VOD pacing at the current read limit, or at the given offset before any read. It
     * also moves the pacing clock 500 ms back, so the next pass reads 500 ms past the new start
     * straight away. Example: vodCurrentTC 30000 makes the next target 30500 plus the time elapsed
     * since this call.
     */
    public void resetVODThrottling(long startVODTCOffset)
    {
    	synchronized(super.lock)
    	{
    		if(vodCurrentTC >= 0)
    			vodStartTimeTC = vodCurrentTC;
    		else
    			vodStartTimeTC = startVODTCOffset;
    		throttleStartTime = System.currentTimeMillis() - 500;   		
    	}
    }
    
    /**
     * Returns the number of bytes the packetizers wrote, or 0 when the session is closed, the play
     * length was reached, or the decision phase chose not to send.
     */
    protected int playAll(IMediaStream stream, OutputStream out, AMFObj outVersion, AMFObj aoStreamId, AMFObj aoStreamActive, long[] stats)
    {
		int totalLen = 0;

		if(!super.stream.getParent().isOpen())
			return 0;
		
		if(super.playlistEnd)
			return 0;
		
    	// The track and packetizer choice below follows the same rule as getNextVideoSequence;
    	// interleaved is set when either chosen track is interleaved, and it enables lag tracking.
    	RTPStream rtpStream = super.stream.getParent().getRTPStream();
    	RTPSession rtpSession = rtpStream.getSession();
    	List<AMFPacket> playPackets = null;
		AMFPacket lastKeyFrame = null;

		boolean live = false;
		
		long currentTS = System.currentTimeMillis();
		
		boolean interleaved = false;
		
		int audioPacketCount = 0;
		int videoPacketCount = 0;
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if(streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}
		
		if(videoTrack != null)
		{
			videoPacketizer = videoTrack.getRTPPacketizer();
			if(videoTrack.isInterleaved())
				interleaved = true;
		}
			
		if(audioTrack != null)
		{
			audioPacketizer = audioTrack.getRTPPacketizer();
			if(audioTrack.isInterleaved())
				interleaved = true;
		}
					
		long lastPacketTC = -1;
		// frame filter bits: 7 passes all video frames, 0 passes none
		int tcFilter = 7;
		
		boolean dropAudio = false;
		long offsetTC = 0;
		
		AMFPacket firstVideoPacket = null;
		LiveTracker liveTracker = null;
		RTPWriteListener writeListener = null;
		
		// Key under which this player's LiveTracker is stored in, and read back from, the write
		// listener's response trackers.
		String trackerKey = Base64.indexOf(17+61,"") + super.stream.getParent().getSrc();
		
		int startAtIdx = 0;
		int numPackets = 0;
		boolean skipLoop = true;
		
		synchronized(super.lock)
		{
			// Any break out of this label, or any exception, leaves skipLoop true, so the pass
			// returns 0 without sending anything.
			tryLabel: try
			{
				// A pending reset request clears player state but keeps timecodes, and it is
				// acknowledged by clearing the flag.
				if(rtpStream.isResetPlayStream())
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}
												
				live = rtpStream.isLive();
				boolean doPlay = !rtpStream.isPaused();
				boolean isStarted = rtpStream.isStreamStarted();
				
				// only play when running and, for live, when a source stream exists
				if(doPlay && isStarted && (!live || (stream != null)))
				{
					// The pacing clock starts on the first pass that actually plays.
					if(throttleStartTime < 0)
						throttleStartTime = currentTS;						
					
					if(live)
					{
						playPackets = super.getPlayPackets(stream);
						lastKeyFrame = stream.getLastKeyFrame();
					}
					else
					{
						startVODStreaming(rtpStream);
						
						// VOD pacing: the read limit is the start timecode plus the wall time
						// since pacing began. Example: start 0 and pacing begun 2000 ms ago let
						// the reader emit packets up to timecode 2000.
						long targetTC = vodStartTimeTC+(currentTS-throttleStartTime);					
						vodWriteControl.setMaxTC(targetTC);
						vodCurrentTC = targetTC;
						
						playPackets = new ArrayList<AMFPacket>();
						rtpStream.getMediaReader().writePackets(playPackets, vodCursor, vodWriteControl, vodWriteResults, vodPacketBuffer, null);
					}
				
					// Logs the time since the previous logged pass and, for live, the sequence
					// number of the newest buffered packet.
					if(packetTimecodeDebug != null)
					{
						long bufferLatencyMS = 0;
						if(packetTimecodeDebug.lastLogTime >= 0)
							bufferLatencyMS = currentTS-packetTimecodeDebug.lastLogTime;
						packetTimecodeDebug.lastLogTime = currentTS;
						long bufferSizeNum = 0;
						if(live && playPackets != null)
						{
							int len = playPackets.size();
							if(len > 0)
							{
								AMFPacket tmpPacket = playPackets.get(len-1);
								bufferSizeNum = tmpPacket.getSeq();
							}
						}
						
						String ctxStr = Base64.indexOf(27+11,"");
						if(stream == null)
							ctxStr += Base64.indexOf(-27-4,"");
						else
							ctxStr += stream.getContextStr();
						ctxStr += Base64.indexOf(5+115,"");
						ctxStr += bufferLatencyMS;
						ctxStr += Base64.indexOf(752/174,"");
						ctxStr += bufferSizeNum;
						
						if(super.isDebugLog)
							WMSLoggerFactory.getLogger(null).debug(ctxStr);
						else 
							WMSLoggerFactory.getLogger(null).info(ctxStr);
					}
								
					if(playPackets != null)
					{
						numPackets = playPackets.size();
						// An empty buffer is remembered in bufferEmptyOnce, which later stops the
						// instant-on start scan unless buffer filling is on.
						if(numPackets <= 0)
							super.bufferEmptyOnce = true;
						else
						{
							if(super.sendFirstKeyFrame)
							{
								// Snapshots the receive flags before the first key frame is sent,
								// so later toggles can be detected against them.
								super.lastReceiveAudio = super.stream.getParent().isReceiveAudio();
								super.lastReceiveVideo = super.stream.getParent().isReceiveVideo();
							}
					
							// get the write listener for the RTP Stack
							if(interleaved)
								writeListener = rtpSession.getRTPWriteListener();

							AMFPacket firstPacket = playPackets.get(0);
							
							// check if the buffer needs to be filled
							if(super.waitForBufferFill && super.sendFirstKeyFrame)
							{
								boolean doWaitForBufferFill = true;
								
								// The wait target is min(bufferTime, maximumLiveLatency). Waiting
								// begins on the first pass and stops once the target has elapsed,
								// unless a buffer key frame is still required. Example: bufferTime
								// 3000 and a maximum of 2000 give 2000, and a buffer spanning 1500
								// ms sends nothing this pass.
								long bufferTime = super.stream.getParent().getBufferTime();
								long configMaxBufferTime = super.maximumLiveLatency;
								long requestedBufferTime = Math.min(bufferTime, configMaxBufferTime);
								
								if(super.waitForBufferFillStarTime == -1L)
								{
									super.waitForBufferFillStarTime = currentTS;
									doWaitForBufferFill = true;
								}
								else if(currentTS-super.waitForBufferFillStarTime > requestedBufferTime && !super.waitForBufferKeyFrame)
								{
									doWaitForBufferFill = false;
								}
								
								if(doWaitForBufferFill && requestedBufferTime > 0)
								{									
									// Check if we have enough packets in the buffer yet
									AMFPacket lastPacket = playPackets.get(numPackets-1);
									long bufferLen = lastPacket.getAbsTimecode()-firstPacket.getAbsTimecode();
									if(bufferLen < requestedBufferTime)
										break tryLabel;
										
									// With no key frame known yet, a buffer holding more than two
									// video packets also makes this pass send nothing.
									if(super.waitForBufferKeyFrame && lastKeyFrame == null)
									{
										int videoFrameCount = 0;
										for(int i=0; i<numPackets; i++)
										{
											AMFPacket tmpPacket = playPackets.get(i);
											if(tmpPacket.getType() == 9)
											{
												videoFrameCount++;
												if(videoFrameCount > 2)
													break;
											}
										}
										if(videoFrameCount > 2)
											break tryLabel;
									}
								}						
							}
												
							// Live resume: start just after the last sequence sent. Example:
							// lastSeq 105 and firstSeq 100 give index 6; an index at or past the
							// buffer size means nothing new.
							long firstSeq = firstPacket.getSeq();
							startAtIdx = 0;
							if(live)
							{
								if(super.lastSeq == -1)
									startAtIdx = 0;
								else
									startAtIdx = (int)(super.lastSeq-firstSeq+1);
								
								if(startAtIdx < 0)
									startAtIdx = 0;
								if(startAtIdx >= numPackets)
									break tryLabel;
							}
												
							// Instant-on scan from the newest packet backward over audio and video
							// only. The newest packet's timecode is the reference. The first older
							// packet whose timecode is strictly lower becomes the start, or, with
							// an audio target set, the first older packet whose sequence is at or
							// above the target. Example: timecodes 900, 950, 1000 at indexes 0-2
							// give start 1 and trackerBufferTime 50. Key frames met on the way
							// become firstVideoPacket.
							if((!super.bufferEmptyOnce || super.waitForBufferFill) && super.instantOn && super.sendFirstKeyFrame)
							{
								// scan back from the newest packet to pick the start index,
								// or start at the target audio sequence if one is set
								long firstPacketTC = -1;
								int sendIdx = numPackets-1;
								int firstSendIdx = -1;

								super.trackerBufferTime = 0;
								
								long targetInitialFrameBufferTC = 0;
								
								for(;sendIdx>=0;sendIdx--)
								{
									AMFPacket nPacket = playPackets.get(sendIdx);
									int nPacketType = nPacket.getType();
									if(nPacketType == 9 || nPacketType == 8)
									{
										long packetTC = nPacket.getAbsTimecode();
										long packetSeq = nPacket.getSeq();
										if(firstPacketTC == -1)
											firstPacketTC = packetTC;
										else
										{
											if(firstSendIdx == -1)
												super.trackerBufferTime = firstPacketTC-packetTC;
											
											if(firstSendIdx == -1)
											{
												if(rtpTargetAudioPacketSeq >= 0)
												{
													if(packetSeq >= rtpTargetAudioPacketSeq)
														firstSendIdx = sendIdx;
												}
												else if(firstPacketTC-packetTC > targetInitialFrameBufferTC)
													firstSendIdx = sendIdx;
											}
										}
				
										if(nPacketType == 9)
										{
											if(FLVUtils.isVideoKeyFrame(nPacket))
												firstVideoPacket = nPacket;
										}
										
										if(firstSendIdx != -1)
										{
											break;
										}										
									}
								}

								// If no packet qualifies, sending starts from the oldest buffered
								// packet.
								if(firstSendIdx < 0)
									firstSendIdx = 0;
								
								startAtIdx = firstSendIdx;
							}
							
							// Starting at index 0 when its sequence is not lastSeq+1 means packets
							// were missed, so video waits for the next key frame.
							if(live && (startAtIdx == 0 && (super.lastSeq != -1 && playPackets.get(startAtIdx).getSeq() != super.lastSeq+1)))
							{
								super.waitForKeyFrame = true;
							}
								
							// Estimates lag from the last tracker the writer reported, counting
							// only trackers from the current play start. The sent timecode is
							// interpolated by the fraction of bytes already sent. Example: firstTC
							// 1000, lastTC 2000, 300 of 600 bytes sent gives 1500; with a last
							// queued lastTC of 4000 and trackerBufferTime 200, offsetTC is 2300.
							if(interleaved)
							{
								RTPResponseTracker responseTracker = writeListener.getLastTracker();
								LiveTracker sentTracker = responseTracker == null ? null : (LiveTracker) responseTracker.getInfo(trackerKey);
								if(sentTracker != null && super.lastSentLiveTracker != null && sentTracker.trackerSeq >= super.trackerStartSeq)
								{
									long sentLen = responseTracker.getSent();
									long size = responseTracker.getSize();									
									long sentTC = sentTracker.firstTC+((sentTracker.lastTC-sentTracker.firstTC)*sentLen/size);
									offsetTC = (super.lastSentLiveTracker.lastTC-sentTC)-super.trackerBufferTime;
									
									if(offsetTC > super.behindDropAudio)
										dropAudio = true;
										
									// Thresholds are checked from the key-frame one down, and the
									// first one exceeded sets the filter; below all of them the
									// filter stays 7.
									if(offsetTC > super.behindDropKFrames)
										tcFilter = 0;
									else if(offsetTC > super.behindDropPFrames)
										tcFilter = 1;
									else if(offsetTC > super.behindDropDFrames)
										tcFilter = 3;
									
									if(super.lastTCFilter != tcFilter)
									{
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(30+91,"")+trackerKey+JSON.endsWith("",(22+4))+super.lastTCFilter+""+tcFilter+JSON.endsWith("",(819/157))+offsetTC+JSON.endsWith("",(100+98))+super.lastSentLiveTracker.lastTC+Base64.indexOf((19*27),"")+sentTracker.lastTC+Base64.indexOf((-31-12),"")+super.trackerBufferTime+Base64.indexOf(293/97,"")+super.lastTC);
									}
									
									// The computed filter is recorded before the override, so
									// logging and lastTCFilter still show the measured level when
									// low-bandwidth throttling is disabled.
									super.lastTCFilter = tcFilter;
									if(super.disableLowBandwidthThrottling)
										tcFilter = 7;
								}
							}
							
							super.lastTCOffset = offsetTC;
							
							// A requested video rate of -2 caps the filter at 3. A rate of -3 caps
							// it at 1 and waits for a key frame; values from -1 up change nothing
							// here.
							int receiveVideoFPS = super.stream.getParent().getReceiveVideoFPS();
							if(receiveVideoFPS < -1)
							{
								if(receiveVideoFPS == -2 && tcFilter == 7)
									tcFilter = 3;
								else if(receiveVideoFPS == -3 && (tcFilter == 7 || tcFilter == 3))
								{
									tcFilter = 1;
									super.waitForKeyFrame = true;
								}
							}
							
							// continue if the buffer has items in it
							skipLoop = false;
						}
					}
				}
			}
			catch(Exception e)
			{
				// Builds the log message from the exception and its top stack frame; the pass then
				// returns 0 because skipLoop is still true.
				String msg = JSON.endsWith("",(104+52));
				Throwable t = e;
				if(t != null)
				{
					StackTraceElement[] stack = t.getStackTrace();
					if(stack != null && stack.length > 0)
						msg = stack[0].getClassName()+""+stack[0].getMethodName()+""+stack[0].getFileName()+""+stack[0].getLineNumber()+"";
					msg = t.toString()+Base64.indexOf((57*7),"")+msg+"";
				}
				
				WMSLoggerFactory.getLogger(RTPPlayer.class).error(JSON.endsWith("",(67+11)) + msg , e);
			}
		}
			
		if(skipLoop)
			return 0;

		long lastSentSeq = -1;
		int idx = startAtIdx;
		boolean completed;
		// Each packet is handled in its own locked block, so the lock is released between packets.
		// The loop ends on a reset request, at the end of the buffer, or when the play length is
		// reached, and the completed block flushes and returns.
		do
		{
			completed = true;
			synchronized(super.lock)
			{
				if(!rtpStream.isResetPlayStream() && idx < numPackets)
				{
					AMFPacket nPacket = playPackets.get(idx);
											
					// Video being switched back on forces a wait for a key frame, so decoding
					// restarts cleanly.
					if(super.lastReceiveVideo != super.stream.getParent().isReceiveVideo() && super.stream.getParent().isReceiveVideo())
					{
						super.waitForKeyFrame = true;
					}
						
					long timecode = 0;
					
					boolean packetOK = false;
					int packetType = nPacket.getType();
					
					switch(packetType)
					{
						// The stats slots are: 0-1 audio bytes and count, 2-3 video, 4-5 data, and
						// 6-7 video removed by the filter.
						case 8: // audio
							if(super.stream.getParent().isReceiveAudio())
							{
								if(!dropAudio)
								{
									timecode = nPacket.getAbsTimecode();
									super.lastTC = timecode;
									super.lastAudioTC = timecode;
									stats[0] += nPacket.getSize();
									stats[1]++;
									packetOK = true;
								}
							}
							break;
						case 9: // video
							if(super.stream.getParent().isReceiveVideo())
							{
								// testVideoFrame decides from the filter value and the packet's
								// first byte whether this frame passes.
								int nVideoFrame = nPacket.getFirstByte();
								
								boolean allowVideo = (tcFilter == 7);
								if(!allowVideo)
									allowVideo = testVideoFrame(tcFilter, nVideoFrame);

								if(allowVideo)
								{
									// While waiting, non-key frames leave the switch with packetOK
									// false, so they are neither sent nor counted; the first key
									// frame ends the wait.
									if(super.waitForKeyFrame)
									{
										if(FLVUtils.isVideoKeyFrame(nPacket))
										{
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.endsWith("",(24+61)));
											super.waitForKeyFrame = false;
										}
										else                                                          
										{
											break;
										}
									}
									
									timecode = nPacket.getAbsTimecode();									
									super.lastTC = timecode;
									super.lastVideoTC = timecode;

									stats[2] += nPacket.getSize();
									stats[3]++;
									packetOK = true;
								}
								else
								{
									stats[6] += nPacket.getSize();
									stats[7]++;									
								}
							}
							break;
						case 15: // data
						case 18:
							timecode = nPacket.getAbsTimecode();
							super.lastTC = timecode;
							super.lastDataTC = timecode;
							stats[4] += nPacket.getSize();
							stats[5]++;
							packetOK = true;
							break;
						// Unknown packet types are logged and not sent.
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.indexOf(14+17,"")+nPacket.getType());
							break;
					}
		
					if(packetOK)
					{
						if(!super.sentPlayStart)
						{
							if(super.sendPlayStop) 
							{
								super.sendPlayStop = false;
							}
							super.sentPlayStart = true;
							super.sendPlayStop = true;
						}
										
						// The tracker spans the timecodes of the first and last packets accepted
						// in this pass.
						if(interleaved)
						{
							if(liveTracker == null)
							{
								liveTracker = new LiveTracker(this);
								liveTracker.firstTC = timecode;
							}
							liveTracker.lastTC = timecode;
						}
						
						// First send after a start: for live without a key frame from the scan,
						// the stream's last key frame is used. Its video codec config is sent
						// ahead of it, and trackerStartSeq makes lag estimates ignore trackers
						// from before this point.
						if(super.sendFirstKeyFrame)
						{
							if(live && firstVideoPacket == null)
								firstVideoPacket = getLastKeyFrame(stream);
							
							if(!super.stream.getParent().isReceiveVideo())
								firstVideoPacket = null;
							
							if(firstVideoPacket != null)
							{
								if(super.sendFirstVideoFrame)
								{
									if(live)
									{
										AMFPacket vcc = stream.getVideoCodecConfigPacket(firstVideoPacket.getAbsTimecode());
										if(vcc != null && videoPacketizer != null)
											totalLen += videoPacketizer.handleAMFPacket(out, stream, videoTrack, vcc, timecode);
									}
									
									super.sendFirstVideoFrame = false;
								}
								stats[2] += firstVideoPacket.getSize();
								stats[3]++;
							}

							if(interleaved)
								super.trackerStartSeq = liveTracker.trackerSeq;
							super.sendFirstKeyFrame = false;
						}
						else if(super.lastReceiveAudio != super.stream.getParent().isReceiveAudio())
						{
							AMFPacket aac = new AMFPacket(8, live ? stream.getSrc() : 0, 0);
							if(aac != null)
							{
								stats[0] += 0;
								stats[1]++;
							}
						}
						
						// Sends the audio or video codec config, at the packet's timecode, just
						// before the first packet of that type; config is only fetched for live
						// sources.
						if(super.sendFirstAudioFrame || super.sendFirstVideoFrame)
						{
							if(packetType == 8 && super.sendFirstAudioFrame)
							{
								AMFPacket aac = new AMFPacket(8, live ? stream.getSrc() : 0, 0);
								if(aac != null)
								{
									stats[0] += 0;
									stats[1]++;
								}

								if(live)
								{
									AMFPacket acc = stream.getAudioCodecConfigPacket(nPacket.getAbsTimecode());
									if(acc != null && audioPacketizer != null)
										totalLen += audioPacketizer.handleAMFPacket(out, stream, audioTrack, acc, timecode);
								}
								
								super.sendFirstAudioFrame = false;
							}
							else if(packetType == 9 && super.sendFirstVideoFrame)
							{
								if(live)
								{
									AMFPacket vcc = stream.getVideoCodecConfigPacket(nPacket.getAbsTimecode());
									if(vcc != null && videoPacketizer != null)
										totalLen += videoPacketizer.handleAMFPacket(out, stream, videoTrack, vcc, timecode);
								}

								super.sendFirstVideoFrame = false;
							}
						}
		
						if(packetType == 9)
						{
							// Video timecode logging; see PacketTimecodeDebug for how the latency
							// figure is derived.
							if(packetTimecodeDebug != null)
							{
								long currentMS = System.currentTimeMillis();
								if(packetTimecodeDebug.videoCount < 30)
								{
									packetTimecodeDebug.videoWallTime = currentMS;
									packetTimecodeDebug.videoFirstTC = timecode;
									packetTimecodeDebug.videoLastTC = timecode;
									packetTimecodeDebug.videoCount++;
								}
								else
								{
									String flagStr = StringUtils.intToHexStr(nPacket.getFirstByte() & 0xFF, 2);
									String sizeStr = StringUtils.intToStr(nPacket.getSize(), 5);
									
									long latencyTest = packetTimecodeDebug.videoWallTime+(timecode-packetTimecodeDebug.videoFirstTC)-currentMS;
									String latencyStr = latencyTest+"";
									if(latencyTest > 0)
										latencyStr = " "+latencyTest;

									long tcLatencyMS = timecode-packetTimecodeDebug.videoLastTC;
									
									String videoCtxStr = JSON.endsWith("",(23*15));
									if(stream == null)
										videoCtxStr += JSON.endsWith("",(-13-11));
									else
										videoCtxStr += stream.getContextStr();
									videoCtxStr += Base64.indexOf(-24-19,"") + flagStr;
									videoCtxStr += JSON.endsWith("",(63+101));
									videoCtxStr += sizeStr;
									videoCtxStr += Base64.indexOf(41*41,"");
									videoCtxStr += timecode;
									videoCtxStr += "";
									videoCtxStr += tcLatencyMS;
									videoCtxStr += "" + currentMS;
									videoCtxStr += "" + latencyStr;
									if(super.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(videoCtxStr);
									else 
										WMSLoggerFactory.getLogger(null).info(videoCtxStr);
									
									packetTimecodeDebug.videoLastTC = timecode;
								}
							}
							
							if(videoPacketizer != null)
								totalLen += videoPacketizer.handleAMFPacket(out, stream, videoTrack, nPacket, timecode);
							
							videoPacketCount++;
							lastPacketTC = timecode;
						}
						else if(packetType == 8)
						{
							// Audio counterpart of the video timecode logging above, with its own
							// baseline.
							if(packetTimecodeDebug != null)
							{
								long currentMS = System.currentTimeMillis();
								if(packetTimecodeDebug.audioCount < 30)
								{
									packetTimecodeDebug.audioWallTime = currentMS;
									packetTimecodeDebug.audioFirstTC = timecode;
									packetTimecodeDebug.audioCount++;
									packetTimecodeDebug.audioLastTC = timecode;
								}
								else
								{
									String flagStr = StringUtils.intToHexStr(nPacket.getFirstByte() & 0xFF, 2);
									String sizeStr = StringUtils.intToStr(nPacket.getSize(), 5);
									
									long latencyTest = packetTimecodeDebug.audioWallTime+(timecode-packetTimecodeDebug.audioFirstTC)-currentMS;
									String latencyStr = latencyTest+"";
									if(latencyTest > 0)
										latencyStr = " "+latencyTest;

									long tcLatencyMS = timecode-packetTimecodeDebug.audioLastTC;
									
									String audioCtxStr = Base64.indexOf(605/184,"");
									if(stream == null)
										audioCtxStr += JSON.endsWith("",(12+77));
									else
										audioCtxStr += stream.getContextStr();
									audioCtxStr += Base64.indexOf(5*13,"") + flagStr;
									audioCtxStr += Base64.indexOf(37*59,"");
									audioCtxStr += sizeStr;
									audioCtxStr += Base64.indexOf(63*49,"");
									audioCtxStr += timecode;
									audioCtxStr += "";
									audioCtxStr += tcLatencyMS;
									audioCtxStr += "" + currentMS;
									audioCtxStr += "" + latencyStr;
									if(super.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(audioCtxStr);
									else 
										WMSLoggerFactory.getLogger(null).info(audioCtxStr);

									packetTimecodeDebug.audioLastTC = timecode;
								}
							}
							
							if(audioPacketizer != null)
								totalLen += audioPacketizer.handleAMFPacket(out, stream, audioTrack, nPacket, timecode);
							
							audioPacketCount++;
							lastPacketTC = timecode;
						}

						super.lastReceiveAudio = super.stream.getParent().isReceiveAudio();
						super.lastReceiveVideo = super.stream.getParent().isReceiveVideo();
					}
					
					super.lastReceiveAudio = super.stream.getParent().isReceiveAudio();
					super.lastReceiveVideo = super.stream.getParent().isReceiveVideo();
					
					// Set even for packets that were skipped, so a dropped packet is not offered
					// again on the next live pass.
					lastSentSeq = nPacket.getSeq();
					
					// Reaching the play length ends playback: the stop event is sent once, and
					// playlistEnd makes later passes return 0. Packets that were not sent keep
					// timecode 0, so they never end playback.
					if(super.playLen > 0 && timecode >= Math.round(super.playLen))
					{
						if (super.stream.getParent().isSendPlayStopLogEvent())
						{
							super.stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,super.stream.getParent(), JSON.endsWith("",(22+10)),"",200,super.stream.getParent().getName());
							super.stream.getParent().notifyActionStop();
						}
						super.playlistEnd = true;
					}
					else
					{
						idx++;
						completed = false;
					}
				}
				
				if(completed)
				{
					// Filters 0 and 1 dropped frames that later ones depend on, so the next pass
					// waits for a key frame.
					if(tcFilter == 0 || tcFilter == 1)
						super.waitForKeyFrame = true;
					
					if(lastSentSeq != -1)
						super.lastSeq = lastSentSeq;
					
					// A shared stream track is flushed once through the video packetizer; separate
					// tracks are flushed by their own packetizers.
					if(streamTrack != null)
						totalLen += videoPacketizer.flushPackets(out, stream, streamTrack);
					else
					{
						if(videoPacketizer != null)
							totalLen += videoPacketizer.flushPackets(out, stream, videoTrack);
						if(audioPacketizer != null)
							totalLen += audioPacketizer.flushPackets(out, stream, audioTrack);
					}
					
					// Reports the last VOD timecode sent, when any audio or video packet was sent.
					if(!live && lastPacketTC >= 0)
						rtpStream.setVODLastTimeTC(lastPacketTC);

					if(super.isDebugLog)
					{
						long sendTS = System.currentTimeMillis();
						long diffTS = 0;
						if(super.lastSendTime == -1)
							diffTS = 0;
						else
							diffTS = sendTS-super.lastSendTime;
						super.lastSendTime = sendTS;
						
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(51+23,"")+super.stream.getParent().getClientId()+JSON.endsWith("",(1465/231))+totalLen+Base64.indexOf(-34-60,"")+tcFilter+Base64.indexOf((9+62),"")+diffTS+Base64.indexOf(37*55,"")+offsetTC);
					}

					// The tracker is queued with the pending response tracker under trackerKey; a
					// later pass reads it back through getLastTracker to estimate lag.
					if(interleaved && liveTracker != null)
					{
						liveTracker.totalLen = totalLen;
						super.lastSentLiveTracker = liveTracker;
						writeListener.getPendingTracker().putInfo(trackerKey, liveTracker);
					}

					return totalLen;
				}
			}
			
		} while(!completed);
		
		return totalLen;	    	
    }
    
    public int play(IMediaStream stream, OutputStream out, AMFObj outVersion, AMFObj aoStreamId, AMFObj aoStreamActive, long[] stats)
    {
    	return playAll(stream, out, outVersion, aoStreamId, aoStreamActive, stats);
    }

    /**
     * For live, the source stream is looked up by the session's name, and nothing is sent if it is
     * missing. VOD passes a null stream and reads from the RTP stream's media reader instead.
     */
    public int play(OutputStream out, AMFObj outVersion, AMFObj aoStreamId, AMFObj aoStreamActive, long[] stats)
    {
    	int totalLen = 0;
    	
		if(!super.stream.getParent().isOpen())
			return 0;
		
    	RTPStream rtpStream = super.stream.getParent().getRTPStream();
		
		IMediaStream stream = null;
		if(rtpStream.isLive())
			stream = super.stream.getParent().getStreams().getStream(super.stream.getParent().getName());
		
		if(stream != null || !rtpStream.isLive())
			totalLen += play(stream, out, outVersion, aoStreamId, aoStreamActive, stats);
		
		return totalLen;
	}

}
