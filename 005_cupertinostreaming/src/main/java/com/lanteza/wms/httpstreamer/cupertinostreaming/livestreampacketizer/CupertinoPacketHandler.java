/*
 * Splits a live stream's audio, video and data packets into chunks and writes them through an
 * ICupertinoChunkWriter. handlePacket can first reorder packets with a LiveReceiverPacketSorter.
 * The three-argument handlePacket then reads codec configuration (H.264 AVCC, AAC config, AC3
 * frames, MP3 headers), drops packets whose timecodes go backwards and works out 90 kHz timecodes
 * from audio sample counts. It groups audio into holders and passes every holder to handleHolder.
 * handleHolderInternal decides whether each holder is written now, held in pendingHolders, or ends
 * the chunk, and handleHolder replays the held queue after each break. All of this rests on
 * per-stream fields kept across calls, and setChunkWriter must be called before any chunk is
 * opened.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One handler keeps the packetizing state of a single stream; streamKey, the codec ids and the
 * chunk fields all belong to that stream.
 */
public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;

	/**
	 * The result of one chunk decision. addHolder means the holder must wait in the pending queue
	 * rather than be written now. flushQueue means the queue must be replayed, because the codecs
	 * were just resolved or a chunk break was just scheduled.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushQueue = false;
	} 

    /**
     * Set by resetStream. The next key frame (or, without a valid video codec, the next holder)
     * sees it, clears it and forces a chunk break.
     */
    private boolean forceChunkBreak = false;

    /**
     * While this is true, video packets up to the first key frame are dropped; a codec config
     * packet seen in that time is kept in pendingKeyPacket.
     */
    private boolean waitingForKeyFrame = true;
    /**
     * The last accepted timecodes; -1 means none yet. A packet older than the last accepted one of
     * its kind is rejected.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
	
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;

    /**
     * The running sample totals give the sample position where the current audio packet starts. A
     * -1 rate means there is no reference yet and the next frame sets one.
     */
    private AACFrame aacConfigFrame = null;
    private int aacSampleRate = -1;
    private long aacSampleTotal = -1;
    private int mp3SampleRate = -1;
    private long mp3SampleTotal = -1;
    private int ac3SampleRate = -1;
    private long ac3SampleTotal = -1;
    /**
     * Audio holders collect here until audioGroupCount of them are present; the group is then
     * passed on as one holder.
     */
    private CupertinoPacketHolder audioGroup = null;
    /**
     * Codec ids taken from the publisher; -1 means not yet known. They are polled only until
     * codecsResolved becomes true.
     */
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    /**
     * The first codec read from actual packet bytes. startChunk falls back to it when the
     * publisher never reported a codec.
     */
    private int firstVideoCodecId = -1;
    private int firstAudioCodecId = -1;
    /**
     * Once set to true it is never set back to false, so the wait for codecs happens once per
     * handler.
     */
    private boolean codecsResolved = false;
    /**
     * The timecode of the first audio or video holder that arrived while the codecs were
     * unresolved; the codec wait is measured from it.
     */
    private long waitStartTimecode = -1;
    // 1: generic, 2: MP3 only, 3: AAC only, 4: AC3 only
    private int chunkType = 1;

	/**
	 * Holders held back from the writer, in arrival order; handleHolder replays them when a
	 * decision sets flushQueue.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * waitForCodecTime and chunkDurationTarget are in stream timecode milliseconds.
	 * maxSaveHolderSize caps the pending queue. maxChunkKeyCount caps the key frames per chunk,
	 * and maxChunkAudioCount caps the holders per chunk when there is no valid video codec.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
    private int chunkDurationTolerance = 500;	
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * When true, video break decisions use the presentation time (decode timecode plus the
	 * composition offset) instead of the decode timecode.
	 */
	private boolean chunkBreakOnPTS = true;	
	/**
	 * Wall-clock milliseconds the sorter holds packets; zero or less sends every packet through at
	 * once.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	private boolean enableDataEvents = true;
	
	/**
	 * Chunk fields from here to chunkOpened are cleared whenever a pending chunk end or finish is
	 * processed, so they describe only the chunk being built.
	 */
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	private long lastAudioEndTimecode = -1;
	/**
	 * The presentation timecode of the key frame where the next chunk must start; -1 when no split
	 * is scheduled.
	 */
	private long nextKeyTimecode = -1;
	/**
	 * True between the moment a key frame schedules a split and the break itself. In the meantime
	 * video is held back while audio is still written.
	 */
	private boolean pendingVideoSplit = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * keyWindowEnd is the first multiple of chunkDurationTarget above the chunk's first key frame
	 * time. A key frame at or beyond it starts a new chunk.
	 */
	private long keyWindowStart = -1;
	private long keyWindowEnd = -1;
	private long keyFrameCount = 0;
	private long frameCount = 0;
	private long audioFramesSinceVideo = 0;
	private long audioDurationTotal = 0;
	private boolean chunkOpened = false;
	/**
	 * chunkEndPending means an opened chunk must be closed. chunkFinishPending means the chunk
	 * state must be cleared. Both take effect when the next holder is decided.
	 */
	private boolean chunkEndPending = false;
	private boolean chunkFinishPending = false;
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * A video codec config packet that arrived before the first key frame; it is written just
	 * ahead of that key frame.
	 */
	private AMFPacket pendingKeyPacket = null;
	private boolean enabled = true;
	
	private String streamKey = null;
	
	/**
	 * Counts of consecutive rejected backwards packets. More than 10 in either track triggers
	 * resetStream.
	 */
	private int audioRejectCount = 0;
	private int videoRejectCount = 0;
	/**
	 * True means the backwards-timecode warning may still be logged; it is logged once and then
	 * suppressed until a reset.
	 */
	private boolean audioBackwardsWarned = true;
	private boolean videoBackwardsWarned = true;
	
	/**
	 * Codec details from the latest parsed config (AAC, H.264) or from the first parsed frame
	 * (AC3, MP3). They are attached to every new holder.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	
    /**
     * Replaced on every reset, so packets buffered in the old sorter are dropped.
     */
    private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
    
    private boolean assumeStreamHasVideo = false;
	private boolean customChunkId = false;

	/**
	 * Clears timecode tracking for a new stream and logs its key. Unlike resetStream, it does not
	 * force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetTracking();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.endsWith(465 / 124, "")+getStreamKey(stream)+"");
	}
	
	/**
	 * Called by the caller or after too many rejected packets. It clears the timecode checks so
	 * the next packet is accepted whatever its time, waits for a new key frame and forces the next
	 * chunk decision to break.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioRejectCount = 0;
		videoRejectCount = 0;
		audioBackwardsWarned = true;
		videoBackwardsWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
	    forceChunkBreak = true;
	    packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetTracking()
	{
		audioRejectCount = 0;
		videoRejectCount = 0;
		audioBackwardsWarned = true;
		videoBackwardsWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
	    packetSorter = new LiveReceiverPacketSorter();

	}

	/**
	 * Joins the application name, the application instance name and the stream name with nothing
	 * between them; used only as a label in log messages.
	 */
	private final String getStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	/**
	 * Without sorting, the packet is handled at once. Otherwise the packet is added to the sorter
	 * with the current wall-clock time, and only the packets the sorter releases for a
	 * packetSortTime window are handled, so one call may handle none or several.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	    if (packetSortTime <= 0)
	    {
	        handlePacketSorted(stream, packet);
	    }
	    else
	    {
	        long curTime = System.currentTimeMillis();
	        packetSorter.addPacket(packet, curTime);
	        List<AMFPacket> packetList = packetSorter.getPackets(curTime, packetSortTime);
	        if (packetList.size() > 0)
	        {
	            for(AMFPacket packetItem : packetList)
	            {
	                handlePacketSorted(stream, packetItem);
	            }
	        }
	    }
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
	    // Kept in a field so that handleHolderInternal, which has no packet, can still name the
	    // stream in its warnings.
	    streamKey = getStreamKey(stream);
	    if (true)
	        handlePacket(stream, packet, false);
	}
	
	/**
	 * Inspects one packet, updates codec and timing state and turns accepted packets into holders
	 * for handleHolder. Audio is handed on in groups.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isSubPacket)
	{
	    try 
	    {
    		long timecode = packet.getAbsTimecode();
    		int type = packet.getType();
    		int packetSize = packet.getSize();
    		
    		// Empty packets are ignored before any codec or timecode state is touched.
    		if (packetSize <= 0)
    			return;
    		
    		boolean isKeyFrame = false;
    		boolean isCodecConfig = false;     		
    		boolean handled = true;
    		
    		// The publisher may report its codecs only after some packets, so they are polled on
    		// each packet until one is found or the codecs resolve.
    		if (codecsResolved == false)
    		{
        		if (videoCodecId == -1)
        		{
        			
        			int _videoCodecId = stream.getPublishVideoCodecId();
        			if (_videoCodecId != -1)
        			{
	        			videoCodecId = _videoCodecId;
	        			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 33 * 25)+ getStreamKey(stream) +JSON.copyValueOf("", 551 / 133)+FLVUtils.videoCodecToString(videoCodecId)+Base64.endsWith(661 / 164, "")+isValidVideoCodec(videoCodecId));
        			}
        		}
        		if (audioCodecId == -1)
        		{
        			int _audioCodecId = stream.getPublishAudioCodecId();
            		if (_audioCodecId != -1)
            		{
	        			audioCodecId = _audioCodecId;
	        			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(-21 - 40, "")+ getStreamKey(stream) +JSON.copyValueOf("", 76 - 33)+FLVUtils.audioCodecToString(audioCodecId)+JSON.copyValueOf("", 38 - 5)+isValidAudioCodec(audioCodecId));
            		}
        		}
    		}
    		
    		
    		// Both stay -1 for data packets. Otherwise they are read from the first payload byte
    		// of the packet.
    		int videoCodec = -1;
    		int audioCodec = -1;
    		
    		// packet types: 8 audio, 9 video, 18 data
    		if (type == 9)
    		{
    			isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
    			isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
    			videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
    			// A packet whose codec cannot be read leaves the first-seen id unset, so a later
    			// packet can still fill it.
    			if (firstVideoCodecId == -1)
    			{
    				if (videoCodec != -1)
    					firstVideoCodecId = videoCodec;
    			}
    			if (isCodecConfig)
    			{
    				switch(videoCodec)
					{
					case 7: // H.264
						// The AVCC record starts 5 bytes into the video payload, after the video
						// tag header. The bytes from offset 5 on are copied as the codec config; a
						// 40-byte packet gives 35 bytes.
						H264CodecConfigInfo codecInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
						
						if (codecInfo != null)
						{
						    byte[] codecConfig = new byte[packet.getSize()-5];
						    System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

						    videoConfigInfo = new MediaCodecInfoVideo();
						    videoConfigInfo.setCodecId(7);
						    videoConfigInfo.setVideoLevel(codecInfo.levelIDC);
						    videoConfigInfo.setVideoProfile(codecInfo.profileIDC);
						    videoConfigInfo.setVideoWidth(codecInfo.width);
						    videoConfigInfo.setVideoHeight(codecInfo.height);
                            videoConfigInfo.setDisplayWidth(codecInfo.displayWidth);
                            videoConfigInfo.setDisplayHeight(codecInfo.displayHeight);
						    videoConfigInfo.setFrameRate(codecInfo.frameRate);
						    videoConfigInfo.setCodecConfig(codecConfig);

						    
							// The config is logged once per handler. The two branches log
							// different messages depending on whether the profile is at most 77
							// and the level at most 31.
							if (logVideoConfig)
							{
								String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);
								if (videoConfigInfo.getVideoProfile()<=77 && videoConfigInfo.getVideoLevel()<=31)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 55 * 47)+ getStreamKey(stream) +Base64.endsWith(29 * 33, "")+codecStr+JSON.copyValueOf("", 5 + 63)+codecInfo.toString());
								else	
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(119 + 112, "")+ getStreamKey(stream) +Base64.endsWith(637 / 179, "")+codecStr+Base64.endsWith(45 * 7, "")+codecInfo.toString());
										
								logVideoConfig = false;
							}
						}
						break;
					default:
					    break;
					}
    			}
    			// Until a key frame arrives, video is not handled. Only the latest config packet
    			// is kept, so an earlier one is replaced.
    			if (waitingForKeyFrame)
    			{
    				if (isKeyFrame)
    					waitingForKeyFrame = false;
    				else
    				{
    					handled = false;
    					if (isCodecConfig)
    						pendingKeyPacket = packet;
    				}
    			}
    		}
    		else if (type == 8)
    		{
    			isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
    			audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());	
    			if (firstAudioCodecId == -1)
    			{
    				if (audioCodec != -1)
    					firstAudioCodecId = audioCodec;
    			}
    			
    			// audio codecs: 10 AAC, 2 MP3, 1 AC3
    			if (isCodecConfig && audioCodec == 10)
        		{
    			    // The AAC config starts 2 bytes into the audio payload, and at least 4 bytes
    			    // are needed before decoding. A new config packet replaces the frame used for
    			    // sample counting below.
    			    aacConfigFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
        			if (aacConfigFrame != null)
        			{
        			    byte[] codecConfig = new byte[packet.getSize()-2];
                        System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

                        audioConfigInfo = new MediaCodecInfoAudio();
                        audioConfigInfo.setCodecId(10);
                        audioConfigInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
                        audioConfigInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
                        audioConfigInfo.setAudioChannels(aacConfigFrame.getChannels());
                        audioConfigInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
                        audioConfigInfo.setCodecConfig(codecConfig);

                        if (logAudioConfig)
                        {
                            String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);

                            if (aacConfigFrame.getChannels() <= 2 && aacConfigFrame.getSampleRate() <= 48000)
                            {
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(979 / 140, "")+ getStreamKey(stream) +JSON.copyValueOf("", 1409 / 206)+codecStr+Base64.endsWith(13 * 59, "")+aacConfigFrame.toString());
                            }
                            else
                            {
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", -22 - 1)+ getStreamKey(stream) +Base64.endsWith(-45 - 4, "")+codecStr+JSON.copyValueOf("", 24 - -28)+aacConfigFrame.toString());
                            }
                            logAudioConfig = false;
                        }
        			}
        		}
    			if (audioCodec == 1)
    			{		
    			    // AC3 has no separate config packet, so the first packet that decodes into
    			    // frames sets the audio info and later packets leave it as it is.
    			    if (audioConfigInfo == null)
    			    {
        			    List<AC3Frame> frames = AC3Utils.amfPacketToAC3Frames(packet);
        			    if (frames != null && frames.size() > 0)
        			    {
        			        audioConfigInfo = new MediaCodecInfoAudio();
                            AC3Frame frame = (AC3Frame)frames.get(0);
                            audioConfigInfo.setCodecId(1);
                            audioConfigInfo.setAudioObjectType(0);
                            audioConfigInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
                            audioConfigInfo.setAudioChannels(frame.getChannels());
                            audioConfigInfo.setAudioSampleFrequency(frame.getSampleRate());
                            audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(frames));
						
                            if (logAudioConfig)
                            {
                                String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 243 / 79)+ getStreamKey(stream) +Base64.endsWith(21 * 39, "")+codecStr+Base64.endsWith(102 - 9, "")+frame.toString());
                                logAudioConfig = false;
                            }
        			    }
    			    }
    			}
    			else if (audioCodec == 2 && audioConfigInfo == null && packet.getSize() >= 5)
    			{
					byte[] buf = new byte[4];
					MP3HeaderData headerData = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, buf, 0, 4);
					int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, buf, headerData);
					// A result of 0 means no sync header was found, and the audio info stays null
					// so a later packet can try again.
					if (mp3Header != 0)
					{
						int id3v2size = 0;
						MP3BufferedDecoder.decodeHeader(mp3Header, id3v2size, headerData);
						
						// channel mode 3 is single channel, all others are two channels
						int channels = 2;
						switch (headerData.h_mode)
						{
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
							default:
								break;
						}
												
					    audioConfigInfo = new MediaCodecInfoAudio();
					    audioConfigInfo.setCodecId(2);
					    audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					    audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					    audioConfigInfo.setAudioChannels(channels);
					    audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
					    
						if (logAudioConfig)
						{
							String codecStr = audioConfigInfo.toCodecsStr();

							// Object type 34 is logged as info and any other type as a warning.
							if (audioConfigInfo.getAudioObjectType()==34)
						    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 43 - 7)+ getStreamKey(stream) +JSON.copyValueOf("", 45 * 45)+codecStr+Base64.endsWith(53 * 23, ""));
							else	
						       	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", -49 - -51)+ getStreamKey(stream) +JSON.copyValueOf("", -62 - -12)+codecStr+Base64.endsWith(27 - 62, ""));
						        	
							logAudioConfig = false;
						}				
					}
    			}
    		}
    		else if (type == 18)
    		{
    		}
    		else
    		{
    			// Packet types other than audio, video and data are dropped without touching any
    			// timecode.
    			handled = false;
    		}

    		if (handled)
    		{
        		if (type == 9)
        		{
	    			// A video packet older than the last accepted one is dropped and counted.
	    			// Equal timecodes are accepted.
	    			if (this.lastVideoTimecode >= 0 && timecode < this.lastVideoTimecode)
	    			{
	    			    if (videoBackwardsWarned)
	    			    {
	    	    			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.copyValueOf("", 16 + 97)+ getStreamKey(stream) +Base64.endsWith(109 / 33, "")+timecode+""+this.lastVideoTimecode);
	                        videoBackwardsWarned = false;
	    			    }
                        videoRejectCount++;
	    			}
	    			else
                    {	
	                    this.lastVideoTimecode = timecode;
	                    videoRejectCount = 0;
		    			if (handled)
		    			{
		    				if (pendingKeyPacket != null)
		    				{
		    					// The held config is written first, with its codec-config flag set
		    					// and the key frame's timecode, so it sits right before the key
		    					// frame.
		    					CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingKeyPacket, 9, videoCodec, true, timecode, timecode*90L);
		    					pendingKeyPacket = null;
		    					handleHolder(stream, holder);
		    				}
		    				// The 90 kHz timecode is milliseconds times 90; 1000 ms gives 90000.
		    				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, timecode*90L);
		    				holder.setKey(isKeyFrame);
		    				holder.setCodecInfo(this.videoConfigInfo);
		    				handleHolder(stream, holder);
		    			}
                    }
        		}
        		else if (type == 8)
        		{
	    			if (this.lastAudioTimecode >= 0 && timecode < this.lastAudioTimecode)
	    			{
	    			    if (audioBackwardsWarned)
	    			    {
	    			        WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.endsWith(41 * 49, "")+ getStreamKey(stream) +Base64.endsWith(9 * 27, "")+timecode+""+this.lastAudioTimecode);
	    			        audioBackwardsWarned = false;
	    			    }
                        audioRejectCount++;
	    			}
	    			else
                    {	
	                    this.lastAudioTimecode = timecode;
	                    audioRejectCount = 0;
	                    
	                    // The plain millisecond-based default, replaced below when the sample
	                    // count confirms the packet's position.
	                    long timecode90 = timecode*90L;

	                    // When the sample rate is unchanged, the position is predicted as the
	                    // previous total plus one frame. If that prediction is within 1 ms of the
	                    // packet timecode, the exact sample position gives the 90 kHz time. At
	                    // 44100 Hz with 1024 samples, 44100 becomes 45124, which predicts 1023 ms;
	                    // if the packet says 1023, timecode90 is 92090 rather than 92070.
	                    if (packetSize >= 9 && audioCodec == 1)
	                    {
	                        AC3Frame frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
	                        if (frame != null)
	                        {
	                            int newRate = frame.getSampleRate();
                                int newFrameSize = frame.getSamplesPerFrame();

                                if (ac3SampleRate != -1 && ac3SampleRate == newRate)
	                            {
	                                long nextTotal = ac3SampleTotal + newFrameSize;
	                                long nextTC = Math.round((nextTotal*1000.0)/(double)ac3SampleRate);
                                    int diff = (int)Math.abs(nextTC - timecode);
                                    
                                    if (debugAC3Timecodes)
                                        System.out.println(JSON.copyValueOf("", 53 * 17)+diff + JSON.copyValueOf("", 318 / 46)+nextTC+""+timecode+""+ac3SampleRate);
                                    
                                    if (diff <= 1)
                                    {
                                        timecode90 = Math.round( ((double)(nextTotal*90000))/(double)ac3SampleRate ); 
                                        ac3SampleTotal = nextTotal;
                                    }
                                    else
                                    {
                                        // The packet is more than 1 ms away from the prediction,
                                        // so the count restarts from the packet timecode and this
                                        // packet keeps its millisecond-based timecode90.
                                        ac3SampleTotal = Math.round( (timecode*ac3SampleRate)/1000.0 );
                                        if (debugAC3Timecodes)
                                            System.out.println(Base64.endsWith(-20 - 50, "")+ac3SampleTotal);
                                    }
                                }
                                else
                                {
                                    // On the first frame or a rate change, the reference is set
                                    // from the packet timecode. At 48000 Hz and 2000 ms that gives
                                    // 96000 samples.
                                    ac3SampleRate = newRate;
                                    ac3SampleTotal = Math.round( (timecode*ac3SampleRate)/1000.0 );
                                }
	                        }
	                    }
	                    else if (packetSize >= 5 && audioCodec == 2) 
	                    { 
	                        // The header buffers are created once and reused for every later MP3
	                        // packet.
	                        if (mp3HeaderBytes == null)
	                        {
	                            mp3HeaderBytes = new byte[4];
	                            mp3HeaderData = new MP3HeaderData();
	                        }
	                        
	                        System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
	                        int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
	                        if (mp3Header != 0)
	                        {
	                            int id3v2size = 0;
	                            MP3BufferedDecoder.decodeHeader(mp3Header, id3v2size, mp3HeaderData);

	                            int newFrameSize = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
	                            int newRate = MP3BufferedDecoder.frequency(mp3HeaderData);
	                            
	                            if (this.mp3SampleRate != -1 && this.mp3SampleRate == newRate)
	                            {
	                                long nextTotal = mp3SampleTotal + newFrameSize;
	                                long nextTC = Math.round((nextTotal*1000.0)/(double)mp3SampleRate);
                                    int diff = (int)Math.abs(nextTC - timecode);
                                     
                                    if (debugMP3Timecodes)
                                        System.out.println(JSON.copyValueOf("", 42 + 69)+diff + Base64.endsWith(21 * 37, "")+nextTC+""+timecode+""+mp3SampleRate);
                                    
                                    if (diff <= 1)
                                    {
                                        timecode90 = Math.round( ((double)(nextTotal*90000))/(double)mp3SampleRate ); 
                                        mp3SampleTotal = nextTotal;
                                    }
                                    else
                                    {
                                        mp3SampleTotal = Math.round( (timecode*mp3SampleRate)/1000.0 );
                                        if (debugMP3Timecodes)
                                            System.out.println(Base64.endsWith(15 * 35, "")+mp3SampleTotal);
                                    }
	                            }
	                            else
	                            {
	                                mp3SampleRate = newRate;
	                                mp3SampleTotal = Math.round( (timecode*mp3SampleRate)/1000.0 );
	                            }
	                        }
	                    }
	                    else if (!isCodecConfig && audioCodec == 10 && aacConfigFrame != null)
                    	{
            			    // AAC frame length comes from the config frame's sample count, and
            			    // config packets themselves are not counted. A new config with a
            			    // different rate resets the reference.
            			    if (aacSampleRate != -1 && aacSampleRate == aacConfigFrame.getSampleRate())
            			    {
                                long nextTotal = aacSampleTotal + aacConfigFrame.getSampleCount();
                                long nextTC = Math.round((nextTotal*1000.0)/(double)aacSampleRate);
                                int diff = (int)Math.abs(nextTC - timecode);

                                if (debugAACTimecodes)
                                    System.out.println(Base64.endsWith(740 / 111, "")+diff + JSON.copyValueOf("", 61 + 63)+nextTC+""+timecode+""+aacSampleRate);

                                if (diff<=1)
                                {
                                    timecode90 = Math.round( ((double)(nextTotal*90000))/(double)aacSampleRate );
                                    aacSampleTotal = nextTotal;
                                }
                                else
                                {
                                    aacSampleTotal = Math.round( (timecode*aacSampleRate)/1000.0 );
                                    if (debugAACTimecodes)
                                        System.out.println(JSON.copyValueOf("", -53 - -35)+aacSampleTotal);            
                                }
            			    }
            			    else
            			    {
            			        aacSampleRate = aacConfigFrame.getSampleRate();
            			        aacSampleTotal = Math.round( (timecode*aacSampleRate)/1000.0 );
            			    }
                    	}
	                    if (handled)
		    			{
    	                    CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, timecode90);
    	                    holder.setCodecInfo(this.audioConfigInfo);
    	      					
    	                    // consolidate audio packets into groups
    	                    if (audioGroup == null)
    	                    {
    	                        audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
    	                        audioGroup.setCodecInfo(this.audioConfigInfo);
    	                    }
    	                    audioGroup.addHolder(holder);
    		    			// With the default of 3, every third audio holder sends the group on
    		    			// and the next packet starts a new group. A partial group waits for
    		    			// more audio.
    		    			if (audioGroup.getPacketCount() >= audioGroupCount)
    		    			{   
    		    			    handleHolder(stream, audioGroup);
    		    			    audioGroup = null;
    		    			}
		    			}
                    }
        		}
        		else if (type == 18)
        		{
        		    // Data events older than the last accepted one are dropped silently; they do
        		    // not count toward the reject limit.
        		    if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
                    {
                        // ignore out of order data event
                    }
                    else
                    {
                        lastDataTimecode = timecode;
    		    		if (handled)
    		    		{
            				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode*90L);
            				holder.setKey(isKeyFrame);
            				handleHolder(stream, holder);
    		    		}
                    }
        		}
    		}
	    }
	    catch(Exception e)
	    {
	        // Errors are logged and not rethrown, so the reject-count check below still runs for
	        // this packet.
	        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 29 * 15), e);	            
	    }
		// if packets are out of order this will allow us to at least get lined up again
		if (this.audioRejectCount > 10 || this.videoRejectCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.copyValueOf("", -62 - -43)+ getStreamKey(stream) +Base64.endsWith(7 * 49, "")+this.audioRejectCount+""+this.videoRejectCount+JSON.copyValueOf("", 450 / 70));				
			// Clearing the counts and calling resetStream forgets the last timecodes, so the next
			// packet in either track starts a fresh sequence.
			this.audioRejectCount = 0;
			this.videoRejectCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Runs one chunk decision with the queue size as the pending count, queues the holder if told
	 * to, and on a flush replays the whole queue. The holder that caused the flush is queued
	 * first, so it is replayed too.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
	    try
	    {
    		HandlerHolderResult result = handleHolderInternal(stream, holder, false, pendingHolders.size());
    		if (result.addHolder)
    			pendingHolders.add(holder);

    		if (result.flushQueue)
    		{
    			List<CupertinoPacketHolder> innerList = new ArrayList<CupertinoPacketHolder>();
    			innerList.addAll(pendingHolders);
    			pendingHolders.clear();
    			
    			List<CupertinoPacketHolder> savedList = new ArrayList<CupertinoPacketHolder>();
    			
    			int protection = 0;
    			// Limits the re-flushes during one replay to ten times the starting queue size, so
    			// holders that keep forcing breaks cannot loop forever.
    			int maxProtection = innerList.size()*10; 
    			while(innerList.size() > 0)
    			{
    				CupertinoPacketHolder innerHolder = innerList.remove(0);
    				// Replays pass a pending count of 0, so the queue-size limits cannot trigger
    				// while the old queue is being worked off.
    				result = handleHolderInternal(stream, innerHolder, true, 0);
    				if (result.addHolder)
    					savedList.add(innerHolder);
    				
    				if (result.flushQueue)
    				{
    					// Holders held back during the replay are put in front of the rest, in
    					// their original order, and decided again against the reset chunk state.
    					// This is how a split key frame becomes the first holder of the next
    					// chunk.
    					innerList.addAll(0, savedList);
    					savedList.clear();
    					
    					if (innerList.size() <= 0)
    						break;
    					
    					protection++;
    					if (protection > maxProtection)
    					{
        					// On this path the state is logged and the loop stops; the holders
        					// still in innerList and savedList are not put back into
        					// pendingHolders.
        					savedList.clear();
        					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(552 / 98, "")+ getStreamKey(stream) +JSON.copyValueOf("", 100 - 10)+innerHolder.getType()+JSON.copyValueOf("", -21 - 37)+innerHolder.getCodec()+Base64.endsWith(116 - 81, "")+innerHolder.getTimecode());
	    					
	    					String eventData = "";
	    					eventData += JSON.copyValueOf("", 543 / 93)+lastAudioEndTimecode;
	    					eventData += Base64.endsWith(-41 - 46, "")+nextKeyTimecode;
	    					eventData += JSON.copyValueOf("", 36 - 56)+chunkStartTimecode;
	    					eventData += JSON.copyValueOf("", 17 * 53)+chunkStartPts;
	    					eventData += Base64.endsWith(55 + 108, "")+chunkStartTimecode90;
	    					eventData += JSON.copyValueOf("", 18 - -53)+keyWindowStart;
	    					eventData += Base64.endsWith(709 / 200, "")+keyWindowEnd;
	    					eventData += Base64.endsWith(92 + 96, "")+pendingVideoSplit;
	    					eventData += Base64.endsWith(1139 / 204, "")+lastAudioCodecInfo;
	    					eventData += JSON.copyValueOf("", 61 - 26)+audioCodecInfoSent;
	    					eventData += JSON.copyValueOf("", -4 - -20)+lastVideoCodecInfo;
	    					eventData += Base64.endsWith(-9 - -46, "")+videoCodecInfoSent;
	    					eventData += Base64.endsWith(-58 - -27, "")+keyFrameCount;
	    					eventData += JSON.copyValueOf("", 831 / 177)+frameCount;
	    					eventData += JSON.copyValueOf("", -11 - 4)+audioFramesSinceVideo;
	    					eventData += JSON.copyValueOf("", 414 / 126)+audioDurationTotal;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 51 * 55)+ getStreamKey(stream) +Base64.endsWith(59 + 46, "")+eventData);

	    					break;
    					}
    				}
    			}
    			// Holders still held at the end become the new queue, ahead of anything added
    			// later.
    			pendingHolders.addAll(savedList);
    		}
	    }
	    catch(Exception e)
	    {
	        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(44 - -45, "")+ getStreamKey(stream) +Base64.endsWith(61 + 26, ""), e);	            
	    }
	}
	

	public boolean isValidVideoCodec(int codecId)
	{
	    // Only codec 7 (H.264) is treated as packetizable video.
	    return codecId == 7;
	}

	public boolean isValidAudioCodec(int codecId)
	{
        // AAC (10), MP3 (2) and AC3 (1) are the packetizable audio codecs.
        return codecId == 10 || codecId == 2 || codecId == 1 ;
	}
	

	/**
	 * Decides one holder in two phases. Until the codecs are resolved, holders are only queued.
	 * After that, the holder is dropped, queued, written or made to end the chunk, depending on
	 * which codecs are valid and on the chunk limits.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean isRetry, int pendingFrames)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long timecode = holder.getTimecode();
        long timecode90 = holder.getTimecode90();
		long ptsTimecode = holder.getTimecode();
		int holderType = holder.getType();
        // The FLV composition offset is added when chunkBreakOnPTS is set; a decode time of 1000
        // with an offset of 66 gives 1066. Only ptsTimecode uses it, so chunk start times written
        // to the writer stay decode-based.
        long videoOffset = 0;
        if (holderType == 9 && holder.getPacket() != null)
            videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
        if (chunkBreakOnPTS)
            ptsTimecode += videoOffset;
		// getDuration of a group holder is taken to span its members, which drives the audio
		// duration totals below.
		long holderEndTimecode = timecode+holder.getDuration();
		int holderCodec = holder.getCodec();
		
		// hold packets back until the codecs are known or the wait limits are reached
		if (codecsResolved == false)
		{
			if (holderType == 9 || holderType == 8)
			{
				if (waitStartTimecode == -1)
					waitStartTimecode = timecode;
				// Holders wait while either codec id is unknown, or while H.264 lacks its AVCC
				// info, or AAC its config. With a first holder at 5000 ms and the default 9000,
				// holders up to 14000 ms wait and one at 14001 ends the wait, as does a queue
				// above maxSaveHolderSize.
				if (videoCodecId == -1 || audioCodecId == -1 || (videoCodecId == 7 && videoConfigInfo == null) || (audioCodecId == 10 && audioConfigInfo == null))
				{
					if (pendingFrames <= this.maxSaveHolderSize && timecode-waitStartTimecode <= this.waitForCodecTime)
		            {
		            	result.addHolder = true;
		            }
		            else
		            {
		            	codecsResolved = true;
		            	result.addHolder = true;
		            	result.flushQueue = true;
		            	
		            	// Without a reported video codec, this option assumes H.264, so the stream
		            	// is chunked as audio plus video rather than audio only.
		            	if (assumeStreamHasVideo && videoCodecId == -1)
		            	{
		               		videoCodecId = 7;
		    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith(-39 - 12, ""), JSON.copyValueOf("", 11 - -6), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
		            	}
		            }
				}
				else
				{
					codecsResolved = true;
					result.addHolder = true;
					result.flushQueue = true;
				}
			}
			else
			{
				// Data holders never end the wait; they are queued until an audio or video holder
				// resolves the codecs.
				result.addHolder = true;
			}
		
			if (codecsResolved)
			{
            	if (videoCodecId != -1 && videoCodecId != 7)
            		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith(94 + 49, ""), JSON.copyValueOf("", 13 - -22), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
            	if (videoCodecId == 7 && (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
            		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.copyValueOf("", 7 - 16), Base64.endsWith(314 / 85, ""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)+Base64.endsWith(-43 - -45, "")+FLVUtils.audioCodecToString(audioCodecId)));
            	if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
            		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith(19 - 13, ""), JSON.copyValueOf("", 16 + 12), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));
            	
	        	// With no video, or a writer that does not packetize video, chunks are typed by
	        	// the audio codec alone. When a video codec is known, chunkWriter must already be
	        	// set here.
	        	if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
	        	{
	        		chunkType = 2;
	    			return result;
	        	}
	        	if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
	        	{
	        		chunkType = 3;
	    			return result;
	        	}
	        	if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
	        	{
	        		chunkType = 4;
	    			return result;
	        	}
			}
			return result;
		}
        
        if (holderType == 8)
        {
            // After resolution, audio or video in an unsupported codec is neither queued nor
            // written; data holders pass this check.
            if (isValidAudioCodec(holderCodec) == false)
                return result;
        }
        else if (holderType == 9)
        {
            if (isValidVideoCodec(holderCodec) == false)
                return result;
        }

		long curTimecode = timecode;
		long curPtsTimecode = ptsTimecode;
		long curTimecode90 = timecode90;
		
		// Handles a break scheduled by an earlier holder: the open chunk is closed and the
		// per-chunk state is cleared before this holder is placed.
		if (chunkEndPending || chunkFinishPending)
		{
		    // With custom chunk ids, the old chunk ends and the new one starts at the split key
		    // frame's time instead of this holder's time.
		    if (customChunkId && nextKeyTimecode >= 0)
	        {
	            curTimecode = nextKeyTimecode;
	            curPtsTimecode = nextKeyTimecode;
	            curTimecode90 = nextKeyTimecode*90L;
	        }

		    if (chunkEndPending)
		        endChunk(curTimecode);
		    
		    lastAudioEndTimecode = -1;
			nextKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartTimecode90 = -1;
			keyWindowStart = -1;
			keyWindowEnd = -1;
			pendingVideoSplit = false;
			lastAudioCodecInfo = null;
			audioCodecInfoSent = false;
			lastVideoCodecInfo = null;
			videoCodecInfoSent = false;
			keyFrameCount = 0;
			frameCount = 0;
			audioFramesSinceVideo = 0;
			audioDurationTotal = 0;
			chunkFinishPending = false;
			chunkEndPending = false;
		}

		// After a reset, the first holder decided sets the new chunk's start times, including a
		// holder that is then only queued.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = curTimecode;
			chunkStartPts = curPtsTimecode;
			chunkStartTimecode90 = curTimecode90;
		}
		
		boolean breakChunk = false;
        
	    if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
	    {
			boolean splitEncountered = false;
	        // Audio plus video mode. A video holder resets the count of audio holders seen since
	        // the last video.
	        if (holderType == 9)
	        {
	        	audioFramesSinceVideo = 0;
	        	// While a split is pending, all video is held for the next chunk, and a second key
	        	// frame means the split must happen now.
	        	if (pendingVideoSplit)
				{
					result.addHolder = true;
					splitEncountered = holder.isKey();
				}
	        	else if (holder.isKey())
				{
	        		boolean forceBreak = false;
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfo != null)
					{
						// A key frame whose codec info differs from the info recorded for this
						// chunk forces a split, and the first info seen is kept for comparison.
						if (lastVideoCodecInfo != null && !lastVideoCodecInfo.equals(codecInfo))
							forceBreak = true;
						if (lastVideoCodecInfo == null)
							lastVideoCodecInfo = codecInfo;
					}
					if (forceChunkBreak)
					{
						forceBreak = true;
						forceChunkBreak = false;
					}
					keyFrameCount++;
					if (keyWindowStart < 0)
					{
						keyWindowStart = ptsTimecode;
						// The window ends at the next multiple of the target above the first key
						// frame. With a target of 10000 and a first key at 23500, it ends at
						// 30000, so a key frame at 30000 or later, or one earlier than the chunk
						// start, schedules a split.
						keyWindowEnd = (ptsTimecode/this.chunkDurationTarget + 1)*this.chunkDurationTarget;
					}
					if (forceBreak || keyFrameCount > this.maxChunkKeyCount || (ptsTimecode < chunkStartPts || ptsTimecode >= keyWindowEnd))
					{
						// The key frame that schedules the split is queued, not written, while
						// audio keeps going into this chunk until it reaches that time.
						nextKeyTimecode = ptsTimecode;
						pendingVideoSplit = true;
	        			result.addHolder = true;
					}
				}
	        }
	        else if (holderType == 8)
	        {	
				audioFramesSinceVideo++;
				long duration = 0L;
				// The first audio holder in a chunk adds no duration, and a negative gap counts as
				// 47 ms.
				if (lastAudioEndTimecode >= 0)
					duration = holderEndTimecode-lastAudioEndTimecode;
				if (duration < 0L)
					duration = 47L;
				audioDurationTotal += duration;
				if (lastAudioCodecInfo == null)
					lastAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				lastAudioEndTimecode = holderEndTimecode;
	        	frameCount++;
	        }
			// A break happens after 100 or more audio holders with no video and at least
			// chunkDurationTarget ms of audio, or while a split is pending once the queue is too
			// long, another key frame arrives, or the audio has reached the key time. An audio
			// holder that causes the break is queued so it starts the next chunk.
			if ((audioFramesSinceVideo >= 100 && audioDurationTotal >= chunkDurationTarget) || (
				(pendingVideoSplit && (
				pendingFrames > this.maxSaveHolderSize 
				|| splitEncountered
				|| lastAudioEndTimecode >= nextKeyTimecode
				))))
	        {
	            breakChunk = true;
				if (holderType == 8)
	            	result.addHolder = true;
	        }
	    }
	    else if (isValidVideoCodec(videoCodecId))
	    {
			if (holder.isKey())
			{
        		boolean forceBreak = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfo != null)
				{
					if (lastVideoCodecInfo != null && !lastVideoCodecInfo.equals(codecInfo))
						forceBreak = true;
					if (lastVideoCodecInfo == null)
						lastVideoCodecInfo = codecInfo;
				}
				if (forceChunkBreak)
				{
					forceBreak = true;
					forceChunkBreak = false;
				}
				keyFrameCount++;
				if (keyWindowStart < 0)
				{
					keyWindowStart = ptsTimecode;
					keyWindowEnd = (ptsTimecode/this.chunkDurationTarget + 1)*this.chunkDurationTarget;
				}
				if (forceBreak || keyFrameCount > this.maxChunkKeyCount || (ptsTimecode < chunkStartPts || ptsTimecode >= keyWindowEnd))
				{
					nextKeyTimecode = ptsTimecode;
					pendingVideoSplit = true;
        			breakChunk = true;
        			result.addHolder = true;
				}
			}
	    }
	    else 
	    {
			// Mode without a valid video codec. Here the holder that causes a break is still
			// written to the current chunk, and the chunk is closed when the next holder is
			// decided.
			boolean forceBreak = false;
			if (forceChunkBreak)
			{
				forceBreak = true;
				forceChunkBreak = false;
			}

			frameCount++;

			if (keyWindowStart < 0)
			{
				keyWindowStart = ptsTimecode;
				keyWindowEnd = (ptsTimecode/this.chunkDurationTarget + 1)*this.chunkDurationTarget;
			}
			// A holder ending before the chunk start means time went backwards. Passing
			// maxChunkAudioCount holders or the time window also ends the chunk.
			if (forceBreak || pendingFrames > this.maxSaveHolderSize || (frameCount > this.maxChunkAudioCount || holderEndTimecode < chunkStartTimecode) || ptsTimecode >= keyWindowEnd)
    			breakChunk = true;
	    }

		if (result.addHolder == false)
        {
			// Chunks are opened only when the first holder is actually written, so a chunk that
			// only ever queued holders is never started.
			if (chunkOpened == false)
			{
				startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
				chunkOpened = true;
			}
			
			if (holder.getType() == 8 && lastAudioCodecInfo == null)
				lastAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			// make sure codec info packets are sent
			if (lastAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(lastAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			if (lastVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(lastVideoCodecInfo);
				videoCodecInfoSent = true;					
			}
			

			// The holder is written only if the writer packetizes its type; other types are
			// skipped but still count as placed.
			boolean addHolder = true;
			switch(holder.getType())
			{
			case 8:
				if (!chunkWriter.isPacketizeAudio())
					addHolder = false;
				break;
			case 9:
				if (!chunkWriter.isPacketizeVideo())
					addHolder = false;
				break;
			case 18:
				if (!chunkWriter.isPacketizeData())
					addHolder = false;
				break;
			default:
				break;
			}
			
			if (addHolder)
				addToChunk(holder);
        }
        
		if (breakChunk)
        {
            // The end is only marked here; endChunk runs when the next holder, usually the first
            // replayed one, is decided. Without an opened chunk, only the state is cleared.
            if (chunkOpened)
            {
                chunkEndPending = true;
                chunkOpened = false;
            }
			chunkFinishPending = true;
	    	result.flushQueue = true;
        }
		
        return result;
	}
	
	/**
	 * Opens a chunk in the writer, falling back to the codecs read from packets when the publisher
	 * reported none.
	 */
	private final void startChunk(IMediaStream stream, long chunkStartTimecode, long chunkStartTimecode90)
	{
		int audioCodecId = this.audioCodecId;
		if (audioCodecId == -1)
			audioCodecId = firstAudioCodecId;
		int videoCodecId = this.videoCodecId;
		if (videoCodecId == -1)
			videoCodecId = firstVideoCodecId;

		// An audio-only chunk type switches back to generic once a valid video codec is known, and
		// it stays generic for all later chunks.
		if (chunkType != 1)
		{
			if (isValidVideoCodec(videoCodecId))
			{
				this.videoCodecId = videoCodecId;
				chunkType = 1;
				WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.endsWith(55 * 53, "")+ getStreamKey(stream) +Base64.endsWith(5 * 59, ""));
			}
		}

		chunkWriter.startChunk(chunkType, videoCodecId, this.videoConfigInfo, audioCodecId, this.audioConfigInfo, chunkStartTimecode, chunkStartTimecode90);
	}

	/**
	 * The end timecode is either the next holder's time or, with custom chunk ids, the split key
	 * frame's time.
	 */
	private final void endChunk(long timecode)
	{		
		chunkWriter.endChunk(timecode);
	}

	private final void addToChunk(CupertinoPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);

	}

	/*
	 * property getter/setters
	 */


	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Audio holders per group; at 1 or less each audio packet is passed on by itself.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Measured in stream timecode milliseconds from the first audio or video holder, not in
	 * wall-clock time.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}
	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Sets both the key frame window size and the audio-only duration limit.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}	
	
	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}	
	
	/**
	 * Must be set before any holder is written, because chunk starts, writes and ends call it
	 * without a null check.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}
	
	/**
	 * When true, the AAC timing check prints its predicted and actual timecodes to standard
	 * output.
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}
	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}
	
	/**
	 * Limits the queue both during the codec wait and while a video split is pending.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}
	
	/**
	 * When true, the MP3 timing check prints its predicted and actual timecodes to standard
	 * output.
	 */
	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}
	
	/**
	 * A key frame beyond this count in one chunk schedules a split even inside the time window.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
    {
        return packetSortTime;
    }

    /**
     * Takes effect on the next packet; zero or less turns sorting off.
     */
    public void setPacketSortTime(int packetSortTime)
    {
        this.packetSortTime = packetSortTime;
    }
    
    public boolean isChunkBreakOnPTS()
    {
        return chunkBreakOnPTS;
    }
    
    /**
     * Affects only video break decisions; chunk start times written to the writer stay
     * decode-based.
     */
    public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
    {
        this.chunkBreakOnPTS = chunkBreakOnPTS;
    }
    
    public boolean isEnableDataEvents()
    {
        return enableDataEvents;
    }
    
    public void setEnableDataEvents(boolean enableDataEvents)
    {
        this.enableDataEvents = enableDataEvents;
    }
    
    public boolean isAssumeStreamHasVideo()
    {
        return assumeStreamHasVideo;
    }

    /**
     * Read only at the moment the codec wait times out.
     */
    public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
    {
        this.assumeStreamHasVideo = assumeStreamHasVideo;
    }

    public int getMaxChunkAudioCount()
    {
        return maxChunkAudioCount;
    }

    /**
     * Used only when there is no valid video codec, counting holders since the chunk began.
     */
    public void setMaxChunkAudioCount(int maxChunkAudioCount)
    {
        this.maxChunkAudioCount = maxChunkAudioCount;
    }

    public boolean isCustomChunkId()
    {
        return customChunkId;
    }

    /**
     * When set, chunk boundaries follow the split key frame's time instead of the time of the
     * holder that triggers the break.
     */
    public void setCustomChunkId(boolean customChunkId)
    {
        this.customChunkId = customChunkId;
    }
}
