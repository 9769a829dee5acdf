/*
 * Decodes one transcoding session's incoming FLV video packets through a native decoder and hands
 * decoded frames to the video scaler worker. Packets queue on the session video object through
 * handlePacket, and run pops them under the session's shared lock, applies the key frame filters
 * and calls decodePacket outside the lock. The first codec config packet sets up the native
 * decoder, the decoder and encoder buffers and every encoder, in that order; frames are fed only
 * after that and after the decoder has accepted a codec config. pendingFrames pairs each frame fed
 * in with the frame the decoder returns, matched by presentation timecode.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Uses inherited state throughout: lock, active, isRunning, nativeSession, nativeObj, frameCount,
 * maxCycleCount and contextStr.
 */
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo		streamSourceVideo = null;
	private TranscoderSessionVideo			sessionVideo = null;
	private TranscoderWorkerVideoScaler		videoScalerWorker = null;

	/**
	 * Cleared only when a codec config packet arrives while the session has at least one encoder.
	 * Until then decodePacket returns before any frame reaches the native decoder.
	 */
	private boolean							decoderInitPending = true;
	/**
	 * Cleared on the first codec config packet even when there are no encoders, so setupEncoder
	 * runs at most once per worker.
	 */
	private boolean							encoderSetupPending = true;

	/**
	 * Keyed by presentation timecode (decode timecode plus composition offset). A second frame
	 * with the same timecode replaces the first entry.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Replaced in init by the session value; zero or less turns off the pending-frame reset in
	 * decodePacket.
	 */
	private int								pendingFrameMax = 150;

	/**
	 * Full copy of the last codec config the decoder accepted, with its 5 leading header bytes,
	 * replayed after a decoder reset.
	 */
	private byte[] 							codecConfigBytes = null;
	/**
	 * Length prefix size of H.264 NAL units, taken from the AVCC config and used when scanning
	 * frames for SEI units or in-band SPS/PPS.
	 */
	private int								nalUnitLength = 4;
	/**
	 * Counts native decode calls; getContextStr appends it so log lines show how far decoding has
	 * got.
	 */
	private long							decodeCallCount = 0L;
	
	/**
	 * One-shot flags so each frame rate warning is logged once per worker, not once per config
	 * packet.
	 */
	private boolean							frameRateWarningPending = true;
	private boolean							maxFrameRateWarningPending = true;

	/**
	 * Stays true until the native decoder accepts a codec config; while true, frames are not
	 * decoded and each frame is scanned for in-band config.
	 */
	private boolean							codecConfigNeeded = true;
	/**
	 * Set when the decoder rejects a config, so the decoder is recreated before the next config
	 * attempt.
	 */
	private boolean							codecConfigFailed = false;

	
	
	public TranscoderWorkerVideoDecoder()
	{
		super();
	}
	
	/**
	 * contextStr is set before super.init and the session fields are read after it, since
	 * transcodingSession is used only once super.init has run. The lock comes from the session
	 * video object, so this worker's synchronized blocks and the session's packet queue share one
	 * monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		this.pendingFrameMax = transcodingSession.getDecoderVideoPendingFrameMax();
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}

	@Override
	public String getContextStr()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(contextStr);
		builder.append(Base64.indexOf(63 * 61, ""));
		builder.append(decodeCallCount);
		
		return builder.toString();		
	}
	
	/**
	 * Creates native encoder buffer sets, then one buffer for each encoder frame size holder,
	 * sized from the given source display size. If the set creation fails, no holder gets a
	 * buffer; if a single buffer fails, that holder is skipped and keeps its old frame index while
	 * the rest still get theirs.
	 */
	public void allocateEncoderBuffers(long width, long height)
	{
    	long errorCode = 0;
		try
    	{
	    	long maxFrames = sessionVideo.getEncoderTotalFrames();
	    	errorCode = nativeSession.videoEncoderBufferSetsCreate(nativeObj, maxFrames);
    		doNativeLogging();
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 123 - 55)+getContextStr()+JSON.endsWith("", 918 / 170), e);
    	}
    	
    	if (errorCode != 0)
    	{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -60 - 34)+getContextStr()+Base64.indexOf(3 * 29, "")+sessionVideo.getEncoderTotalFrames());
			return;
    	}

		try
		{
			List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = sessionVideo.getEncoderFrameSizes();
			for(TranscoderVideoFrameSizeHolder holder:encoderFrameSizes)
			{
				holder.calculateActualSize(width, height);
				
				// Starts at -1 so a call that returns no error but assigns no index is still
				// treated as a failure below.
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				frameIndex.value = -1L;

				TranscoderVideoFrameSize videoFrameSize = holder.getVideoFrameSize();
				
				try
		    	{
		    		errorCode = nativeSession.videoEncoderBufferAdd(nativeObj, holder.getActualWidth(), holder.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), frameIndex);
		    		doNativeLogging();
		    	}
		    	catch (Exception e)
		    	{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 31 - -64)+getContextStr()+Base64.indexOf(49 - -38, "")+holder.toString()+Base64.indexOf(1558 / 235, ""), e);
		    	}
		    	
		    	if (errorCode != 0 || frameIndex.value < 0)
		    	{
		    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-52 - -38, "")+getContextStr()+Base64.indexOf(33 * 13, "")+holder.toString()+JSON.endsWith("", 63 * 41));
		    		continue;
		    	}
		    	
		    	holder.setFrameIndex(frameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(-46 - 6, "")+getContextStr()+JSON.endsWith("", 63 + 25), e);
		}
	}

	/**
	 * Runs the native decoder setup in a fixed order: size limits, create, GPU id, parameter
	 * values, apply, optional read-back, initialize. A non-zero error code at any step is only
	 * logged and the remaining steps still run. initLogging is true only on the first creation;
	 * recreations after a failed config or a pending-frame reset pass false and log nothing extra.
	 */
	private final void createVideoDecoder(int sourceCodecID, boolean initLogging)
	{
		try
		{
	    	long errorCode = 0;
	    	
	    	TranscoderStreamSource streamSource = liveStreamTranscoder.getTranscodingStream().getSource();
	    	// Without a stream source the decoder keeps whatever frame size limits it had.
	    	if (streamSource != null)
	    	{		    	
		    	// set decoder frame size limits
		    	nativeSession.videoDecoderSetFrameSizeLimits(nativeObj, streamSource.getDecoderFrameSizeWidthMax(), streamSource.getDecoderFrameSizeHeightMax(), 
		    			streamSource.getDecoderFrameSizeWidthMin(), streamSource.getDecoderFrameSizeHeightMin());
		    	doNativeLogging();
	    	}

	    	// create decoder
	    	errorCode = nativeSession.videoDecoderCreate(nativeObj, sourceCodecID, liveStreamTranscoder.getDecoderVideoImplementation(sourceCodecID), streamSourceVideo.getFourcc());
	    	doNativeLogging();
	    	if (errorCode != 0)
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(531 / 170, "")+getContextStr()+JSON.endsWith("", 34 - -11)+errorCode);
	    	
	    	// set gpu ID
	    	errorCode = nativeSession.videoDecoderSetGPUID(nativeObj, streamSourceVideo.getGPUID());
	    	doNativeLogging();
	    	if (errorCode != 0)
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 49 - 7)+getContextStr()+JSON.endsWith("", 63 - -25)+errorCode);
	    	
	    	// Parameters are pushed only when some were configured and at least one resolved to a
	    	// native value; apply runs in either case.
	    	Map<String, String> parameters = streamSourceVideo.getEncodingParameters();
	    	if (parameters != null && parameters.size()>0)
	    	{
		    	List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(parameters, 0);
		    	
		    	if (parameterValues!=null && parameterValues.size()>0)
		    	{
			    	TranscoderNativeParameterValue parameterValueArray[] = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
			
			    	// set values
			    	errorCode = nativeSession.videoDecoderSetParameterValues(nativeObj, parameterValueArray);
			    	doNativeLogging();
		        	if (errorCode != 0)
			    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(696 / 217, "")+getContextStr()+JSON.endsWith("", 41 * 63)+errorCode);
		    	}
	    	}
	    	
	    	// apply values
	    	errorCode = nativeSession.videoDecoderApplyParameters(nativeObj);
	    	doNativeLogging();
	    	if (errorCode != 0)
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 43 * 57)+getContextStr()+Base64.indexOf(161 / 35, "")+errorCode);
	    	
	    	// Reads back every decoder parameter so the values in effect after apply can be
	    	// logged.
	    	if (initLogging && streamSourceVideo.isLogDecodingParameters())
	    	{
	    		List<? extends TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);

	    		if (parameterValues!=null && parameterValues.size()>0)
	    		{
	    	    	TranscoderNativeParameterValue parameterValueArray[]= parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
	    	    	
	    	    	// get values
	    	    	errorCode = nativeSession.videoDecoderGetParameterValues(nativeObj, parameterValueArray);
	    	    	doNativeLogging();
	    			if (errorCode != 0)
	    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(48 + 55, "")+getContextStr()+Base64.indexOf(630 / 123, "")+errorCode);
	    			else
	    			{
	    				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
	    				logger.info(Base64.indexOf(512 / 111, "")+getContextStr()+JSON.endsWith("", 630 / 210));
	    				
	    				for(int i=0; i<parameterValueArray.length; i++)
	    				{
	        		    	// Assumes the returned list holds TranscoderNativeParameterHolder
	        		    	// objects; any other type throws, and the outer catch logs it and
	        		    	// skips initialize.
	        		    	TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)parameterValueArray[i];
	        		    	logger.info(JSON.endsWith("", 291 / 53)+holder.dataTypeToString()+JSON.endsWith("", 34 + 7)+holder.getDescription());
	        		    	logger.info(holder.getGroupName()+""+holder.getVariableName()+Base64.indexOf(14 - 1, "")+holder.valueToString());
	    				}
	    			}
	    		}
	    	}

	    	// init
	    	errorCode = nativeSession.videoDecoderInitialize(nativeObj);
	    	doNativeLogging();
	    	if (errorCode != 0)
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(764 / 238, "")+getContextStr()+JSON.endsWith("", 31 * 63)+errorCode);
	    	
	    	if (initLogging)
	    	{
				// Codec info is set from the config packet in decodePacket before this runs; if
				// parsing failed it is null and an empty line is logged.
				MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
				
				StringBuffer videoInfo = new StringBuffer();
	
				if (codecInfo != null)
				{
					// codec ids 7 and 12 carry H.264 style profile and level ids
					videoInfo.append(JSON.endsWith("", 224 / 67)+FLVUtils.videoCodecToString(codecInfo.getCodecId())+Base64.indexOf(-25 - 40, ""));
					videoInfo.append(JSON.endsWith("", 119 + 23)+(codecInfo.getCodecId()==7 || codecInfo.getCodecId()==12 ?H264Utils.profileIDCToString(codecInfo.getVideoProfile()):codecInfo.getVideoProfile()+"")+Base64.indexOf(347 / 75, ""));
					videoInfo.append(Base64.indexOf(262 / 56, "")+(codecInfo.getCodecId()==7 || codecInfo.getCodecId()==12 ?H264Utils.levelIDCToString(codecInfo.getVideoLevel()):codecInfo.getVideoLevel()+"")+JSON.endsWith("", 46 - -54));
					videoInfo.append(JSON.endsWith("", 19 * 21)+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.indexOf(21 * 7, ""));
					videoInfo.append(JSON.endsWith("", 312 / 66)+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.indexOf(23 * 41, ""));
					videoInfo.append(JSON.endsWith("", 85 + 113)+codecInfo.getFrameRate());
				}
			
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+videoInfo.toString()+"", null, Base64.indexOf(274 / 51, ""), "", 200, liveStreamTranscoder.getStreamName());
	    		// Marks the source's logging done once the decoder details are written.
	    		streamSourceVideo.setLogStop(true);
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(122 + 32, "")+getContextStr()+Base64.indexOf(11 - -1, ""), e);
		}
	}

	/**
	 * The buffer count comes from getDecoderTotalFrames, the same value decodePacket uses as the
	 * modulus for the output slot index.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
	    	long errorCode = 0;
	    	
	    	long maxFrames = sessionVideo.getDecoderTotalFrames();
	    	
	    	errorCode = nativeSession.videoDecoderBuffersCreate(nativeObj, maxFrames);
	    	doNativeLogging();
	    	if (errorCode != 0)
	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(742 / 247, "")+getContextStr()+Base64.indexOf(7 * 51, "")+errorCode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(49 * 61, "")+getContextStr()+JSON.endsWith("", 13 * 53), e);
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// An inactive worker reports no work even if packets are queued.
		synchronized (lock)
		{
			if (!active)
				return false;
			
			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Queues the packet and starts or wakes the worker under the shared lock, so run sees the new
	 * packet or is restarted.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Advancing the session's current frame can free a decoder slot that run was waiting on, so
	 * the worker is re-checked.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass picks what to do under the lock and decodes outside it, so handlePacket is not
	 * blocked during native calls. The thread stops when the worker is inactive, more than
	 * maxCycleCount packets have been sent this run, no decoder frame slot is free (next frame
	 * below zero) or the queue is empty. isRunning is cleared before runIfNeeded so work that
	 * arrived meanwhile starts a new run.
	 */
	@Override
	public void run()
	{
		int packetsProcessed = 0;

		long nextFrameNumber = -1;

		while(true)
		{
			try
			{
				AMFPacket packet = null;
				
				boolean exitThread = false;
				boolean sendPacket = true;
				
				synchronized (lock)
				{
					checkPacket:
					{
						if (!active || packetsProcessed > maxCycleCount)
						{
							exitThread = true;
							break checkPacket;
						}
						
						nextFrameNumber = sessionVideo.getDecoderNextFrame();
						if (nextFrameNumber < 0)
						{
							exitThread = true;
							break checkPacket;
						}
						
						// While a packet is in process, packet stays null and decodePacket only
						// polls the decoder for more output of the earlier packet.
						if (!sessionVideo.isPacketInProcess())
						{
							TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket(); 
							if (packetHolder == null)
							{
								exitThread = true;
								break checkPacket;
							}
							
							packet = packetHolder.packet;
								
							boolean isVideoFrame = false;
							boolean isKeyFrame = false;
		
							// Codec config packets skip both filters and are always sent.
							if(packet!=null && !FLVUtils.isVideoCodecConfig(packet))
							{
								isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
								boolean lastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
								int decoderFilter = sessionVideo.getDecoderFilter();

								// Filter 255 drops every frame; filter 1 keeps key frames and the
								// frame right after one. For K, P, P: K is sent, decodePacket
								// records a key frame, the first P passes because the last one was
								// a key frame, and the second P is dropped.
								if (decoderFilter==255 || (decoderFilter==1 && !(isKeyFrame || lastDecodeKeyFrame)))
									sendPacket = false;
								else if (sessionVideo.isWaitForKeyFrame())
								{
									if (isKeyFrame)
										sessionVideo.setWaitForKeyFrame(false);
									else
										sendPacket = false;
								}
							}
						}
						
						// Dropped packets do not count toward maxCycleCount.
						if (sendPacket)
							packetsProcessed++;
					}

					if (exitThread)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
               	if (sendPacket)
               		decodePacket(packet, nextFrameNumber);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.error(Base64.indexOf(38 - 39, "")+getContextStr()+Base64.indexOf(12 - -10, ""), e);
			}
		}
	}

	/**
	 * Returns the RTP video track's frame rate if it parses to a positive number, else the frame
	 * rate from the first metadata event the stream's metadata provider emits, else 0. Parse
	 * errors are ignored and leave 0.
	 */
	private final double getStreamFrameRate()
	{
		double streamFrameRate = 0;
		
		IMediaStream videoSourceStream = liveStreamTranscoder.getStream();  
		if (videoSourceStream != null)
		{
			if (streamFrameRate <= 0)
			{
				RTPStream rtpStream = videoSourceStream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						String frameRateStr = videoTrack.getTrackInfo(Base64.indexOf(115 + 120, ""));
						if (frameRateStr != null)
						{
							try
							{
								streamFrameRate = Double.parseDouble(frameRateStr);
							}
							catch(Exception e)
							{
							}
						}
					}
				}
			}

			if (streamFrameRate <= 0)
			{
				IMediaStreamMetaDataProvider metaDataProvider = videoSourceStream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					// The metadata is built as if the stream started at the later of the audio and
					// video timecodes.
					long offsetTimecode = Math.max(videoSourceStream.getAudioTC(), videoSourceStream.getVideoTC());
					List<AMFPacket>onStreamEvents = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(onStreamEvents, offsetTimecode);
					if (onStreamEvents.size()>0)
					{
						OnMetadataBasic metaDataBasic = FLVUtils.getOnMetadataData(onStreamEvents.get(0));
						if (metaDataBasic != null)
							streamFrameRate = metaDataBasic.framerate;
					}
				}
			}
		}
		
		return streamFrameRate;
	}

	/**
	 * Works in two phases: feed the packet (if any) to the native decoder, then poll the decoder
	 * for output, at most 100 times. A packet that is skipped or dropped returns before polling.
	 * If getDecoderTotalFrames returns 0, the modulus in the polling loop throws and the catch
	 * block logs it.
	 */
	private final void decodePacket(AMFPacket packet, long nextFrameNumber) 
	{
		try
		{
	    	long errorCode = 0;
	    	
			long maxFrames = sessionVideo.getDecoderTotalFrames();
			
			if (packet != null)
			{
				// 9 is the FLV video packet type
				if (packet.getType() != 9)
					return;

				// Cleared when every encoder is pass-through; the packet is then still checked for
				// codec config but never decoded.
				boolean sendPacket = true;

				// pass thru encoders
				if (sessionVideo.getPassThroughCount() > 0)
				{
					Collection<TranscoderWorkerVideoEncoder> encoderWorkers = transcodingSession.getVideoEncoderWorkers();
					boolean videoTranscodingRequired = false;
					// Pass-through encoders get each video packet unchanged, codec config packets
					// included.
					for(TranscoderWorkerVideoEncoder encoderWorker : encoderWorkers)
					{
						if (encoderWorker.isPassThrough())
							encoderWorker.addPassThroughPacket(packet);
						else
							videoTranscodingRequired = true;
					}
					
					// no video transcoding
					if (!videoTranscodingRequired)
					{
						// With no transcoding encoder the frame still counts as sent and encoder
						// work is marked done, so session frame counting advances without
						// decoding.
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						sendPacket = false;
					}
				}
				
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

				// Config packets leave the last key frame flag alone, so they do not affect filter
				// 1 in run.
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				byte[] data = packet.getData();
				
				int dataLength = packet.getSize();
				
				// skip packets without payload
				if (dataLength <= 5)
					return;
				
				long timecode = packet.getAbsTimecode();
				long compositionOffset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = (long)FLVUtils.getFrameType(data[0]);
				int videoCodecID = FLVUtils.getVideoCodec(data[0]);
				// Gives the presentation timecode: a decode timecode of 1000 and offset of 66 give
				// 1066, the key used in pendingFrames and frame info.
				timecode += compositionOffset;
				
				if (isCodecConfig)
				{
					long sdi = 0;
					int displayWidth = 0;
					int displayHeight = 0;
					double frameRate = 0.0;
					
				    // parse codec config
					MediaCodecInfoVideo decoderVideoCodecInfo = null;
					H264CodecConfigInfo h264ConfigInfo = null;
					MPEG4CodecConfigInfo mpeg4ConfigInfo = null;
					MPEG2CodecConfigInfo mpeg2ConfigInfo = null;
					
					// Only codec IDs 7, 10 and 11 are parsed; for any other ID, or a failed parse,
					// codec info is not updated and display size stays 0, so encoder buffers are
					// not allocated and encoders get a zero size.
					switch(videoCodecID)
					{
						case 7:		// H.264
							h264ConfigInfo = H264Utils.decodeAVCC(data, 5);
							if (h264ConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(h264ConfigInfo);
								
								decoderVideoCodecInfo = new MediaCodecInfoVideo();
								
								// The stored codec config leaves out the 5-byte FLV video header.
								byte[] codecConfig = new byte[data.length-5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
								
								decoderVideoCodecInfo.setCodecId(videoCodecID);
								decoderVideoCodecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
								decoderVideoCodecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
								decoderVideoCodecInfo.setVideoWidth(h264ConfigInfo.width);
								decoderVideoCodecInfo.setVideoHeight(h264ConfigInfo.height);
								decoderVideoCodecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
								decoderVideoCodecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
								decoderVideoCodecInfo.setFrameRate(h264ConfigInfo.frameRate);
								decoderVideoCodecInfo.setCodecConfig(codecConfig);
								
								// Only H.264 changes the NAL length; other codecs keep the current
								// value.
								nalUnitLength = h264ConfigInfo.getNALUnitLen();
								
								displayWidth = h264ConfigInfo.displayWidth;
								displayHeight = h264ConfigInfo.displayHeight;
								frameRate = h264ConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(decoderVideoCodecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(decoderVideoCodecInfo);
							}
							break;
							
						case 10:	// MPEG-4
							mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
							if (mpeg4ConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg4ConfigInfo);
								
								decoderVideoCodecInfo = new MediaCodecInfoVideo();
								
								byte[] codecConfig = new byte[data.length-5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
								
								decoderVideoCodecInfo.setCodecId(videoCodecID);
								decoderVideoCodecInfo.setVideoLevel(mpeg4ConfigInfo.level);
								decoderVideoCodecInfo.setVideoProfile(mpeg4ConfigInfo.profile);
								decoderVideoCodecInfo.setVideoWidth(mpeg4ConfigInfo.frameWidth);
								decoderVideoCodecInfo.setVideoHeight(mpeg4ConfigInfo.frameHeight);
								decoderVideoCodecInfo.setDisplayWidth(mpeg4ConfigInfo.displayWidth);
								decoderVideoCodecInfo.setDisplayHeight(mpeg4ConfigInfo.displayHeight);
								decoderVideoCodecInfo.setFrameRate(mpeg4ConfigInfo.frameRate);
								decoderVideoCodecInfo.setCodecConfig(codecConfig);
								
								displayWidth = mpeg4ConfigInfo.displayWidth;
								displayHeight = mpeg4ConfigInfo.displayHeight;
								frameRate = mpeg4ConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(decoderVideoCodecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(decoderVideoCodecInfo);
							}
							break;
							
						case 11:	// MPEG-2
							mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
							if (mpeg2ConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2ConfigInfo);
								
								decoderVideoCodecInfo = new MediaCodecInfoVideo();
								
								byte[] codecConfig = new byte[data.length-5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
								
								decoderVideoCodecInfo.setCodecId(videoCodecID);
								decoderVideoCodecInfo.setVideoLevel(mpeg2ConfigInfo.level);
								decoderVideoCodecInfo.setVideoProfile(mpeg2ConfigInfo.profile);
								decoderVideoCodecInfo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
								decoderVideoCodecInfo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
								decoderVideoCodecInfo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
								decoderVideoCodecInfo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
								decoderVideoCodecInfo.setFrameRate(mpeg2ConfigInfo.frameRate);
								decoderVideoCodecInfo.setCodecConfig(codecConfig);
								
								displayWidth = mpeg2ConfigInfo.displayWidth;
								displayHeight = mpeg2ConfigInfo.displayHeight;
								frameRate = mpeg2ConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(decoderVideoCodecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(decoderVideoCodecInfo);
							}
							break;
					}

			    	// fall back to the stream frame rate, then to the configured source frame rate
			    	if (frameRate <= 0)
			    	{
			    		frameRate = getStreamFrameRate();
			    		if (frameRate <= 0)
			    		{
							frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
							if (frameRateWarningPending)
							{
					    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(61 - -9, "")+getContextStr()+JSON.endsWith("", 40 + 22)+frameRate);
					    		frameRateWarningPending = false;
							}
			    		}
			    	}
			    	
			    	// replace frame rates above the configured maximum
			    	double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
			    	// A rate above the maximum is replaced by the configured source rate, not
			    	// capped: with a maximum of 60, a parsed 120 becomes the configured rate.
			    	if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
			    	{
			    		frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
			    		if (maxFrameRateWarningPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(69 - 63, "")+getContextStr()+JSON.endsWith("", -37 - -45)+maxFrameRate+Base64.indexOf(17 - 8, "")+frameRate);
							maxFrameRateWarningPending = false;
						}
			    	}
			    	
					// create native video decoder
			    	if (sessionVideo.getEncoderCount()>0 && decoderInitPending)
			    	{
						createVideoDecoder(videoCodecID, true);
						createDecoderBuffers();

			    		// allocate native buffers for encoder frames
				    	if (displayWidth > 0 && displayHeight > 0)
				    		 allocateEncoderBuffers(displayWidth, displayHeight);
			    		
			    		decoderInitPending = false;
			    	}

			    	// Every encoder gets the display size and frame rate from this first config
			    	// packet.
			    	if (encoderSetupPending)
			    	{
			    		Collection<TranscoderWorkerVideoEncoder> encoderWorkers = transcodingSession.getVideoEncoderWorkers();
			    		for(TranscoderWorkerVideoEncoder encoderWorker : encoderWorkers)
			    		{
			    			encoderWorker.setSourceVideoParams(displayWidth, displayHeight, frameRate);
			    			encoderWorker.setupEncoder();
			    		}
			    		
			    		encoderSetupPending = false;
			    	}
				}
				
				// Config comes either from a config packet or, while none has been accepted, from
				// in-band data pulled out of ordinary frames.
				if ((isCodecConfig || codecConfigNeeded) && sessionVideo.getEncoderCount()>0)
				{
			    	byte[] codecConfigPacket = null;

			    	// The whole packet is used; the config payload starts at offset 5 after the
			    	// FLV header.
			    	if (isCodecConfig)
			    		codecConfigPacket = data;
			    	else
			    	{
			    		byte[] codecBytes = null;
			    		
						switch(videoCodecID)
						{
							case 7:		// H.264
								// A usable config needs both SPS and at least one PPS; otherwise
								// nothing is built from this frame.
								RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(data, 5, dataLength-5, nalUnitLength);
								if (codecConfigInfo != null && codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
									codecBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
								break;
								
							case 10:	// MPEG-4
								byte frameBytes[] = new byte[dataLength-5];
								System.arraycopy(data, 5, frameBytes, 0, frameBytes.length);

								codecBytes = MPEG4Utils.extractCodecBytes(frameBytes);
								break;
								
							case 11:	// MPEG-2
								frameBytes = new byte[dataLength-5];
								System.arraycopy(data, 5, frameBytes, 0, frameBytes.length);

								codecBytes = MPEG2Utils.extractCodecBytes(frameBytes);
								break;
						}

						if (codecBytes != null)
						{
				    		// The first 5 bytes stay zero so the config bytes sit at offset 5, the
				    		// same layout as a config packet.
				    		codecConfigPacket = new byte[codecBytes.length + 5];
				    		System.arraycopy(codecBytes, 0, codecConfigPacket, 5, codecBytes.length);
				    		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.indexOf(21 * 33, "")+getContextStr()+JSON.endsWith("", 13 + 98));
						}
			    	}
			    	
			    	// Requires at least one payload byte after the 5-byte header.
			    	if (codecConfigPacket != null && codecConfigPacket.length > 5)
			    	{
			    		// A decoder that rejected a config is rebuilt before the next attempt.
			    		if (codecConfigFailed)	// re-init decoder after a failed codec config
			    			createVideoDecoder(videoCodecID, false);
			    		
			    		long decodeCodecConfigError = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigPacket, 5L, codecConfigPacket.length-5);
			    		doNativeLogging();
			    		
			    		if (decodeCodecConfigError != 0)
			    		{
			    			int logLength = Math.min(256, codecConfigPacket.length-5);
				    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(54 - 60, "")+getContextStr()+JSON.endsWith("", 286 / 63)+decodeCodecConfigError+""+logLength+""+(codecConfigPacket.length-5)+Base64.indexOf(-46 - -56, "")+BufferUtils.encodeHexString(codecConfigPacket, 5, logLength));
			    			// codecConfigNeeded stays true, so later frames keep being scanned for
			    			// config and are not decoded.
			    			codecConfigFailed = true;
			    		}
			    		else
			    		{
			    			codecConfigFailed = false;
				    		if (codecConfigPacket!=null && codecConfigPacket.length>5)
				    		{
				    			// Copied so a later decoder reset can replay the config.
				    			codecConfigBytes = new byte[codecConfigPacket.length];
				    			System.arraycopy(codecConfigPacket, 0, codecConfigBytes, 0, codecConfigBytes.length);
				    		}
				    		codecConfigNeeded = false;
			    		}
			    	}
				}

				// Frames that arrive before an accepted config, before decoder and encoder setup,
				// or that are pass-through only, are dropped here without polling the decoder.
				if (!sendPacket || isCodecConfig || decoderInitPending || encoderSetupPending || codecConfigNeeded)
					return;
				
				// reset the decoder when too many frames are pending
				if (pendingFrameMax > 0 && isKeyFrame && pendingFrames.size()>=pendingFrameMax)
				{
		    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(15 * 3, "")+getContextStr()+JSON.endsWith("", 330 / 49)+pendingFrames.size()+Base64.indexOf(121 - 48, "")+pendingFrameMax+Base64.indexOf(3 * 31, ""));
		    		pendingFrames.clear();
					createVideoDecoder(videoCodecID, false);

					if (codecConfigBytes != null)
					{
			    		long decodeCodecConfigError = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigBytes, 5L, codecConfigBytes.length-5);
			    		doNativeLogging();
			    		
			    		if (decodeCodecConfigError != 0)
				    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 19 * 3)+getContextStr()+Base64.indexOf(35 - 2, "")+decodeCodecConfigError);
					}
				}
				
				// call event before decoding frame
				sessionVideo.notifyOnBeforeDecodeFrame(streamSourceVideo, frameCount);
				
				TranscoderDecodedFrame pendingFrame = new TranscoderDecodedFrame();
				pendingFrame.timecode = timecode;
				pendingFrame.frameType = frameType;
				
				// The payload fed to the decoder skips the 5-byte FLV video header.
				byte[] dataToDecode = data;
				int dataToDecodeOffset = 5;
				int dataToDecodeLength = dataLength-5;
				
				TranscoderVideoFrameInfo videoFrameInfo = null;

				if (videoCodecID == 7 || videoCodecID == 12)
				{
					if (liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
					{
						List seiNALUnits = new ArrayList();
						H264Utils.getSEINALUnits(data, 5, dataLength-5, seiNALUnits, nalUnitLength);

						if (seiNALUnits.size() > 0)
						{
							// Frame info is made only for frames with SEI units or extra data, and
							// both kinds share one object.
							if (videoFrameInfo==null)
								videoFrameInfo = new TranscoderVideoFrameInfo(pendingFrame);
							videoFrameInfo.setSEINALUnits(seiNALUnits);
						}
					}
				}
				
				if (packet.isExtraData())
				{				
					Map<String, Object> packetExtraData = packet.extraDataClone();
					if (packetExtraData != null)
					{
						if (videoFrameInfo==null)
							videoFrameInfo = new TranscoderVideoFrameInfo(pendingFrame);
						videoFrameInfo.setExtraData(packetExtraData);
					}
				}
				
				// store frame info by timecode
				if (videoFrameInfo != null)
				{
					// Stored under the same timecode as pendingFrames, so frame info can be
					// matched with the decoded frame.
					streamSourceVideo.putFrameInfo(timecode, videoFrameInfo);
					streamSourceVideo.trimFrameInfo();
				}
				
		    	// Registered before the native add so that the decoded output can always be
		    	// matched.
		    	pendingFrames.put(new Long(timecode), pendingFrame);

				// add frame to native decoder queue
		    	errorCode = nativeSession.videoDecoderAddFrame(nativeObj, dataToDecode, dataToDecodeOffset, dataToDecodeLength, timecode, frameType);
		    	doNativeLogging();
		    	
		    	// Keeps run from popping the next packet until polling sees an end flag, an error
		    	// or the call cap.
		    	sessionVideo.setPacketInProcess(true);
				
				// call event after decoding frame
				sessionVideo.notifyOnAfterDecodeFrame(streamSourceVideo, frameCount);
				// Both events get the count before this frame is added.
				frameCount++;
			}

			TranscoderLongByReference frameFlags = new TranscoderLongByReference();
			TranscoderLongByReference frameTimecode = new TranscoderLongByReference();
			
			// Polling counts calls so a decoder that never signals completion cannot hold the
			// thread forever.
			int decodeCount = 0;
			
			// loop for decoded data
			while(true)
			{
				// check for worker stopped
				if (!isActive())
				{
					// A stopped worker releases the packet so a later run does not wait on it.
					sessionVideo.setPacketInProcess(false);
					return;
				}
				
				decodeCount++;
				// After 100 calls the packet is released and the rest of its output is abandoned.
				if (decodeCount > 100)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(44 + 16, "")+getContextStr()+JSON.endsWith("", 124 - 76));
					sessionVideo.setPacketInProcess(false);
					return;
				}
					
				frameFlags.value = 0;
				frameTimecode.value = -1;
		    	
		    	// The output slot cycles through the decoder buffers: with 8 buffers, frame 13
		    	// goes to slot 5.
		    	errorCode = nativeSession.videoDecoderDecode(nativeObj, nextFrameNumber % maxFrames, frameFlags, frameTimecode);
		    	doNativeLogging();
		    	
		    	decodeCallCount++;
		    	// On error the packet is released so run moves on to the next queued packet.
		    	if (errorCode != 0)
		    	{
		    		sessionVideo.setPacketInProcess(false);
					return;
		    	}
		    	
		    	boolean exitLoop = false;
		    	TranscoderDecodedFrame pendingFrame = null;
		    	
		    	// Flag bit 1 or bit 0x40 ends polling and releases the packet.
		    	if (((frameFlags.value & 1) == 1) || (frameFlags.value & 0x40) == 0x40)
		    	{
		    		sessionVideo.setPacketInProcess(false);
		    		exitLoop = true;
		    	}
		    	
		    	// frame received
		    	if (((frameFlags.value & 2) == 2) && ((frameFlags.value & 4) == 4))
		    	{
					// drop pending frames older than the decoded one
					if (frameTimecode.value != -1)
					{
						Long videoTimecodeRemoveLong = new Long(frameTimecode.value);
						// headMap excludes the key itself: with 1000, 1033 and 1066 pending and
						// 1033 decoded, 1000 is dropped, 1033 is taken out and 1066 stays. A
						// timecode of -1 matches nothing and no frame is forwarded.
						SortedMap<Long, TranscoderDecodedFrame> framesToRemove = pendingFrames.headMap(videoTimecodeRemoveLong);
						int removeFrameCount = framesToRemove.size();
						if (removeFrameCount > 0)
						{
							framesToRemove.clear();
						}
			    		
			    		pendingFrame = pendingFrames.remove(videoTimecodeRemoveLong);
					}
					
					boolean pendingDecodeFrame = ((frameFlags.value & 8) == 8);
					
		    		// Session counters and the scaler handoff are touched under the shared lock,
		    		// as run does.
		    		synchronized (lock)
		    		{
		    			// frame found
		    			if (pendingFrame != null)
		    			{
		    				// Only frames matched to a pending entry are counted and forwarded.
		    				sessionVideo.incDecoderSentFrames();
		    				
		    				if (videoScalerWorker != null)
		    				{
		    					// Records which decoder slot frame this output belongs to before
		    					// the scaler takes it.
		    					pendingFrame.decoderNextFrame = nextFrameNumber;
		    					videoScalerWorker.addDecodedFrame(pendingFrame);
		    				}
		    			}
					}
		    		
					exitLoop = true;
		    	}
		    	
		    	if (exitLoop)
		    		break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(-34 - 35, "")+getContextStr()+JSON.endsWith("", 931 / 150), e);
		}
		
	}
}
