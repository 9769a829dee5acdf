/*
 * Splits the audio, video and data packets of a live stream into chunks and hands them to an
 * ILiveStreamPacketizerChunkWriter, which must be set before any packet arrives. Packets go
 * through an optional time-based sorter into the three-argument handlePacket. That method learns
 * codec settings from config packets, drops empty, out-of-order or invalid-codec packets, and
 * smooths AAC and MP3 presentation times. It then wraps each packet in a holder and passes it to
 * handleHolder. handleHolderInternal picks chunk boundaries from keyframes, codec changes and
 * accumulated duration, and holds back packets that belong to the next chunk. handleHolder keeps
 * those holders in savedHolders and replays them once the boundary is crossed.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

    /**
     * Verdict for one holder. saveHolder means the holder was not written and must wait for the
     * next chunk; flushSavedHolders means a chunk boundary was reached and the saved holders must
     * be replayed.
     */
    class HandlerHolderResult
    {
    	boolean saveHolder = false;
    	boolean flushSavedHolders = false;
    }
	
	/**
	 * Stream mode passed to the writer at every chunk start.
	 */
	public static final int STREAMMODE_AUDIOVIDEO 	= 1;
	public static final int STREAMMODE_AUDIO		= 2;

	protected boolean didStreamReset = false;
	/**
	 * While true, video packets are dropped until a keyframe arrives; it is set again on every
	 * stream reset.
	 */
	protected boolean waitForKeyFrame = true;
	
	/**
	 * Last accepted absolute timecode per packet type in milliseconds, with -1 meaning none yet; a
	 * later packet with an older timecode is dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	
	/**
	 * Decoded from the latest AAC config packet; its sample count and sample rate drive the AAC
	 * timestamp smoothing.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * lastAACTimecode counts audio samples, not milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	/**
	 * lastMP3Timecode counts samples at lastMP3SampleRate, as for AAC.
	 */
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;
	
	/**
	 * Group holder being filled when audioGroupCount is above 1; null when no group is open.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	
	/**
	 * Codec ids stay -1 until the publish info or the first config packet supplies them, and they
	 * choose the chunking mode in handleHolderInternal.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	
	/**
	 * Holders kept back from the current chunk, in arrival order, and replayed at the next
	 * boundary.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected int audioGroupCount = 0;

	protected int waitForCodecTime = 9000;
	
	/**
	 * Chunk length target in milliseconds; keyframe boundaries are aligned to multiples of it.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	
	/**
	 * A pending keyframe break is forced once more than this many holders are saved.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A keyframe beyond this count in one chunk starts a new chunk.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, video composition offsets are added before timecodes are compared against chunk
	 * limits.
	 */
	protected boolean chunkBreakOnPTS = true;
	
	/**
	 * Sorting window in milliseconds; zero or less bypasses the sorter.
	 */
	protected int packetSortTime = 0;
	
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	/**
	 * Reused for every MP3 packet so the PTS path allocates these only once.
	 */
	protected byte mp3HeaderBuf[] = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;
	
	/**
	 * First audio codec info seen in the current chunk; the Sent flag makes sure it goes to the
	 * writer once per chunk.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	
	/**
	 * Video counterpart, taken from the first keyframe in the chunk that carries codec info.
	 */
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	
	/**
	 * Per-chunk state; -1 means unset, and all of it is cleared together when a chunk ends.
	 */
	protected long chunkLastAudioTimecode = -1;
	/**
	 * chunkHitEndKey marks that a keyframe has qualified to open the next chunk; from then on,
	 * video is saved instead of written.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	/**
	 * Timecode of the chunk's first keyframe and the aligned limit after which a keyframe ends the
	 * chunk.
	 */
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	
	/**
	 * Audio duration summed over the chunk, and audio holders seen since the last video holder.
	 */
	protected long chunkAudioDuration = 0;
	protected long chunkAudioInARowCount = 0;
	
	protected boolean isChunkOpen = false;
	/**
	 * The end of a chunk is deferred. sendEndChunk asks the next valid holder to close it, and
	 * clearEndChunk asks it to reset the chunk state even when no chunk was open.
	 */
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;
	
	/**
	 * Receives chunk start, end and content, and also decides which codec ids are valid.
	 */
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	
	/**
	 * Video config packet that arrived while waiting for a keyframe; it is sent just ahead of the
	 * next accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
	/**
	 * Consecutive dropped backward packets per type; more than 10 for either one forces a stream
	 * reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Each warning is logged once, then suppressed until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Latest codec settings decoded from config or frame headers; they are attached to every
	 * outgoing holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	/**
	 * Replaced on each reset, so packets still held by the old sorter are not processed.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	protected IMediaStream lastStream = null;

    private long unusedTimecodeA = 0;
    private long unusedTimecodeB = 0;
    private long unusedTimecodeC = 0;
	
	/**
	 * Records the stream, resets per-stream timing, and logs the start with the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(15 + 109, "")+getContextStr(stream)+"");
	}
	
	/**
	 * Same reset as startStream without the log line; handlePacket also calls it after repeated
	 * backward timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}
	
	/**
	 * Clears only timing checks, warnings, keyframe gating and the sorter. Codec ids, chunk state
	 * and saved holders are kept, so the open chunk continues across a reset.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Builds a log context from the application, instance and stream names, falling back to the
	 * last started stream when given null.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if(stream == null)
			stream = lastStream;
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + ""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		return Base64.endsWith(499 / 149, "");
	}
	
	/**
	 * With sorting on, the packet is added to the sorter under the current wall-clock time, and
	 * every packet the sorter releases for that time and window is processed in the returned
	 * order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long curTime = System.currentTimeMillis();
			
			packetSorter.addPacket(packet, curTime);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(curTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}
	
	/**
	 * Entry point for packets that have already left the sorter.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}
	
	/**
	 * Filters one packet, updates codec and timing state, and forwards it as a holder; the labeled
	 * block lets an invalid codec exit straight to the backward-timecode check after the try.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isSorted)
	{
        handle:
        try
        {
            // The packet's own timecode in milliseconds; all checks and PTS values derive from it.
            long orig_absTimecode = packet.getAbsTimecode();
            int orig_audioCodecId = -1;
            int orig_videoCodecId = -1;

            int packetType = packet.getType();
            int packetSize = packet.getSize();

            // suppress empty packets
            if (packetSize > 0)
            {
                // check publish audio and video codec
                if (videoCodec == -1)
                {
                	// The published codec id is adopted once; after that, videoCodec is never
                	// overwritten here.
                	int publishVideoCodecId = stream.getPublishVideoCodecId();
                	if (publishVideoCodecId != -1)
                	{
                        videoCodec = publishVideoCodecId;
                		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 62 - 10)+getContextStr(stream)+JSON.copyValueOf("", 15 * 15)+FLVUtils.videoCodecToString(publishVideoCodecId)+JSON.copyValueOf("", 26 - 17)+isValidVideoCodec(publishVideoCodecId));
                	}
                }

                if (audioCodec == -1)
                {
                	int publishAudioCodecId = stream.getPublishAudioCodecId();
                	if (publishAudioCodecId != -1)
                	{
                        audioCodec = publishAudioCodecId;
                		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 35 + 98)+getContextStr(stream)+Base64.endsWith(11 + 114, "")+FLVUtils.audioCodecToString(publishAudioCodecId)+Base64.endsWith(48 + 23, "")+isValidAudioCodec(publishAudioCodecId));
                	}
                }

                // Cleared for video dropped while waiting for a keyframe and for unknown packet
                // types.
                boolean sendPacket = true;

                boolean isVideoKeyFrame = false;
                boolean isDataConfig = false;

                // filter unsupported codecs
                if (packetType == 9)
                {
                    // Video packet: detect config and keyframe, then read the codec id from the
                    // first byte.
                    isDataConfig = FLVUtils.isVideoCodecConfig(packet);
                    isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);

                    orig_videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
                	if (!isValidVideoCodec(orig_videoCodecId))
                	{
                		// Leaves the try block entirely, so the packet is neither timed nor sent.
                		break handle;
                	}
                                    
                	if (isDataConfig)
                	{
                    	// Config packets supply the codec id when the publisher did not.
                    	if (videoCodec == -1)
                    	{
                    		videoCodec = orig_videoCodecId;
                    		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(52 + 21, "")+getContextStr(stream)+Base64.endsWith(80 + 62, "")+FLVUtils.videoCodecToString(orig_videoCodecId));
                    	}
                    
                		// Each new config packet replaces codecInfoVideo; later holders carry the
                		// new info, and that can trigger a codec-change break.
                		switch (orig_videoCodecId)
                		{
                    		case 7:
                    			
                    			// The H.264 configuration is decoded from the bytes after the
                    			// first five and needs at least six bytes; a failed decode leaves
                    			// the previous codecInfoVideo in place.
                    			H264CodecConfigInfo h264ConfigInfo = packet.getSize()>5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
                    			if (h264ConfigInfo != null)
                    			{
                					byte codecConfig[] = new byte[packet.getSize()-5];
                					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length); 
                    				
                					codecInfoVideo = new MediaCodecInfoVideo();
                					codecInfoVideo.setCodecId(orig_videoCodecId);
                    				codecInfoVideo.setVideoLevel(h264ConfigInfo.levelIDC);
                    				codecInfoVideo.setVideoProfile(h264ConfigInfo.profileIDC);
                    				codecInfoVideo.setVideoWidth(h264ConfigInfo.width);
                    				codecInfoVideo.setVideoHeight(h264ConfigInfo.height);
                    				codecInfoVideo.setDisplayWidth(h264ConfigInfo.displayWidth);
                    				codecInfoVideo.setDisplayHeight(h264ConfigInfo.displayHeight);
                    				codecInfoVideo.setFrameRate(h264ConfigInfo.frameRate);
                    				codecInfoVideo.setCodecConfig(codecConfig);
                    			}
                    			
                    			break;
                    		case 12:
                    			
                    			// H.265 is handled like H.264, with the same five-byte offset.
                    			H265CodecConfigInfo h265ConfigInfo = packet.getSize()>5 ? H265Utils.decodeHVCC(packet.getData(), 5) : null;
                    			if (h265ConfigInfo != null)
                    			{
                					byte codecConfig[] = new byte[packet.getSize()-5];
                					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length); 
                    				
                					codecInfoVideo = new MediaCodecInfoVideo();
                					codecInfoVideo.setCodecId(orig_videoCodecId);
                    				codecInfoVideo.setVideoLevel(h265ConfigInfo.getLevel());
                    				codecInfoVideo.setVideoProfile(h265ConfigInfo.getProfile());
                    				codecInfoVideo.setVideoWidth(h265ConfigInfo.getFrameWidth());
                    				codecInfoVideo.setVideoHeight(h265ConfigInfo.getFrameHeight());
                    				codecInfoVideo.setDisplayWidth(h265ConfigInfo.getDisplayWidth());
                    				codecInfoVideo.setDisplayHeight(h265ConfigInfo.getDisplayHeight());
                    				codecInfoVideo.setFrameRate(h265ConfigInfo.getFrameRate());
                    				codecInfoVideo.setCodecConfig(codecConfig);
                    			}
                    			
                    			break;
            				case 8:
            					
                    			// The WebM track description is read from offset 5 to the end of
                    			// the data array.
                    			codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packet.getData(), 5, packet.getData().length-5);
            					
            					break;
                		}
                	}
                	
            		// Packets before the first keyframe are dropped and do not update
            		// lastVideoTimecode; a config packet among them is kept for later.
            		if (waitForKeyFrame)
            		{
            			if (isVideoKeyFrame)
            				waitForKeyFrame = false;
            			else
            			{
            	        	sendPacket = false;
            	        	if (isDataConfig)
            	        		saveVideoCodecConfig = packet;
            			}
            		} 
                }
                else if (packetType == 8)
                {
                    // Audio packet: the codec id again comes from the first byte.
                    isDataConfig = FLVUtils.isAudioCodecConfig(packet);

                    orig_audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
                	if (!isValidAudioCodec(orig_audioCodecId))
                	{
                		break handle;
                	}
                	
                	if (isDataConfig)
                	{
                    	if (audioCodec == -1)
                    	{
                    		audioCodec = orig_audioCodecId;
                    		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(7 * 47, "")+getContextStr(stream)+Base64.endsWith(3 * 59, "")+FLVUtils.audioCodecToString(orig_audioCodecId)+JSON.copyValueOf("", 96 + 24)+isValidAudioCodec(orig_audioCodecId));
                    	}
                    	
                		switch (orig_audioCodecId)
                		{
                			case 10:
                				
                				// AAC config needs at least four bytes and is decoded from offset
                				// 2; a failed decode sets aacFrame to null, which turns off AAC
                				// PTS smoothing.
                				aacFrame = packet.getSize()>=4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
                				if (aacFrame != null)
                				{
                					byte codecConfig[] = new byte[packet.getSize()-2];
                					System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length); 
                					
                					codecInfoAudio = new MediaCodecInfoAudio();
                					codecInfoAudio.setCodecId(orig_audioCodecId);
                					codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
                					codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                					codecInfoAudio.setAudioChannels(aacFrame.getChannels());
                					codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
                					codecInfoAudio.setCodecConfig(codecConfig);
                				}
                				
                    			break;
            				// WebM audio track description starting at offset 2.
            				case 9:
            					
                    			codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(packet.getData(), 2, packet.getData().length-2);
            					
            					break;
                		}
                	}
                    
                	// MP3 has no config packet, so codec info is built once from the first frame
                	// header (bytes 1 to 4) while codecInfoAudio is still null.
                	if (orig_audioCodecId == 2)
                	{
                		if (codecInfoAudio == null && packet.getSize() >= 5)
                		{
                        	byte mp3Buf[] = new byte[4];
                        	MP3HeaderData mp3HeaderData = new MP3HeaderData();
                        	System.arraycopy(packet.getData(), 1, mp3Buf, 0, 4);
		        			
                        	int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3Buf, mp3HeaderData);
                        	if (mp3Header != 0)
                        	{
        		        		MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
        		        		
        		        		// Header mode 3 gives one channel; all other modes give two.
        		        		int channels = 2;
        		        		switch (mp3HeaderData.h_mode)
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
        		        		}
        		        		
        		        		codecInfoAudio = new MediaCodecInfoAudio();
	        					codecInfoAudio.setCodecId(orig_audioCodecId);
	        					codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
	        					codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
	        					codecInfoAudio.setAudioChannels(channels);
	        					codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
                        	}
                		}
                	}
                	else if (orig_audioCodecId == 1)
                	{
                		// AC3 codec info is also taken once from the first decodable frame of at
                		// least nine bytes.
                		if (codecInfoAudio == null && packet.getSize()>=9)
                		{
                			// skip the FLV audio tag header byte
                			AC3Frame frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
                			if (frame != null)
                			{
        						codecInfoAudio = new MediaCodecInfoAudio();
        						codecInfoAudio.setCodecId(orig_audioCodecId);
        						codecInfoAudio.setAudioObjectType(0);
        						codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
        						codecInfoAudio.setAudioChannels(frame.getChannels());
        						codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
        						codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
                			}
                		}
                	}
                }
                else if (packetType == 18)
                {
                	
                }
                else
                {
                	// Any other packet type is dropped.
                	sendPacket = false;
                }
                
                if (sendPacket)
                {
                	if (packetType == 9)
	                {
	                	// A video timecode older than the last accepted one drops the packet and
	                	// counts it; equal timecodes are accepted.
	                	if (lastVideoTimecode >= 0 && orig_absTimecode < lastVideoTimecode)
	                	{
	                		if (lastAdjVideoTimecodeWarning)
	                		{
		                		WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(210 / 42, "")+getContextStr(stream)+Base64.endsWith(12 + 19, "")+orig_absTimecode+""+lastVideoTimecode);
		                		lastAdjVideoTimecodeWarning = false;
	                		}
	                		
	                		lastAdjVideoTimecodeBackwardsCount++;
	                	}
	                	else
	                	{
		                	// An in-order packet ends a backward run, so only consecutive backward
		                	// packets can reach the reset threshold.
		                	lastVideoTimecode = orig_absTimecode;
		                	
		                	lastAdjVideoTimecodeBackwardsCount = 0;
		                	
		                	if (sendPacket)
		                	{
		                		// send saved video codec packet
		                		if (saveVideoCodecConfig != null)
		                		{
		                			// The PTS is the millisecond timecode times 90, on a 90 kHz
		                			// clock.
		                			LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, orig_videoCodecId, true, orig_absTimecode, orig_absTimecode*90);	                				
		                			saveVideoCodecConfig = null;
		                			handleHolder(stream, holder);
		                		}
		                		
		                    	// send packet
		                		LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, orig_videoCodecId, isDataConfig, orig_absTimecode, orig_absTimecode*90);	                				
		                        holder.setKey(isVideoKeyFrame);
		                        holder.setCodecInfo(codecInfoVideo);
			                    handleHolder(stream, holder);
		                    }
	                	}
	                }
	                else if (packetType == 8)
	                {
	                	// Same backward-timecode rule for audio, with its own counter and warning.
	                	if (lastAudioTimecode >= 0 && orig_absTimecode < lastAudioTimecode)
	                	{
	                		if (lastAdjAudioTimecodeWarning)
	                		{
		                		WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(-64 - -45, "")+getContextStr(stream)+Base64.endsWith(61 + 112, "")+orig_absTimecode+""+lastAudioTimecode);
	                			lastAdjAudioTimecodeWarning = false;
	                		}
	                		
	                		lastAdjAudioTimecodeBackwardsCount++;
	                	}
	                	else
	                	{
	                		lastAudioTimecode = orig_absTimecode;
	                		
	                		lastAdjAudioTimecodeBackwardsCount = 0;
	                		
	                		// Default 90 kHz PTS, which MP3 or AAC smoothing may replace below.
	                		long postAdjPTS = orig_absTimecode*90;
	                		
	                		// MP3
	            			if (packet.getSize()>=5 && orig_audioCodecId == 2)
	            			{
	            				if (mp3HeaderBuf == null)
		                		{
		                        	mp3HeaderBuf = new byte[4];
		                        	mp3HeaderData = new MP3HeaderData();
		                		}
	            				
	            				int mp3HeaderOffset = 1;
	                        	System.arraycopy(packet.getData(), mp3HeaderOffset, mp3HeaderBuf, 0, 4);
		        				
	                        	int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
	                        	if (mp3Header != 0)
	                        	{
	        		        		MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
	        		        		
	        		        		int mp3SampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
	        		        		int mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
			        		        
			        		        // The first frame, or a change in sample rate, re-seeds the
			        		        // sample position from the packet timecode.
			        		        if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3SampleRate)
			        		        {
			        		            long newMP3Timecode = lastMP3Timecode + mp3SampleCount;
			        		            long mp3Timecode = Math.round(((double)newMP3Timecode * (double)1000) / lastMP3SampleRate);
			        			
			        		            int mp3TimecodeDelta = (int)Math.abs(mp3Timecode - orig_absTimecode);
			        		            
			        		            if (debugMP3Timecodes)
			        		            	System.out.println(Base64.endsWith(9 + 112, "")+mp3TimecodeDelta+Base64.endsWith(29 * 7, "")+mp3Timecode+""+orig_absTimecode+""+lastMP3SampleRate);
			        		            
			        		            // The drift test compares whole milliseconds, so rounding
			        		            // alone never triggers a resync.
			        		            if (mp3TimecodeDelta <= 1)
			        		            {
			            		            postAdjPTS = Math.round((double)(newMP3Timecode*90000) / lastMP3SampleRate);
			            		            lastMP3Timecode = newMP3Timecode;
			        		            }
			        		            else
			        		            {
			        		            	// A larger gap resynchronizes the sample position to
			        		            	// the packet timecode, and the default PTS is kept for
			        		            	// this packet.
			        		            	lastMP3Timecode = Math.round(((double)orig_absTimecode * (double)lastMP3SampleRate ) / (double)1000);
			        		            	
			        		            	if (debugMP3Timecodes)
			        		            		System.out.println(Base64.endsWith(445 / 119, "")+lastMP3Timecode);
			        		            }
			        		        }
			        		        else
			        		        {
			        		        	lastMP3SampleRate = mp3SampleRate;
			        		        	
		        		            	lastMP3Timecode = Math.round(((double)orig_absTimecode * (double)lastMP3SampleRate ) / (double)1000);
			        		        }
	                        	}
	            			}
		                		
	                		// AAC
	            			if (!isDataConfig && orig_audioCodecId == 10)
	            			{
	            				if (aacFrame != null)
	            				{
	            					if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
	            					{
	            						long newAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
	            						long aacTimecode = Math.round(((double)newAACTimecode * (double)1000) / lastAACSampleRate);
	            						
	            						int aacTimecodeDelta = (int)Math.abs(aacTimecode - orig_absTimecode);
	            						
	            						if (debugAACTimecodes)
	            							System.out.println(JSON.copyValueOf("", -26 - -43)+aacTimecodeDelta+Base64.endsWith(19 + 61, "")+aacTimecode+""+orig_absTimecode+""+lastAACSampleRate);
	            						
	            						if (aacTimecodeDelta <= 1)
	            						{
			            		            postAdjPTS = Math.round((double)(newAACTimecode*90000) / lastAACSampleRate);
			            		            lastAACTimecode = newAACTimecode;
	            						}
	            						else
	            						{
	            		            		lastAACTimecode = Math.round(((double)orig_absTimecode * (double)lastAACSampleRate ) / (double)1000);
	            		            		
	            		            		if (debugAACTimecodes)
	            		            			System.out.println(JSON.copyValueOf("", 10 - 59)+lastAACTimecode);
	            		            	}
	            					}
	            					else
	            					{
	            						lastAACSampleRate = aacFrame.getSampleRate();
										 
		        		            	lastAACTimecode = Math.round(((double)orig_absTimecode * (double)lastAACSampleRate ) / (double)1000); 
	            					}
	            				}
	            			}
	            			
		                	// send packet
	        				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, orig_audioCodecId, isDataConfig, orig_absTimecode, postAdjPTS);
		                	
		                    holder.setCodecInfo(codecInfoAudio);
		                    
		                    // With grouping on, holders collect in one group holder that takes the
		                    // first member's timecode and PTS, and the group is sent once it holds
		                    // audioGroupCount packets; a count of 0 or 1 sends each holder alone.
		                    if (audioGroupCount > 1)
		                    {
			                    if (audioGroupPacket == null)
			                    {
			                    	audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, orig_audioCodecId, false, orig_absTimecode, postAdjPTS);
			                    	audioGroupPacket.setCodecInfo(codecInfoAudio);
			                    }
			                    
			                    audioGroupPacket.addHolder(holder);
			                    
			                    if (audioGroupPacket.getPacketCount() >= audioGroupCount)
			                    {
			                        handleHolder(stream, audioGroupPacket);
			                        audioGroupPacket = null;
			                    }
		                    }
		                    else
		                    	handleHolder(stream, holder);
	                	}
	                }
	                else if (packetType == 18)
	                {
	                	// Older data packets are dropped silently; they do not count toward the
	                	// backward reset.
	                	if (lastDataTimecode < 0 || orig_absTimecode >= lastDataTimecode)
	                	{
	                		lastDataTimecode = orig_absTimecode;
	                		
	                    	if (sendPacket)
			                {
	                    		LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isDataConfig, orig_absTimecode, orig_absTimecode*90);	                				
		                        holder.setKey(isVideoKeyFrame);
			                    handleHolder(stream, holder);
			                }
	                	}
	                }
                }
            }
        }
        catch (Exception e)
        {
			// Any exception while parsing is logged and the packet is lost; the backward check
			// still runs.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 1470 / 219), e);
        }
        
        // More than 10 consecutive backward packets of one type resets timing, so the next packet
        // of each type is accepted again and video waits for a new keyframe.
        if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
        {
        	WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(35 * 47, "")+getContextStr(stream)+Base64.endsWith(-5 - -11, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.endsWith(37 * 19, ""));
        	
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
        	
        	resetStream(stream);
        }
	}

	/**
	 * Runs the holder through chunking and keeps it if asked. At a boundary, saved holders are
	 * replayed in order; any holder the replay saves again waits for the following boundary.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
			{
				savedHolders.add(holder);
			}
			if (result.flushSavedHolders)
			{
				// The saved list is copied and cleared first, so the replay starts from an empty
				// list.
				List<LiveStreamPacketizerPacketHolder> holdersIn = new ArrayList<LiveStreamPacketizerPacketHolder>();
				holdersIn.addAll(savedHolders);
				savedHolders.clear();

				List<LiveStreamPacketizerPacketHolder> holdersOut = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int flushHolderCount = 0;
				// Replay is capped at ten cycles per saved holder; for example, 30 saved holders
				// allow 300 re-flushes before it gives up.
				int flushMaxCycleCount = holdersIn.size() * 10;
				while (holdersIn.size() > 0)
				{
					holder = holdersIn.remove(0);
					// A saved count of 0 during replay keeps the saved-size limit from forcing an
					// immediate break.
					result = handleHolderInternal(holder, true, 0);
					if (result.saveHolder)
					{
						holdersOut.add(holder);
					}
					if (result.flushSavedHolders)
					{
						// Another boundary during replay moves the holders saved so far back to
						// the front of the queue, keeping their order.
						holdersIn.addAll(0, holdersOut);
						holdersOut.clear();
						if (holdersIn.size()>0)
						{
							flushHolderCount++;
							// Past the cap, the chunk state is logged and both queues are
							// discarded.
							if (flushHolderCount > flushMaxCycleCount)
							{
								holdersOut.clear();
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(235 / 58, "") + getContextStr(stream) + Base64.endsWith(-55 - -28, "") + holder.getType() + JSON.copyValueOf("", 816 / 158) + holder.getCodec() + Base64.endsWith(93 + 107, "") + holder.getTimecode());
								String chunkState = "" + JSON.copyValueOf("", 20 - 45) + chunkLastAudioTimecode
										+ Base64.endsWith(15 * 23, "") + chunkHitEndKeyTimecode
										+ Base64.endsWith(290 / 71, "") + chunkStartTimecode
										+ Base64.endsWith(84 - 78, "") + chunkStartTimecodePTS
										+ Base64.endsWith(21 * 17, "") + chunkStartKeyTimecode
										+ JSON.copyValueOf("", 25 * 21) + chunkStopKeyTimecode
										+ Base64.endsWith(33 - 26, "") + chunkHitEndKey
										+ JSON.copyValueOf("", -42 - 19) + chunkCodecInfoAudio
										+ Base64.endsWith(60 + 86, "") + chunkCodecInfoAudioSent
										+ Base64.endsWith(3 * 33, "") + chunkCodecInfoVideo
										+ JSON.copyValueOf("", 98 + 7) + chunkCodecInfoVideoSent
										+ Base64.endsWith(-11 + 87, "") + chunkKeyCount
										+ Base64.endsWith(112 - 7, "") + chunkAudioInARowCount
										+ JSON.copyValueOf("", 3 * 11) + chunkAudioDuration;
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 21 * 49) + getContextStr(stream) + Base64.endsWith(-19 - 59, "") + chunkState);
								break;
							}
						}
						else
							break;
					}
				}
				// Holders still waiting after the replay become the saved list for the next
				// boundary.
				savedHolders.addAll(holdersOut);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 44 - 52)+getContextStr(stream)+JSON.copyValueOf("", 57 * 61), e);
		}
	}
	
	/**
	 * Decides, for one holder, whether it goes into the current chunk or waits, and whether a
	 * chunk boundary was reached. Ending a chunk is deferred to the next valid holder.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean holdersWereFlushed, int holdersSavedCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		// timecodePTS starts as the millisecond timecode and, for video with chunkBreakOnPTS,
		// gains the composition offset.
		long timecodePTS = holder.getTimecode();
		int holderType = holder.getType();
		long ptsTimecodeOffset = 0;
		
		if (holderType == 9 && holder.getPacket() != null)
		{
			ptsTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}		
		
		if (chunkBreakOnPTS)
			timecodePTS = timecodePTS + ptsTimecodeOffset;

		// End time of the holder; the audio duration sums use it.
		long holderTimecodeEnd = timecode + holder.getDuration();
				
		int codeId = holder.getCodec();
		boolean validCodec = true;
        // A holder with an invalid codec returns a result with both flags false, so it is neither
        // written nor saved.
        if(holderType == 8)
		{
			validCodec = isValidAudioCodec(codeId);
		}			
		else if(holderType == 9)
		{
			validCodec = isValidVideoCodec(codeId);
		}
		
		// audio and video holders need a valid codec, other holders always pass
		if(validCodec)	
		{
			// Closes the previous chunk at this holder's timecode and resets all chunk state, so
			// this holder starts the new chunk.
			if (sendEndChunk || clearEndChunk)
			{
				if (sendEndChunk)
					endChunk(timecode);
				
				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartTimecodePTS = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
			
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
			
				chunkKeyCount = 0;
				
				chunkAudioInARowCount = 0;
				chunkAudioDuration = 0;

				clearEndChunk = false;
				sendEndChunk = false;
			}
			
			// The first holder after a reset sets the chunk start time, and it is also the time
			// passed to startChunk.
			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = timecode;
				chunkStartTimecodePTS = timecodePTS;
			}

			boolean breakChunk = false;
			
			// Audio and video mode: keyframes mark the end of a chunk, but the chunk closes only
			// after audio has caught up to that keyframe.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				boolean chunkEndOnKeyMatch = false;
				if (holderType == 9)
				{
					// Any video holder ends the current run of audio-only holders.
					chunkAudioInARowCount = 0;
					
					// After the end keyframe, all video is saved; a second keyframe forces the
					// break.
					if (chunkHitEndKey)
					{
						result.saveHolder = true;
						if (holder.isKey())
						{
							chunkEndOnKeyMatch = true;
						}
					}
					else if (holder.isKey())
					{
						// A keyframe whose codec info differs from the chunk's first info counts
						// as a codec change.
						boolean didCodecChange = false;
						
						MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (videoCodecInfo != null)
						{
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(videoCodecInfo))
								didCodecChange = true;
							
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = videoCodecInfo;
						}
						if (didStreamReset)
						{
							didCodecChange = true;
							didStreamReset = false;
						}
						
						chunkKeyCount++;
						// The stop limit is the next multiple of the target; for example, a first
						// key at 23450 with a target of 10000 gives a limit of 30000.
						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = timecodePTS;
							chunkStopKeyTimecode = (long)((chunkStartKeyTimecode/chunkDurationTarget) + 1) * (long)chunkDurationTarget;
						}

						// A codec change, too many keys, a time jump back before the chunk start,
						// or reaching the limit makes this keyframe the first of the next chunk.
						if (didCodecChange || chunkKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;
							result.saveHolder = true;
						}
					}
				}
				else if (holderType == 8)
				{
					chunkAudioInARowCount++;
					
					long packetDuration = 0;
					
					// Audio duration is measured from the previous audio end to this holder's end;
					// a negative gap counts as a fixed 47.
					if (chunkLastAudioTimecode >= 0)
						packetDuration = holderTimecodeEnd - chunkLastAudioTimecode;

					if (packetDuration < 0)
						packetDuration = 47;
					
					chunkAudioDuration += packetDuration;
					
					
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
					
					chunkLastAudioTimecode = holderTimecodeEnd;
				}
				
				// After 100 audio holders in a row covering the target duration, the chunk breaks
				// without waiting for a keyframe.
				boolean audioInARowReady = (chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget);
				
				// A pending end keyframe breaks the chunk once the saved list is too long, a
				// second key arrives, or audio reaches the keyframe's timecode.
				if (audioInARowReady || (chunkHitEndKey && (holdersSavedCount > maxSaveHolderSize || chunkEndOnKeyMatch || chunkLastAudioTimecode >= chunkHitEndKeyTimecode)))
				{
					breakChunk = true;
					
					// The audio holder that triggers the break is saved so that it opens the next
					// chunk.
					if (holderType == 8)
						result.saveHolder = true;
				}
			}
			else if (isValidVideoCodec(videoCodec))	
			{
				if (holder.isKey())
				{
					boolean didCodecChange = false;
					
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(videoCodecInfo))
							didCodecChange = true;
						
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = videoCodecInfo;
					}
					if (didStreamReset)
					{
						didCodecChange = true;
						didStreamReset = false;
					}
					
					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = timecodePTS;
						chunkStopKeyTimecode = (long)((chunkStartKeyTimecode/chunkDurationTarget) + 1) * (long)chunkDurationTarget;
					}
					
					if (didCodecChange || chunkKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
					{
						breakChunk = true;
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						result.saveHolder = true;
					}
				}
			}
			else
			{
				boolean didCodecChange = false;

				if (didStreamReset)
				{
					didCodecChange = true;
					didStreamReset = false;
				}

				if (didCodecChange || (holdersSavedCount > maxSaveHolderSize || holderTimecodeEnd < chunkStartTimecode) || (holderTimecodeEnd - chunkStartTimecode) >= chunkDurationTarget)
				{
					breakChunk = true;
				}
			}
			
			// Write path for holders that are not held back: open the chunk if needed, send codec
			// info once, then add the holder.
			if (!result.saveHolder)
			{
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}
	
				// Outside audio and video mode, the chunk's audio codec info is taken from the
				// first audio holder written.
				if (holder.getType() == 8 && chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
	
				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}
				
				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}
					
				// The writer can refuse whole packet types; a refused holder is consumed without
				// being written.
				boolean addToChunk = true;
				switch (holder.getType())
				{
					case 8:
			            if (!chunkWriter.isPacketizeAudio())
			            	addToChunk = false;
						break;
					case 9:
			            if (!chunkWriter.isPacketizeVideo())
			            	addToChunk = false;
						break;
					case 18:
			            if (!chunkWriter.isPacketizeData())
			            	addToChunk = false;
						break;
				}

				if (addToChunk)
				{
					addToChunk(holder);
				}
			}

			// The break only sets flags. The next valid holder ends the chunk, and the caller
			// replays the saved holders.
			if (breakChunk)
			{
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}
				clearEndChunk = true;
				result.flushSavedHolders = true;
			}
		}

		return result;
	}
	
	/**
	 * Starts a writer chunk with the current mode, codec ids and start timecode.
	 */
	protected void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode, null, null);
	}
	
	/**
	 * Receives the timecode of the first holder of the next chunk.
	 */
	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	/**
	 * Number of audio packets merged into one group holder; values of 1 or less turn grouping off.
	 */
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	/**
	 * Target chunk length in milliseconds, used both for keyframe alignment and for time-only
	 * cuts.
	 */
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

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
	 * Must be set before the first packet, because codec validity and all chunk output go through
	 * the writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugTimecodeStream)
	{
		this.debugAACTimecodes = debugTimecodeStream;
	}

	/**
	 * Saved-holder count above which a pending keyframe break is forced.
	 */
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHoldersSize)
	{
		this.maxSaveHolderSize = maxSaveHoldersSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value of zero or less makes handlePacket skip the sorter.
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
	 * Decides whether video composition offsets count toward chunk limits.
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

	/**
	 * Codec validity is decided by the chunk writer alone.
	 */
	protected boolean isValidAudioCodec(int audioCodec)
	{
		return chunkWriter.isValidAudioCodec(audioCodec);
	}

	protected boolean isValidVideoCodec(int videoCodec)
	{
		return chunkWriter.isValidVideoCodec(videoCodec);
	}
}
