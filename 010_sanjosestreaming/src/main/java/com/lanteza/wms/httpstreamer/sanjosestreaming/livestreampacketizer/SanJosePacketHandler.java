/*
 * Splits a live stream's audio, video and data packets into chunks and hands them to a pluggable
 * chunk writer. handlePacket can first reorder packets through a time-based sorter.
 * handlePacketSorted then classifies each packet, records H.264, AAC or MP3 codec settings and
 * stream metadata, drops packets whose timecode runs backwards, and wraps the rest in holders.
 * handleHolder sends each holder to handleHolderInternal, which writes it into the open chunk,
 * keeps it in a pending queue, or asks for the queue to be replayed in order. setChunkWriter must
 * be called before chunking begins, because the writing path calls the writer without a null
 * check.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler {

	/**
	 * Set by resetStream; forces the next key frame, or the next holder when there is no video, to
	 * close the current chunk.
	 */
	private boolean chunkBreakPending = false;
	/**
	 * While true, video packets are dropped until a key frame arrives, so every chunk's video
	 * opens on a key frame.
	 */
	private boolean waitingForFirstKeyFrame = true;
	
	/**
	 * The three last-seen timecodes use -1 for "none yet" and are used to detect packets that go
	 * backwards in time.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * AAC settings from the most recent codec config packet; later AAC frames use them for
	 * sample-accurate timestamp tracking.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running position in audio samples at audioSampleRate, advanced by one frame's sample count
	 * per AAC packet.
	 */
	private long audioSampleTimecode = -1;
	@SuppressWarnings("unused")
	private SanJosePacketHolder lastHolder = null;
	
	/**
	 * Codec ids stay -1 until the stream reports them, and they are only polled before chunking
	 * starts.
	 */
	private int videoCodecId=-1;
	private int audioCodecId=-1;
	/**
	 * False while holders are queued waiting for both codec ids; once true it stays true for this
	 * handler.
	 */
	private boolean chunkingStarted=false;
	private long firstTimecode=-1;
	/**
	 * Passed to the writer with each chunk start.
	 */
	private int chunkIndex=1;
	
	/**
	 * Holders kept back from the open chunk, in arrival order, until a flush replays them.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	/**
	 * Milliseconds of stream time to wait for both codec ids before chunking starts anyway.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds; with video, chunk boundaries fall on whole multiples of this
	 * value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue length above which a pending start or break is forced, which bounds how many holders
	 * are held.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the frame's timecode plus its composition offset rather
	 * than the raw timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero sends packets straight through; a positive value routes them through packetSorter with
	 * this window.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	
	/**
	 * End time of the last audio holder seen in the current chunk; a pending break waits for it to
	 * reach chunkBreakTimecode.
	 */
	private long lastAudioEndTimecode = -1;
	
	/**
	 * Start timecode of the key frame that requested a break; -1 when no break is pending.
	 */
	private long chunkBreakTimecode = -1;
	private boolean breakPending = false;
	private long firstHolderTimecode = -1;
	private long firstKeyTimecode = -1;
	/**
	 * The first boundary after the chunk's first key frame; reaching it triggers a break at the
	 * next key frame.
	 */
	private long nextChunkBoundary = -1;
	private long keyFrameCount = 0;
	private boolean chunkStarted = false;
	/**
	 * Set when a break is decided; the writer's endChunk call is deferred until the next holder
	 * supplies the end timecode.
	 */
	private boolean chunkEndPending = false;
	
	private ISanJoseChunkWriter chunkWriter = null;
	
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;
	
	private boolean enabled = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
    private MediaCodecInfoVideo videoCodecInfo = null;
    
    /**
     * Codec info captured for the current chunk, and flags so each is sent to the writer only once
     * per chunk.
     */
    private MediaCodecInfoAudio chunkAudioCodecInfo = null;
    private boolean audioCodecInfoSent = false;
    private MediaCodecInfoVideo chunkVideoCodecInfo = null;
    private boolean videoCodecInfoSent = false;
    
    private AMFPacket metaDataPacket = null;
    /**
     * Metadata is sent at most once per chunk, and only once a holder carrying it is written.
     */
    private boolean metaDataSent = false;
    
    /**
     * Counts of consecutive backwards packets; above 10 of either kind the stream is reset.
     */
    private int audioDropCount = 0;
    private int videoDropCount = 0;
    
    /**
     * True means a warning may still be logged; it turns false after the first warning so repeated
     * drops stay quiet.
     */
    private boolean audioDropWarned = true;
    private boolean videoDropWarned = true;
    
    private LiveReceiverPacketSorter packetSorter			= new LiveReceiverPacketSorter();

	/**
	 * Clears drop counters and sorter state before the first packet of a stream, then logs the
	 * stream name.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.indexOf(73 + 43, "")+buildStreamName(stream)+"");
	}
	
	/**
	 * Called after repeated drops. It clears the timecode history so the next packets are
	 * accepted, and it replaces the sorter, which discards any packets it held. It also sets
	 * chunkBreakPending so the next chunk starts fresh.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		
		audioDropWarned = true;
		videoDropWarned = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitingForFirstKeyFrame  = true;
		chunkBreakPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Same reset as resetStream but without requesting a chunk break, because no chunk exists yet
	 * at stream start.
	 */
	private final void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		
		audioDropWarned = true;
		videoDropWarned = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForFirstKeyFrame  = true;
		
		packetSorter = new LiveReceiverPacketSorter();
		
	}
	
	/**
	 * Builds the logging name from the application name, the instance name and the stream name.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{	
		handlePacket(stream, amfPacket, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean useAbsoluteTimecode)
	{
		// The sorter is given the wall-clock arrival time, and getPackets returns the packets it
		// releases for the current time and window, possibly none. Each released packet is
		// processed in the returned order.
		if (packetSortTime > 0)
		{
			long timeNow = System.currentTimeMillis();
			
			packetSorter.addPacket(amfPacket, timeNow);
			List<AMFPacket> packetList = packetSorter.getPackets(timeNow, packetSortTime);

			if (packetList.size() > 0)
			{
				for(AMFPacket amfPacketSorted : packetList)
					handlePacketSorted(stream, amfPacketSorted, useAbsoluteTimecode);
			}
		}
		else
			handlePacketSorted(stream, amfPacket, useAbsoluteTimecode);
		
	}
	
	/**
	 * Classifies one packet, updates codec and metadata state, filters out-of-order packets and
	 * passes the rest on as holders. Any exception is logged, and the drop-count check still runs
	 * afterwards.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean useAbsoluteTimecode)
	{
		AMFDataList dataList = null;
		
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			
			int packetType = amfPacket.getType();
			
			// Empty packets are ignored before any state is touched.
			if (amfPacket.getSize()<=0)
				return;
			
			boolean keyFrame=false;
			boolean config=false;
			boolean packetized=true;
			int codec=-1;
			
			// For data packets, the payload is parsed as AMF. A first string item that equals one
			// fixed value is removed, and the packet is kept as stream metadata if the next
			// leading string matches another fixed value, compared ignoring case.
			if (packetType == 18 )
			{
				try
				{
					byte data[] = amfPacket.getData();
					int pos=0;
					
					if (data != null && data.length > 0)
					{
						// skip a leading zero byte before the AMF data
						if (data[0] == 0)
						pos++;
					
						dataList = new AMFDataList(data, pos, data.length-pos);
						
						if (dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							if (dataList.getString(0).equals(FileChunk.indexOf(23 - 42, "")))
								dataList.remove(0);
	    					
							if (dataList.size() > 1 && dataList.get(0).getType() == 2 &&  dataList.getString(0).equalsIgnoreCase(FileChunk.indexOf(30 - 4, "")))
							{
								metaDataPacket = amfPacket;
							}
						}
					}
					
				}catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.concat("", 4 - 34)+e.toString());
				}

			}
			
			// When no metadata packet has been seen, the first packet from the stream's metadata
			// provider is used instead; this is retried on every packet until one is found.
			if (metaDataPacket == null)
			{
		        IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		        if (metaDataProvider != null)
		        {
	        		List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
	        		metaDataProvider.onStreamStart(metaDataPackets, timecode);
	
	        		if (metaDataPackets.size() > 0)
	        		{
	        		    AMFPacket metaPacket = metaDataPackets.get(0);
	        		    if (metaPacket != null)
	        		    	metaDataPacket = metaPacket;
	        		}
	        	}
			}
			
			// Codec ids are read from the publisher only before chunking starts, so they are
			// frozen for the rest of the stream.
			if (!chunkingStarted)
			{
				if (videoCodecId == -1)
				{
					int vCodecId = stream.getPublishVideoCodecId();
					
					if (vCodecId != -1)
					{
						videoCodecId = vCodecId;
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat("", 70 - 37)+buildStreamName(stream)+Base64.concat("", 63 * 13)+FLVUtils.videoCodecToString(vCodecId));	
					}
				}
				
				if(audioCodecId == -1)
				{
					int aCodecId = stream.getPublishAudioCodecId();


					if (aCodecId != -1)
					{
						audioCodecId = aCodecId;
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat("", 836 / 199)+buildStreamName(stream)+FileChunk.indexOf(31 * 59, "")+FLVUtils.audioCodecToString(aCodecId));						
					}

				}

			}
			

			
			
			switch(packetType)
			{
				case 9:
				{
					config = FLVUtils.isVideoCodecConfig(amfPacket);
					keyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					codec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					
					if (config)
					{
						// Only codec 7 config packets are parsed. The AVCC record starts after the
						// 5-byte video tag header, so a 40-byte packet yields a 35-byte codec
						// config.
						switch(this.videoCodecId)
						{
							case 7:
							{
								H264CodecConfigInfo h264CodecConfigInfo = null;
								if (amfPacket.getSize() > 5)
									h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
								
								if (h264CodecConfigInfo != null)
								{
									byte[] codecConfig = new byte[amfPacket.getSize()-5];
									System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);
									
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
									videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
									videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
									videoCodecInfo.setCodecConfig(codecConfig);
								
									if (videoConfigPending)
										videoConfigPending = false;
								}
								break;
							}	
	
						}			
					}
					// Non-key video before the first key frame is dropped by marking it not
					// packetized; audio is not held back.
					if (waitingForFirstKeyFrame)
					{
						if (keyFrame)
							waitingForFirstKeyFrame = false;
						else
							packetized=false;
					}					
					break;
				}
				
				case 8:
				{
					config = FLVUtils.isAudioCodecConfig(amfPacket);
					codec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					
					if (config)
					{
						// For codec 10, the config follows a 2-byte audio header, so at least 4
						// bytes are needed to decode it.
						if (codec == 10)
						{
							aacFrame = null;
							if (amfPacket.getSize() >= 4)
								aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
							
							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[amfPacket.getSize()-2];
								System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(codecConfig);

								if (audioConfigPending)
								{
									audioConfigPending = false;
								}
							}
						}
					}
					
					// For codec 2, codec info is built once from the frame header starting at byte
					// 1; mode 3 gives one channel and the other modes give two.
					if (codec == 2 && audioCodecInfo ==null && amfPacket.getSize() >=5)
					{
						byte header[] = new byte[4];
						MP3HeaderData hdr = new MP3HeaderData();
						
						System.arraycopy(amfPacket.getData(),1, header, 0, header.length);
						int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, header, hdr);
						int channels = 2;
						
						if (headerInt != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerInt, 0, hdr);
							
							switch (hdr.h_mode)
							{
								case 0: channels=2;break;
								case 1: channels=2;break;
								case 2: channels=2;break;
								case 3: channels=1;break;
							}
							
							audioCodecInfo = new MediaCodecInfoAudio();
							
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
							
							if (audioConfigPending)
							{
		    					String codecsStr = audioCodecInfo.toCodecsStr();
								
								// A warning is logged when the object type derived from the MP3
								// layer is not 34; in either case the config is marked as
								// received.
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.concat("", 461 / 94)+buildStreamName(stream)+FileChunk.indexOf(-57 - 39, "")+codecsStr+Base64.concat("", 524 / 76));
								
								audioConfigPending = false;
							}            

						}
					}
				
					packetized=true;
					break;
				}
				
	            case 18:
	            {
	            	packetized=true;
	            	break;
	            }
	            
	            // Packet types other than 8, 9 and 18 are discarded.
	            default:
	            {
	            	packetized=false;
	            	break;
	            }
			}
			
			if (!packetized) return;
			
		    boolean outOfSequence = false;
		    
		    // A video timecode lower than the last accepted one is dropped and counted; an equal
		    // timecode is accepted.
		    if (packetType == 9)
		    {
				if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
				{
		    		if (videoDropWarned)
		    		{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.concat("", 51 - -31)+buildStreamName(stream)+FileChunk.indexOf(39 * 11, "")+timecode+""+lastVideoTimecode);

						videoDropWarned=false;
		    		}
					
					videoDropCount++;
					outOfSequence = true;
				}	    	
		    	else
		    	{
		    		videoDropCount = 0;
		    		lastVideoTimecode = timecode;
		    	}
		    			    	
		    }
		    else if (packetType == 8)
		    {
				if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
				{
		    		if (audioDropWarned)
		    		{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.indexOf(-3 + 52, "")+buildStreamName(stream)+Base64.concat("", 12 + 38)+timecode+""+lastAudioTimecode);

						audioDropWarned = false;
		    		}	
		    		
					audioDropCount++;
					outOfSequence = true;
				}
		    	else
		        {
		        	audioDropCount = 0;
		    	    lastAudioTimecode = timecode;
		    	    
		    	    // Converts milliseconds to 90 kHz ticks, for example 2000 ms gives 180000.
		    	    long pts = timecode * 90;
		    	    
		    	    // On the first AAC frame, or when the sample rate changes, the sample position
		    	    // is seeded from the timecode. Otherwise it advances by one frame and is
		    	    // checked against the packet time. At 44100 Hz with 1024-sample frames,
		    	    // seeding at 1000 ms gives 44100. The next expected position, 45124, maps to
		    	    // 1023 ms; a packet at 1023 differs by 0, so the position advances and pts
		    	    // becomes 92090. A difference above 1 ms reseeds the position from the
		    	    // timecode.
		    	    if (!config && codec == 10 && aacFrame != null)
		    	    {
		    	    	if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
		    	    	{
		    	    		audioSampleRate = aacFrame.getSampleRate();
		    	    		audioSampleTimecode = Math.round(((double)timecode * audioSampleRate) / (double)1000);
		    	    	}
		    	    	else
		    	    	{
		    	    		long tmpNextTimecode = audioSampleTimecode + aacFrame.getSampleCount();
		    	    		
		    	    		long timecodeCheck1 = Math.round(((double)tmpNextTimecode * 1000) / (double)audioSampleRate);
		    	    		int timecodeDiff = (int)Math.abs(timecodeCheck1 - timecode);
		    	    	
		    	    		
		    	    		if (debugAACTimecodes)
		    	    			System.out.println(FileChunk.indexOf(26 - 28, "")+timecodeDiff+Base64.concat("", -19 - -59)+timecodeCheck1+""+timecode+""+audioSampleRate);
		    	    		
		    	    		if (timecodeDiff <= 1)
		    	    		{
		    	    			pts = Math.round(((double)(tmpNextTimecode * 90000)) / (double)audioSampleRate);

		    	    			audioSampleTimecode = tmpNextTimecode;
		    	    		}
		    	    		else
		    	    		{
		    	    			audioSampleTimecode = Math.round(((double)timecode * audioSampleRate) / (double)1000);
		    	    			if (debugAACTimecodes)
		    	    				System.out.println(Base64.concat("", -44 - 19)+audioSampleTimecode);
		    	    		}
		    	    			
		    	    	}		    	    	
		    	    	
		    	    }
		        }
		    	
		    }
			else if (packetType == 18)
		    {
				// Data packets are only marked out of sequence and are not counted toward a reset.
				if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					lastDataTimecode = timecode;
				else
					outOfSequence = true;
		    }	   
		    

		    // Each holder takes the latest codec info and metadata packet at the moment it is
		    // built, so a later config change does not alter holders already queued.
		    if (outOfSequence == false)
		    {
			    if (packetized)
			    {
			    	SanJosePacketHolder curHolder = null;
			    	
			    	if (packetType == 9)
			    	{
			    		curHolder = new SanJosePacketHolder(amfPacket, 9, codec, config, timecode);
			    		curHolder.setKey(keyFrame);
			    		curHolder.setCodecInfo(videoCodecInfo);
			    		curHolder.setMetaDataPacket(metaDataPacket);
			    		
			    		handleHolder(curHolder);
			    	} else
			    	if (packetType == 8)
			    	{
			    		curHolder = new SanJosePacketHolder(amfPacket, 8, codec, config, timecode);
			    		curHolder.setCodecInfo(audioCodecInfo);
			    		curHolder.setMetaDataPacket(metaDataPacket);
			    		
			    		handleHolder(curHolder);
			    	} else
			    	if (packetType == 18)
			    	{
			    		curHolder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
			    		curHolder.setMetaDataPacket(metaDataPacket);

			    		handleHolder(curHolder);	
			    	} 	    	
			     }
				
		    }
			
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.indexOf(37 * 49, "")+e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets of either kind resets the stream, which also
		// requests a chunk break.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.concat("", 79 + 61)+buildStreamName(stream)+Base64.concat("", 77 + 44)+audioDropCount+""+videoDropCount+Base64.concat("", 45 * 29));
			
			audioDropCount = 0;
			videoDropCount = 0;

			resetStream(stream);

		}

	}
		    
	/**
	 * The new holder is judged against the current queue length. If it is kept, it is appended
	 * before any flush, so it is replayed along with the rest. A flush re-runs every queued holder
	 * in order, with fromQueue true and a queue size of 0. Holders that again ask to be kept form
	 * the new queue.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
		
			if (result.addToQueue)
				pendingHolders.add(holder);		
			if (result.flushQueue)
			{
				List<SanJosePacketHolder> newPendingHolders = new ArrayList<SanJosePacketHolder>();
				
				for (SanJosePacketHolder pendingHolder : pendingHolders) 
				{
					result = handleHolderInternal(pendingHolder, true, 0);
					if (result.addToQueue)
						newPendingHolders.add(pendingHolder);		
				}
				
				pendingHolders.clear();
				pendingHolders = newPendingHolders;
			}
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.indexOf(97 - 5, "")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * addToQueue means the holder was not written and must be kept; flushQueue means the pending
	 * queue should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}
	
	/**
	 * Works in three modes: both codecs known, video only, and no video. Each holder is either
	 * written to the open chunk or kept back, and the method may request a chunk break, which ends
	 * the chunk on the next holder and replays the queue into the new one.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean fromQueue, int queueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult(); 
		long startTimecode = holder.getTimecode();
		long endTimecode = startTimecode+holder.getDuration();
		int packetType = holder.getType();
		holder.getCodec();
		
		long timecode = holder.getTimecode();
		long ptsOffset = 0;
		// composition time offset of the video frame
		if (packetType == 9 && holder.getPacket() != null) {
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		// With chunkBreakOnPTS, a frame at 4000 ms with an 80 ms offset is judged at 4080 ms for
		// boundary checks, while chunkBreakTimecode still records 4000.
		if (chunkBreakOnPTS) {
			timecode += ptsOffset;
		}
		
		// Before chunking starts, every holder is queued. Chunking starts when both codec ids are
		// known, when the queue exceeds maxSaveHolderSize, or once 9000 ms have passed; a holder
		// at 10001 ms after a first holder at 1000 ms triggers it. The triggering holder is queued
		// too, so the replay handles it with chunkingStarted already true.
		if (!chunkingStarted)
		{
			if (firstTimecode == -1)
				firstTimecode = startTimecode;
			
			if (videoCodecId == -1 || audioCodecId==-1)
			{
				if (queueSize > maxSaveHolderSize || (startTimecode - firstTimecode) > waitForCodecTime)
				{
					chunkingStarted=true;
					result.addToQueue = true;
					result.flushQueue = true;

				}
				else
				{
					result.addToQueue = true;
				}
			}
			else
			{
				chunkingStarted=true;
				result.addToQueue = true;
				result.flushQueue = true;
			}
			return result;
		}
		
		// The previous chunk ends at this holder's start time, and all per-chunk break and codec
		// state is cleared so the chunk that follows is judged from scratch.
		if (chunkEndPending)
		{
			endChunkAt(startTimecode);
			
			lastAudioEndTimecode = -1;
			chunkBreakTimecode = -1;
			firstHolderTimecode = -1;
			firstKeyTimecode = -1;
			nextChunkBoundary = -1;
			breakPending = false;
				
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			
			keyFrameCount = 0;
				
			chunkEndPending = false;
		}
			
		boolean breakChunk = false;
		
		if (firstHolderTimecode == -1)
			firstHolderTimecode = startTimecode;
			
		// With both audio and video, a break is decided at a video key frame but not carried out
		// until audio catches up. While breakPending is set, video is queued, so the old chunk
		// closes with audio up to the break time.
		if (videoCodecId != -1 && audioCodecId!=-1)
		{
			boolean key = false;
			
			if (packetType == 9)
			{
				if (breakPending)
				{
					result.addToQueue = true;
					
					key = holder.isKey();
				}
				else
				if (holder.isKey())
				{
					boolean codecBreak = false;
					
		    		MediaCodecInfoVideo vci = (MediaCodecInfoVideo) holder.getCodecInfo();
		    		if (vci != null)
		    		{
		    			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
		    				codecBreak = true;

		    			if (chunkVideoCodecInfo == null)
		    				chunkVideoCodecInfo = vci;
		    		}
				      
		    		if (chunkBreakPending)
		    		{
		    			codecBreak = true;
		    			chunkBreakPending = false;
		    		}
		    		
		    		keyFrameCount++;
		    		if (firstKeyTimecode < 0)
		    		{
		    			firstKeyTimecode = timecode;
		    			// The boundary is the next multiple of the target after the first key
		    			// frame; a key at 12345 ms with a 10000 ms target gives 20000.
		    			nextChunkBoundary = ((timecode / chunkDurationTarget)+1)*chunkDurationTarget;
		    		}
		    		
		    		// A break is requested on a codec change, a reset, more than maxChunkKeyCount
		    		// key frames, a start time before the chunk's first holder, or reaching the
		    		// boundary. The first key frame of a chunk cannot meet the boundary test,
		    		// because its boundary lies above it.
		    		if (codecBreak || (keyFrameCount > maxChunkKeyCount || startTimecode < firstHolderTimecode || timecode >= nextChunkBoundary))
		    		{
						chunkBreakTimecode = startTimecode;
						breakPending = true;
						result.addToQueue = true;
		    		}
				}
			
			}
			else if (packetType == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioEndTimecode = endTimecode;
			}
			
			// A pending break is carried out on the next queued key frame, once audio ends at or
			// after the break time, or when the queue grows too long. An audio holder that
			// triggers it is queued, so it opens the next chunk.
			if (breakPending)
			{	
				if (queueSize > maxSaveHolderSize || (key || lastAudioEndTimecode >= chunkBreakTimecode))
				{
					breakChunk = true;
					
					if (packetType == 8)
						result.addToQueue = true;
				}
			}
			
		}else if (videoCodecId != -1)
		{
        	if (holder.isKey())
        	{
        		boolean codecBreak = false;
        		
        		MediaCodecInfoVideo vci = (MediaCodecInfoVideo) holder.getCodecInfo();
        		if (vci != null)
        		{
        			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
        				codecBreak = true;

        			if (chunkVideoCodecInfo == null)
        				chunkVideoCodecInfo = vci;
        		}
        		
        		if (chunkBreakPending)
        		{
        			codecBreak = true;
        			chunkBreakPending = false;
        		}
        		
	    		keyFrameCount++;
    			if (firstKeyTimecode < 0)
    			{
    				firstKeyTimecode = timecode;
    				nextChunkBoundary = ((timecode / chunkDurationTarget)+1)*chunkDurationTarget;
    			}
	    			
        		if (codecBreak || (keyFrameCount > maxChunkKeyCount || startTimecode < firstHolderTimecode || timecode >= nextChunkBoundary))
        		{
            		chunkBreakTimecode = startTimecode;
            		breakPending = true;
            		
	    			breakChunk = true;
	    			
					result.addToQueue = true;
        		}
        	}

		}
		else 
		{
			
			boolean withinTolerance = false;
			
			if (chunkBreakPending)
			{
				withinTolerance = true;
				chunkBreakPending = false;
			}
	
	
			if (withinTolerance || queueSize > maxSaveHolderSize || endTimecode < firstHolderTimecode || (endTimecode - firstHolderTimecode) >= chunkDurationTarget)
	        	breakChunk = true;
		}
	

		
	    // The chunk is opened lazily at its first holder's time. Metadata and codec info are sent
	    // once per chunk, before its first written packet.
	    if (!result.addToQueue)
	    {
			if (!chunkStarted)
			{
				startChunkAt(firstHolderTimecode);
				chunkStarted = true;
			}

			if (!metaDataSent)
			{
				AMFPacket amfMetaData = holder.getMetaDataPacket();
				if (amfMetaData != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(amfMetaData, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}
			
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			// Holders of a type the writer does not packetize are skipped, but they still drove
			// the break decisions above.
			boolean allowAdd = true;
			// skip media types the chunk writer does not packetize
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						allowAdd = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						allowAdd = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						allowAdd = false;
					break;
			}
			
			if (allowAdd)
				addHolderToChunk(holder);
	    }
		
    	// Closing is deferred through chunkEndPending so the next holder's start time becomes the
    	// chunk's end time. The flush replays kept holders into the new chunk.
    	if (breakChunk)
    	{
    		if (!chunkStarted)
    			System.out.println(FileChunk.indexOf(37 * 19, ""));
    		
    		if (chunkStarted)
    		{
	    		chunkEndPending = true;
	    		chunkStarted = false;
    		}
    		
    		result.flushQueue = true;
    	}
		
		return result;
	}
	
	/**
	 * Packet counters are reset at each chunk start so that addHolderToChunk re-inserts codec
	 * config at the top of the new chunk.
	 */
	private final void startChunkAt(long startTimecode)
	{
		chunkWriter.startChunk(chunkIndex, videoCodecId, audioCodecId, startTimecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	private final void endChunkAt(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
		
	/**
	 * Before a chunk's first H.264 or AAC packet, a config packet rebuilt from the stored codec
	 * config is written at that packet's timecode, so each chunk can be decoded on its own. The
	 * video config gets a 5-byte header and the audio config a 2-byte header, matching the offsets
	 * at which handlePacketSorted read them.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{

		int packetType = holder.getType();

        if (chunkWriter != null)
        {
            long timecode = holder.getTimecode();

        	if (packetType == 9)
        	{
        		if (videoPacketsInChunk == 0 && holder.getCodec() == 7)
        		{
            		MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
            		
            		if (codecInfoVideo != null)
            		{
	        			byte[] codecConfig = codecInfoVideo.getCodecConfig();
	        			if (codecConfig != null)
	        			{
	        				byte[] flvCodecHeader = new byte[codecConfig.length+5];
	        				
	        				flvCodecHeader[0] = 0x17;
	        				flvCodecHeader[1] = 0x00;

	        				System.arraycopy(codecConfig, 0, flvCodecHeader, 5, codecConfig.length);
	        				AMFPacket amfPacket = new AMFPacket(9, 0x00, flvCodecHeader.length);

	        				amfPacket.setAbsTimecode(timecode);
	        				amfPacket.addData(flvCodecHeader, 0, flvCodecHeader.length);
		
	                        SanJosePacketHolder mpegtsHolder = new SanJosePacketHolder(amfPacket, 9, 7, false, timecode);
	        				chunkWriter.addToChunk(mpegtsHolder);
	        			}
            		}	
        		}
        	}
        	else if (packetType == 8)
        	{
        		if (audioPacketsInChunk == 0 && holder.getCodec() == 10)
        		{
	        		MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
	        		if (codecInfoAudio != null)
	        		{
	        			byte[] codecConfig = codecInfoAudio.getCodecConfig();
	        			if (codecConfig != null)
	        			{
	        				byte[] flvCodecHeader = new byte[codecConfig.length+2];
	        				
	        				flvCodecHeader[0] = -81;
	        				flvCodecHeader[1] = 0x00;
	        				
	        				System.arraycopy(codecConfig, 0, flvCodecHeader, 2, codecConfig.length);
	        				AMFPacket amfPacket = new AMFPacket(8, 0x00, flvCodecHeader.length);
	        				
	        				amfPacket.setAbsTimecode(timecode);
	        				
	        				amfPacket.addData(flvCodecHeader, 0, flvCodecHeader.length);
	        				
	                        SanJosePacketHolder mpegtsHolder = new SanJosePacketHolder(amfPacket, 8, 10, false, timecode);
	        				chunkWriter.addToChunk(mpegtsHolder);
	        			}
	        		}
        		}
    
        	}
        	
        	chunkWriter.addToChunk(holder);
        }
        
        // Only holders passed in are counted, not injected config packets, and they are counted
        // even when no writer is set.
        if (packetType == 9)
        	videoPacketsInChunk++;
        else if (packetType == 8)
        	audioPacketsInChunk++;
        else
        	dataPacketsInChunk++;

	}
	
	
	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Takes effect on the next packet; lowering it to 0 bypasses the sorter, and packets it still
	 * holds are not released.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	
	
}
