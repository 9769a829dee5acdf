/*
 * Builds the packet list of an HTTP streaming chunk by walking the shared sample cursor over the
 * audio, video and data tracks of an MP4-style container, copying each sample from the file into
 * an AMF packet behind a short tag header. fillChunk serves mixed or audio-only chunks bounded by
 * time or by a video sample, while fillChunkAudio and fillChunkVideo serve single-track chunks
 * bounded by sample numbers. Each fill method positions the cursor first. It then reads samples,
 * either directly under a lock on the file stream or queued on a read optimizer that must be
 * flushed before the payloads exist. Afterwards it may decrypt PlayReady samples in place and hand
 * the list to a VOD transcoder session through start, transcode and stop calls. Codec config
 * packets are inserted whenever the sample description changes, and AAC and MP3 timecodes are
 * smoothed by counting frame samples in fields that persist across calls.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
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
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.transcoder.vod.TranscoderVODChunkContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> thisClass = MediaReaderH264HTTPBase.class; 
	private static final Object initMarker = JSON.startsWith("", 41 * 3);
	
	/**
	 * These two flags decide whether the fill methods call decryptPlayReady2.
	 * playReadyReportKeyMissing limits the missing-key warning to the first call that finds no
	 * usable key, because it is cleared after that warning.
	 */
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	protected boolean playReadyReportKeyMissing = true;
	
	/**
	 * When true, each fill call queues its sample reads on a new IRandomAccessReadOptimizer with a
	 * buffer of optimizeFileReadsBufferSize bytes (48 * 1024 = 49152 by default), instead of
	 * seeking and reading per sample.
	 */
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 48 * 1024;
	
	protected boolean 	debugAACTimecodes = false;
	/**
	 * AAC sample rate and samples per frame decoded from the audio codec config. They stay at -1
	 * until a config decodes, and while the rate is not positive no AAC timecode smoothing
	 * happens.
	 */
	protected int 		aacAudioSampleRate = -1;
	protected int 		aacAudioSampleCount = -1;
	
	protected boolean 	debugMP3Timecodes = false;
	/**
	 * MP3 rate, samples per frame and object type, parsed once from the first MP3 packet whose
	 * four header bytes sync. mp3HeaderBuf and mp3HeaderData are allocated lazily for that parse.
	 */
	protected int 		mp3AudioSampleRate = -1;
	protected int 		mp3AudioSampleCount = -1;
	protected int 		mp3AudioObjectType = -1;
	protected byte[] 	mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	/**
	 * Running timecodes counted in samples at the codec rate, together with the rate they were
	 * counted at. They survive between calls, so smoothing continues across chunk boundaries. A
	 * value of -1 means not yet started.
	 */
	protected long		lastAACSampleRate = -1;
	protected long		lastAACTimecode = -1;
	protected long		lastMP3SampleRate = -1;
	protected long		lastMP3Timecode = -1;
	
	/**
	 * avccConfigParsed becomes true after the first AVCC record decodes, and from then on
	 * nalUnitLen holds its NAL length size in place of the default 4.
	 */
	private boolean   	avccConfigParsed = false;
	protected int		nalUnitLen = 4;
	
    /**
     * Decrypts in place the payload bytes of audio (type 8) and video (type 9) packets, from each
     * packet's data offset to the end of its buffer. It uses one decryptor for all packets and
     * looks up each sample's IV and subsample map by sample id in the matching track. It does
     * nothing unless the encryption method is 1 and a decrypt key is present.
     */
    protected void decryptPlayReady2(List<MediaReaderH264Packet> mediaPackets)
    {
    	QTAtommoov moovAtom = container.getMoovAtom();
    	QTAtomtrak trakAtomAudio = moovAtom.getAudioTrack(trackIndexAudio);
    	QTAtomtrak trakAtomVideo = moovAtom.getVideoTrack(trackIndexVideo);
    	
		MediaReaderEncInfo encInfo = getEncInfo();

		PlayReadyKeyInfo decryptKeyInfo = encInfo.getPlayReadyDecryptorKey();

		// A wrong method or a missing key returns before any packet is touched, so the packets
		// stay as they were read from the file.
		if (encInfo.getEncMethod() != 1 || decryptKeyInfo == null)
		{
			if (playReadyReportKeyMissing)
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).warn(Base64.endsWith(83 + 48, "")+stream.getContextStr()+Base64.endsWith(231 / 50, ""));

			// Cleared after the first warning, so later chunks of the same stream do not log
			// again.
			playReadyReportKeyMissing = false;
			return;
		}

		// The key is set once here. Each sample then gets its own IV through startDecrypt, and
		// stopDecrypt ends that sample before the next IV is applied.
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.initDecrypt(decryptKeyInfo);
		
        for (MediaReaderH264Packet mediaPacket : mediaPackets)
        {
			int packetType = mediaPacket.getPacketType(); 
			long sampleId = mediaPacket.getSample();
			
			// A negative sample id gives nothing to look up in the track's sample info, so such
			// packets pass through unchanged.
			if (sampleId < 0)
			{
				continue;
			}

			AMFPacket amfPacket = mediaPacket.getPacket();
			if (amfPacket == null)
			{
				continue;
			}

			byte[] data = amfPacket.getData();
			int dataOffset = mediaPacket.getDataOffset();
			// Everything after the offset is decrypted. For example, a 1005-byte buffer with
			// offset 5 decrypts 1000 bytes starting at index 5.
			int dataLen = data.length - dataOffset;
			
        	if (packetType == 8)
        	{
				if (isPlayReadyEncryptedAudio && trakAtomAudio != null)
				{
					PlayReadySampleInfo sampleInfo = trakAtomAudio.getPlayReadySampleInfo(metaFileStream, sampleId);
					
					// A sample without sample info or IV is treated as clear and left unchanged.
					if (sampleInfo == null || sampleInfo.iv == null)
					{
						continue;
					}
					encryptor.startDecrypt(sampleInfo.iv);
					encryptor.decryptChunk(data, dataOffset, dataLen, sampleInfo.subSample);
					encryptor.stopDecrypt();
				}
        	}
        	else if (packetType == 9)
        	{
				if (isPlayReadyEncryptedVideo && trakAtomVideo != null)
				{
					PlayReadySampleInfo sampleInfo = trakAtomVideo.getPlayReadySampleInfo(metaFileStream, sampleId);

					if (sampleInfo == null || sampleInfo.iv == null)
					{
						continue;
					}
					encryptor.startDecrypt(sampleInfo.iv);
					encryptor.decryptChunk(data, dataOffset, dataLen, sampleInfo.subSample);
					encryptor.stopDecrypt();
				}
        	}
        }
    }

	/**
	 * Stamps the session's activity with the current time. The fill loops call this for each
	 * sample, so the session's activity time advances while a chunk is being built. A null session
	 * is ignored.
	 */
	protected void touch(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
			httpSession.touch(System.currentTimeMillis());
	}
	
	/**
	 * Recomputes the alternate (90000-per-second) timecode of MP3 audio packets from a running
	 * count of decoded samples, whenever the track timescale (masterSampleRate) differs from the
	 * MP3 sample rate. Packets of other types or codecs, and packets of 4 bytes or fewer, are
	 * skipped. When no smoothing applies, the packet's own alternate timecode is written back
	 * unchanged.
	 */
	protected void updateMP3Timecodes2(List<MediaReaderH264Packet> mediaPackets, long masterSampleRate)
	{
        for (MediaReaderH264Packet mediaPacket : mediaPackets)
        {
			AMFPacket amfPacket = mediaPacket.getPacket();
			if (amfPacket.getType() != 8 
					|| mediaPacket.getCodec() != 2 
					|| amfPacket.getSize() < 5)
				continue;
			
			// parse and cache header info
            if (mp3AudioSampleRate < 0)
            {
            	// The header is parsed only until a rate is known. If the sync fails, the rate
            	// stays -1 and the next MP3 packet is tried.
            	if (mp3HeaderBuf == null)
            	{
            		mp3HeaderBuf = new byte[4];
            		mp3HeaderData = new MP3HeaderData();
            	}
            	
            	// Copies the four bytes that follow the one-byte tag header. The size check above
            	// of at least 5 bytes guarantees they exist.
            	System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);
            	int hdrInt = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBuf, mp3HeaderData);
            	if (hdrInt != 0)
            	{
            		MP3BufferedDecoder.decodeHeader(hdrInt, 0, mp3HeaderData);
            		
            		mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
            		mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
            		mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
            	}
            }

            long timecode = mediaPacket.getTimecode();
            long timecodeAlt = mediaPacket.getTimecodeAlt();
            if (mp3AudioSampleRate > 0)
            {
            	// When the track's timescale already equals the MP3 rate, the cursor's timecodes
            	// are used as they are.
            	if (masterSampleRate != mp3AudioSampleRate)
            	{
            		if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3AudioSampleRate)
            		{
	            		// Worked example at 44100 Hz with 1152 samples per frame and a last count
	            		// of 44100: next = 45252, which is about 1026 ms. If the packet says 1025
	            		// to 1027 ms, timecodeAlt becomes round(45252*90000/44100) = 92351.
	            		long nextTimecode = (lastMP3Timecode+mp3AudioSampleCount);
	            		long calcTimecode = (long)Math.round((double)(nextTimecode*1000.0)/lastMP3SampleRate);
	            		int cd = (int)Math.abs(calcTimecode - timecode);
	            		if (debugMP3Timecodes)
	            			System.out.println(Base64.endsWith(43 * 35, "")+cd+JSON.startsWith("", 813 / 149)+calcTimecode+""+timecode+""+lastMP3SampleRate+""+masterSampleRate);
	            		
	            		// A drift of one millisecond or less is treated as rounding, so the sample
	            		// count continues. A larger gap, such as after a seek, re-anchors the
	            		// count to the packet's own millisecond timecode.
	            		if (cd <= 1)
	            		{
	            			timecodeAlt = (long)Math.round((double)(nextTimecode*90000)/lastMP3SampleRate);
	            			lastMP3Timecode =nextTimecode;
	            		}
	            		else
	            		{
	            			lastMP3Timecode = (long)Math.round((double)(timecode*lastMP3SampleRate)/1000);	
	            			if (debugMP3Timecodes)
	            				System.out.println(Base64.endsWith(54 - 45, "")+lastMP3Timecode);
	            		}
            		}
	            	else
	            	{
	            		// First packet, or a rate change: the count starts from this packet's
	            		// time, for example 2000 ms at 44100 Hz gives 88200, and this packet keeps
	            		// its original alternate timecode.
	            		lastMP3SampleRate = mp3AudioSampleRate;
	            		lastMP3Timecode = (long)Math.round((double)(timecode*lastMP3SampleRate)/1000);	
	            	}
            	}
            }
            
            mediaPacket.setTimecodeAlt(timecodeAlt);
        }
	}
	
	
	
	/**
	 * Fills chunk.packets for one chunk. A chunk with a video start sample of 0 or more carries
	 * audio, video and data up to a video sample or a stop time. Otherwise, if audio is included,
	 * it carries audio and data samples up to the chunk's stop time. After the reads, the same
	 * call handles flushing, decryption, transcoding, captions and MP3 timecodes. Exceptions are
	 * logged, and the transcoder stop call still runs.
	 */
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderSession = null;
		TranscoderVODDestination transcoderDestination = null;
		TranscoderVODChunkContext transcoderContext = null;
		
		// if transcoding
		if (chunk.bitrate > 0)
		{
			// Transcoding is attempted only for a positive chunk bitrate. The destination is found
			// through an index keyed by the bitrate as a decimal string, for example 800000 looks
			// up "800000".
			transcoderSession = httpSession.getTranscoderVODSession();
			if (transcoderSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex transcoderIndex = httpSession.getTranscoderVODIndex(chunk.bitrate+"");
				if (transcoderIndex != null)
				{
					transcoderDestination = transcoderIndex.getTranscoderVODDestination();
					if (transcoderDestination != null)
					{
						try
						{
							// If the start call throws, the error is logged and the chunk is still
							// read. The destination stays set, so the transcode and stop calls
							// below are still made.
							transcoderContext = transcoderSession.fillChunkStart(transcoderDestination, chunk);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(75 + 25, "")+e.toString());        			
							e.printStackTrace();
						}
					}
				}
			}
		}		
		
		IRandomAccessReadOptimizer fileOptimizer = null;
		
		if (optimizeFileReads)
		{
			// The optimizer wraps the same videoFileStream. Reads queued with addRequest fill the
			// packet arrays only when flushReads runs, so nothing may read the payloads before the
			// flush.
			fileOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			fileOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			fileOptimizer.setContextStr(Base64.endsWith(26 + 22, "")+stream.getContextStr());
		}
		
    	// packets	
		List<MediaReaderH264Packet> mediaPackets = chunk.packets;
		
    	// chunkStopTime is in milliseconds. It bounds the audio-only path, and it bounds the mixed
    	// path when sampleVideoStop is -2.
    	try 
		{
    		long chunkStartTime = chunk.timecodeStart;
    		long chunkStopTime = chunk.timecodeStart+chunk.timecodeDuration;
    		
    		long chunkVideoSampleStart = chunk.sampleVideoStart;
    		long chunkVideoSampleStop = chunk.sampleVideoStop;
    		
    		// audio and video
			if (chunkVideoSampleStart >= 0)
			{
				// Set when an MP3 audio packet is added, so that the MP3 timecode pass runs only
				// for chunks that contain one.
				boolean containsMP3AudioPacket = false;
				
				// Repositioning happens only when the cursor is not already on the chunk's first
				// video sample. Consecutive chunks therefore continue reading from where the
				// previous one stopped.
				if (cursor.getVideoSample() != chunkVideoSampleStart)
				{
    				long videoSampleStop = -1;
					long videoSampleStartNew = chunkVideoSampleStart;
					// For starts beyond sample 10, the cursor is placed 10 video samples early and
					// then stepped forward to the real start, so it passes through the interleaved
					// audio and data. Example: a start of 250 positions at 240 with a stop of 250.
					// A start of 10 or less is used directly, with no stepping.
					if (videoSampleStartNew > 10)
					{
						videoSampleStop = chunkVideoSampleStart;
						videoSampleStartNew -= 10;
					}
					// Converts the video start sample to milliseconds and then to the matching
					// audio timecode and audio sample, so both tracks begin at the same moment.
					long videoTimecodeStart = cursor.videoSampleToTimecode(videoSampleStartNew);
					long videoTimeMSStart = cursor.videoTimecodeToTimeMillis(videoTimecodeStart);
					long audioTimecodeStart = cursor.audioTimeMillisToTimecode(videoTimeMSStart);
					long audioSampleStart = cursor.audioTimecodeToSample(audioTimecodeStart);
					
					long dataTimecodeStart = cursor.dataTimeMillisToTimecode(videoTimeMSStart);
					long dataSampleStart = cursor.dataTimecodeToSample(dataTimecodeStart);
					
					if (dataSampleStart >= 0)
					{
						// find closest matching data sample
						for(int i = 0; i < 10; i++)
						{
							// Steps the data sample forward, at most 10 times, until its time
							// reaches the video start. If the next data sample does not exist, the
							// data track is disabled for this position with -1.
							long dataTimecode = cursor.dataSampleToTimecode(dataSampleStart);
							long dataValueTimeMS = cursor.dataTimecodeToTimeMillis(dataTimecode);
							
							if(dataValueTimeMS >= videoTimeMSStart)
								break;
							
							long nextSampleStart = dataSampleStart + 1;
							
							if(!cursor.getDataSampleValid(nextSampleStart))
							{
								dataSampleStart = -1;
								break;
							}
							
							dataSampleStart = nextSampleStart;
						}
					}
					
					touch(httpSession);
					
					// we might need to move the audio one sample forward if it precedes the video
					long nextAudioTimecode = cursor.audioSampleToTimecode(audioSampleStart);
					
					// If the chosen audio sample starts at or before the video start and a next
					// sample exists, the next one is used. Example: video at 2000 ms and audio at
					// 1990 ms moves audio on by one. An audio time of 0 is never moved.
					long audioMSStart = cursor.audioTimecodeToTimeMillis(nextAudioTimecode);
					
					if(audioMSStart > 0)
					{
						if(audioMSStart <= videoTimeMSStart)
						{
							if(cursor.getAudioSampleValid(audioSampleStart + 1))
							{
								audioSampleStart++;
								nextAudioTimecode = cursor.audioSampleToTimecode(audioSampleStart);
							}
						}
					}
					
					// Positions the cursor on all three tracks. The at-end flags are reset
					// afterwards, so a cursor that had run off the end of a track can read again.
					H264StreamPosition streamPosition = new H264StreamPosition(audioSampleStart, videoSampleStartNew, dataSampleStart);
					setStreamPosition(streamPosition);
					
					cursor.resetVideoAtEnd();
					cursor.resetAudioAtEnd();
					
					// Advances until the current sample is a video sample at or past the real
					// start. The audio and data samples passed on the way become the cursor's
					// current positions for those tracks.
					if (videoSampleStop > 0)
					{
						while (true)
						{
							cursor.moveNextSample();
							
							if (cursor.isAtEnd())
								break;
							
							long videoSampleId = cursor.getVideoSample();
							int currentType = cursor.getCurrentType();
							if (currentType == 9 && videoSampleId >= videoSampleStop)
								break;
						}
					}
				}

				long currentSampleId = cursor.getAudioSample();
				
				long sampleDuration = 0;
				long currentTime = -1;
				
				// -1 matches no real sample description, so the first audio and video samples of
				// every call emit a codec config packet.
				long lastSampleDescAudio = -1;
				long lastSampleDescVideo = -1;

				// The audio track timescale, compared with the AAC and MP3 rates to decide whether
				// timecode smoothing is needed.
				long audioSampleRate = cursor.getAudioTimescale();
				
				while(true)
				{
					int currentType = cursor.getCurrentType();
					currentTime = cursor.getTimeMillis();
					// sampleDuration receives the cursor's current time scaled to 90000 units per
					// second. It is the second timecode given to each packet, and AAC smoothing
					// may replace it.
					sampleDuration = cursor.getTimeScaled(90000);
					currentSampleId = cursor.getSample(); 
					long currentSampleDesc = cursor.getSampleDesc();

					AMFPacket amfPacket = null;
					
					touch(httpSession);
					
					// tagLen counts the header bytes placed before the payload: 1 for every type,
					// 2 for AAC (plus one packet-type byte), and 5 for video (plus one byte and a
					// 3-byte composition time).
					int tagLen = 1;	// 1st byte of audio, video, data type size 
					int packetCodec = -1;
							
					int compositionTime = 0;
					switch(currentType)
					{
						case 8:
							if (chunk.includeAudio)
							{
								packetCodec = audioCodec;
								// Codec 10 is AAC, the only audio codec that gets a config packet
								// and the extra header byte.
								if (audioCodec == 10)
								{
			 						if (lastSampleDescAudio != currentSampleDesc)
									{
			 							byte[] codecConfigBytes = getAudioCodecConfig(currentSampleDesc);
	
										// add audio codec config tag (only needed for AAC)
			 							if (codecConfigBytes != null)
										{
											// The config packet holds 2 header bytes followed by
											// the raw config bytes, and it is added to the list
											// before the sample that triggered it.
											amfPacket = new AMFPacket(8, 0, codecConfigBytes.length+2);
											amfPacket.setAbsTimecode(currentTime);
											mediaPackets.add(new MediaReaderH264Packet(amfPacket, sampleDuration, packetCodec, 2, true));
		
											byte[] amfData = amfPacket.getData();
											amfData[0] = (byte)0xAF;
											System.arraycopy(codecConfigBytes, 0, amfData, 2, codecConfigBytes.length);

											// The config also supplies the rate and the samples
											// per frame used by the smoothing below. If it does
											// not decode, the previous values are kept.
											AACFrame audioFrameInfo = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
											if (audioFrameInfo != null)
											{
												aacAudioSampleRate = audioFrameInfo.getSampleRate();
												aacAudioSampleCount = audioFrameInfo.getSampleCount();
											}
										}

			 							lastSampleDescAudio = currentSampleDesc;
									}
		
									if (audioCodec == 10)
									{
										tagLen++;
			
										if (aacAudioSampleRate > 0)
										{
						            		if (audioSampleRate != aacAudioSampleRate)
						            		{
						            			// Same scheme as the MP3 pass, applied to
						            			// sampleDuration. Example at 48000 Hz with 1024
						            			// samples per frame and a last count of 48000: next
						            			// = 49024, which is about 1021 ms. If the cursor
						            			// says 1020 to 1022 ms, sampleDuration becomes
						            			// round(49024*90000/48000) = 91920.
						            			if (lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
						            			{
						            				long nextAACTimecode = (lastAACTimecode+aacAudioSampleCount);
						            				long calcAACTimecode = (long)Math.round((double)(nextAACTimecode*1000.0)/lastAACSampleRate);
						            				int cd = (int)Math.abs(calcAACTimecode - currentTime);
						                    		if (debugAACTimecodes)
						                    			System.out.println(JSON.startsWith("", 47 * 41)+cd+JSON.startsWith("", 527 / 93)+calcAACTimecode+""+currentTime+""+lastAACSampleRate);
						                    		
						                    		if (cd <= 1)
						                    		{
							            				sampleDuration = (long)Math.round((double)(nextAACTimecode*90000)/lastAACSampleRate);	
							            				lastAACTimecode = nextAACTimecode;
						                    		}
						                    		else
						                    		{
						                    			lastAACTimecode = (long)Math.round((double)(currentTime*lastAACSampleRate)/1000);	
						                    			if (debugAACTimecodes)
						                    				System.out.println(JSON.startsWith("", 18 - 36)+lastAACTimecode);
						                    		}		
						            			}
						            			else
						            			{
						            				// First AAC sample, or a rate change: the count is
						            				// anchored to this sample's millisecond time, and
						            				// the cursor's 90000-scale time is kept for this one
						            				// packet.
						            				lastAACSampleRate = aacAudioSampleRate;
						            				lastAACTimecode = (long)Math.round((double)(currentTime*lastAACSampleRate)/1000);
						            			}
						            		}
										}
									}
								}				
							}
				            break;	
						case 9:
							if (chunk.includeVideo)
							{
								packetCodec = videoCodec;
								// A new sample description, including the first video sample of
								// the call, emits a video config packet before the frame.
								if (lastSampleDescVideo != currentSampleDesc)
								{
						 			byte[] codecConfigBytes = getVideoCodecConfig(currentSampleDesc);
		
	 								// Video config layout: 5 header bytes followed by the AVCC
	 								// record from the sample description.
	 								if (codecConfigBytes != null)
									{
										// add video codec config tag
										amfPacket = new AMFPacket(9, 0, codecConfigBytes.length+5);
										amfPacket.setAbsTimecode(currentTime);
										mediaPackets.add(new MediaReaderH264Packet(amfPacket, sampleDuration, packetCodec, 5, true));
										byte[] amfData = amfPacket.getData();
										amfData[0] = 0x17;
										System.arraycopy(codecConfigBytes, 0, amfData, 5, codecConfigBytes.length);

										// parse header for AVCC Config
										if (!avccConfigParsed)
										{
											try
											{
												H264CodecConfigInfo ccInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
												if (ccInfo != null)
												{
													nalUnitLen = ccInfo.nalUnitLen;
													avccConfigParsed = true;
												}
											}
											catch(Exception e)
											{
											}
										}
									}
	
									lastSampleDescVideo = currentSampleDesc;
								}
								tagLen += 1 + 3;
								// Composition offset in milliseconds, later written as 24 bits,
								// most significant byte first, into bytes 2 to 4. For example, 40
								// becomes 0x00 0x00 0x28, and -40 keeps its low 24 bits as 0xFF
								// 0xFF 0xD8.
								compositionTime = cursor.getCTTSMillis();
							}
				            break;	
						default:
							break;
					}
	
					// Types other than 8, 9 and 18, such as 15, are never filtered out by the
					// chunk's include flags.
					boolean tracksEnabled = true;             
					switch(currentType)
					{
					case 8:
						tracksEnabled = chunk.includeAudio;
						break;
					case 9:
						tracksEnabled = chunk.includeVideo;
						break;
					case 18:
						tracksEnabled = chunk.includeData;
						break;
					default:
						break;
					}

					if (tracksEnabled)
					{
	 					long position = cursor.getFileLoc();
	
						int dataLen = (int)cursor.getSize();
	
						if (dataLen > 0)
						{
							boolean ok = false;
							// Data samples (18 or 15) are read whole into their own buffer with no
							// tag header. They are then passed through dataDataToAMFHandler, and
							// if it returns null the raw bytes are kept.
							if (currentType == 18 || currentType == 15)
							{
								byte[] data = new byte[dataLen];
								
								int dataLenRead = 0;
								// The seek and the read must happen as one step under the stream's
								// lock. Otherwise another user of the same stream could move its
								// position in between.
								synchronized (videoFileStream)
								{
									videoFileStream.seek(position);
									dataLenRead = videoFileStream.read(data, 0, dataLen);  
								}
								if (dataLen == dataLenRead)
								{
									ok = true;

									QTAtommoov currentMoovAtom = container.getMoovAtom();
									QTAtomtrak dataAtom = currentMoovAtom.getDataTrack(trackIndexData);
									
									byte[] convertedData = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataAtom, data, 0, data.length);
									if (convertedData != null)
										data = convertedData;
									
									amfPacket = new AMFPacket(currentType, 0, data.length);
									amfPacket.setAbsTimecode(currentTime);
									amfPacket.setDataBuffer(data);
								}
							}
							else
							{
								amfPacket = new AMFPacket(currentType, 0, dataLen+tagLen);
								amfPacket.setAbsTimecode(currentTime);
								byte[] amfData = amfPacket.getData();

								// getFirstByte supplies the type-specific first header byte. Byte
								// 1 is set to 1 for both AAC and video samples, because any tagLen
								// above 1 here comes from one of those two.
								amfData[0] = getFirstByte(cursor);
						
								if (tagLen > 1)
									amfData[1] = 1;
	
								if (tagLen > 2 && (currentType == 9))
								{
									amfData[2] = (byte)((compositionTime >> 16) & 255);	// CTTS for AVC
									amfData[3] = (byte)((compositionTime >>  8) & 255);
									amfData[4] = (byte)((compositionTime >>  0) & 255);	
								}
								
								if (fileOptimizer != null)
								{
									// With the optimizer, success is assumed now because the read
									// happens at flush time. The packet is added while its payload
									// bytes are still unfilled.
									ok = true;
									fileOptimizer.addRequest(position, dataLen, amfData, tagLen); 
								}
								else
								{
									synchronized (videoFileStream)
									{
										videoFileStream.seek(position);
										// A short read drops the sample, because ok stays false
										// and no packet is added.
										ok = (dataLen == videoFileStream.read(amfData, tagLen, dataLen));
									}
								}
							}
		 	    			if (ok)
		 	    			{
		 	    				if (currentType == 8 && audioCodec == 2)
		 	    					containsMP3AudioPacket = true;

		 	    				// Packets keep the cursor's sample id and description, which
		 	    				// decryptPlayReady2 later uses to find each sample's IV.
		 	    				mediaPackets.add(new MediaReaderH264Packet(amfPacket, sampleDuration, packetCodec, tagLen, currentSampleId, currentSampleDesc));
		 	    			}
						}
					}
					
					cursor.moveNextSample();
	
					// The current sample is consumed before the stop test. A stop of -2 ends once
					// the next sample's time passes chunkStopTime. A stop of 0 or more ends when
					// the next sample is video at or past that number, for example 300, and that
					// sample stays current for the next chunk. Any other negative stop reads to
					// the end.
					if (cursor.isAtEnd())
						break;
	
					long videoSampleId = cursor.getVideoSample();
					int nextType = cursor.getCurrentType();
					if ((chunkVideoSampleStop == -2 && cursor.getTimeMillis() > chunkStopTime) ||
						(chunkVideoSampleStop >= 0 && nextType == 9 && videoSampleId >= chunkVideoSampleStop))
					{
						break;
					}
				}
				
				// All queued reads complete here, before decryption, transcoding or the MP3 header
				// parse look at any payload bytes.
				if (fileOptimizer != null)
					fileOptimizer.flushReads();
	
				// Decryption runs before transcoding and before the MP3 timecode pass, which reads
				// header bytes 1 to 4 of the payload.
				if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
				{
					decryptPlayReady2(mediaPackets);
				}

				if (transcoderDestination != null)
				{
					try
					{
						transcoderSession.fillChunkTranscode(transcoderContext, mediaPackets);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(100 - 33, "")+e.toString());        			
						e.printStackTrace();
					}
				}

				// insertCaptions is empty in this class. It receives the full packet list only
				// when captionsEnabled is set.
				if (captionsEnabled)
					insertCaptions(mediaPackets, chunk);	
					
				if (containsMP3AudioPacket)
					updateMP3Timecodes2(mediaPackets, audioSampleRate);
			}
			// audio only
			else if (chunk.includeAudio)
			{
				// A cursor left at the end by an earlier call is rewound to the first sample of
				// every track before the audio-only read.
				if (cursor.isAtEnd())
				{
					cursor.setDataSample(0);
					cursor.setAudioSample(0);
					cursor.setVideoSample(0);
				}

				long currentSampleTime = (!cursor.isAtEnd()) ? cursor.getTimeMillis() : 0;
				long currentSampleTimeAlt = (!cursor.isAtEnd()) ? cursor.getTimeScaled(90000) : 0;
				
				// The audio track is re-seeked unless the current time already lies within the
				// first half of the target duration after the chunk start. Example: start 10000 ms
				// and target 4000 ms means no seek for times from 10000 to 11999 ms.
				if ((currentSampleTime < chunkStartTime) || (currentSampleTime >= chunkStartTime+(chunk.chunkDurationTarget/2)))
				{
					long timecodeAudio = cursor.audioTimeMillisToTimecode(chunkStartTime);
					long sampleAudio = cursor.audioTimecodeToSample(timecodeAudio);
					cursor.setAudioSample(sampleAudio);
				}
	
				long currentSampleId = -2; 
				long sampleDuration = 0;
				long currentTime = -1;
				
				touch(httpSession);
				
				long lastSampleDescAudio = -1;

				while(true)
				{
					int currentType = cursor.getCurrentType();
					currentTime = cursor.getTimeMillis();
					sampleDuration = cursor.getTimeScaled(90000);
					currentSampleId = cursor.getSample(); 
					long currentSampleDesc = cursor.getSampleDesc();
					
					AMFPacket amfPacket = null;
					
					touch(httpSession);
					
					int tagLen = 1;	// 1st byte of audio, video, data type size 
					int packetCodec = -1;
					boolean addPacket = true;
					
					// On this path only audio and data samples become packets. Video and other
					// types are stepped over, and the onMetaData sample is left out of the data
					// track.
					switch(currentType)
					{
						case 8:
	 						packetCodec = audioCodec;
	 						if (audioCodec == 10)
							{
	 							if (lastSampleDescAudio != currentSampleDesc)
								{
	 								byte[] codecConfigBytes = getAudioCodecConfig(currentSampleDesc);
	
	 								// add audio codec config tag (only needed for AAC)
	 								if (codecConfigBytes != null)
									{
										amfPacket = new AMFPacket(8, 0, codecConfigBytes.length+2);
										amfPacket.setAbsTimecode(currentTime);
										mediaPackets.add(new MediaReaderH264Packet(amfPacket, sampleDuration, packetCodec, 2, true));
	
										byte[] amfData = amfPacket.getData();
										amfData[0] = (byte)0xAF;
										System.arraycopy(codecConfigBytes, 0, amfData, 2, codecConfigBytes.length);
									}
	
	 								lastSampleDescAudio = currentSampleDesc;
								}
								
								if (audioCodec == 10)
									tagLen++;
							}	

	 						break;

						case 18:
						case 15:
							// skip onMetaData frame
							if(onMetadataSample >= 0 && currentSampleId == onMetadataSample)
								addPacket = false;
							
							break;
						default:
								addPacket = false;
							break;
					}
		            
					if (addPacket)
					{
	 					long position = cursor.getFileLoc();

						int dataLen = (int)cursor.getSize();
	
						if (dataLen > 0)
						{
							boolean ok = false;

							if (currentType != 18 && currentType != 15)
							{
								amfPacket = new AMFPacket(currentType, 0, dataLen+tagLen);
								amfPacket.setAbsTimecode(currentTime);
								byte[] amfData = amfPacket.getData();
						
								amfData[0] = getFirstByte(cursor);
						
								// Only AAC audio has the extra header byte, and it is set to 1 for
								// sample data.
								if ((tagLen > 1) && (currentType == 8 && audioCodec == 10))
									amfData[1] = 1;	// aac
	
								if (fileOptimizer != null)
								{
									ok = true;
									fileOptimizer.addRequest(position, dataLen, amfData, tagLen); 
								}
								else
								{
									synchronized (videoFileStream)
									{
										videoFileStream.seek(position);
										ok = (dataLen == videoFileStream.read(amfData, tagLen, dataLen));
									}
								}
							}
							else
							{
								byte[] data = new byte[dataLen];
								
								int dataLenRead = 0;
								synchronized (videoFileStream)
								{
									videoFileStream.seek(position);
									dataLenRead = videoFileStream.read(data, 0, dataLen);  
								}
								if (dataLen == dataLenRead)
								{
									ok = true;

									QTAtommoov currentMoovAtom = container.getMoovAtom();
									QTAtomtrak dataAtom = currentMoovAtom.getDataTrack(trackIndexData);
									
									byte[] convertedData = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataAtom, data, 0, data.length);
									if (convertedData != null)
										data = convertedData;
									
									amfPacket = new AMFPacket(currentType, 0, data.length);
									amfPacket.setAbsTimecode(currentTime);
									amfPacket.setDataBuffer(data);
								}
							}
		 	    			if (ok)
		 	    			{
		 	    				mediaPackets.add(new MediaReaderH264Packet(amfPacket, sampleDuration, packetCodec, tagLen, currentSampleId, currentSampleDesc));
		 	    			}
						}
					}
					
					cursor.moveNextSample();
					
					if (cursor.isAtEnd())
						break;
					
					// The first sample at or past chunkStopTime is not added and stays current, so
					// the next chunk starts with it.
					if (cursor.getTimeMillis() >= chunkStopTime)
						break; 
				}

				if (fileOptimizer != null)
					fileOptimizer.flushReads();

				// Only audio decryption applies here, because no video packets are read on this
				// path.
				if (isPlayReadyEncryptedAudio)
				{
					decryptPlayReady2(mediaPackets);
				}
				
				if (transcoderDestination != null)
				{
					try
					{
						transcoderSession.fillChunkTranscode(transcoderContext, mediaPackets);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.startsWith("", 741 / 221)+e.toString());        			
						e.printStackTrace();
					}
				}
			}
		} 
    	catch (Exception e) 
		{
			// Any read or cursor exception ends the chunk early. The packets added so far stay in
			// the list, and the transcoder stop below still runs.
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.startsWith("", 35 * 43)+e.toString());        			
			e.printStackTrace();
		}
		
		// finish transcoding
		if (transcoderDestination != null)
		{
			// The stop call runs whenever a destination was found, even if the start or the read
			// failed, so the transcoder context is always closed.
			try
			{
				transcoderSession.fillChunkStop(transcoderContext);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(33 * 49, "")+e.toString());        			
				e.printStackTrace();
			}
		}
	}	
		
	/**
	 * Fills an audio-only chunk from chunk.startSample up to, but not including, chunk.endSample
	 * (-1 means no limit), or until a sample's timecode passes chunk.endTimecode when that is
	 * positive. The video position is moved to the same moment, but video and data samples are
	 * skipped. Packets carry the cursor's audioTimecodeToTimeSL value as their second timecode.
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderSession = null;
		TranscoderVODDestination transcoderDestination = null;
		TranscoderVODChunkContext transcoderContext = null;
		
		// if transcoding
		if (chunk.bitrate > 0)
		{
			transcoderSession = httpSession.getTranscoderVODSession();
			if (transcoderSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex transcoderIndex = httpSession.getTranscoderVODIndex(chunk.bitrate+"");
				if (transcoderIndex != null)
				{
					transcoderDestination = transcoderIndex.getTranscoderVODDestination();
					if (transcoderDestination != null)
					{
						try
						{
							transcoderContext = transcoderSession.fillChunkStart(transcoderDestination, chunk);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(52 - 55, "")+e.toString());        			
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		IRandomAccessReadOptimizer fileOptimizer = null;
		
		if (optimizeFileReads)
		{
			fileOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			fileOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			fileOptimizer.setContextStr(JSON.startsWith("", -61 - -23)+stream.getContextStr());
		}

		// packets	
   		List<MediaReaderH264Packet> mediaPackets = chunk.packets;

    	try 
		{
			// init stream position 
			H264StreamPosition streamPosition = (H264StreamPosition) getStreamPosition();
			// The current stream position object is updated and re-applied, so the audio track
			// starts exactly at startSample and the video track at the sample covering the same
			// time.
			streamPosition.setAudioSample(chunk.startSample);
			
			long audioTimecodeStart = cursor.audioSampleToTimecode(chunk.startSample);
			long audioTimeMSStart = cursor.audioTimecodeToTimeMillis(audioTimecodeStart);
			long videoTimecodeStart = cursor.videoTimeMillisToTimecode(audioTimeMSStart);
			long videoSampleStart = cursor.videoTimecodeToSample(videoTimecodeStart);
			
			long audioSampleRate = cursor.getAudioTimescale();
			
			streamPosition.setVideoSample(videoSampleStart);
			setStreamPosition(streamPosition);

			long lastSampleDescAudio = -1;
			
			while(true)
			{
				int currentType = cursor.getCurrentType();
				long currentSampleId = -1;
				
				// Once the audio track is exhausted, the id stays -1 and the loop ends.
				if (!cursor.isAtAudioEnd())
					currentSampleId = cursor.getSample(); 
				
				// The end sample is exclusive. For example, startSample 100 and endSample 200
				// yield samples 100 to 199.
				if (currentSampleId < 0 || (currentType == 8 && chunk.endSample != -1 && currentSampleId >= chunk.endSample))
					break;

				long currentSampleDesc = cursor.getSampleDesc();
				long currentTime = cursor.getTimeMillis();
				
				touch(httpSession);
				
				int tagLen = 1;	// 1st byte of audio, video, data type size 
				int packetCodec = -1;
				
				if (currentType == 8)
				{
					packetCodec = audioCodec;
					// The AAC config is only decoded here for its rate and frame size. No config
					// packet is emitted on this path.
					if (audioCodec == 10 && lastSampleDescAudio != currentSampleDesc)
					{
						byte[] codecConfigBytes = getAudioCodecConfig(currentSampleDesc);

						if (codecConfigBytes != null)
						{
							AACFrame audioFrameInfo = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
							if (audioFrameInfo != null)
							{
								aacAudioSampleRate = audioFrameInfo.getSampleRate();
								aacAudioSampleCount = audioFrameInfo.getSampleCount();
							}
						}

						lastSampleDescAudio = currentSampleDesc;
					}

					long timecode = cursor.audioSampleToTimecode(currentSampleId);
					long sampleTimecode = cursor.audioTimecodeToTimeSL(timecode);

					if (audioCodec == 10)
					{
						tagLen++;   

						if (aacAudioSampleRate > 0)
						{
		            		if (audioSampleRate != aacAudioSampleRate)
		            		{
		            			// Same smoothing as in fillChunk, but the result is in 10,000,000
		            			// units per second with integer division. At 48000 Hz and a next
		            			// count of 49024, sampleTimecode = 490240000000/48000 = 10213333.
		            			if (lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
		            			{
		            				long nextAACTimecode = (lastAACTimecode+aacAudioSampleCount);
		            				long calcAACTimecode = (long)Math.round((double)(nextAACTimecode*1000.0)/lastAACSampleRate);
		            				int cd = (int)Math.abs(calcAACTimecode - currentTime);
		                    		if (debugAACTimecodes)
		                    			System.out.println(Base64.endsWith(74 - 60, "")+cd+JSON.startsWith("", 63 * 47)+calcAACTimecode+""+currentTime+""+lastAACSampleRate);
		                    		
		                    		if (cd <= 1)
		                    		{
		            					sampleTimecode = (nextAACTimecode*10000000)/lastAACSampleRate;	
		            					lastAACTimecode = nextAACTimecode;
		                    		}
		                    		else
		                    		{
		                    			lastAACTimecode = (long)Math.round((double)(currentTime*lastAACSampleRate)/1000);	
		                    			if (debugAACTimecodes)
		                    				System.out.println(Base64.endsWith(524 / 100, "")+lastAACTimecode);
		                    		}		
		            			}
		            			else
		            			{
		            				lastAACSampleRate = aacAudioSampleRate;
		            				lastAACTimecode = (long)Math.round((double)(currentTime*lastAACSampleRate)/1000);
		            			}
		            		}
						}
					}				
					
					// endTimecode is compared in the same units as sampleTimecode. The first
					// sample past it ends the loop without being added.
					if (chunk.endTimecode > 0 && sampleTimecode > chunk.endTimecode)
						break;
	 					
					boolean addPacket = true;
	 					
					long position = cursor.getFileLoc();

					int dataLen = (int)cursor.getSize();
					
					AMFPacket amfPacket = null;
					byte[] amfData = null;
					
 					// A zero-size sample produces no packet.
 					if (dataLen > 0)
 					{
 						amfPacket = new AMFPacket(currentType, 0, dataLen+tagLen);
 						amfPacket.setAbsTimecode(currentTime);
 						amfData = amfPacket.getData();
						amfData[0] = getFirstByte(cursor);
						
						if (tagLen > 1)
						{
							amfData[1] = 1;	// aac
						}
					
						// Queued reads are assumed to succeed, and their payload arrives at the
						// flushReads call after the loop.
						if (fileOptimizer != null)
						{
							fileOptimizer.addRequest(position, dataLen, amfData, tagLen); 
						}
						else
						{
							int dataLenRead = 0;
							synchronized (videoFileStream)
							{
								videoFileStream.seek(position);
								dataLenRead = videoFileStream.read(amfData, tagLen, dataLen); 
							}
							// A short direct read drops the sample.
							if (dataLenRead != dataLen)
							{
		 						addPacket = false;
							}
						}
 					}
 					else
 						addPacket = false;
 					
 					if (addPacket && amfData != null)
 					{
	 					mediaPackets.add(new MediaReaderH264Packet(amfPacket, sampleTimecode, packetCodec, tagLen, currentSampleId, currentSampleDesc));
 					}				
				}
				
				// Non-audio samples reach this point unread, so the cursor also steps over video
				// and data.
				cursor.moveNextSample();
						
				if (cursor.isAtEnd())
					break;
			}

			if (fileOptimizer != null)
				fileOptimizer.flushReads();
			
			// Decryption waits until every queued read has been flushed above.
			if (isPlayReadyEncryptedAudio)
			{
				decryptPlayReady2(mediaPackets);
			}
			
			if (transcoderDestination != null)
			{
				try
				{
					transcoderSession.fillChunkTranscode(transcoderContext, mediaPackets);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.startsWith("", 13 + 106)+e.toString());        			
					e.printStackTrace();
				}
			}
		} 
    	catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.startsWith("", 91 + 48)+e.toString());        			
		}
		
		// finish transcoding
		if (transcoderDestination != null)
		{
			try
			{
				transcoderSession.fillChunkStop(transcoderContext);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(31 - 1, "")+e.toString());        			
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Fills a video-only chunk from chunk.startSample up to, but not including, chunk.endSample
	 * (-1 means no limit), or until a sample's timecode passes chunk.endTimecode when that is
	 * positive. Audio is positioned at the matching time, but audio and data samples are skipped.
	 * Packets carry videoTimecodeToTimeSL values as their second timecode, and no codec config
	 * packets are emitted.
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderSession = null;
		TranscoderVODDestination transcoderDestination = null;
		TranscoderVODChunkContext transcoderContext = null;
		
		// if transcoding
		if (chunk.bitrate > 0)
		{
			transcoderSession = httpSession.getTranscoderVODSession();
			if (transcoderSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex transcoderIndex = httpSession.getTranscoderVODIndex(chunk.bitrate+"");
				if (transcoderIndex != null)
				{
					transcoderDestination = transcoderIndex.getTranscoderVODDestination();
					if (transcoderDestination != null)
					{
						try
						{
							transcoderContext = transcoderSession.fillChunkStart(transcoderDestination, chunk);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(416 / 112, "")+e.toString());        			
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		IRandomAccessReadOptimizer fileOptimizer = null;
		
		if (optimizeFileReads)
		{
			fileOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			fileOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			fileOptimizer.setContextStr(Base64.endsWith(49 - 48, "")+stream.getContextStr());
		}

		// packets	
   		List<MediaReaderH264Packet> mediaPackets = chunk.packets;
   		
    	try 
		{
			// init stream position 
			H264StreamPosition streamPosition = (H264StreamPosition) getStreamPosition();
			// The video track starts at startSample, and the audio track at the sample found by
			// converting that sample's millisecond time.
			streamPosition.setVideoSample(chunk.startSample);
			long videoTimecodeStart = cursor.videoSampleToTimecode(chunk.startSample);
			long videoTimeMSStart = cursor.videoTimecodeToTimeMillis(videoTimecodeStart);
			long audioTimecodeStart = cursor.audioTimeMillisToTimecode(videoTimeMSStart);
			long audioSampleStart = cursor.audioTimecodeToSample(audioTimecodeStart);

			streamPosition.setAudioSample(audioSampleStart);
			setStreamPosition(streamPosition);
			
	        // Holds the last valid sample id. It is updated only after the end-of-track check, so
	        // it never takes the -1 marker.
	        long currentSampleId = -1; 
			
			while(true)
			{
				int currentType = cursor.getCurrentType();
				long currentSampleId2 = -1;
				
				if (!cursor.isAtVideoEnd())
					currentSampleId2 = cursor.getSample(); 
				
				if (currentSampleId2 < 0)
					break;
				
				currentSampleId = currentSampleId2;
				
				touch(httpSession);
				
				long currentSampleDesc = cursor.getSampleDesc();
				// The end sample is exclusive and is checked only when the current sample is
				// video.
				if (currentType == 9 && chunk.endSample != -1 && currentSampleId >= chunk.endSample)
				{
					break;
				}
				
				long currentTime = cursor.getTimeMillis();
					
				int tagLen = 1;	// 1st byte of audio, video, data type size 
				int videoCodecSize = 5;
				int packetCodec = -1;
				
				if (currentType == 9)
				{
					packetCodec = videoCodec;
					if (videoCodec == 7)
					{
						// For codec 7 the header grows to 1 + (5 - 1) = 5 bytes, leaving room for
						// the packet-type byte and the 3-byte composition time. Other codecs keep
						// a 1-byte header.
						tagLen += videoCodecSize - 1;
					}
				
					long timecode2 = cursor.videoSampleToTimecode(currentSampleId);
					long videoTimeMS = cursor.videoTimecodeToTimeMillis(timecode2);
					long videoSampleTimecode = cursor.videoTimecodeToTimeSL(timecode2);
					boolean isKeyframe = cursor.isKeyFrame();
					int compositionTime =  cursor.getCTTSMillis();
					
					// endTimecode uses the same units as videoTimecodeToTimeSL, and the first
					// frame past it ends the loop without being added.
					if (chunk.endTimecode > 0 && videoSampleTimecode > chunk.endTimecode)
						break;
					
					int frameType = isKeyframe ? 1 : 2;
					
 					long position2 = cursor.getFileLoc();

					int dataLen = (int)cursor.getSize();
					
					AMFPacket amfPacket = null;
					byte[] amfData = null;
					
					if (dataLen > 0)
					{
    					amfPacket = new AMFPacket(currentType, 0, dataLen+tagLen);
    					amfPacket.setAbsTimecode(currentTime);
    					amfData = amfPacket.getData();
    					
						// With the optimizer the buffer is returned immediately, so the header
						// bytes below are written now, while the payload after tagLen is filled at
						// flush.
						if (fileOptimizer != null)
						{
							fileOptimizer.addRequest(position2, dataLen, amfData, tagLen); 
						}
						else
						{
							int dataLenRead = 0;
							synchronized (videoFileStream)
							{
								videoFileStream.seek(position2);
								dataLenRead = videoFileStream.read(amfData, tagLen, dataLen); 
							}
							if (dataLen != dataLenRead)
							{
								// A short direct read clears the buffer, which skips the packet
								// below.
								amfData = null;
							}
						}
					}

					if (amfData != null)
					{
                    	amfData[0] = getFirstByte(cursor);
                        if (tagLen > 1)
                        {
                            amfData[1] = 1;	// avc
                        }
                        
                            // Bytes 2 to 4 hold the composition offset as 24 bits, most
                            // significant first, for example 40 ms becomes 0x00 0x00 0x28. They
                            // exist only for the 5-byte header.
                            if (tagLen > 2)
                            {
                            	amfData[2] = (byte)((compositionTime >> 16) & 255);	// CTTS for AVC
                            	amfData[3] = (byte)((compositionTime >>  8) & 255);
								amfData[4] = (byte)((compositionTime >>  0) & 255);	
                            }
	                        
	 						mediaPackets.add(new MediaReaderH264Packet(amfPacket, videoSampleTimecode, packetCodec, tagLen, currentSampleId, currentSampleDesc));
					}						

				}
			
				cursor.moveNextSample();
								
				if (cursor.isAtEnd())
					break;
			}
			
			if (fileOptimizer != null)
				fileOptimizer.flushReads();
			
			if (isPlayReadyEncryptedVideo)
			{
				// Decryption follows the flush, so every payload is complete when its sample is
				// decrypted.
				decryptPlayReady2(mediaPackets);
			}
			
			if (transcoderDestination != null)
			{
				try
				{
					transcoderSession.fillChunkTranscode(transcoderContext, mediaPackets);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(7 * 49, "")+e.toString());        			
					e.printStackTrace();
				}
			}
		} 
    	catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.startsWith("", 56 - 48)+e.toString());        			
		}
		
		// finish transcoding
		if (transcoderDestination != null)
		{
			try
			{
				transcoderSession.fillChunkStop(transcoderContext);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(32 - -42, "")+e.toString());        			
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empty in this class. fillChunk calls it with the finished packet list and the chunk when
	 * captionsEnabled is set.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> mediaPackets, MediaReaderH264Chunk chunk)
	{   		  		
	}
	
	protected void initTimedTextOnOpen()
	{
	}
	
	/**
	 * Copies video details from the track's sample table into videoInfo, and only when AVCC data
	 * is present. It then reports codec 7, the AVC level and profile, the frame and display sizes,
	 * the frame rate and the raw AVCC bytes. A null track, or one without a sample table or AVCC,
	 * leaves videoInfo unchanged.
	 */
	protected void extractCodecInfoVideo(QTAtomtrak trackAtom, MediaCodecInfoVideo videoInfo)
	{
		QTAtomstbl stblAtomVideo = trackAtom == null ? null : trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();	
		
		if (stblAtomVideo != null)
		{
    		AVCCData avccData = stblAtomVideo.getAVCCData();
    		if (avccData != null)
    		{
    			videoInfo.setCodecId(7);
    			videoInfo.setVideoLevel(avccData.getAvcLevel());
    			videoInfo.setVideoProfile(avccData.getAvcProfile());
    			videoInfo.setVideoWidth(stblAtomVideo.getFrameWidth());
    			videoInfo.setVideoHeight(stblAtomVideo.getFrameHeight());
    			videoInfo.setDisplayWidth(stblAtomVideo.getDisplayWidth());
    			videoInfo.setDisplayHeight(stblAtomVideo.getDisplayHeight());
    			videoInfo.setFrameRate(stblAtomVideo.getFrameRate());
    			byte[] configBytes = avccData.getAvccBytes();
    			if (configBytes != null)
    				videoInfo.setCodecConfig(configBytes);
    			
        	}			        			
		}
	}
	
	/**
	 * Fills audioInfo from the track in two stages. First come defaults: the current audio codec,
	 * the table's channels, the media timescale as frequency, 1024 samples per frame, and object
	 * type 34 for codec 2 or 2 otherwise. Codec-specific values then override them, from the AAC
	 * esds config or from the AC-3 style box for codec 1. A null track or a missing sample table
	 * sets nothing.
	 */
	protected void extractCodecInfoAudio(QTAtomtrak trackAtom, MediaCodecInfoAudio audioInfo)
	{
		QTAtomstbl stblAtomAudio = trackAtom == null ? null : trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stblAtomAudio != null)
		{
			audioInfo.setCodecId(audioCodec);
			audioInfo.setAudioChannels(stblAtomAudio.getAudioChannels());
			audioInfo.setAudioSampleFrequency((int)trackAtom.getMdiaAtom().getTimescale());
			audioInfo.setAudioSamplesPerFrame(1024);
			
			if (audioCodec == 2)
			{
				audioInfo.setAudioObjectType(34);
			}
			else
			{
				audioInfo.setAudioObjectType(2);
			}

			if (audioCodec == 10)
			{
				// For AAC the decoded esds config replaces the object type, frame size, channel
				// count and rate. If it does not decode, the raw config is still stored along with
				// the defaults.
				ESDSData esdsData = stblAtomAudio.getESDSData();
				if (esdsData != null)
				{
					byte[] configBytes = esdsData.getSpecData();
					if (configBytes != null)
					{
						audioInfo.setCodecConfig(configBytes);
						
						if (audioCodec == 10)
						{
							AACFrame audioFrameInfo = AACUtils.decodeAACCodecConfig(configBytes, 0);
							if (audioFrameInfo != null)
							{
								audioInfo.setAudioObjectType(audioFrameInfo.getProfileObjectType());
								audioInfo.setAudioSamplesPerFrame(audioFrameInfo.getSampleCount());
								audioInfo.setAudioChannels(audioFrameInfo.getChannels());
								audioInfo.setAudioSampleFrequency(audioFrameInfo.getSampleRate());
							}
						}
					}
				}
			}
			else if (audioCodec == 1)
			{
				boolean dec3 = false;
				// The dac3 box is tried first. Only if it is absent is the dec3 box read, with
				// dec3 set to true so both AC3Utils calls parse it in that form.
				byte[] ac3Box = stblAtomAudio.getDAC3Data();
				
				if (ac3Box == null)
				{
					dec3 = true;
					ac3Box = stblAtomAudio.getDEC3Data();
				}
				
				if (ac3Box != null)
				{
					AC3Frame af = AC3Utils.boxToAC3Frame(ac3Box, 0, ac3Box.length, dec3);
					if (af != null)
					{
						byte[] configBytes = AC3Utils.boxToCodecConfig(ac3Box, dec3);
						// A decoded box sets 1536 samples per frame, the box's channels and rate,
						// and the codec config built from the same box. If the box does not
						// decode, the defaults remain and no config is stored.
						audioInfo.setAudioSamplesPerFrame(1536);
						audioInfo.setAudioChannels(af.getChannels());
						audioInfo.setAudioSampleFrequency(af.getSampleRate());
						audioInfo.setCodecConfig(configBytes);
					}
				}
			}
		}
	}	
}
