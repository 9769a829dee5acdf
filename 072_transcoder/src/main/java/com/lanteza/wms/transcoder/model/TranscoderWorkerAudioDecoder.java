/*
 * Runs the decode stage of audio transcoding: it queues incoming audio packets on the shared
 * session audio state, drains them on a worker thread, drives a native decoder and hands each
 * decoded frame to the encoder workers. `handlePacket`, `markEncoderFrameDone` and
 * `incDecoderCurrentFrame` update the session under its lock and then call `runIfNeeded`. `run`
 * then pops packets and passes each one to `decodePacket`. That method takes a packet through
 * pass-through dispatch, codec-info discovery, one-time decoder creation and encoder setup, and a
 * first-frame probe. The probe sizes the encoders and buffers, after which frames are decoded into
 * ring slots. `init` must run first because it supplies the lock and session state that every
 * other method uses.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase {

	private TranscoderStreamSourceAudio audioSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;

	/**
	 * Stays true until a packet that sets `encoderInit` arrives while encoders exist;
	 * `createDecoder` is then attempted once.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Stays true until `setupEncoder` has been called on every encoder worker; frame decoding
	 * waits for both pending flags to clear.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Cleared only when an MP3 layer 3 stream has an unsupported sample rate; after that no frame
	 * is decoded.
	 */
	private boolean decoderUsable = true;

	/**
	 * Both MP3 values are filled in from the first MP3 frame header, before `createDecoder` reads
	 * them. The initial -1 rate fails `isSupportedSampleRate`.
	 */
	private int mp3Layer = 3;
	private int mp3SampleRate = -1;
	/**
	 * Counts Speex packets that failed validation; it is used to limit warnings to one every 250
	 * skips.
	 */
	private long skippedFrameCount = 0;

	/**
	 * The context string is set before `super.init`, and the lock is taken from the session audio
	 * state so that the decoder and encoders synchronize on the same object.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio audioSource) {
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.audioSource = audioSource;
	}
	
	/**
	 * Allocates the native decode buffers once the first frame has revealed the real channel count
	 * and sample rate. A ring of `getDecoderTotalFrames` slots is created first, and then each
	 * slot is sized. Failures are logged and not thrown, so the caller carries on either way.
	 */
	private final void createDecoderBuffers(int codecId, int decoderAudioChannels, int decoderAudioSampleRate) {
		try
		{
			long apiret = 0;
			
			apiret = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (apiret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 219 / 45) + getContextStr() + JSON.endsWith("", 67 + 59) + apiret);
			}
			else
			{
				long numberOfSamples = 1024;
				
				// The samples per slot depend on the codec id: AAC gets 1024 and Speex, MP3, G.711
				// and AC-3 get 2048. Any other id keeps the default of 1024, so a Speex stream
				// gets 2048-sample slots.
				switch(codecId)
				{
				case 10: // AAC
					numberOfSamples = 1024;
					break;
				case 11: // Speex
					numberOfSamples = 2048;
					break;				
				case 2: // MP3
					numberOfSamples = 2048;
					break;              
				case 7: // G.711
				case 8:
					numberOfSamples = 2048;
					break;              
				case 1: // AC-3
					numberOfSamples = 2048;
					break;              
				default:
					break;
				}

				
				apiret = nativeSession.audioDecoderBuffersAllocate(nativeObj, numberOfSamples, decoderAudioChannels, decoderAudioSampleRate);
				doNativeLogging();
				if (apiret != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 26 + 17) + getContextStr() + JSON.endsWith("", 301 / 93) + apiret);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.endsWith("", 27 * 55) + getContextStr() + Base64.indexOf(847 / 156, ""), e);
		}
	}

	/**
	 * Only 32000, 44100 and 48000 Hz pass, so a 22050 Hz MP3 returns false.
	 */
	final boolean isSupportedSampleRate(int sampleRate) {
		if (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000)
			return true;
		return false;
	}
	
	/**
	 * Builds the native decoder in three steps, create, apply parameters and initialize, and stops
	 * quietly at the first nonzero return. The caller clears `decoderInitPending` whatever happens
	 * here, so a failure is not retried.
	 */
	private final void createDecoder(int codecId) {
		try
		{
			long apiret = 0;
			int decImpl = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			
			if (codecId == 2)
			{
				// MP3: the implementation is chosen by the layer; layer 3 only supports some sample rates
				decImpl = mp3Layer;
				// Returns before any native call, so no decoder exists for this stream.
				if (mp3Layer == 3 && !isSupportedSampleRate(mp3SampleRate)) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-5 - -9, "") + getContextStr() + Base64.indexOf(741 / 175, "") + mp3SampleRate + Base64.indexOf(51 * 33, ""));
					decoderUsable = false;
					return;
				}
			}
			
			apiret = nativeSession.audioDecoderCreate(nativeObj, codecId, decImpl);
			doNativeLogging();
			if (apiret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 27 + 112) + getContextStr() + JSON.endsWith("", 39 * 53) + apiret);
				return;
			}

			apiret = nativeSession.audioDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if (apiret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 6 + 53) + getContextStr() + Base64.indexOf(23 * 11, "") + apiret);
				return;
			}
	
			apiret = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (apiret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 4 - -11) + getContextStr() + JSON.endsWith("", 458 / 90) + apiret);
				return;
			}
			
			// On success, the stored codec info is rendered into a log line; the AAC and MP3
			// object types are written as profile names and the others as raw numbers.
			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
			StringBuffer string = new StringBuffer();
			
			if(codecInfo != null)
			{
				string.append(JSON.endsWith("", 61 * 23)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+JSON.endsWith("", 27 * 61));
				string.append(Base64.indexOf(24 + 2, "") + (((codecInfo.getCodecId() != 10) && (codecInfo.getCodecId() != 2)) ? (codecInfo.getAudioObjectType() + "") : AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType())) + JSON.endsWith("", 105 - 78));
				string.append(JSON.endsWith("", 44 + 44)+codecInfo.getAudioSampleFrequency()+Base64.indexOf(4 - 24, ""));
				string.append(Base64.indexOf(126 + 82, "")+codecInfo.getAudioChannels());
				
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + string.toString() + "", null, Base64.indexOf(39 - 7, ""), "", 200, liveStreamTranscoder.getStreamName());
			// Flags the audio source once the decoder description has been logged.
			this.audioSource.setLogStop(true);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.endsWith("", -62 - -30) + getContextStr() + JSON.endsWith("", 1713 / 248), e);
		}
	}

	@Override
	protected boolean isWorkWaiting() {
		// Reports no work once the worker is inactive, even if packets are still queued.
		synchronized(lock) {
			if(!active)
				return false;
			return sessionAudio.isDecoderWorkWaiting();
		}
	}

	/**
	 * Each entry point below changes session state and then calls `runIfNeeded` under the lock, so
	 * the worker is scheduled only after the state it will read is in place.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		synchronized(lock) {
			TranscoderAMFPacketHolder packetHolder = new TranscoderAMFPacketHolder(packet);
			sessionAudio.addPacket(packetHolder);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long frameId) {
		synchronized(lock) {
			sessionAudio.markEncoderFrameDone(frameId);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame() {
		synchronized(lock) {
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	@Override
	public void run() {
		// `count` limits how many packets one `run` call decodes, and `decoderNextFrame` is the
		// ring index reserved for the packet being decoded.
		int count = 0;
		long decoderNextFrame = -1;

		while (true) {
			try
			{
				AMFPacket decoderAMFPacket = null;
	
				synchronized (lock) {
					boolean needToEnd = false;
					boolean decodeFrame = true;
					// The loop ends once the cycle limit is exceeded, when no frame slot is free
					// (negative index) or when the queue is empty. Clearing `isRunning` and
					// calling `runIfNeeded` inside the lock lets the worker be scheduled again if
					// more work is waiting.
					if (!active || count > maxCycleCount) {
						needToEnd = true;
					} else {
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						if (decoderNextFrame < 0) {
							needToEnd = true;
						} else {
							TranscoderAMFPacketHolder decoderAMFPacketHolder = sessionAudio.popPacket();
							if (decoderAMFPacketHolder != null) {
								decoderAMFPacket = decoderAMFPacketHolder.packet;
								// With decoder filter 255, only codec-config packets go through;
								// other packets are dropped without counting toward the cycle
								// limit.
								if(decoderAMFPacket != null && (!FLVUtils.isAudioCodecConfig(decoderAMFPacket) && sessionAudio.getDecoderFilter() == 255))
									decodeFrame = false;
								if (decodeFrame)
									count++;
							} else {
								needToEnd = true;
							}
						}
					}
					if (needToEnd) {
						isRunning = false;
						runIfNeeded();
						break;
					}
		
					// The `continue` leaves the synchronized block and goes on to the next packet
					// without decoding.
					if (!decodeFrame)
						continue;
				}
	
				// Decoding runs outside the lock, so producers can keep queueing packets during
				// native calls.
				decodePacket(decoderAMFPacket,decoderNextFrame);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.indexOf(33 - 41, "") + getContextStr() + Base64.indexOf(53 - -1, ""), e);
			}
		}
	}
	
	/**
	 * Only Speex packets are checked; every other codec counts as valid.
	 */
	private final boolean validateAudioPacket(int codecId, byte[] data, int offset, int length,long absTime) {
		boolean result = true;
		
		switch(codecId) {
		case 11: // Speex
			result = SpeexUtils.validatePacket(data, offset, length);
			break;
		}
		return result;
	}

	/**
	 * Handles one popped packet in a fixed order: pass-through dispatch, codec-info discovery,
	 * decoder creation and encoder setup, first-frame probe, then frame decode. A null packet or
	 * one that is not of type 8 is ignored.
	 */
	private final void decodePacket(AMFPacket decoderAMFPacket, long decoderNextFrame) {
		try
		{
			long apiret = 0;
			boolean decodePacket = true;

			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();
			
			if (decoderAMFPacket != null && decoderAMFPacket.getType() == 8) {
				int passThroughCount = sessionAudio.getPassThroughCount();
				// Each pass-through encoder gets the raw packet. If none of the encoders needs
				// decoded audio, the packet is counted as sent and all frames are marked done, so
				// nothing waits on a decode.
				if (passThroughCount > 0) {
					int dispatchedPacketCount = 0;
					for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders) {
						if (audioEncoder.isPassThrough()) {
							audioEncoder.addPassThroughPacket(decoderAMFPacket);
						} else {
							dispatchedPacketCount++;
						}
					}
					if (dispatchedPacketCount == 0) {
						decodePacket = false;
						synchronized(lock) {
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
						}
					}
				}

				boolean isCodecConfig = FLVUtils.isAudioCodecConfig(decoderAMFPacket);
				byte[] data = decoderAMFPacket.getData();
				int dataLen = decoderAMFPacket.getSize();
				int dataOffset = 0;
				// The first data byte carries the codec id. AAC has one more header byte, so its
				// payload starts at offset 2 and the others start at 1. Packets of two bytes or
				// fewer are skipped.
				if (dataLen > 2) {
					long absTime = decoderAMFPacket.getAbsTimecode();
	
					int codecId = FLVUtils.getAudioCodec(data[0]);
					dataOffset = 1;
					if (codecId == 10)
						dataOffset = 2;
	
					boolean encoderInit = false;
					MediaCodecInfoAudio mediaCodecInfoAudio = null;
	
					// Any codec-config packet sets `encoderInit`, but only AAC config is parsed
					// into codec info. For a 4-byte AAC config packet, the two bytes from offset 2
					// are kept as the AudioSpecificConfig.
					if (isCodecConfig) {
						apiret = 0;
						if (codecId == 10) {
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data,dataOffset);
							if (aacFrame != null) {
								byte[] AudioSpecificConfig = new byte[decoderAMFPacket.getSize()-dataOffset];
								System.arraycopy(data, dataOffset, AudioSpecificConfig, 0, AudioSpecificConfig.length);
								
								mediaCodecInfoAudio = new MediaCodecInfoAudio();
								mediaCodecInfoAudio.setCodecId(10);
								mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								mediaCodecInfoAudio.setCodecConfig(AudioSpecificConfig);
								sessionAudio.setCodecInfo(mediaCodecInfoAudio);
		
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
							}
						}
						encoderInit = true;
					} else if (decoderInitPending || encoderSetupPending) {
						switch (codecId) {
						case 1: // AC-3
							// AC-3 needs at least 9 bytes before the frame header is parsed from
							// offset 1; a shorter frame or one that fails to parse leaves setup
							// pending for the next packet.
							if(decoderAMFPacket.getSize() < 9)
								break;
							byte[] ac3dataSingleFrame = decoderAMFPacket.getData();
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(ac3dataSingleFrame,1,decoderAMFPacket.getSize()-1);
							
							if(ac3Frame==null)
								break;
							mediaCodecInfoAudio = new MediaCodecInfoAudio();
	
							mediaCodecInfoAudio.setCodecId(1);
							mediaCodecInfoAudio.setAudioObjectType(0);
							mediaCodecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							mediaCodecInfoAudio.setAudioChannels(ac3Frame.getChannels());
							mediaCodecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
							mediaCodecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
							sessionAudio.setCodecInfo(mediaCodecInfoAudio);
			
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
							encoderInit = true;
							break;
						case 11: // Speex
							// Speex codec info is fixed: mono, 16000 Hz, 320 samples per frame.
							mediaCodecInfoAudio = new MediaCodecInfoAudio();
							mediaCodecInfoAudio.setCodecId(11);
							mediaCodecInfoAudio.setAudioObjectType(1);
							mediaCodecInfoAudio.setAudioSamplesPerFrame(320);
							mediaCodecInfoAudio.setAudioChannels(1);
							mediaCodecInfoAudio.setAudioSampleFrequency(16000);
							sessionAudio.setCodecInfo(mediaCodecInfoAudio);
			
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
							encoderInit = true;
							break;
						case 7: // G.711
						case 8:
							{
								// G.711 defaults to mono at 8000 Hz, and the timescale of the
								// source stream's RTP audio track overrides the rate when the
								// track is present.
								int g711AudioChannels = 1;
								int g711AudioSampleHz = 8000;
								
								String streamName = liveStreamTranscoder.getStreamName();
								if(streamName != null)
								{
									IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
									if(mediaStream != null)
									{
										RTPStream rtpStream = mediaStream.getRTPStream();
										if(rtpStream!=null)
										{
											RTPTrack audioTrack = rtpStream.getAudioTrack();
											if(audioTrack != null)
												g711AudioSampleHz = audioTrack.getTimescale();
										}
									}
								}
																									
								mediaCodecInfoAudio = new MediaCodecInfoAudio();
								mediaCodecInfoAudio.setCodecId(codecId);
								mediaCodecInfoAudio.setAudioObjectType(0);
								mediaCodecInfoAudio.setAudioSamplesPerFrame(1024);
								mediaCodecInfoAudio.setAudioChannels(g711AudioChannels);
								mediaCodecInfoAudio.setAudioSampleFrequency(g711AudioSampleHz);
								sessionAudio.setCodecInfo(mediaCodecInfoAudio);
				
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
								encoderInit = true;
							}
							break;
						case 2: // MP3
							// The four bytes after the tag byte are read as the MP3 frame header,
							// so at least 5 bytes are needed. A zero sync result leaves setup
							// pending.
							if(decoderAMFPacket.getSize() < 5)
								break;
							byte[] mp3Data = new byte[4];
							MP3HeaderData header = new MP3HeaderData();
							System.arraycopy(decoderAMFPacket.getData(), 1, mp3Data, 0, mp3Data.length);
							int headerInt = 0;
							headerInt = MP3BufferedDecoder.syncHeader((byte)0, mp3Data, header);
							
							if(headerInt==0)
								break;
							MP3BufferedDecoder.decodeHeader(headerInt,0,header);
							
							int mp3AudioChannels = 2;
							
							// only mode 3 (single channel) is mono
							switch(header.h_mode) {
							case 0:
								mp3AudioChannels = 2;	
								break;
							case 1:
								mp3AudioChannels = 2;	
								break;
							case 2:
								mp3AudioChannels = 2;	
								break;
							case 3:
								mp3AudioChannels = 1;	
								break;
							}
							
							mediaCodecInfoAudio = new MediaCodecInfoAudio();
							mediaCodecInfoAudio.setCodecId(2);
							mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							mediaCodecInfoAudio.setAudioChannels(mp3AudioChannels);
							mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
							// The layer and rate are saved here because `createDecoder`, called
							// later in this same method, chooses the MP3 implementation from them.
							mp3Layer = header.h_layer;
							mp3SampleRate = MP3BufferedDecoder.frequency(header);
							sessionAudio.setCodecInfo(mediaCodecInfoAudio);
			
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
							encoderInit = true;
							break;
						}
					}
	
					if (decodePacket) {
						if (encoderInit) {
							apiret = 0;
	
							// The decoder is created only when at least one encoder exists. If
							// feeding the codec config fails, the method returns with
							// `decoderInitPending` still set, so a later packet can try again.
							if (sessionAudio.getEncoderCount() > 0 && decoderInitPending) {
								createDecoder(codecId);
								if (isCodecConfig) {
									apiret = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data,dataOffset, dataLen - dataOffset);
									doNativeLogging();
									if (apiret != 0) {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-50 - 7, "") + getContextStr() + JSON.endsWith("", -14 - 55) + apiret);
										return;
									}
								}
								decoderInitPending = false;
							}
	
							// Setup runs on every encoder worker, pass-through ones included, and
							// only once.
							if (encoderSetupPending) {
								for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders) {
									audioEncoder.setupEncoder();
								}
								encoderSetupPending = false;
							}
						}
	
						// Config packets are never decoded as frames. Regular frames wait until
						// both the decoder and the encoders are ready.
						if (!isCodecConfig && !decoderInitPending && !encoderSetupPending) {
							if (decoderUsable && sessionAudio.getEncoderCount() > 0) {
								// A zero result means no frame has been decoded yet, so this
								// packet is used to probe the stream's real output format.
								apiret = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();
								if (apiret == 0) {
									apiret = 0;
									
									long decodedFirstFrame;
									
									// G.711 gets a 9-byte extradata block instead of the packet.
									// With an 8000 Hz timescale, it holds marker 1, then 8000 in
									// four bytes, then channel count 1 in four bytes.
									if(codecId == 7 || codecId == 8)
									{											
										// extradata: 1 byte marker, 4 bytes sample rate, 4 bytes channel count
										byte[] g711DecoderExtradata = new byte[9];
									
										int g711AudioChannels = 1;
										int g711AudioSampleHz = 8000;
										
										String streamName = liveStreamTranscoder.getStreamName();
										if(streamName != null)
										{
											IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if(mediaStream != null)
											{
												RTPStream rtpStream = mediaStream.getRTPStream();
												if(rtpStream!=null)
												{
													RTPTrack audioTrack = rtpStream.getAudioTrack();
													if(audioTrack != null)
														g711AudioSampleHz = audioTrack.getTimescale();
												}
											}
										}
										int offset1 = 0;
										
										g711DecoderExtradata[offset1++] = 1;
										BufferUtils.intToByteArray(g711AudioSampleHz, g711DecoderExtradata, offset1, 4);
										offset1+=4;
										BufferUtils.intToByteArray(g711AudioChannels, g711DecoderExtradata, offset1, 4);
										
										decodedFirstFrame = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, g711DecoderExtradata, 0L, g711DecoderExtradata.length);
									}
									else
										decodedFirstFrame = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data,dataOffset, dataLen - dataOffset);
									
									doNativeLogging();
									if (decodedFirstFrame != 0) {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 1185 / 214) + getContextStr() + JSON.endsWith("", 986 / 206) + decodedFirstFrame);
										return;
									}
	
									// If the probe still has not produced a frame, the packet is
									// dropped. Otherwise `apiret` stays nonzero, so the same
									// packet is also decoded below as a regular frame.
									apiret = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									if (apiret == 0) {
										return;
									}
	
									TranscoderLongByReference sampleRate = new TranscoderLongByReference();
									nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRate);
									doNativeLogging();
									int decoderAudioSampleRate = (int) sampleRate.value;
	
									TranscoderLongByReference channels = new TranscoderLongByReference();
									nativeSession.audioDecoderGetChannels(nativeObj, channels);
									doNativeLogging();
									int decoderAudioChannels = (int) channels.value;
									
									// Encoders are initialized and buffers allocated from the
									// decoder's reported rate and channels, not from the codec
									// info derived earlier, and the values are then recorded on
									// the session.
									for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders) {
										audioEncoder.initializeEncoder(decoderAudioChannels, decoderAudioSampleRate);
									}
	
									createDecoderBuffers(codecId, decoderAudioChannels, decoderAudioSampleRate);
	
									sessionAudio.setDecoderAudioInfo(decoderAudioChannels,decoderAudioSampleRate);
								}
								
								if (apiret != 0) {
									long decodeRet = 0;
									if(validateAudioPacket(codecId,data, dataOffset, dataLen - dataOffset,absTime))
									{
										// The frame goes into ring slot `decoderNextFrame %
										// decoderTotalFrames`; frame 37 in a 16-slot ring lands in
										// slot 5.
										decodeRet = nativeSession.audioDecoderDecodeFrame(nativeObj,data, dataOffset, dataLen - dataOffset, absTime, decoderNextFrame% decoderTotalFrames);
									}
									else
									{
										// Logs on the 1st, 251st, 501st and later skips, each time
										// showing the count including the current one.
										if(skippedFrameCount % 250 == 0)
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 19 * 51) + getContextStr() + ""+FLVUtils.audioCodecToString(codecId)+Base64.indexOf(23 + 109, "") + (skippedFrameCount+1));
										
										skippedFrameCount++;
									}
									doNativeLogging();
									if (decodeRet != 0) {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 539 / 112) + getContextStr() + JSON.endsWith("", 63 * 51) + decodeRet);
									} else {
										// On success, the frame is counted as sent, and each
										// non-pass-through encoder is queued a marker for this
										// ring index. The number of encoders that received the
										// frame is then recorded against it, all within the lock.
										synchronized(lock) {
											sessionAudio.incDecoderSentFrames();
											int encoderCount = 0;
											for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders) {
												if(audioEncoder.isPassThrough()) {
													continue;
												}
												encoderCount++;
												TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
												decodedFrame.decoderNextFrame = decoderNextFrame;
												audioEncoder.addEncoderFrame(decodedFrame);
											}
											if(encoderCount > 0)
												sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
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
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(125 / 37, "") + getContextStr() + JSON.endsWith("", 12 + 17), e);
		}
	}
}
