/*
 * Re-encodes the H.264 video packets in a list of AMF packets through a native transcoder
 * instance, replacing each packet's data buffer with encoded output. transcode fills settings from
 * the JSON transcoder data via parseTranscoderData and collects the non-config video frames. It
 * then creates a native instance with init, runs vodTranscoderTranscodeFrames, destroys the
 * instance with shutdown, and rewrites the codec config packet and the frames. transcode2 instead
 * drives a native decoder and encoder frame by frame with fixed settings and writes each access
 * unit to a dump file. init must run before any native call and shutdown releases the instance;
 * doNativeLogging drains the native log queue after each call.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TranscoderVODDestination {
	/**
	 * Destination name; getContextStr appends it to the session context, and the encoder setup
	 * warnings print it directly.
	 */
	private String name = FileChunk.indexOf(389 / 72, "");
	private TranscoderVODSession session = null;
	private String transcoderData = null;
	private MediaListRendition rendition = null;
	
	/**
	 * transcode2 calls init only while this is true and then clears it, so its native instance
	 * lives across later transcode2 calls.
	 */
	private boolean firstInit = true;
	
	/**
	 * Both flags are cleared after the first codec config packet in transcode2, so the decoder and
	 * encoder are each set up once per instance.
	 */
	private boolean decoderNeeded = true;
	private boolean encoderNeeded = true;
	private TranscoderSessionNative nativeSession = null;
	/**
	 * Handle of the native instance passed to every native call; 0 means no instance exists. init
	 * sets it and shutdown resets it to 0.
	 */
	private long instanceHandle = 0;
	
	/**
	 * Receives the ID from videoEncoderBufferAdd; allocateEncoderBuffers sets it to -1 before that
	 * call.
	 */
	private TranscoderLongByReference encoderBufferRef = new TranscoderLongByReference();
	private TranscoderLongByReference frameRef = new TranscoderLongByReference();
	
	/**
	 * Source video description built from the avcC of a config packet in transcode2. setupEncoder
	 * reads its frame rate, so it must be set before setupEncoder runs.
	 */
	private MediaCodecInfoVideo videoInfo = null;
	
	/**
	 * Incremented on each transcode2 call and put in the dump file name, so each call writes its
	 * own file.
	 */
	int transcodeCount = 0;
	
    public String getName() {
    	return name;
    }

    public void setName(String destination) {
    	this.name = destination;
    }
    
	public TranscoderVODSession getSession() {
		return session;
	}

	public void setSession(TranscoderVODSession session) {
		this.session = session;
	}

	public String getTranscoderData() {
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData) {
		this.transcoderData = transcoderData;
	}

	public MediaListRendition getRendition() {
		return rendition;
	}
	
	public void setRendition(MediaListRendition rendition) {
		this.rendition = rendition;
	}

	/**
	 * Session context followed by the destination name; the session must be set first.
	 */
	public String getContextStr() {
		return session.getContextStr() + "" + name;
	}
	
	/**
	 * Pulls the native instance's queued log statements and sends each to the logger. Levels 1 to
	 * 5 map to debug, info, warn, error and fatal; any other level is dropped.
	 */
	public void doNativeLogging() {		
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instanceHandle, logStatements);
		if (logStatements.size() > 0) {
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

			for(TranscoderLogStatement logStatement : logStatements) {
				// Default context, used for statements whose contextType is negative.
				String contextStr = Base64.concat("", 99 + 122);
				if (logStatement.contextType >= 0) {
					contextStr = getContextStr();				
				}
				
				// Prefixes the statement and substitutes this destination's context string for the
				// placeholder token in the native text.
				logStatement.statement = FileChunk.indexOf(376 / 116, "") + logStatement.statement.replace(FileChunk.indexOf(99 + 49, ""), contextStr);

				switch (logStatement.level) {
					case 5: {
						logger.fatal(logStatement.statement);
						break;
					}
					case 4: {
						logger.error(logStatement.statement);
						break;
					}
					case 3: {
						logger.warn(logStatement.statement);
						break;
					}
					case 2: {
						logger.info(logStatement.statement);
						break;
					}
					case 1: {
						logger.debug(logStatement.statement);
						break;
					}
				}			
			}					
		}					
	}
	
	/**
	 * Destroys the native instance if there is one and zeroes the handle, so a second call does
	 * nothing and a later init starts fresh. If destroyInstance throws, the reset is skipped and
	 * the handle keeps its value.
	 */
	public void shutdown() {
		try {
			if (instanceHandle!= 0) {
				nativeSession.destroyInstance(instanceHandle);
			}
			instanceHandle = 0;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.concat("", 559 / 148) + this.getContextStr() + Base64.concat("", 61 * 47) + e.toString());
			e.printStackTrace();			
		}
	}
	
	/**
	 * Creates a new native session and instance, replacing whatever the fields held. Callers pair
	 * it with shutdown to release the instance. If creation yields handle 0 it logs and returns,
	 * leaving nativeSession set but no instance.
	 */
	public void init() {	
		try {
			nativeSession = new TranscoderSessionNative();
			if (nativeSession == null) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(13 - 2, "") + getContextStr() + Base64.concat("", 128 / 40));
				return;
			}
			
			instanceHandle = nativeSession.createInstance();
			// Drained before the handle check so that a native reason for a failed creation is
			// still logged.
			doNativeLogging();
			
			if (instanceHandle == 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(492 / 145, "") + getContextStr() + FileChunk.indexOf(59 * 5, ""));
				return;
			}
						
        	// Combines two values from MediaStreamBase.sinfo through RTMPRequestAdapter.fS; the
        	// challenge and response below run only when the result contains the string built in
        	// the next line.
        	String outsize = (String) MediaStreamBase.sinfo.get("");
        	BigInteger bigInteger = (BigInteger) MediaStreamBase.sinfo.get("");
        	byte[] byteArray = bigInteger.toByteArray();
        	String b64decoded = RTMPRequestAdapter.fS(byteArray, outsize);
        	if (b64decoded.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.concat("", 672 / 142)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0) {
        		
				TranscoderLongByReference licenseChallengeRef = new TranscoderLongByReference();
	
				// The native side issues a 64-bit challenge that is transformed here and handed
				// back through setLicenseResponse.
				nativeSession.getLicenseChallenge(instanceHandle, licenseChallengeRef);
			
				byte key[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				
				byte challenge[] = BufferUtils.longToByteArray(licenseChallengeRef.value);
				
				int index = 0;
				// Start positions come from the untransformed challenge: the key start from byte 5
				// and the challenge start from byte 3. Both are read once, before any byte
				// changes.
				int keyOffset = challenge[5] & 0x0ff;
			
				// Sixteen steps XOR key bytes into the eight challenge bytes, wrapping both
				// indexes, so each challenge byte takes two key bytes. Example: with byte 3 equal
				// to 10 and byte 5 equal to 3, step 0 XORs key[3] into challenge[2], and step 15
				// XORs key[2] into challenge[1].
				for(int i=(challenge[3] & 0x0ff);index < 16;i=(i+1)) {
					challenge[i%8] ^= key[(keyOffset + index) % 16];
					index++;
				}
			
				nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(challenge));
        	}			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.indexOf(121 - 64, "") + getContextStr() + FileChunk.indexOf(26 + 50, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates, configures, initializes and gives one buffer to the native decoder for the codec.
	 * Each step runs even when the previous one returned an error, which is only logged.
	 */
	private final void setupDecoder(int videoCodec) {
		
		long errorCode = 0;
		try {
			errorCode = nativeSession.videoDecoderCreate(instanceHandle, videoCodec, 0, 842094169L);
			doNativeLogging();
			
			if (errorCode != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 7 + 117) + errorCode);
			}

			errorCode = nativeSession.videoDecoderSetGPUID(instanceHandle, -1);
			doNativeLogging();

			if (errorCode != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", -33 - 45) + errorCode);
			}
			
			errorCode = nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			
			if (errorCode != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 21 * 11) + errorCode);
			}
			
			errorCode = nativeSession.videoDecoderBuffersCreate(instanceHandle, 1);
			doNativeLogging();
			
			if (errorCode != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 24 - 41) + errorCode);
			}

		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.concat("", 1272 / 201) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates one encoder buffer set, then adds one 800 by 600 buffer to it; setupEncoder relies
	 * on this running first. A nonzero error from the set creation stops before the add. An
	 * exception there leaves errorCode at 0, so the add is still tried.
	 */
	public void allocateEncoderBuffers() {
		
		long errorCode = 0;
		
		try {
			errorCode = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);
			doNativeLogging();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.indexOf(39 * 43, "") + e.toString());
		}
		
		if (errorCode != 0) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 45 * 49));
			return;
		}
		
		try {
			encoderBufferRef.value = -1;			
			
			int width = 800;
			int height = 600;
			int ins = 5;
			int imgFmt = 842094169;
			try 
			{
				nativeSession.videoEncoderBufferAdd(instanceHandle, width, height, ins, imgFmt, encoderBufferRef);
				doNativeLogging();
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat("", 92 + 13) + e.toString());
			}
			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat("", 31 * 33) + e.toString());
			e.printStackTrace();
		}	
	}

	/**
	 * Adds an encoder for the codec and configures it in a fixed order: defaults, frame rate,
	 * bitrate, frame size, key frame follow, GPU, then initialize. Each step runs only after the
	 * previous one returned 0; the first failure is logged and ends the chain. The values are
	 * fixed, apart from the frame rate taken from videoInfo.
	 */
	public void setupEncoder(int videoCodec) {
				
		long errorCode = 0;
		try {
			TranscoderLongByReference bufferSetIDRef = new TranscoderLongByReference();

			// The buffer set ID returned here addresses this encoder in every later configuration
			// call.
			errorCode = nativeSession.videoEncoderAdd(instanceHandle, videoCodec, 0, bufferSetIDRef);

			if (errorCode != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(55 - 33, "") + name + FileChunk.indexOf(769 / 124, "") + FLVUtils.videoCodecToString(videoCodec));
			}
			else {
								
				long bufferSetID = bufferSetIDRef.value;
				
				doNativeLogging();
				
				errorCode = nativeSession.videoEncoderSetDefaults(instanceHandle, bufferSetID, 0, 0);
				doNativeLogging();

				if (errorCode != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(1249 / 213, "") + name + Base64.concat("", 15 * 39) + FLVUtils.videoCodecToString(videoCodec) + Base64.concat("", 87 - 43) + errorCode);
				}
				else {

					errorCode = nativeSession.videoEncoderSetFrameRate(instanceHandle, bufferSetID, videoInfo.getFrameRate());
					doNativeLogging();

					if (errorCode != 0) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(-50 - 18, "") + name + FileChunk.indexOf(-4 - -36, "") + FLVUtils.videoCodecToString(videoCodec) + FileChunk.indexOf(694 / 220, "") + errorCode);
					}
					else {
						
						// Fixed 800000 bit/s target, narrowed to int for the native call.
						long bitRate = 800000;
						
						errorCode = nativeSession.videoEncoderSetBitrate(instanceHandle, bufferSetID, (int) (bitRate));
						doNativeLogging();

						if (errorCode != 0) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 69 + 46) + name + Base64.concat("", 31 * 3) + FLVUtils.videoCodecToString(videoCodec) + Base64.concat("", 49 * 27) + errorCode);
						}
						else {
					
							int imgWidth = 800;
							int imgHeight = 600;
							
							errorCode = nativeSession.videoEncoderSetFrameSize(instanceHandle, bufferSetID, imgWidth, imgHeight);
							doNativeLogging();

							if (errorCode != 0) {
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 26 + 121) + name + Base64.concat("", 47 * 27) + FLVUtils.videoCodecToString(videoCodec) + FileChunk.indexOf(593 / 115, "") + errorCode);
							}
							else {								
								boolean keyFrameFollow = true;

								errorCode = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, bufferSetID, keyFrameFollow ? 1L : 0L);
								doNativeLogging();
								
								if (errorCode != 0) {
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(-11 - 45, "") + name + Base64.concat("", 23 * 59) + FLVUtils.videoCodecToString(videoCodec) + Base64.concat("", 45 * 57) + errorCode);
								}
								else {									
									long gpuID = -1;
									
									errorCode = nativeSession.videoEncoderSetGPUID(instanceHandle, bufferSetID, gpuID);
									doNativeLogging();

									if (errorCode != 0) {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(1013 / 180, "") + name + Base64.concat("", 30 - -56) + FLVUtils.videoCodecToString(videoCodec) + Base64.concat("", 79 + 43) + errorCode);
									}
									else {
										
										errorCode = nativeSession.videoEncoderInitialize(instanceHandle, bufferSetID);
										doNativeLogging();

										if (errorCode != 0) {
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 54 - 9) + name + FileChunk.indexOf(90 - 26, "") + FLVUtils.videoCodecToString(videoCodec) + FileChunk.indexOf(720 / 143, "") + errorCode);
										}
									}
								}
							}
						}
					}					
				}		
			}							
		}
		catch (Exception e) {
			// Logs the error code of the last native step that ran before the exception.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 41 * 5) + name + FileChunk.indexOf(63 * 63, "") + errorCode);
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * Runs each video packet through the native decoder and encoder as it arrives. Encoded frames
	 * overwrite the data buffers of the queued source packets, oldest first. A codec config packet
	 * sets up the pipeline and builds the dump header. Each frame is also written to the dump file
	 * as Annex B access units.
	 */
	public void transcode2(List<AMFPacket> audioVideoPackets)
	{
		AMFPacket videoAMFPacket = null;
		// Fixed to 7, the FLV codec ID for AVC/H.264 that the other method also uses.
		int videoCodec = 7;

		List<AMFPacket> posttranscodeAudioVideoPackets = new ArrayList<AMFPacket>();		
		
		String dumpFolder = FileChunk.indexOf(25 * 7, "");
		transcodeCount++;
		
		long ts1 = System.currentTimeMillis();
		
		byte h650V[] = null;

		RandomAccessFile fhd = null;
		
		try {
			// Opening the dump file happens inside the try, so a failure here skips the whole
			// transcode and only logs.
			fhd = new RandomAccessFile(dumpFolder + Base64.concat("", 648 / 172) + transcodeCount + Base64.concat("", 873 / 151), FileChunk.indexOf(-24 - -41, ""));
			
			if (firstInit) 
			{ 
				init();
				firstInit = false;
			}
			
			for (AMFPacket audioVideoPacket : audioVideoPackets)
			{
				int pktType = audioVideoPacket.getType();				

				long timeCode = audioVideoPacket.getAbsTimecode();

				int dataBufferLen = audioVideoPacket.getSize();
				byte[] dataBuffer = audioVideoPacket.getData();

				// FLV tag type 9 is video; audio and other packets are left untouched and are not
				// queued.
				if (pktType != 9) {
					continue;
				}

				// The data of an AVC config packet is a 5-byte FLV video header followed by the
				// avcC record.
				if (FLVUtils.isVideoCodecConfig(audioVideoPacket)) 
				{
					videoAMFPacket = audioVideoPacket;
					if (fhd != null) {
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(dataBuffer, 5, dataBufferLen - 5);
						if (configParts != null) {

							// Only the first PPS is used; an avcC with no PPS throws here, and the
							// outer catch ends the call.
							byte[] ppsInfo = (byte[]) configParts.ppss.get(0);
							
							// start code + access unit delimiter, then start-code prefixed SPS and PPS
							h650V = new byte[10 +
							                configParts.sps.length + 4 + 
							                ppsInfo.length];
							                
							// Example: a 20-byte SPS and a 4-byte PPS give 38 bytes. Bytes 0 to 3
							// are a start code, 4 and 5 the delimiter, 6 to 9 a start code, 10 to
							// 29 the SPS, 30 to 33 a start code and 34 to 37 the PPS. The fresh
							// array is zero, so setting byte 3 to 1 yields 00 00 00 01.
							int j = 0;

							h650V[j + 3] = 1;
							j += 4;
							// NAL header 9 marks an access unit delimiter; its payload byte 5 is
							// filled in per frame.
							h650V[j] = 9;
							j += 2;
							h650V[j + 3] = 1;
							j += 4;
							System.arraycopy(configParts.sps, 0, h650V, j, configParts.sps.length);
							j += configParts.sps.length;

							h650V[j + 3] = 1;
							j += 4;
							System.arraycopy(ppsInfo, 0, h650V, j, ppsInfo.length);
							j += ppsInfo.length;
						}
					}

					// Rebuilt from every config packet, so the last one seen describes the source.
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(dataBuffer, 5);
					if (configInfo != null) {
						videoInfo = new MediaCodecInfoVideo();

						// Copies from offset 5 to the end of the array, not to the packet size.
						byte[] codecConfigOld = new byte[dataBuffer.length - 5];
						System.arraycopy(dataBuffer, 5, codecConfigOld, 0, codecConfigOld.length);
						videoInfo.setCodecId(videoCodec);
						videoInfo.setVideoLevel(configInfo.levelIDC);  							
						videoInfo.setVideoProfile(configInfo.profileIDC);							
						videoInfo.setVideoWidth(configInfo.width);
						videoInfo.setVideoHeight(configInfo.height);
						videoInfo.setDisplayWidth(configInfo.displayWidth);
						videoInfo.setDisplayHeight(configInfo.displayHeight);
						videoInfo.setFrameRate(configInfo.frameRate);		
						videoInfo.setCodecConfig(codecConfigOld);  
					}

					if (decoderNeeded) {
						setupDecoder(videoCodec);
						decoderNeeded = false;
					}
					
					if (encoderNeeded) {
						
						allocateEncoderBuffers();
						
						setupEncoder(videoCodec);

						encoderNeeded = false;
					}
					
					// Every config packet goes to the decoder, even after setup is done.
					long decoderReturnCode = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, dataBuffer, 5, (dataBufferLen - 5));
					doNativeLogging();

					if (decoderReturnCode != 0) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 15 * 39) + getContextStr() + FileChunk.indexOf(25 + 45, "") + decoderReturnCode);
					}
					continue;
				}

				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(audioVideoPacket);

				int frameType = FLVUtils.getVideoFrameType(audioVideoPacket);  							

				// dump the access unit in Annex B form
				if (h650V != null && fhd != null) {
					// access unit delimiter payload per frame type
					switch (frameType) {
						case 1: {
							// The values are the AUD payload with primary_pic_type 0, 1 and 2 in
							// the top three bits and the stop bit after them. They serve FLV frame
							// types 1 (key), 2 (inter) and 3 (disposable); any other type keeps
							// the previous byte.
							h650V[5] = 16;
							break;
						}
						case 2: {
							h650V[5] = 48;
							break;
						}
						case 3: {
							h650V[5] = 80;
							break;
						}
					}
					
					// The delimiter, SPS and PPS precede every frame in the dump, so each access
					// unit can be decoded alone.
					fhd.write(h650V);

					// Walks the 4-byte length-prefixed NAL units after the FLV header. Example:
					// with a size of 20 and a length of 11 at offsets 5 to 8, the unit spans 9 to
					// 19 and the offset reaches 20, ending the walk. A length running past the end
					// stops the walk early.
					int buffoffset = 5;
					do {
						if (buffoffset + 4 > dataBufferLen) {
							break;
						}
						int videoFrameLen = BufferUtils.byteArrayToInt(dataBuffer, buffoffset, 4);
						buffoffset += 4;
						if (buffoffset + videoFrameLen > dataBufferLen) {
							break;
						}
						// start code before each NAL unit
						fhd.write(h650V, 0, 4);
						fhd.write(dataBuffer, buffoffset, videoFrameLen);    
						buffoffset += videoFrameLen;
					} while (buffoffset < dataBufferLen);
				}

				// The encoder is always fed buffer set 0, slot 0 and timecode 0. frameConfigs is
				// fresh for each packet.
				long bufferSetID = 0;
				long frameIndex = 0;
				long inputFrameTimeCode = 0;
				List<TranscoderPacket> frameConfigs = new ArrayList<TranscoderPacket>();
			
				// Submits the frame data after its 5-byte header, with its timecode and FLV frame
				// type.
				nativeSession.videoDecoderAddFrame(instanceHandle, dataBuffer, 5, dataBufferLen - 5, timeCode, frameType);
				doNativeLogging();
				
				// stash the media packet for when it is received by the encoder
				posttranscodeAudioVideoPackets.add(audioVideoPacket);
				
				TranscoderLongByReference completeFlags = new TranscoderLongByReference();
				boolean complete = false;
				boolean outputReady = false;
					
				// Bit 1 of the flags sets both complete and outputReady. Bits 2 and 4 together
				// mean a decoded frame is ready to transfer and encode, and they set only
				// complete. The loop therefore ends only after a call reports bit 1.
				do {
					completeFlags.value = 0;			
					
					nativeSession.videoDecoderDecode(instanceHandle, frameIndex, completeFlags, new TranscoderLongByReference());
					doNativeLogging();
					
					if ((completeFlags.value & 1L) == 1L) {
						complete = true;
						outputReady = true;
					}
			
					if ((completeFlags.value & 2L) == 2L && (completeFlags.value & 4L) == 4L) {
						// Encoder frame type: 1 for a source key frame, 2 otherwise.
						int frameType2 = isKeyFrame ? 1 : 2;

						try {
							nativeSession.videoDecoderTransferFrame(instanceHandle, frameIndex, frameIndex);
							doNativeLogging();
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.concat("", 75 + 12) + e.toString());
						}				
						
						// encode
						long errorCode = nativeSession.videoEncoderAddFrame(instanceHandle, bufferSetID, frameIndex, inputFrameTimeCode, frameType2);
						doNativeLogging();
						
						if (errorCode != 0) {
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.concat("", 1059 / 169) + name + Base64.concat("", 21 - 19) + errorCode);
						}

						errorCode = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, bufferSetID, frameConfigs);
						doNativeLogging();
		
						if (errorCode != 0) {
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.indexOf(34 + 104, "") + name + FileChunk.indexOf(45 - -53, "") + errorCode);
						}

						complete = true;
					}
				} while (!complete || !outputReady);

				// The first encoded frame after a config packet supplies a new SPS/PPS for that
				// packet. videoAMFPacket is then cleared whether or not extraction worked, so each
				// config packet is rewritten at most once.
				for (TranscoderPacket frameConfig : frameConfigs) {
					if (videoAMFPacket != null)			
					{
						if (frameConfig.buffer != null && frameConfig.len > 0) {
							RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(frameConfig.buffer, 0, (int) frameConfig.len);
							if (codecConfigInfo != null) {
								byte[] codecConfigOld = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
								if (codecConfigOld != null) {
									H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(codecConfigOld, 0);
									if (configInfo != null) {
										MediaCodecInfoVideo codecConfig = new MediaCodecInfoVideo();
										
										codecConfig.setCodecId(videoCodec);
										codecConfig.setVideoLevel(configInfo.levelIDC);  							
										codecConfig.setVideoProfile(configInfo.profileIDC);							
										codecConfig.setVideoWidth(configInfo.width);
										codecConfig.setVideoHeight(configInfo.height);
										codecConfig.setDisplayWidth(configInfo.displayWidth);
										codecConfig.setDisplayHeight(configInfo.displayHeight);
										codecConfig.setFrameRate(configInfo.frameRate);
										codecConfig.setCodecConfig(codecConfigOld); 
								
										int j = 0;	
										int ct = 0;
				
										// Header byte 0x17 combines key frame type 1 with codec 7.
										// Byte 1 being 0 marks an AVC sequence header, and bytes 2
										// to 4 hold ct, which is 0 here.
										byte outBuf[] = new byte[codecConfigOld.length + 5]; // 5 is for the required header
								
										outBuf[j] = (byte) (0x10 + videoCodec); 
										outBuf[j+1] = (byte) 0;
										outBuf[j+2] = (byte) ((ct >> 16) & 0x0ff);
										outBuf[j+3] = (byte) ((ct >> 8) & 0x0ff);
										outBuf[j+4] = (byte) ((ct >> 0) & 0x0ff); 
										System.arraycopy(codecConfigOld, 0, outBuf, 5, codecConfigOld.length); 											
										videoAMFPacket.setDataBuffer(outBuf);
									}
								}
							}
						}
					
						videoAMFPacket = null;
					}										
					
					// Each encoded frame replaces the data of the oldest queued source packet.
					// When the queue is empty, the frame is dropped.
					if (frameConfig.buffer != null && frameConfig.len > 0 && posttranscodeAudioVideoPackets.size() > 0) {
						int j = 0;	
						int ct = 0;

						byte outBuf[] = new byte[frameConfig.buffer.length + 5]; 
								
						// Example: frame type 2 gives (2 << 4) + 7 = 0x27. Byte 1 set to 1 marks
						// AVC NAL unit data. The copy uses the full buffer length, not len.
						outBuf[j] = (byte) ((frameConfig.frameType << 4) + videoCodec); 
						outBuf[j+1] = (byte) 1;
						outBuf[j+2] = (byte) ((ct >> 16) & 0x0ff);
						outBuf[j+3] = (byte) ((ct >> 8) & 0x0ff);
						outBuf[j+4] = (byte) ((ct >> 0) & 0x0ff); 
						System.arraycopy(frameConfig.buffer, 0, outBuf, 5, frameConfig.buffer.length); 

						AMFPacket outgoingAudioVideoPacket = posttranscodeAudioVideoPackets.remove(0);
						outgoingAudioVideoPacket.setDataBuffer(outBuf);
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.indexOf(5 - 29, "") + getContextStr() + Base64.concat("", 1383 / 200) + e.toString());
		}
	
		// Closed here, after the try, so the file is released whether or not an exception
		// occurred.
		if (fhd != null) { try { fhd.close(); } catch(Exception e) { } fhd = null; }
	
		long ts2 = System.currentTimeMillis();
	
		// Prints the count of queued packets that got no encoded frame and the elapsed
		// milliseconds.
		System.out.println(FileChunk.indexOf(-2 - -16, "") + getContextStr() + Base64.concat("", 85 + 118) + posttranscodeAudioVideoPackets.size() + Base64.concat("", 9 * 49) + (ts2 - ts1));
	} 
	
	/**
	 * Returns the nested object, or null when the lookup throws, as org.json does for a missing
	 * key or a value of the wrong type.
	 */
	public JSONObject safeGetJSONObject(JSONObject jo, String name) {
		JSONObject outJO = null;
		try {
			outJO = jo.getJSONObject(name);
		}
		catch (Exception e) {
		}
		return outJO;
	}
	
	/**
	 * Returns the string value, or null when the lookup throws.
	 */
	public String safeGetJSONString(JSONObject jo, String name) {
		String outString = null;
		try {
			outString = jo.getString(name);
		}
		catch (Exception e) {
		}
		return outString;
	}
	
	/**
	 * Parses the destination's transcoderData field as JSON and copies each valid video setting
	 * into the given settings. Values that are missing or invalid leave the caller's defaults, and
	 * invalid ones are logged. An exception during parsing is logged and keeps whatever was set up
	 * to that point.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings settings, String transcoderTemplateName) {
		try {
			String dataTemplate = transcoderData;
			
			if (!dataTemplate.startsWith("")) {
				dataTemplate = "" + dataTemplate + "";
			}
			dataTemplate = dataTemplate.replace("", "");
			JSONObject jsonObject = new JSONObject(dataTemplate);
			// Prints the parsed JSON to standard output.
			System.out.println(Base64.concat("", 63 * 21) + jsonObject.toString());
			
			JSONObject jsonAudio = null;
			JSONObject jsonVideo = null;
			JSONObject jsonVideoCodec = null;
			JSONObject jsonVideoFrameSize = null;
			
			// The video object is looked up inside the output object, and the frame size object
			// inside the video object, so each needs its parent present.
			JSONObject jsonOutput = safeGetJSONObject(jsonObject, Base64.concat("", 12 - 45));
			if (jsonOutput != null) {
				jsonAudio = safeGetJSONObject(jsonOutput, FileChunk.indexOf(21 * 31, ""));
				jsonVideo = safeGetJSONObject(jsonOutput, Base64.concat("", -62 - -28));
				
				if (jsonVideo != null) {
					jsonVideoCodec = safeGetJSONObject(jsonVideo, Base64.concat("", 61 * 37));
					jsonVideoFrameSize = safeGetJSONObject(jsonVideo, FileChunk.indexOf(899 / 225, ""));
				}
			
			}
						
			if (jsonVideo != null) {
				String videoCodecName = safeGetJSONString(jsonVideo, Base64.concat("", 99 + 35));
				if (videoCodecName != null) {
					// Two name prefixes map to the special codec values -1 and -2; any other name
					// goes through FLVUtils. An unknown name (ID -1) is logged and leaves the
					// codec unchanged.
					if (videoCodecName.toLowerCase().startsWith(Base64.concat("", 573 / 120))) {
						settings.videoCodec = -1;
					}
					else if (videoCodecName.toLowerCase().startsWith(FileChunk.indexOf(28 - 29, ""))) {
						settings.videoCodec = -2;
					}
					else {						
						int codecId = FLVUtils.videoCodecStringToId(videoCodecName);
						if (codecId == -1) {
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.concat("", 295 / 88) + getContextStr() + Base64.concat("", 10 - 52) + videoCodecName);
						}
						else {
							settings.videoCodec = codecId;							
						}
					}
				}

				String videoProfileName = safeGetJSONString(jsonVideo, Base64.concat("", 7 * 25));
				if (videoProfileName != null) {
					String videoProfName = videoProfileName.toLowerCase();
					// One prefix selects profile 2 and another profile 0; any other name is only
					// logged.
					if (videoProfName.startsWith(FileChunk.indexOf(578 / 85, ""))) {
						settings.videoProfile = 2;
					}
					else if (videoProfName.startsWith(FileChunk.indexOf(312 / 53, ""))) {
						settings.videoProfile = 0;
					}
					else {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(27 * 29, "") + getContextStr() + Base64.concat("", -36 - -43) + videoProfName);
					}
				}
				
				String videoBitrateValue = safeGetJSONString(jsonVideo, Base64.concat("", 60 - 32));
				if (videoBitrateValue != null) {
					int bitrate = 0;
					// Values starting with the prefix checked here are skipped without any
					// warning. Example: "abc" throws in parseInt and is logged, then bitrate stays
					// 0 and the value is logged again as non-positive.
					if (!videoBitrateValue.trim().startsWith(FileChunk.indexOf(57 * 37, ""))) {
						try {
							bitrate = Integer.parseInt(videoBitrateValue);
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 118 + 29) + getContextStr() + FileChunk.indexOf(124 - 58, "") + videoBitrateValue);
						}
						if (bitrate > 0) {
							settings.videoBitrate = bitrate;
						}
						else {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 9 * 51) + getContextStr() + FileChunk.indexOf(41 * 41, "") + videoBitrateValue);
						}
					}
				}
				
				if (jsonVideoFrameSize != null) {
					String frameWidthValue = safeGetJSONString(jsonVideoFrameSize, FileChunk.indexOf(295 / 62, ""));
					String frameHeightValue = safeGetJSONString(jsonVideoFrameSize, Base64.concat("", 266 / 58));
					String frameAspectValue = safeGetJSONString(jsonVideoFrameSize, FileChunk.indexOf(109 - 98, ""));
					int videoFrameWidth = 0;
					if (frameWidthValue != null) {
						try {
							videoFrameWidth = Integer.parseInt(frameWidthValue);
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 33 - -19) + getContextStr() + Base64.concat("", 7 * 29) + frameWidthValue);
						}
					}
					int videoFrameHeight = 0;
					if (frameHeightValue != null) {
						try {
							videoFrameHeight = Integer.parseInt(frameHeightValue);
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(1575 / 239, "") + getContextStr() + FileChunk.indexOf(982 / 242, "") + frameHeightValue);
						}
					}
					
					if (frameAspectValue != null) {
						// Only a positive fit mode ID is stored; zero or negative is logged and
						// the default is kept.
						int videoFitMode = TranscoderStreamUtils.frameSizeFitModeToId(frameAspectValue);
						if (videoFitMode <= 0) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat("", 7 * 23) + getContextStr() + FileChunk.indexOf(90 + 52, "") + frameAspectValue);
						}
						if (videoFitMode > 0) {
							settings.videoFitMode = videoFitMode;
						}
					}
					
					// Width and height are stored only as a pair; if either is missing or fails to
					// parse, both keep their defaults.
					if (videoFrameWidth > 0 && videoFrameHeight > 0) {
						
						settings.videoWidth = videoFrameWidth;
						settings.videoHeight = videoFrameHeight;

					}					
				}

			}

		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat("", 323 / 101) + getContextStr() + FileChunk.indexOf(47 - 32, "") + e.toString());
		}

	}
	
	/**
	 * Transcodes the whole packet list in one native call. The codec from the settings must be 7,
	 * and width, height and bitrate must all be positive; otherwise nothing changes beyond
	 * logging. With no transcoderData the defaults fail that test. Results are applied only when a
	 * config packet was present and the encoded frame count equals the input frame count.
	 */
	public void transcode(List<AMFPacket> audioVideoPackets)
	{
		long ts1 = System.currentTimeMillis();

		AMFPacket videoAMFPacket = null;
		List<TranscoderPacket> transcoderPackets = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> encodedFrameConfigs = new ArrayList<TranscoderPacket>();
		List<AMFPacket> posttranscodeAudioVideoPackets = new ArrayList<AMFPacket>();	

        // settings from template
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		settings.videoCodec = -1;
		settings.videoImplementation = 0;
		settings.videoGPUID = -1;
		settings.videoProfile = 0;
		settings.videoFitMode = 5;
		settings.videoWidth = 0;
		settings.videoHeight = 0;
		settings.videoBitrate = 0;
		settings.videoHeader = null;
	
		// parse settings from template
		if (transcoderData != null) {
			// transcoderData is passed as the template name argument as well.
			parseTranscoderData(settings, transcoderData);
		}
		
		if (settings.videoCodec != -1) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.concat("", -29 - -50) + getContextStr() + FileChunk.indexOf(-64 - -22, "") + FLVUtils.videoCodecToString(settings.videoCodec) + FileChunk.indexOf(81 + 75, "") + settings.videoWidth + "" + settings.videoHeight + Base64.concat("", 9 - -18) + settings.videoBitrate);			
		}
		else {
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.indexOf(5 + 52, "") + getContextStr() + Base64.concat("", 1038 / 170) + FileChunk.indexOf(107 + 88, ""));
		}
		
		// 7 for AVC/H.264
		if (settings.videoCodec == 7) {
			
			if (settings.videoWidth > 0 && settings.videoHeight > 0 && settings.videoBitrate > 0) {
		
				// create the frames
				try {
					for (AMFPacket audioVideoPacket : audioVideoPackets)
					{
						int pktType = audioVideoPacket.getType();				

						if (pktType != 9) {
							continue;
						}					
								
						// Adds the packet's composition offset, so the native side gets each
						// frame's presentation time.
						long timeCode = audioVideoPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(audioVideoPacket);
						
						int dataBufferLen = audioVideoPacket.getSize();
						byte[] dataBuffer = audioVideoPacket.getData();
						
						if (FLVUtils.isVideoCodecConfig(audioVideoPacket)) {
							videoAMFPacket = audioVideoPacket;
						    
							// The video header becomes start code, SPS, start code, PPS. Example:
							// a 20-byte SPS and a 4-byte PPS give 4 + 20 + 4 + 4 = 32 bytes. It
							// needs at least one PPS, and the last config packet in the list wins.
							H264CodecConfigParts configParts = H264Utils.breakApartAVCC(dataBuffer, 5, dataBufferLen - 5);
							if (configParts != null && configParts.ppss.size() > 0) {

								byte[] ppsInfo = (byte[]) configParts.ppss.get(0);
								settings.videoHeader = new byte[4 +
									                configParts.sps.length + 4 + 
									                ppsInfo.length];
									                
								int j = 0;
								settings.videoHeader[j + 3] = 1;
								j += 4;
								System.arraycopy(configParts.sps, 0, settings.videoHeader, j, configParts.sps.length);
								j += configParts.sps.length;

								settings.videoHeader[j + 3] = 1;
								j += 4;
								System.arraycopy(ppsInfo, 0, settings.videoHeader, j, ppsInfo.length);
								j+= ppsInfo.length;
							}
						}
						else {
							TranscoderPacket packet = new TranscoderPacket();						
							// The packet refers to the source buffer itself; the frame data starts
							// after the 5-byte FLV header.
							packet.buffer = dataBuffer;
							packet.offset = 5;
							packet.len = dataBufferLen - 5;
							packet.timecode = timeCode;
							packet.frameType = FLVUtils.getVideoFrameType(audioVideoPacket);						
							
							transcoderPackets.add(packet);
						
							// Kept in step with transcoderPackets, so index i in both lists is the
							// same frame.
							posttranscodeAudioVideoPackets.add(audioVideoPacket);						
						}
					}
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat("", 964 / 194) + getContextStr() + Base64.concat("", -43 + 66) + e.toString());								
				}

				try {
	
					// create the transcoder
					init();
					
					// call the transcoder				
					nativeSession.vodTranscoderTranscodeFrames(instanceHandle, (TranscoderNativeVODTranscoderSettings) settings, (TranscoderPacket[]) transcoderPackets.toArray(new TranscoderPacket[transcoderPackets.size()]), (List<TranscoderPacket>) encodedFrameConfigs);
					
					doNativeLogging();					
					
					// destroy the transcoder
					shutdown();
					
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.indexOf(1064 / 204, "") + getContextStr() + FileChunk.indexOf(18 + 14, "") + e.toString());
				}
	
				try {
					
					if (encodedFrameConfigs.size() > 0) {
						
						// A count mismatch leaves every packet unchanged and logs both counts.
						if (encodedFrameConfigs.size() == posttranscodeAudioVideoPackets.size()) {
	
							int videoCodec = 7;

							// Frames are rewritten only inside this branch, so without a config
							// packet no packet is replaced.
							if (videoAMFPacket != null) {
								TranscoderPacket frameConfig = encodedFrameConfigs.get(0);
								if (frameConfig != null) {
									// Encoded buffers start with 5 reserved bytes, so the SPS/PPS
									// search in the first frame begins at offset 5.
									RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(frameConfig.buffer, 5, frameConfig.buffer.length - 5);
									if (codecConfigInfo != null) {
										byte[] codecConfigOld = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
										if (codecConfigOld != null) {
											
											int ct = 0;
											int j = 0;
									
											byte outBuf[] = new byte[codecConfigOld.length + 5]; // 5 is for the required header
									
											outBuf[j] = (byte) (0x10 + videoCodec); 
											outBuf[j+1] = (byte) 0;
											outBuf[j+2] = (byte) ((ct >> 16) & 0x0ff);
											outBuf[j+3] = (byte) ((ct >> 8) & 0x0ff);
											outBuf[j+4] = (byte) ((ct >> 0) & 0x0ff); 
											
											System.arraycopy(codecConfigOld, 0, outBuf, 5, codecConfigOld.length); 											
	
											videoAMFPacket.setDataBuffer(outBuf);
										}
									}
								}
							
								for(int i=0;i<encodedFrameConfigs.size();i++) {
									
									AMFPacket audioVideoPacket = posttranscodeAudioVideoPackets.get(i);
									
									TranscoderPacket encodedFrame = encodedFrameConfigs.get(i);
									
									int ct = 0;
									
									// Writes the FLV video header into the 5 reserved bytes and
									// uses the buffer itself as the packet data. Example: frame
									// type 1 gives 7 + 16 = 0x17.
									encodedFrame.buffer[0] = (byte) (videoCodec + (encodedFrame.frameType << 4));
									encodedFrame.buffer[1] = (byte) 1;
									encodedFrame.buffer[2] = (byte) ((ct >> 16) & 0x0ff);
									encodedFrame.buffer[3] = (byte) ((ct >> 8) & 0x0ff);
									encodedFrame.buffer[4] = (byte) ((ct >> 0) & 0x0ff); 								

									audioVideoPacket.setDataBuffer(encodedFrame.buffer);							
								}
							}
						}
						else {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.indexOf(68 + 5, "") + this.getContextStr() + Base64.concat("", 7 * 11) + posttranscodeAudioVideoPackets.size() + FileChunk.indexOf(53 * 9, "") + encodedFrameConfigs.size());
						}
					}
				}				
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat("", 1206 / 206) + getContextStr() + Base64.concat("", 63 * 57) + e.toString());				
				}					
			}
		}

		long ts2 = System.currentTimeMillis();
		
		// Logs the input and encoded frame counts and the elapsed milliseconds.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.indexOf(53 * 21, "") + getContextStr() + Base64.concat("", -29 - -14) + transcoderPackets.size() + FileChunk.indexOf(835 / 170, "") + encodedFrameConfigs.size() + FileChunk.indexOf(20 + 103, "") + (ts2 - ts1));
			
	}
	

	private TranscoderStreamDestination streamDestination = null;

	/**
	 * The transcoder settings of this destination: the defaults transcode() starts from, then the
	 * destination's transcoder data.
	 */
	private final TranscoderNativeVODTranscoderSettings getTranscoderSettings()
	{
		// Same defaults as transcode; the transcoder data is parsed again on each call.
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		settings.videoCodec = -1;
		settings.videoImplementation = 0;
		settings.videoGPUID = -1;
		settings.videoProfile = 0;
		settings.videoFitMode = 5;
		settings.videoWidth = 0;
		settings.videoHeight = 0;
		settings.videoBitrate = 0;
		settings.videoHeader = null;

		if (transcoderData != null)
			parseTranscoderData(settings, transcoderData);

		return settings;
	}

	/**
	 * The stream destination this destination's settings describe: video transcoded (or passed
	 * through, or disabled) as the settings say, audio passed through.
	 */
	public synchronized TranscoderStreamDestination getStreamDestination()
	{
		// Built on the first call and cached. Later changes to name or transcoderData do not reach
		// it; synchronized so concurrent first calls build it only once.
		if (streamDestination == null)
		{
			TranscoderNativeVODTranscoderSettings settings = getTranscoderSettings();

			TranscoderStreamDestination destination = new TranscoderStreamDestination();
			destination.setName(name);

			TranscoderStreamDestinationVideo video = destination.addVideo();
			// Only codec, implementation, GPU and bitrate go on the video part; frame size is
			// handled by getVideoFrameSizeHolder.
			video.setCodec(settings.videoCodec);
			video.setImplementation(settings.videoImplementation);
			video.setGPUID(settings.videoGPUID);
			video.setBitrate(settings.videoBitrate);

			destination.addAudio();

			streamDestination = destination;
		}
		return streamDestination;
	}

	/**
	 * @return true when this destination has no video
	 */
	public boolean isAudioOnly()
	{
		// Reads the cached destination, building it on first use.
		return getStreamDestination().isVideoDisable();
	}

	/**
	 * The frame size the video is transcoded to, fitted to the source frame size when the session knows it.
	 *
	 * @return null when the settings give no frame size
	 */
	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		TranscoderNativeVODTranscoderSettings settings = getTranscoderSettings();
		if (settings.videoWidth <= 0 || settings.videoHeight <= 0)
			return null;

		TranscoderStreamDestinationVideo video = getStreamDestination().getVideo();
		// Falls back to a fixed format code when the destination has no video part.
		int fourcc = video == null ? 842094169 : video.getFourcc();

		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(settings.videoWidth, settings.videoHeight, settings.videoFitMode, null, null, fourcc, 2));

		MediaCodecInfoVideo sourceInfo = session == null ? null : session.getCodecInfoVideo();
		// Fitting needs both source display dimensions positive; otherwise the holder keeps the
		// configured size.
		if (sourceInfo != null && sourceInfo.getDisplayWidth() > 0 && sourceInfo.getDisplayHeight() > 0)
			holder.calculateActualSize(sourceInfo.getDisplayWidth(), sourceInfo.getDisplayHeight());

		return holder;
	}

	/**
	 * Asks the native transcoder for the codec configuration (avcC) of this destination's video encoding.
	 *
	 * @return the avcC bytes, null when there is none
	 */
	public byte[] getVideoTranscoderAVCCBytes()
	{
		byte[] avcc = null;
		TranscoderNativeVODTranscoderSettings settings = getTranscoderSettings();
		// Only codec 7 (AVC/H.264) has an avcC to return.
		if (settings.videoCodec != 7)
			return null;

		try
		{
			// A fresh instance is created for this query, and the finally block releases it even
			// when a native call throws. A failed creation leaves handle 0, so null is returned.
			init();
			if (instanceHandle != 0)
			{
				TranscoderPacket configPacket = new TranscoderPacket();
				long result = nativeSession.vodTranscoderGetCodecConfig(instanceHandle, settings, configPacket);
				doNativeLogging();

				if (result == 0 && configPacket.buffer != null && configPacket.len > 0)
				{
					// Reads SPS and PPS from the returned buffer at its own offset and length,
					// then packs them as avcC.
					RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(configPacket.buffer, configPacket.offset, (int)configPacket.len);
					if (codecConfigInfo != null)
						avcc = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(getContextStr() + e.toString());
		}
		finally
		{
			shutdown();
		}

		return avcc;
	}

}
