/*
 * Turns decoded video frames for one transcoder destination into encoded packets through a native
 * encoder, or forwards source packets unchanged when the destination is pass-through. init() reads
 * the destination settings and registers a frame size with the shared video session,
 * setupEncoder() creates and configures the native encoder, and callers queue work with
 * addEncoderFrame() or addPassThroughPacket(). run() drains that queue under the session video
 * lock, chooses per frame whether to encode or skip, and encodes. Each encoded packet is wrapped
 * in a video tag header and sent to the packet sorter when the session has one, otherwise straight
 * to the destination publisher, with a codec config packet first whenever the destination asks for
 * one.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One worker per destination; all of its queue state is guarded by the session video lock taken in
 * init(), which is shared with the other workers of the same session.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase {
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;

	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Index of this destination's frame size in the session's encoder frame buffers; stays -1
	 * until setupEncoder() finds the registered size.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle; stays -1 until videoEncoderAdd succeeds, and every later native
	 * encoder call passes it.
	 */
	private long encoderHandle = -1;
	private long encoderDefaultsValue = 0;
	private long profileId = 0;

	/**
	 * Queue of work items, each holding either a decoded frame or a pass-through packet; only
	 * touched while holding lock, and drained in order by run().
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Number of source frames to drop between encoded frames; it also divides the configured frame
	 * rate in setupEncoder() and sendVP8CodecConfig().
	 */
	private int skipFrameCount = 0;

	private TranscoderSessionVideoEncode sessionVideoEncode = null;

	private long pendingTimecode = -1;
	/**
	 * When true the encoder is told to follow source key frames and run() passes keyFrame 0; when
	 * false run() forces a key frame every keyFrameInterval encoded frames.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * Length prefix size of each NAL unit in encoded H.264/H.265 output, used to parse and rebuild
	 * SEI messages; starts at 4 and is replaced by the value read from each codec config that is
	 * sent.
	 */
	private int naluLength = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * Makes the caption-copy warning appear once per worker rather than on every frame.
	 */
	private boolean captionWarningPending = true;
	/**
	 * These two flags log only the first native failure of a run of failures; a successful call
	 * sets the flag back to true so the next failure is logged again.
	 */
	private boolean logAddFrameError = true;
	private boolean logGetFramesError = true;

	/**
	 * Must run before setupEncoder(): it fills the session, destination and frame-size fields that
	 * setup and encoding read. Pass-through or disabled destinations register no frame size, so
	 * frameSize stays null for them.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination) {
		// The context string combines the transcoder context with the destination name so log
		// lines can be told apart per destination.
		contextStr = liveStreamTranscoder.getContextStr() + "" + streamDestination.getDestination().getName();
		super.init(liveStreamTranscoder);

		destinationName = streamDestination.getDestination().getName();

		TranscoderStreamSource streamSource = liveStreamTranscoder.getTranscodingStream().getSource();

		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = streamSource.getVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortSender = transcodingSession.getSortAdderWorker(destinationName);

		// Adopts the session video lock as this worker's lock, so queue access here and frame-size
		// data in the session are serialized together.
		lock = sessionVideo.getLock();

		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		if (!passThrough && !disabled) {
			// The rounding value depends on the codec, so the registered frame size is rounded the
			// way that encoder needs.
			int roundVal = TranscoderStreamUtils.codecIdToFrameSizeRound(streamDestination.getCodec());
			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(),
					streamDestination.getSrcRect(), streamDestination.getFourcc(), roundVal);
			// Registers the wanted output size with the session; setupEncoder() later looks up the
			// resolved holder for this same object.
			sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.streamDestination = streamDestination;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();

		profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());

		codecId = streamDestination.getCodec();

		skipFrameCount = streamDestination.getSkipFrameCount();
		sessionVideoEncode = sessionVideo.getEncode(destinationName);

		keyFrameIntervalFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough() {
		return passThrough;
	}

	/**
	 * Stores decoded stream properties under the lock; setupEncoder() and sendVP8CodecConfig()
	 * read the decoder frame rate back, so this should be called before them.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate) {
		synchronized (lock) {
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Runs the native setup steps in a fixed order: add encoder, defaults, frame rate, bitrate,
	 * frame size, key-frame mode, GPU id, optional parameters, apply, optional parameter logging,
	 * initialize. Any failing step except the optional parameters logs and returns, leaving the
	 * encoder unusable; in every case the finally block marks setup done and notifies the
	 * transcoder.
	 */
	public void setupEncoder() {
		long status = 0;
		try {
			// Pass-through and disabled destinations need no native encoder; they return here and
			// still reach the finally block.
			if (streamDestination.isPassThrough() || streamDestination.isDisable()) {
				return;
			}

			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			// A null holder means the session has no resolved entry for this frame size, so there
			// is nothing to encode into.
			if (frameSizeHolder == null) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(7 * 29, "") + getContextStr() + JSON.endsWith("", 31 + 58) + frameSize.toString());
				return;
			}
			frameSizeIndex = frameSizeHolder.getFrameIndex();
			streamDestination.setFrameSizeIndex(frameSizeIndex);
			int[] crop = streamDestination.getCrop();
			int[] srcRect = streamDestination.getSrcRect();
			double frameRate = sessionVideo.getDecoderFrameRate();
			// Output frame rate is the source rate divided by the number of frames per kept frame;
			// for example 30 fps with skipFrameCount 2 keeps one frame in three, giving 10 fps.
			if (skipFrameCount > 0) {
				frameRate = frameRate / (skipFrameCount + 1);
			}

			// Crop takes precedence: when both crop and a source rectangle are set, only the crop
			// is applied. Both arrays are read as exactly four values and widened to long for the
			// native call.
			if (crop != null) {
				long[] longCrop = new long[4];
				for (int i = 0; i < 4; i++) {
					longCrop[i] = crop[i];
				}
				nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, longCrop);
			} else if (srcRect != null) {
				long[] longSrcRect = new long[4];
				for (int i = 0; i < 4; i++) {
					longSrcRect[i] = srcRect[i];
				}
				nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, longSrcRect);
			}

			// The native call returns the new handle through this reference object, while the
			// return value is the status, where 0 means success.
			TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
			status = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), encoderHandleRef);
			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -26 - -11) + getContextStr() + JSON.endsWith("", 60 - -15)
						+ FLVUtils.videoCodecToString(streamDestination.getCodec()));
				return;
			}
			encoderHandle = encoderHandleRef.value;

			// Maps the native handle to the destination name, so native log output for this
			// encoder can be attributed to the right destination.
			transcodingSession.addLogContextMap(JSON.endsWith("", 127 - 83) + encoderHandle, destinationName);

			// doNativeLogging() follows each native call so any log output it queued is flushed
			// before the next step.
			doNativeLogging();

			// Applies the defaults for the chosen profile first, so the frame rate, bitrate, size
			// and other settings made after it override them.
			status = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, encoderDefaultsValue);

			doNativeLogging();

			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.indexOf(53 * 59, "") + getContextStr() + JSON.endsWith("", 25 * 49) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.endsWith("", -59 - -28) + status);
				return;
			}

			status = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, frameRate);
			doNativeLogging();
			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						JSON.endsWith("", 93 - 20) + getContextStr() + Base64.indexOf(27 * 63, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.endsWith("", 369 / 113) + status);
				return;
			}

			status = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();

			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						JSON.endsWith("", 743 / 140) + getContextStr() + Base64.indexOf(5 * 43, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.indexOf(-63 - -24, "") + status);
				return;
			}

			status = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
			doNativeLogging();

			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						JSON.endsWith("", 21 - 51) + getContextStr() + JSON.endsWith("", -37 - 9) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.indexOf(29 * 41, "")
								+ status);
				return;
			}

			// The key-frame-follow mode is sent as 1 or 0 because the native interface takes a
			// long instead of a boolean.
			status = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, streamDestination.isKeyFrameIntervalFollowSource() ? 1L : 0L);
			doNativeLogging();

			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.indexOf(7 - -26, "") + getContextStr() + JSON.endsWith("", 38 - 2) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.endsWith("", 210 / 55)
								+ status);
				return;
			}

			status = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, streamDestination.getGPUID());
			doNativeLogging();

			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						JSON.endsWith("", -64 - 1) + getContextStr() + JSON.endsWith("", 1239 / 229) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.indexOf(-64 - 40, "") + status);
				return;
			}

			Map parameters = streamDestination.getEncodingParameters();
			// Extra encoding parameters are resolved against the codec and implementation; a
			// failure here is only logged and setup goes on, unlike the other steps.
			if (parameters != null && parameters.size() > 0) {
				List list = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(parameters, streamDestination.getCodec(), streamDestination.getImplementation());
				if (list != null && list.size() > 0) {
					TranscoderNativeParameterValue[] encodingParameterArr = (TranscoderNativeParameterValue[]) list.toArray(new TranscoderNativeParameterValue[list.size()]);
					status = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, encodingParameterArr);
					doNativeLogging();

					if (status != 0) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								JSON.endsWith("", 13 * 45) + getContextStr() + Base64.indexOf(1174 / 188, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.endsWith("", 27 * 19)
										+ status);
					}
				}
			}

			// Apply must come after all setters and before initialize so the native encoder picks
			// up the values set above.
			status = nativeSession.videoEncoderApplyParameters(nativeObj, encoderHandle);
			doNativeLogging();
			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.indexOf(7 * 43, "") + getContextStr() + Base64.indexOf(-60 - -5, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.endsWith("", 45 * 33) + status);
				return;
			}

			// Reads back the effective parameter values for logging only. The TreeMap orders them
			// by settingIndex; two holders with the same index keep only the later one.
			if (streamDestination.isLogEncodingParameters()) {
				List list = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getCodec(),
						streamDestination.getImplementation(), true);
				if (list != null && list.size() > 0) {
					TranscoderNativeParameterValue[] encodingParameterArr = (TranscoderNativeParameterValue[]) list.toArray(new TranscoderNativeParameterValue[list.size()]);
					status = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, encodingParameterArr);
					doNativeLogging();

					if (status != 0) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								Base64.indexOf(134 / 36, "") + getContextStr() + JSON.endsWith("", 25 - 43) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.endsWith("", 15 * 7)
										+ status);
					} else {
						TreeMap<Integer, TranscoderNativeParameterHolder> sortedMap = new TreeMap<Integer, TranscoderNativeParameterHolder>();
						for (int i = 0; i < encodingParameterArr.length; i++) {
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder) encodingParameterArr[i];
							sortedMap.put(new Integer(holder.settingIndex), holder);
						}

						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(JSON.endsWith("", 111 + 5) + getContextStr() + Base64.indexOf(52 - 37, ""));
						for (Integer index : sortedMap.keySet()) {
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder) sortedMap.get(index);
							logger.info(JSON.endsWith("", 31 * 11) + holder.dataTypeToString() + Base64.indexOf(21 - 13, "") + holder.getDescription());
							logger.info(holder.getGroupName() + "" + holder.getVariableName() + JSON.endsWith("", 66 + 93) + holder.valueToString());
						}
					}
				}
			}

			// Initialize is the last native step; only after it succeeds are the actual width,
			// height and frame rate published to the session encode record.
			status = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();

			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.indexOf(3 * 11, "") + getContextStr() + JSON.endsWith("", 49 - 44) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.indexOf(-49 - -10, "")
								+ status);
				return;
			}

			synchronized (lock) {
				// The encode record is read again under the session lock and updated under its own
				// lock, so readers of the record see width, height and frame rate change together.
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(destinationName);
				if (sessionVideoEncode != null) {
					synchronized (sessionVideoEncode.getLock()) {
						sessionVideoEncode.setEncoderWidth((int) frameSizeHolder.getActualWidth());
						sessionVideoEncode.setEncoderHeight((int) frameSizeHolder.getActualHeight());
						sessionVideoEncode.setEncoderFrameRate(frameRate);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 67 + 77) + getContextStr() + JSON.endsWith("", 891 / 166) + status);
		} finally {
			// setup is reported as done even when the encoder could not be created
			sessionVideoEncode.setSetup(true);
			liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
		}
	}

	/**
	 * Builds one summary line of the destination, bitrate and, when known, codec details, and logs
	 * it only when getAndSetLogStop() returns false. Profile and level go through the H.264 string
	 * helpers for codec ids 7 and 12; other codecs print the raw numbers.
	 */
	private final void logCodecInfo() {
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();
		StringBuffer out = new StringBuffer();
		out.append(JSON.endsWith("", -49 - -56) + destinationName + JSON.endsWith("", 20 + 79));
		out.append(Base64.indexOf(5 * 47, "") + streamDestination.getBitrate() + JSON.endsWith("", 1231 / 178));
		if (codecInfo != null) {
			out.append(Base64.indexOf(85 - 3, "") + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + JSON.endsWith("", 298 / 81));
			out.append(Base64.indexOf(628 / 147, "") + ((codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12) ?
					H264Utils.profileIDCToString(codecInfo.getVideoProfile()) :
					codecInfo.getVideoProfile() + "") + Base64.indexOf(94 + 90, ""));
			out.append(Base64.indexOf(413 / 63, "") + ((codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12) ?
					H264Utils.levelIDCToString(codecInfo.getVideoLevel()) :
					codecInfo.getVideoLevel() + "") + JSON.endsWith("", 35 * 21));
			out.append(Base64.indexOf(21 - -12, "") + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + Base64.indexOf(22 - -57, ""));
			out.append(Base64.indexOf(86 - 72, "") + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + JSON.endsWith("", 26 + 1));
			out.append(JSON.endsWith("", 1234 / 234) + codecInfo.getFrameRate());
		}

		if (!streamDestination.getAndSetLogStop()) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + out.toString() + "", null, JSON.endsWith("", -49 - -51), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * Both add methods queue under the lock and call runIfNeeded() so the worker is scheduled when
	 * idle; items are handled by run() in the order queued.
	 */
	public void addPassThroughPacket(AMFPacket videoPacket) {
		synchronized (lock) {
			pendingFrames.add(new TranscoderEncodeFrameHolder(videoPacket));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame decoderFrame) {
		synchronized (lock) {
			pendingFrames.add(new TranscoderEncodeFrameHolder(decoderFrame));
			runIfNeeded();
		}
	}

	/**
	 * Runs the native preprocess step on the buffered frame for this frame size. The frame number
	 * is reduced modulo the session total, for example frame 13 with 8 total frames gives index 5.
	 * Failures are logged and not rethrown.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame frame) {
		try {
			long status = 0;
			status = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderHandle, (frame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex);
			doNativeLogging();
			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(3 * 31, "") + destinationName + JSON.endsWith("", 61 * 61) + status);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 21 * 7) + getContextStr() + Base64.indexOf(25 * 39, ""), e);
		}

	}

	/**
	 * Reports work only while the worker is active; a deactivated worker says it has none even if
	 * frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting() {
		synchronized (lock) {
			if (!active)
				return false;
			return pendingFrames.size() > 0;
		}
	}

	public String getName() {
		return destinationName;
	}

	public void setName(String destinationName) {
		this.destinationName = destinationName;
	}

	/**
	 * Finds the source frame info for a timecode and returns a clone of its extra data, so changes
	 * made later on the output packet do not reach the source copy. Returns null when there is no
	 * frame info or no extra data.
	 */
	private final Map<String, IAMFPacketExtraData> getExtraData(long timecode) {
		Map<String, IAMFPacketExtraData> extraData = null;
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(timecode);
		if (frameInfo != null) {
			extraData = frameInfo.getExtraData();
			if (extraData != null) {
				extraData = AMFPacket.extraDataClone(extraData);
			}
		}
		return extraData;
	}

	/**
	 * Sends one encoded H.264 packet and returns true once it has been passed on; a null or empty
	 * buffer returns false. When caption copying is on, the source frame's caption SEI message
	 * replaces any the encoder produced, before the header is built.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder frame, TranscoderPacket packet) {
		boolean success = false;
		try {

			if (packet.buffer == null || packet.len <= 0) {
				return false;
			}

			long timecodeOffset = packet.timecodeOffset;

			if (streamDestination.isCopyCEA608CaptionsFromSourceStream()) {
				// Frame skipping breaks the one-to-one match between source and output frames, so
				// captions are not copied at all while skipFrameCount is above zero.
				if (skipFrameCount > 0) {
					if (captionWarningPending) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 38 + 60) + getContextStr() + Base64.indexOf(-42 - 7, ""));
						captionWarningPending = false;
					}
				} else {
					// Source frames are looked up by presentation time, which is the decode
					// timecode plus the composition offset.
					TranscoderVideoFrameInfo videoFrameInfo = sourceVideo.getFrameInfo(packet.timecode + packet.timecodeOffset);
					if (videoFrameInfo != null) {
						List<IPacketFragment> seiList = videoFrameInfo.getSEINALUnits();
						if (seiList != null) {
							H264SEIMessage srcSEIMessage = null;
							for (IPacketFragment fragment : seiList) {
								H264SEIMessages seiMessages = new H264SEIMessages();
								H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, 0, fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
								if (!seiMessages.isEmpty()) {
									int messageCount = seiMessages.getMessageCount();
									for (int m = 0; m < messageCount; m++) {
										H264SEIMessage seiMessage = seiMessages.getMessage(m);
										// SEI payload type 4 is registered ITU-T T.35 user data,
										// the message type that carries CEA-608 captions; only the
										// first such message found is used.
										if (seiMessage.getPayloadType() == 4) {
											srcSEIMessage = seiMessage;
											break;
										}
									}
								} else {
									// A fragment that yields no SEI messages ends the search, so
									// later fragments are not examined.
									break;
								}
								if (srcSEIMessage != null) {
									break;
								}
							}

							if (srcSEIMessage != null) {
								// naluLength must match the encoder output for the NAL units to
								// parse; it comes from the last codec config sent.
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int) packet.len, naluLength);
								if (seiMessages != null) {
									int messageCount = seiMessages.getMessageCount();
									for (int m = 0; m < messageCount; m++) {
										H264SEIMessage seiMessage = seiMessages.getMessage(m);
										if (seiMessage.getPayloadType() == 4) {
											// Only the first type-4 message already in the encoded
											// packet is removed, so the copied one takes its place
											// rather than sitting beside it.
											seiMessages.removeMessage(m);
											break;
										}
									}
								} else {
									seiMessages = new H264SEIMessages();
								}

								// The unit ID is set to -1 on the copied message before it is
								// added to the encoded packet's messages.
								srcSEIMessage.setSEIUnitID(-1);
								seiMessages.addMessage(srcSEIMessage);
								seiMessages.setModified(true);
								// The packet buffer is replaced by the rebuilt one and its length
								// updated, so the header and send code below use the new size.
								packet.buffer = seiMessages.injectSEIMessages(packet.buffer, 0, (int) packet.len, naluLength).toByteArray(true);
								packet.len = packet.buffer.length;
							}
						}
					}
				}
			}

			// FLV video tag header: codec and frame type, packet type, composition time offset
			byte[] videoHeader = new byte[5];
			// High nibble is the frame type, low nibble the codec id; for example codec 7 with
			// frame type 1 gives 0x17. Byte 1 set to 1 marks coded frame data, and bytes 2 to 4
			// hold the composition offset as a 24-bit big-endian value, so an offset of 300 gives
			// 0, 1, 44.
			videoHeader[0] = (byte) (codecId + (packet.frameType << 4));
			videoHeader[1] = 1;
			videoHeader[2] = (byte) ((timecodeOffset >> 16) & 0xff);
			videoHeader[3] = (byte) ((timecodeOffset >> 8) & 0xff);
			videoHeader[4] = (byte) (timecodeOffset & 0xff);

			try {
				Map<String, IAMFPacketExtraData> extraData = getExtraData(packet.timecode + packet.timecodeOffset);
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null) {
					// Type 9 is the FLV video tag type. With a sorter the header and payload go in
					// as two fragments of one holder, and the sorter later sends them through
					// sortSender in timecode order.
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
					sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
					sorterHolder.addFragment(packet.buffer, 0, (int) packet.len);
					sorter.addVideoPacket(destinationName, sorterHolder);
				} else {
					// Without a sorter, data is written straight to the publisher under the
					// destination lock; startVideoData declares the total length before the two
					// incremental writes. With no publisher the packet is dropped.
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {
							publisher.startVideoData((int) (videoHeader.length + packet.len), packet.timecode, extraData);
							publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 285 / 63) + getContextStr() + JSON.endsWith("", 17 * 29), e);
			}

			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(1 + 33, "") + getContextStr() + Base64.indexOf(1030 / 190, ""), e);
		}
		return success;
	}

	/**
	 * Same header and send path as the H.264 method, with no caption handling.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder frame, TranscoderPacket packet) {
		boolean success = false;
		try {
			if (packet.buffer == null || packet.len <= 0) {
				return false;
			}

			long timecodeOffset = packet.timecodeOffset;
			byte[] videoHeader = new byte[5];
			videoHeader[0] = (byte) (codecId + (packet.frameType << 4));
			videoHeader[1] = 1;
			videoHeader[2] = (byte) ((timecodeOffset >> 16) & 0xff);
			videoHeader[3] = (byte) ((timecodeOffset >> 8) & 0xff);
			videoHeader[4] = (byte) (timecodeOffset & 0xff);

			try {
				Map<String, IAMFPacketExtraData> extraData = getExtraData(packet.timecode + packet.timecodeOffset);
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null) {
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
					sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
					sorterHolder.addFragment(packet.buffer, 0, (int) packet.len);
					sorter.addVideoPacket(destinationName, sorterHolder);
				} else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {
							publisher.startVideoData((int) (videoHeader.length + packet.len), packet.timecode, extraData);
							publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 259 / 81) + getContextStr() + Base64.indexOf(12 + 33, ""), e);
			}

			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 9 * 59) + getContextStr() + Base64.indexOf(41 - 48, ""), e);
		}
		return success;
	}

	public boolean sendVP8Frame(TranscoderPacket packet) {
		boolean success = false;
		try {

			if (packet.buffer == null || packet.len <= 0) {
				return false;
			}

			// The VP8 header has the same five-byte form as H.264, but the composition offset
			// bytes are always zero.
			byte[] videoHeader = new byte[5];
			videoHeader[0] = (byte) (codecId + (packet.frameType << 4));
			videoHeader[1] = 1;
			videoHeader[2] = 0;
			videoHeader[3] = 0;
			videoHeader[4] = 0;

			try {
				Map<String, IAMFPacketExtraData> extraData = getExtraData(packet.timecode + packet.timecodeOffset);
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null) {
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
					sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
					sorterHolder.addFragment(packet.buffer, 0, (int) packet.len);
					sorter.addVideoPacket(destinationName, sorterHolder);
				} else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {
							publisher.startVideoData((int) (videoHeader.length + packet.len), packet.timecode, extraData);
							publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(21 * 7, "") + getContextStr() + JSON.endsWith("", 512 / 114), e);
			}

			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(-62 - 60, "") + getContextStr() + JSON.endsWith("", 45 * 25), e);
		}
		return success;
	}

	public boolean sendH263Frame(TranscoderPacket packet) {
		boolean success = false;
		try {

			if (packet.buffer == null || packet.len <= 0) {
				return false;
			}

			// H.263 uses only the one-byte codec and frame type header, with no packet type or
			// composition offset.
			byte[] videoHeader = new byte[1];
			videoHeader[0] = (byte) (codecId + (packet.frameType << 4));

			try {
				Map<String, IAMFPacketExtraData> extraData = getExtraData(packet.timecode + packet.timecodeOffset);
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null) {
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
					sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
					sorterHolder.addFragment(packet.buffer, 0, (int) packet.len);
					sorter.addVideoPacket(destinationName, sorterHolder);
				} else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {
							publisher.startVideoData((int) (videoHeader.length + packet.len), packet.timecode, extraData);
							publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 63 * 13) + getContextStr() + JSON.endsWith("", 469 / 140), e);
			}

			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 53 + 62) + getContextStr() + Base64.indexOf(-39 - 39, ""), e);
		}
		return success;
	}

	/**
	 * The source packet already holds its own tag header, so its whole data is forwarded unchanged
	 * at the source timecode; only the extra data lookup adds the composition offset.
	 */
	public boolean sendPassThroughPacket(AMFPacket videoPacket) {
		boolean success = false;
		try {
			Map<String, IAMFPacketExtraData> extraData = getExtraData(videoPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(videoPacket));
			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			if (sorter != null) {
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, videoPacket.getAbsTimecode(), extraData);
				sorterHolder.addFragment(videoPacket.getData(), 0, videoPacket.getSize());
				sorter.addVideoPacket(destinationName, sorterHolder);
			} else {
				synchronized (sessionDestination.getLock()) {
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null) {
						publisher.addVideoData(videoPacket.getData(), 0, videoPacket.getSize(), videoPacket.getAbsTimecode());
					}
				}
			}

			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -35 - -19) + getContextStr() + JSON.endsWith("", 3 * 49), e);
		}
		return success;
	}

	/**
	 * No config packet is sent for H.263; returning true clears the send-config flag in run(), so
	 * the packet is then sent as an ordinary frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet) {
		return true;
	}

	/**
	 * Builds codec info from the session's resolved frame size and adjusted frame rate, publishes
	 * it to the session, the destination and the transcoder, and then sends a config packet. A
	 * frame rate of zero or less is left unset.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet) {
		boolean success = false;
		try {
			MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			codecInfoVideo.setCodecId(8);
			codecInfoVideo.setVideoWidth((int) frameSizeHolder.getActualWidth());
			codecInfoVideo.setVideoHeight((int) frameSizeHolder.getActualHeight());
			codecInfoVideo.setDisplayWidth((int) frameSizeHolder.getActualWidth());
			codecInfoVideo.setDisplayHeight((int) frameSizeHolder.getActualHeight());

			double frameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0) {
				frameRate = frameRate / (skipFrameCount + 1);
			}
			if (frameRate > 0) {
				codecInfoVideo.setFrameRate(frameRate);
			}

			sessionVideoEncode.setCodecInfo(codecInfoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
			logCodecInfo();

			// The first five bytes of the returned array are overwritten with the header; 0x18
			// matches the codecId + (frameType << 4) form used elsewhere, with codec 8 and frame
			// type 1, and the remaining four bytes are zero.
			byte[] videoCodecConfig = WebMUtils.videoCodecConfigToWebMTrack(codecInfoVideo, 0, 5);
			videoCodecConfig[0] = 0x18;
			videoCodecConfig[1] = 0x0;
			videoCodecConfig[2] = 0x0;
			videoCodecConfig[3] = 0x0;
			videoCodecConfig[4] = 0x0;

			try {
				Map<String, IAMFPacketExtraData> extraData = getExtraData(packet.timecode + packet.timecodeOffset);
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null) {
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
					sorterHolder.addFragment(videoCodecConfig, 0, videoCodecConfig.length);
					sorter.addVideoPacket(destinationName, sorterHolder);
				} else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {
							publisher.startVideoData(videoCodecConfig.length, packet.timecode, extraData);
							publisher.addVideoDataInc(videoCodecConfig, 0, videoCodecConfig.length);
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 1597 / 238) + getContextStr() + JSON.endsWith("", 759 / 243), e);
			}

			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(18 + 23, "") + getContextStr() + Base64.indexOf(79 + 84, ""), e);
		}
		return success;
	}

	/**
	 * Extracts the parameter sets from an encoded frame, converts them to an AVCC record and
	 * decodes that record back to get size, profile, level and frame rate. Any step returning null
	 * makes the method return false, so run() keeps the send-config flag set and tries again with
	 * the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet) {

		boolean success = false;

		try {

			if (packet.buffer == null || packet.len <= 0) {
				return false;
			}

			RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);
			if (configInfo == null) {
				return false;
			}

			byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(configInfo);

			if (codecConfig == null) {
				return false;
			}

			H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(codecConfig, 0);

			if (codecConfigInfo == null) {
				return false;
			}

			MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();

			codecInfoVideo.setCodecId(7);
			codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
			codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
			codecInfoVideo.setVideoWidth(codecConfigInfo.width);
			codecInfoVideo.setVideoHeight(codecConfigInfo.height);
			codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
			codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
			codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
			codecInfoVideo.setCodecConfig(codecConfig);

			// The NAL length size from this config is stored for later SEI parsing in
			// sendH264Frame().
			naluLength = codecConfigInfo.getNALUnitLen();

			sessionVideoEncode.setCodecInfo(codecInfoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
			logCodecInfo();

			int timecodeOffset = 0;
			byte[] videoHeader = new byte[5];
			// Config packets always carry a key frame type and packet type 0 with a zero
			// composition offset; for codec 7 the first byte is 0x17.
			videoHeader[0] = (byte) (codecId + (1 << 4));
			videoHeader[1] = 0;
			videoHeader[2] = (byte) ((timecodeOffset >> 16) & 0xff);
			videoHeader[3] = (byte) ((timecodeOffset >> 8) & 0xff);
			videoHeader[4] = (byte) (timecodeOffset & 0xff);

			try {
				Map<String, IAMFPacketExtraData> extraData = getExtraData(packet.timecode + packet.timecodeOffset);
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null) {
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
					sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
					sorterHolder.addFragment(codecConfig, 0, codecConfig.length);
					sorter.addVideoPacket(destinationName, sorterHolder);
				} else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {
							publisher.startVideoData(videoHeader.length + codecConfig.length, packet.timecode, extraData);
							publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
							publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 27 - -25) + getContextStr() + JSON.endsWith("", 619 / 100), e);
			}

			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 87 + 53) + getContextStr() + JSON.endsWith("", 276 / 40), e);
		}
		return success;
	}

	/**
	 * The H.265 version of the H.264 config path, using an HVCC record; failure again leaves the
	 * send-config flag set.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket packet) {

		boolean success = false;

		try {

			if (packet.buffer == null || packet.len <= 0) {
				return false;
			}

			RTPPacketCodecConfigInfo configInfo = H265Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);
			if (configInfo == null) {
				return false;
			}

			byte[] codecConfig = H265Utils.codecConfigInfoToHVCC(configInfo);

			if (codecConfig == null) {
				return false;
			}

			H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(codecConfig, 0);

			if (codecConfigInfo == null) {
				return false;
			}

			MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();

			codecInfoVideo.setCodecId(12);
			codecInfoVideo.setVideoLevel(codecConfigInfo.getLevel());
			codecInfoVideo.setVideoProfile(codecConfigInfo.getProfile());
			codecInfoVideo.setVideoWidth(codecConfigInfo.getFrameWidth());
			codecInfoVideo.setVideoHeight(codecConfigInfo.getFrameHeight());
			codecInfoVideo.setDisplayWidth(codecConfigInfo.getDisplayWidth());
			codecInfoVideo.setDisplayHeight(codecConfigInfo.getDisplayHeight());
			codecInfoVideo.setFrameRate(codecConfigInfo.getFrameRate());
			codecInfoVideo.setCodecConfig(codecConfig);

			naluLength = codecConfigInfo.getNALUnitLen();

			sessionVideoEncode.setCodecInfo(codecInfoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
			logCodecInfo();

			int timecodeOffset = 0;
			byte[] videoHeader = new byte[5];
			videoHeader[0] = (byte) (codecId + (1 << 4));
			videoHeader[1] = 0;
			videoHeader[2] = (byte) ((timecodeOffset >> 16) & 0xff);
			videoHeader[3] = (byte) ((timecodeOffset >> 8) & 0xff);
			videoHeader[4] = (byte) (timecodeOffset & 0xff);

			try {
				Map<String, IAMFPacketExtraData> extraData = getExtraData(packet.timecode + packet.timecodeOffset);
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null) {
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
					sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
					sorterHolder.addFragment(codecConfig, 0, codecConfig.length);
					sorter.addVideoPacket(destinationName, sorterHolder);
				} else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {
							publisher.startVideoData(videoHeader.length + codecConfig.length, packet.timecode, extraData);
							publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
							publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(-13 - 28, "") + getContextStr() + Base64.indexOf(31 * 23, ""), e);
			}

			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(109 - 80, "") + getContextStr() + Base64.indexOf(-40 - 9, ""), e);
		}
		return success;
	}

	/**
	 * Sets the codec id on the publisher's stream before any config or frame is sent for it; no
	 * publisher means nothing is set.
	 */
	public void setPublishCodec(int codecId) {
		synchronized (sessionDestination.getLock()) {
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null) {
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}

	/**
	 * Handles up to maxCycleCount + 1 queued items per call, since the limit is checked before
	 * each item is taken. On exit, whether inactive, over the limit or out of work, it clears
	 * isRunning and calls runIfNeeded() under the lock. The outer loop catches exceptions and
	 * restarts the inner loop, so one failing frame does not end the worker.
	 */
	@Override
	public void run() {
		int count = 0;
		while (true) {
			try {
				while (true) {
					TranscoderEncodeFrameHolder frame = null;

					synchronized (lock) {
						boolean exit = false;
						if (!active || count > maxCycleCount) {
							exit = true;
						} else {
							if (pendingFrames.size() > 0) {
								frame = (TranscoderEncodeFrameHolder) pendingFrames.remove(0);
								count++;
							} else {
								exit = true;
							}
						}
						if (exit) {
							isRunning = false;
							runIfNeeded();
							return;
						}
					}

					if (frame.encoderNextFrame != null) {
						boolean encode = true;

						synchronized (lock) {
							// The skip count is the destination's own value plus the session's
							// value, and the skipped-frame counter is kept in the session encode
							// record.
							int checkSkipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
							boolean checkKeyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
							int sessionFramesSkipped = sessionVideoEncode.getFramesSkipped();

							// In key-frames-only mode only frames of type 1 are encoded, and the
							// skip counter stays at zero.
							if (checkKeyFramesOnly) {
								encode = frame.encoderNextFrame.frameType == 1;
								sessionFramesSkipped = 0;
							} else if (checkSkipFrameCount > 0) {
								// A key frame always resets the counter and is encoded. With a
								// skip count of 2, non-key frames go skip, skip, encode, because
								// the counter reaches 2 on the third frame.
								if (frame.encoderNextFrame.frameType == 1 || sessionFramesSkipped >= checkSkipFrameCount) {
									sessionFramesSkipped = 0;
								} else {
									encode = false;
									sessionFramesSkipped++;
								}
							} else {
								sessionFramesSkipped = 0;
							}
							// A disabled destination still goes through the counter logic above,
							// but nothing is encoded.
							if (disabled) {
								encode = false;
							}
							sessionVideoEncode.setFramesSkipped(sessionFramesSkipped);
						}

						if (encode) {
							try {
								List<TranscoderPacket> encodedPackets = new ArrayList<TranscoderPacket>();

								long keyFrame = 0;
								// keyFrame 0 lets the encoder follow the source. Otherwise 1
								// forces a key frame and 2 asks for none; with interval 60, frame
								// 120 gives 1 and frame 121 gives 2.
								long encoderNextFrame = incFrameCount();

								if (!keyFrameIntervalFollowSource) {
									keyFrame = (encoderNextFrame % keyFrameInterval == 0) ? 1L : 2L;
								}

								sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestination, encoderNextFrame);

								// The encoder reads the decoded frame from the shared buffer slot,
								// found as the frame number modulo the session total frames, for
								// this destination's frame size.
								long status = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, (frame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex, keyFrame);

								doNativeLogging();

								if (status != 0) {
									if (logAddFrameError) {
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(43 * 23, "") + destinationName + JSON.endsWith("", 57 * 51) + status);
									}
									logAddFrameError = false;
								} else {
									logAddFrameError = true;
								}

								// Encoded output is collected after each input frame and may hold
								// zero or several packets, because encoders can delay output.
								status = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, encodedPackets);

								doNativeLogging();

								if (status != 0) {
									if (logGetFramesError) {
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(548 / 95, "") + destinationName + Base64.indexOf(464 / 82, "") + status);
									}
									logGetFramesError = false;
								} else {
									logGetFramesError = true;
								}

								// Pending frame grabs are all taken and cleared, each copied from
								// the same buffer slot at its requested size, and passed to the
								// vhost handler thread pool only when the copy produced bytes.
								if (streamDestination.isFrameGrabAvailable()) {
									List<TranscoderFrameGrabHolder> pendingFrameGrabs = streamDestination.getAndClearPendingFrameGrabs();
									for (TranscoderFrameGrabHolder frameGrabHolder : pendingFrameGrabs) {
										TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
										videoFrame.setWidth(frameGrabHolder.width);
										videoFrame.setHeight(frameGrabHolder.height);
										nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, (frame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex, videoFrame);
										if (videoFrame.bytes != null) {
											TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame);
											liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
										}
									}
								}
								sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestination, encoderNextFrame);
								for (TranscoderPacket packet : encodedPackets) {
									// While the destination asks for codec config, a config packet
									// is built from this packet first. Success clears the flag,
									// and the same packet is then also sent as a frame; failure
									// keeps the flag and this packet is not sent as a frame.
									boolean publisherSetCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
									if (publisherSetCodecConfig) {
										setPublishCodec(codecId);
										switch (codecId) {
										case 7:
											publisherSetCodecConfig = !sendH264CodecConfig(packet);
											break;
										case 12:
											publisherSetCodecConfig = !sendH265CodecConfig(packet);
											break;
										case 9:
											publisherSetCodecConfig = !sendH263CodecConfig(packet);
											break;
										case 8:
											publisherSetCodecConfig = !sendVP8CodecConfig(packet);
											break;
										// Codecs other than the four handled get no config and the
										// flag is cleared; the frame switch below also sends
										// nothing for them.
										default:
											publisherSetCodecConfig = false;
											break;
										}
										sessionDestination.setSendPublisherCodecConfigVideo(publisherSetCodecConfig);
									}

									if (!publisherSetCodecConfig) {
										switch (codecId) {
										case 7:
											sendH264Frame(frame, packet);
											break;
										case 12:
											sendH265Frame(frame, packet);
											break;
										case 9:
											sendH263Frame(packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
										}
									}
								}
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 45 * 15) + destinationName + Base64.indexOf(39 * 19, ""), e);
							}
						}
						// Every decoded frame is reported done to the scaler, whether it was
						// encoded, skipped, disabled or failed, so the scaler can count it as
						// finished.
						videoScalerWorker.markEncoderFrameDone(frame.encoderNextFrame.encoderNextFrame);
					}

					// Pass-through items go through the same queue, so they stay in order with
					// encoded frames.
					if (frame.packet != null) {
						sendPassThroughPacket(frame.packet);
					}

					// Metadata updates are checked after every queue item, whatever kind it was.
					sessionDestination.sendOnMetadataUpdate();
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(803 / 227, ""), e);
			}
		}
	}
}
