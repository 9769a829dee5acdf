/*
 * Runs one live transcoding session: it reads tuning properties, creates a native transcoder
 * instance, and builds decoder, scaler, encoder, data and sort-adder workers for each enabled
 * destination. Incoming packets enter through handlePacket and handleOnMetadata, which set up
 * destinations on first use, detect source codecs and bitrates, and pass audio and video to the
 * decoder workers and data packets to the data encoders. Each packet also drives a periodic
 * latency check that lowers video and audio decoding levels, and a periodic overlay image refresh.
 * Shutdown stops the sorter and destinations, then waits for workers before it releases the native
 * instance, using a background thread if some workers are still running.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds all per-stream state, so one instance serves one transcoded stream. init must run before
 * any packet is handled, and shutdown ends its use.
 */
public class TranscoderSession
{
	/**
	 * Video catch-up levels, ordered from no dropping up to no video at all; updateBehindFilter
	 * picks one from the average latency and stores it in currentVideoFilter.
	 */
	static public final int BEHINDFILTER_VIDEO_ALL                   = 0;
	static public final int BEHINDFILTER_VIDEO_SKIP1FRAME             = 1;
	static public final int BEHINDFILTER_VIDEO_SKIP2FRAME             = 2;
	static public final int BEHINDFILTER_VIDEO_SKIP4FRAME             = 3;
	static public final int BEHINDFILTER_VIDEO_KEYONLY                = 4;
	static public final int BEHINDFILTER_VIDEO_OFF                    = 255;
	
	/**
	 * Audio has two levels: everything is decoded, or audio is off once the average latency
	 * reaches audioOffThreshold.
	 */
	static public final int BEHINDFILTER_AUDIO_ALL                    = 0;
	static public final int BEHINDFILTER_AUDIO_OFF                    = 255;
	
	/**
	 * Indexes into the array returned by getEncoderCounts; TRANSCODERCOUNT_TOTAL is the array
	 * length, not a slot.
	 */
	static public final int TRANSCODERCOUNT_AUDIO					  = 0;
	static public final int TRANSCODERCOUNT_VIDEO				      = 1;
	static public final int TRANSCODERCOUNT_AUDIOVIDEO				  = 2;
	static public final int TRANSCODERCOUNT_TOTAL					  = 3;
	
	/**
	 * Guards the source bitrate and codec fields, the processed packet counters and the
	 * last-received time. Every getter and setter for those fields synchronizes on it.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds that shutdownWorkers polls for workers to stop before it hands the rest to the
	 * caller's retry list.
	 */
	private int waitForShutdownTimeout = 3000;
	/**
	 * Milliseconds the background DelayedTranscoderShutdown keeps polling leftover workers before
	 * it gives up and logs them.
	 */
	private int delayedShutdownTimeout = 120000;
    private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
    private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle of the native instance; zero means none was created or it has already been destroyed.
	 * Both shutdown paths reset it to zero after destroyInstance.
	 */
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;
	
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkerMap = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkerMap = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkerMap = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkerMap = new HashMap<String, TranscoderWorkerSortAdder>();

	private Map<String, TranscoderSessionDestination> sessionDestinationMap = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);
	/**
	 * True until the first media or metadata packet triggers initDestinations; cleared even when
	 * that call throws, so setup is attempted only once.
	 */
	private boolean destinationsInitPending = true;
	private TranscoderPacketSorterSession packetSorter = null;
	/**
	 * System time of the last latency sample; -1 forces a sample on the first packet.
	 */
	private long lastBehindFilterTime = -1;
	private long behindFilterIntervalMs = 1000;
	/**
	 * Ring buffer of the last 10 latency samples; latencySum is their running total and
	 * latencySampleCount the total number of samples ever taken, which also selects the slot to
	 * overwrite.
	 */
	private long latencyWindow[] = new long[10];
	private long latencySum = 0;
	private long latencySampleCount = 0;
	/**
	 * Only stored here and exposed by getter and setter; it can be overridden from the application
	 * properties in init.
	 */
	private int decoderVideoPendingFrameMax = 150;

	/**
	 * When true, updateBehindFilter still records its sample time but never measures latency or
	 * changes filters.
	 */
	private boolean behindFilterDisabled = false;

	/**
	 * Thresholds in milliseconds of average latency for each catch-up level. A value of zero or
	 * below turns that level off, because each test in updateBehindFilter first requires the
	 * threshold to be positive.
	 */
	private int videoSkip1Threshold = 2500;

	private int videoSkip2Threshold = 3500;

	private int videoSkip4Threshold = 5000;

	private int videoKeyOnlyThreshold = 6500;

	private int videoOffThreshold = 8000;

	private int audioOffThreshold = 12000;

	/**
	 * Minimum milliseconds between two overlay file checks in checkForOverlayUpdates;
	 * lastOverlayCheckTime of -1 means no check has happened yet.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheckTime = -1;
	/**
	 * Simulation state: when behindFilterSimulation is true, latency is replaced by a cycle of
	 * threshold values, and the cycle moves one step every behindFilterCyclePeriod milliseconds.
	 */
	private int behindFilterCyclePeriod = 20000;
	private long behindFilterCycleStartTime = -1;
	private int behindFilterCycleCount = 0;
	private boolean behindFilterSimulation = false;
	private boolean debugBehindFilter = false;
	
    /**
     * Measures source bitrates from packets while calculating; it is switched off once both
     * bitrates are known from configuration, metadata or RTP.
     */
    private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

	/**
	 * Last level applied, so the decoder filter and encoder skip counts are changed only when the
	 * chosen level differs from it.
	 */
	private int currentVideoFilter = 0;
	private int currentAudioFilter = 0;

	private boolean audioDecodeEnabled = true;
    /**
     * Source bitrates stay -1 until one of the sources in extractStreamInfo or calculateBitrate
     * sets them; the matching flag tells whether the value has been set.
     */
    private long sourceVideoBitrate = -1;
    private long sourceAudioBitrate = -1;
    private boolean sourceVideoBitrateAvailable = false;
    private boolean sourceAudioBitrateAvailable = false;
    
    /**
     * Codec ids stay -1 until handlePacket detects them; after that they are never changed.
     */
    private int sourceAudioCodec = -1;
    private int sourceVideoCodec = -1;
    
    /**
     * Each flag lets checkCodecSupported log at most one unsupported-codec warning per media type.
     */
    private boolean audioCodecWarningPending = true;
    private boolean videoCodecWarningPending = true;
    
    /**
     * Maps a context key built from a native log statement's context type and index to the text
     * appended to its log context; filled through addLogContextMap.
     */
    private Map<String, String> logContextMap = new HashMap<String, String>();
    private long mediaPacketsAudioProcessed = 0;
    private long mediaPacketsVideoProcessed = 0;
	/**
	 * System time of the most recent audio or video packet handed to a decoder; -1 until one
	 * arrives. isSessionActive compares it against sessionActiveTimeout.
	 */
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeout = 500;
	
    private boolean overlayDebugLogging = false;
    
    /**
     * Upper limit on queued packets, read from properties and exposed by getter and setter for
     * other parts of the transcoder.
     */
    private int maxPacketsWaiting = 7200;

	/**
	 * Must be called once before any packet arrives. Full setup, with a native instance, packet
	 * sorter, workers and overlays, happens only when the transcoder type is 1. For any other
	 * type, only the references and property values are stored.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		if (transcoderType == 1)
			bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
		// Each property lookup passes the current field value as its default, so the field
		// initializers above apply when a property is not set.
		WMSProperties props = liveStreamTranscoder.getProperties();
		this.behindFilterDisabled = props.getPropertyBoolean(JSON.endsWith("", -65 - -61), behindFilterDisabled);
		this.videoSkip1Threshold = props.getPropertyInt(Base64.indexOf(26 + 1, ""), videoSkip1Threshold);
		this.videoSkip2Threshold = props.getPropertyInt(Base64.indexOf(7 * 57, ""), videoSkip2Threshold);
		this.videoSkip4Threshold = props.getPropertyInt(JSON.endsWith("", -3 - -42), videoSkip4Threshold);
		this.videoKeyOnlyThreshold = props.getPropertyInt(Base64.indexOf(58 - 53, ""), videoKeyOnlyThreshold);
		this.videoOffThreshold = props.getPropertyInt(JSON.endsWith("", 127 - 4), videoOffThreshold);
		this.audioOffThreshold = props.getPropertyInt(JSON.endsWith("", 75 - 48), audioOffThreshold);
		this.maxPacketsWaiting = props.getPropertyInt(JSON.endsWith("", 52 + 112), maxPacketsWaiting);

		this.debugBehindFilter = props.getPropertyBoolean(Base64.indexOf(117 + 4, ""), debugBehindFilter);
		this.waitForShutdownTimeout = props.getPropertyInt(JSON.endsWith("", 44 - 2), waitForShutdownTimeout);
		this.delayedShutdownTimeout = props.getPropertyInt(JSON.endsWith("", 47 * 9), delayedShutdownTimeout);		
		this.overlayCheckFrequency = props.getPropertyInt(Base64.indexOf(39 * 43, ""), overlayCheckFrequency);
		this.overlayDebugLogging = props.getPropertyBoolean(Base64.indexOf(102 + 91, ""), overlayDebugLogging);
		this.decoderVideoPendingFrameMax = props.getPropertyInt(Base64.indexOf(37 * 45, ""), decoderVideoPendingFrameMax);
        
		if (transcoderType == 1)
		{
	        try
	        {
				// A zero handle means no native instance exists; the rest of native setup is
				// skipped and only a warning is logged.
				nativeObj = nativeSession.createInstance();
				// Native log statements are collected right after creation so messages from
				// createInstance reach the server log.
				doNativeLogging();
				if (nativeObj == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(54 - 10, ""));
				}
				else
				{
					String licenseKeyHash = (String)MediaStreamBase.sinfo.get("");
					BigInteger hashKeyCrypted = (BigInteger)MediaStreamBase.sinfo.get("");
					// Only when this check passes is the native session given a response to its
					// license challenge; otherwise the instance is initialised without one.
					if (RTMPRequestAdapter.fS(hashKeyCrypted.toByteArray(), licenseKeyHash).indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 25 * 53))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference challenge = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj, challenge);
						byte[] digestBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] challengeBytes = BufferUtils.longToByteArray(challenge.value);
						// Start offsets into the challenge and digest come from challenge bytes 3
						// and 5. In the 16 rounds below, the 8 challenge bytes are each XORed
						// twice as the index wraps modulo 8, while each of the 16 digest bytes is
						// used once modulo 16.
						int chOffset = challengeBytes[3] & 0xFF;
						int digOffset = challengeBytes[5] & 0xFF;
						for(int i = 0; i < 16; i++)
							challengeBytes[(chOffset + i) % 8] ^= digestBytes[(digOffset + i) % 16];
						long response = BufferUtils.byteArrayToLong(challengeBytes);
						nativeSession.setLicenseResponse(nativeObj, response);
					}
					// The library path is set before initInstance, which follows any license
					// response, so the instance is initialised with both already in place.
					nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
					nativeSession.initInstance(nativeObj);
				}
	        }
	        catch(Exception e)
	        {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(3 + 108, ""), e);
	        }
		}
		
		// The sorter starts before destinations exist; it only runs when the transcoder asks for
		// packet sorting.
		if (transcoderType == 1)
			startPacketSorter();

		if (transcoderType == 1)
		{
	        List<TranscoderStreamDestination> destinations = (List<TranscoderStreamDestination>)transcoderStream.getDestinations();
			TranscoderStreamDestination destination = null;
	
			int videoDestinationCount = 0;
			int audioDestinationCount = 0;
			int dataDestinationCount = 0;
			
			Iterator<TranscoderStreamDestination> it = destinations.iterator();
			
			// Collects the distinct fourcc values of all enabled video destinations to decide the
			// source decode format below.
			Set<Integer> fourccSet = new HashSet<Integer>();
			
			while(it.hasNext())
			{
				destination = (TranscoderStreamDestination)it.next();
				
				// Disabled destinations get no session, encoders or sort adder. The second pass
				// below skips them the same way, so both passes see the same set.
				if (!destination.isEnable())
					continue;
							
				// Destinations are keyed by name, so a later destination with the same name
				// replaces the earlier one in every map.
				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
				sessionDestinationMap.put(destination.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
				
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video != null)
				{
					TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkerMap.put(destination.getName(), videoEncoderWorker);
					
					TranscoderSessionVideoEncode sessionEncode = sessionVideo.addEncodeSession(destination.getName());
					// The encode session shares its worker's lock, so the session and the worker
					// synchronize on the same object.
					sessionEncode.setLock(videoEncoderWorker.getLock());
	
					fourccSet.add(new Integer(video.getFourcc()));
					
					videoDestinationCount++;
	
					liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionEncode);
				}
				
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio != null)
				{
					TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkerMap.put(destination.getName(), audioEncoderWorker);
	
					TranscoderSessionAudioEncode sessionEncode = sessionAudio.addEncodeSession(destination.getName());
					sessionEncode.setLock(audioEncoderWorker.getLock());
	
					audioDestinationCount++;
	
					liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionEncode);
				}
	
				TranscoderStreamDestinationData data = destination.getData();
				if (data != null)
				{
					TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
					dataEncoderWorkerMap.put(destination.getName(), dataEncoderWorker);
	
					TranscoderSessionDataEncode sessionEncode = sessionData.addEncodeSession(destination.getName());
					sessionEncode.setLock(dataEncoderWorker.getLock());
		
					dataDestinationCount++;
					
					liveStreamTranscoder.notifySessionDataEncodeCreate(sessionEncode);
				}
				
				// Every enabled destination gets a sort adder, whether or not it has video, audio
				// or data tracks.
				TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
				sortAdderWorkerMap.put(destination.getName(), sortAdderWorker);

			}
			
			// When all video destinations agree on one fourcc, the source video decodes straight
			// to it. With zero or several distinct values, the source fourcc is left as
			// configured.
			if (fourccSet.size() == 1)
			{
				int encoderFourcc = -1;
				for(Integer fourcc : fourccSet)
					encoderFourcc = (int)fourcc;
				// NV12 destinations make the source decode to YV12
				if (encoderFourcc == 842094158)
					encoderFourcc = 842094169;
				transcoderStream.getSource().getVideo().setFourcc(encoderFourcc);
			}
			
			TranscoderStreamSource source = (TranscoderStreamSource)transcoderStream.getSource();
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			TranscoderStreamSourceAudio sourceAudio = source.getAudio();
	
			// Buffer and encoder counts go to the shared video and audio sessions before any
			// worker is initialised.
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
	
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
	
			// The video decoder and scaler are created only when at least one enabled destination
			// has video and the source has video; the same rule applies to the audio decoder.
			// Otherwise packets of that type are never decoded.
			if (videoDestinationCount > 0 && sourceVideo != null)
			{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
			}
	
			if (audioDestinationCount > 0 && sourceAudio != null)
			{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
			}
			
			// The second pass initialises the encoders only after the decoders exist, and it
			// notifies the transcoder with the encode session created in the first pass.
			for(TranscoderStreamDestination initDestination : destinations)
			{
				if (!initDestination.isEnable())
					continue;
				
				TranscoderStreamDestinationVideo initDestinationVideo = initDestination.getVideo();
				if (initDestinationVideo != null)
				{
					TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkerMap.get(initDestination.getName());
					if (videoEncoderWorker != null)
						videoEncoderWorker.init(liveStreamTranscoder, initDestinationVideo);
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(initDestination.getName()));
				}
		
				
				TranscoderStreamDestinationAudio initDestinationAudio = initDestination.getAudio();
				if (initDestinationAudio != null)
				{
					TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkerMap.get(initDestination.getName());
					if (audioEncoderWorker != null)
						audioEncoderWorker.init(liveStreamTranscoder, initDestinationAudio);
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(initDestination.getName()));
				}
		
				TranscoderStreamDestinationData initDestinationData = initDestination.getData();
				if (initDestinationData != null)
				{
					TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkerMap.get(initDestination.getName());
					if (dataEncoderWorker != null)
						dataEncoderWorker.init(liveStreamTranscoder, initDestinationData);
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(initDestination.getName()));
				}
				
				TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkerMap.get(initDestination.getName());
				if (sortAdderWorker != null)
					sortAdderWorker.init(liveStreamTranscoder, initDestination);

			}
			
			boolean isServiceMode = Bootstrap.isRunModeService();
	
	
			// When running as a service on Windows, a warning is logged if the source video, or
			// any non-pass-through destination video, uses implementation 1 or 4 (1 only for the
			// source).
			if (Bootstrap.isNativeWindows() && isServiceMode)
			{
				if (source.getVideo().getImplementation() == 1)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -56 - -43));
				
				for(TranscoderStreamDestination initDestination : destinations)
				{
					if (!initDestination.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo initDestinationVideo = initDestination.getVideo();
					if (initDestinationVideo == null || initDestinationVideo.isPassThrough())
						continue;
					
					int implementation = initDestinationVideo.getDestination().getVideo().getImplementation();
					
					if (implementation  == 1 || implementation  == 4)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(19 * 11, "")+initDestination.getName()+JSON.endsWith("", 13 * 41));				
					}
				}
			}
			
			// Collects any log statements the native layer produced during worker setup.
			doNativeLogging();
	
			{
				// Source bitrates may already be known from configuration, metadata or RTP, which
				// can stop the bitrate calculator before any packet arrives.
				IMediaStream stream = liveStreamTranscoder.getStream();
				if (stream != null)
					extractStreamInfo(stream);
			}
			
			
			// The first overlay load is done here without change checks; checkForOverlayUpdates
			// only reloads images that have changed since.
			loadOverlays();
		}
    }

	
	public String getContextStr()
	{
		return liveStreamTranscoder.getContextStr();
	}
	
    /**
     * Drains pending native log statements into the server log. It is called during init and works
     * from whatever nativeObj holds, including zero.
     */
    public void doNativeLogging()
    {
		List<TranscoderLogStatement> stmts = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, stmts);
		if (stmts.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement stmt : stmts)
			{
				// Statements with a negative context type keep this fixed context; others use the
				// transcoder's context plus any text registered for their type and index.
				String context = JSON.endsWith("", 1064 / 163);
				if (stmt.contextType >= 0)
				{
					context = liveStreamTranscoder.getContextStr();
					String contextIndex = null;
					contextIndex = stmt.contextType+""+stmt.contextIndex;
					synchronized(logContextMap)
					{
						contextIndex = logContextMap.get(contextIndex);
					}
					
					if (contextIndex != null)
						context += ""+contextIndex;
				}
				// The context replaces a marker inside the statement, and a fixed prefix is added
				// before it is logged.
				stmt.statement = JSON.endsWith("", 5 * 41)+stmt.statement.replace(JSON.endsWith("", 68 - 67), context);
				
	            // Native levels 1 to 5 map to debug, info, warn, error and fatal; statements with
	            // any other level are dropped.
	            switch(stmt.level)
	            {
		            case 1:
		            	logger.debug(stmt.statement);
	            	break;
		            case 2:
		            	logger.info(stmt.statement);
	            	break;
		            case 3:
		            	logger.warn(stmt.statement);
	            	break;
		            case 4:
		            	logger.error(stmt.statement);
	            	break;
		            case 5:
		            	logger.fatal(stmt.statement);
	            	break;
	            	default:
	            	break;
	            }
			}
		}
    }

    
	/**
	 * Returns the lock that guards the bitrate, codec and counter fields, so callers can hold it
	 * across several reads.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Starts the sorter as a daemon thread named after the application context and stream, so it
	 * never keeps the JVM alive; when sorting is off, packetSorter stays null and every submit
	 * call is skipped.
	 */
	private final void startPacketSorter()
    {
		if (liveStreamTranscoder.isSortPackets())
		{
			String sorterName = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
			
	        packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(JSON.endsWith("", 1192 / 188)+sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
    }
	
	/**
	 * Safe to call when no sorter was started, since it only acts on a non-null sorter.
	 */
	private final void stopPacketSorter()
    {
		if (packetSorter != null)
			packetSorter.shutdown();
    }

	/**
	 * Each helper below applies one lifecycle step to every session destination in map order; an
	 * exception stops the loop and is logged by the caller.
	 */
	private final void initDestinations(IMediaStream stream)
    {
		for(TranscoderSessionDestination sessionDestination: sessionDestinationMap.values())
			sessionDestination.init(stream);
    }

	private final void shutdownDestinations()
    {
		for(TranscoderSessionDestination sessionDestination: sessionDestinationMap.values())
			sessionDestination.shutdown();
    }
	
	private final void resetDestinations()
    {
		for(TranscoderSessionDestination sessionDestination: sessionDestinationMap.values())
			sessionDestination.reset();
    }

	private final void closeDestinations()
    {
		for(TranscoderSessionDestination sessionDestination: sessionDestinationMap.values())
			sessionDestination.close();
    }

	/**
	 * The first packet of any kind, whether metadata or media, triggers destination setup with the
	 * incoming stream. The metadata timecode then goes to the sorter, feeds the bitrate
	 * calculator, and is passed to every active data encoder.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket dataPacket, long absTimecode, boolean isConfigAMFPacket)
	{
		if (destinationsInitPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 31 * 27), e);
			}
			destinationsInitPending = false;
		}
		
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(absTimecode);
				
		calculateBitrate(stream, dataPacket);
		
		encodeOnMetadataPacket(stream, dataPacket, absTimecode, isConfigAMFPacket);
	}

	/**
	 * Returns whether the packet type and codec are handled and logs the first unsupported codec
	 * seen for each media type. Empty packets never trigger the warning.
	 */
	private final boolean checkCodecSupported(AMFPacket packet)
	{
		boolean supported = false;
		switch (packet.getType())
		{
			case 8: // audio
	        	int audioCodecId = FLVUtils.getAudioCodec(packet);
				
	        	supported = audioCodecId == 10 
	        			||	audioCodecId == 2
	        			|| 	audioCodecId == 11
	        			|| 	audioCodecId == 7
	        			|| 	audioCodecId == 8;
	        	
		    	if (packet.getSize() > 0 &&  !supported && audioCodecWarningPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 541 / 148)
					+liveStreamTranscoder.getAppInstance().getContextStr()+
					Base64.indexOf(422 / 132, "")+FLVUtils.audioCodecToString(audioCodecId));
					audioCodecWarningPending = false;
				}
		    	
			break;
			
			case 9: // video
	        	int videoCodecId = FLVUtils.getVideoCodec(packet);
	        	
	        	supported = videoCodecId == 7 
	        			|| 	videoCodecId == 10
	        			|| 	videoCodecId == 11
	        			|| 	videoCodecId == 9;
	        	
		    	if (packet.getSize() > 0 &&  !supported && videoCodecWarningPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(61 - -20, "")
					+liveStreamTranscoder.getAppInstance().getContextStr()+
					Base64.indexOf(187 / 57, "")+FLVUtils.videoCodecToString(videoCodecId));
					videoCodecWarningPending = false;
				}

	        	break;
			// The two data packet types are always accepted; any other type returns false without
			// a warning.
			case 15:
			case 18:
				supported = true;
	        	break;
		}
		
		return supported;
	}
	
	/**
	 * Fills in source bitrates from the best available source, in this order: a pass-through
	 * destination with a fixed numeric bitrate, then the stream's metadata, then RTP track
	 * bitrates. Each one is set and announced at most once per call.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{

		boolean foundSourceVideoBitrate = false;
		boolean foundSourceAudioBitrate = false;

		for(TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
			
			if (!foundSourceVideoBitrate)
			{
				if (dstVideo != null && dstVideo.isPassThrough())
				{
					String bitrateStr = dstVideo.getBitrateStr();
					int bitrate = dstVideo.getBitrate();
					// A destination counts only when its bitrate is a plain number with no bitrate
					// string and is above zero.
					if (bitrateStr == null && bitrate > 0)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = bitrate;
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						foundSourceVideoBitrate = true;
					}
				}
			}
			
			TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
			
			if (!foundSourceAudioBitrate)
			{
				if (dstAudio != null && dstAudio.isPassThrough())
				{
					String bitrateStr = dstAudio.getBitrateStr();
					int bitrate = dstAudio.getBitrate();
					if (bitrateStr == null && bitrate > 0)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = bitrate;
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						foundSourceAudioBitrate = true;
					}
				}
			}
			
		}

		// The newer of the audio and video timecodes is passed to the metadata provider; a
		// negative value, as before any packet, becomes 0.
		long streamTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (streamTimecode < 0)
			streamTimecode = 0;

		IMediaStreamMetaDataProvider dataProvider = stream.getMetaDataProvider();
		if (dataProvider != null)
		{
			List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
			dataProvider.onStreamStart(metaDataPackets, streamTimecode);
			if (metaDataPackets.size() > 0)
			{
				AMFPacket dataPacket = (AMFPacket)metaDataPackets.get(0);
				OnMetadataBasic onMeta = FLVUtils.getOnMetadataData(dataPacket);
				if (onMeta != null)
				{
					if (onMeta.audiodatarate > 0 && !foundSourceAudioBitrate)
					{
						synchronized(lock)
						{
		        			// Metadata data rates are scaled by 1024, so an audiodatarate of 128
		        			// gives a source audio bitrate of 131072.
		        			sourceAudioBitrate = (int)(onMeta.audiodatarate * 1024.0);
		        			sourceAudioBitrateAvailable = true;
						}
		    			liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						foundSourceAudioBitrate = true;
					}
					
					if (onMeta.videodatarate > 0 && !foundSourceVideoBitrate)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(onMeta.videodatarate * 1024.0);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						foundSourceVideoBitrate = true;
					}
				}
			}
		}

		
		// RTP track bitrates are used only for media types that still have no bitrate after the
		// earlier sources.
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int bitrate = videoTrack.getBitrate();
				if (bitrate > 0 && !foundSourceVideoBitrate)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					foundSourceVideoBitrate = true;
				}
			}
			
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int bitrate = audioTrack.getBitrate();
				if (bitrate > 0 && !foundSourceAudioBitrate)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					foundSourceAudioBitrate = true;
				}
			}
		}
		
		// When both bitrates are known, packet-based measurement stops, so calculateBitrate does
		// nothing from then on.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);

	}

	
	/**
	 * Feeds packets to the calculator while it runs. On the packet where it finishes, it fills
	 * only the bitrates not already known, then notifies the transcoder outside the lock, so
	 * values from configuration or metadata are never overwritten.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket inPacket)
    {
    	if (bitrateCalculator.isCalculating())
    	{
    		bitrateCalculator.handlePacket(stream, inPacket);
    		if (!bitrateCalculator.isCalculating())
    		{
    			boolean notifyVideoBitrate = false;
    			boolean notifyAudioBitrate = false;
    			synchronized(lock)
    			{
        			if (!sourceVideoBitrateAvailable)
        			{
        				sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
        				sourceVideoBitrateAvailable = true;
        				notifyVideoBitrate = true;
        			}
        			if (!sourceAudioBitrateAvailable)
        			{
        				sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
        				sourceAudioBitrateAvailable = true;
        				notifyAudioBitrate = true;
        			}
    			}
    			
    			if (notifyVideoBitrate)
        			liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
    			if (notifyAudioBitrate)
        			liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
    		}
    	}
    }
    
	/**
	 * Main entry for each incoming packet. It sets up destinations on first use, updates the
	 * catch-up filter and overlays, records source codecs, measures bitrate, then sends audio and
	 * video to their decoders and data packets to the data encoders.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		// Called for its warning side effect; the packet is processed whether or not its codec is
		// supported.
		checkCodecSupported(inPacket);
		
		if (destinationsInitPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 61 + 53), e);
			}
			destinationsInitPending = false;
		}
			
			// One clock reading is shared by the filter update, the overlay check and the
			// last-received stamp, so all of them see the same time for this packet.
			long currentSystemTime = System.currentTimeMillis();
			
			updateBehindFilter(currentSystemTime);

			checkForOverlayUpdates(currentSystemTime);
			
			int packetType = inPacket.getType();

			// The codec announced at publish is preferred; the packet's own header is used only
			// when the publish id is -1 and the packet is of the matching type. Once a codec is
			// found, this step is skipped for that type.
			synchronized(lock)
			{
				if (sourceAudioCodec == -1)
				{
					int audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId == -1)
					{
						if (packetType == 8)
							audioCodecId = FLVUtils.getAudioCodec(inPacket);
					}
					if (audioCodecId != -1)
						sourceAudioCodec = audioCodecId;
				}
				
				if (sourceVideoCodec == -1)
				{
					int videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId == -1)
					{
						if (packetType == 9)
							videoCodecId = FLVUtils.getVideoCodec(inPacket);
					}
					if (videoCodecId != -1)
						sourceVideoCodec = videoCodecId;
				}
			}
			
	    	calculateBitrate(stream, inPacket);
	    	
			try
			{
				
				// Before decoding, each media timecode is reported to the sorter, so the sorter
				// sees packets even when no decoder exists for that type.
				switch(packetType)
				{
					case 8: // audio
						if (packetSorter != null)
							packetSorter.addAudioSubmitTimecode(inPacket.getAbsTimecode());
						// Counters and the last-received time advance only when a decoder exists,
						// so a stream with no audio destinations never counts audio packets.
						if (audioDecoderWorker != null)
						{
							incMediaPacketsAudioProcessed();
							touchMediaPacketsReceived(currentSystemTime);
							audioDecoderWorker.handlePacket(stream, inPacket);
						}
						break;
					case 9: // video
						if (packetSorter != null)
							packetSorter.addVideoSubmitTimecode(inPacket.getAbsTimecode());
						if (videoDecoderWorker != null)
						{
							incMediaPacketsVideoProcessed();
							touchMediaPacketsReceived(currentSystemTime);
							videoDecoderWorker.handlePacket(stream, inPacket);
						}
						break;
					// Data packets bypass decoding and are copied to every active data encoder.
					case 15:
					case 18:
						if (packetSorter != null)
							packetSorter.addDataSubmitTimecode(inPacket.getAbsTimecode());
						encodeDataPacket(stream, inPacket);
						break;
					default:
					break;

				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(213 / 58, "")+packetType+JSON.endsWith("", 62 + 97), e);		
			}
	}
	
	/**
	 * Loads every overlay image on the source video and on each destination's video; false asks
	 * loadImage for an initial load rather than an update.
	 */
	protected void loadOverlays()
	{
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
		
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		if (streamSource != null)
		{
			TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
			if (sourceVideo != null)
			{
				Map<Integer, TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getOverlayImages();
				if (overlayMap != null)
				{
					for(TranscoderVideoOverlayFrame overlay : overlayMap.values())
						overlay.loadImage(appInstance, false);
				}
			}
		}

        for(TranscoderStreamDestination destination : transcoderStream.getDestinations())
        {
    		if (destination == null)
    			continue;
            
            TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
            if (destinationVideo == null)
            	continue;
            
			Map<Integer, TranscoderVideoOverlayFrame> overlayMap = destinationVideo.getOverlayImages();         
            if (overlayMap == null)
            	continue;
					
            for(TranscoderVideoOverlayFrame overlay : overlayMap.values())
            	overlay.loadImage(appInstance, false);
        }  
	}

	/**
	 * Runs at most once per overlayCheckFrequency milliseconds. On the very first call it only
	 * stores the time, because init has already loaded the images; later calls reload overlays
	 * whose files changed.
	 */
	protected void checkForOverlayUpdates(long systemTime)
    {
		// check if an overlay should be updated
		if (lastOverlayCheckTime == -1 || (systemTime-lastOverlayCheckTime) >= overlayCheckFrequency)
		{
			boolean enableOverlayUpdates = lastOverlayCheckTime >= 0;
			lastOverlayCheckTime = systemTime;

			WMSLogger logger = null;
			if (overlayDebugLogging)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

			if (enableOverlayUpdates)
			{
				if (logger != null)
					logger.info(JSON.endsWith("", 8 - -31));

				IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
				
				TranscoderStreamSource streamSource = transcoderStream.getSource();
				if (streamSource != null)
				{
					TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
					if (sourceVideo != null)
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getOverlayImages();
						if (overlayMap != null)
						{
							for(TranscoderVideoOverlayFrame overlay : overlayMap.values())
							{
								// Overlays that do not ask for update checks are skipped, and so
								// are those whose image file has not changed.
								if (!overlay.isCheckForUpdates())
								{
									if (logger != null)
										logger.info(JSON.endsWith("", 102 + 29) + overlay.getImagePath() + JSON.endsWith("", -53 - -12));
									continue;
								}
	
								if (!overlay.isImageFileUpdated(appInstance))
								{
									if (logger != null)
										logger.info(JSON.endsWith("", 13 - 55) + overlay.getImagePath() + Base64.indexOf(1350 / 213, ""));
									continue;
								}
								
								// A reloaded overlay is registered again under its index only when
								// the load succeeds, so a failed reload leaves the previous image
								// in place.
								boolean loaded = overlay.loadImage(appInstance, true);
								
								if (logger != null)
									logger.info(JSON.endsWith("", 25 * 63) + overlay.getImagePath() + Base64.indexOf(20 - -57, "") + loaded);

								if (loaded)
									sourceVideo.addOverlay(overlay.getIndex(), overlay);

							}
						}
					}
				}

				// also do overlays in the destinations
		        for(TranscoderStreamDestination destination : transcoderStream.getDestinations())
		        {
		    		if (destination == null)
		    			continue;
		            
		            TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
		            if (destinationVideo == null)
		            	continue;
		            
					Map<Integer, TranscoderVideoOverlayFrame> overlayMap = destinationVideo.getOverlayImages();         
		            if (overlayMap == null)
		            	continue;
							
		            for(TranscoderVideoOverlayFrame overlay : overlayMap.values())
		            {
						if (!overlay.isCheckForUpdates())
						{
							if (logger != null)
								logger.info(JSON.endsWith("", -11 - 4)+ destination.getName() + "" + overlay.getImagePath() + Base64.indexOf(629 / 98, ""));
							continue;
						}
						if (!overlay.isImageFileUpdated(appInstance))
						{
							if (logger != null)
								logger.info(JSON.endsWith("", 14 - 42)+ destination.getName() + "" + overlay.getImagePath() + JSON.endsWith("", 86 + 22));
							continue;
						}
							
						boolean loaded = overlay.loadImage(appInstance, true);

						if (logger != null)
							logger.info(Base64.indexOf(9 * 43, "")+ destination.getName() + "" + overlay.getImagePath() + Base64.indexOf(789 / 138, "") + loaded);

						// Destination overlays follow the same rule, registered again on their own
						// destination video.
						if (loaded)
		            		destinationVideo.addOverlay(overlay.getIndex(), overlay);
		            }
		        }
		        
				if (logger != null)
					logger.info(JSON.endsWith("", 551 / 80));
			}
		}
    }
	
	/**
	 * Samples latency at most once per behindFilterIntervalMs, 1000 ms by default, then chooses
	 * video and audio catch-up levels from the average of the last 10 samples.
	 */
	protected void updateBehindFilter(long currentSystemTime)
    {
		if (lastBehindFilterTime < 0 || (currentSystemTime - lastBehindFilterTime) > behindFilterIntervalMs)
		{
			lastBehindFilterTime = currentSystemTime;
			
			// When the filter is disabled, the time is still recorded, so this check runs only
			// once per interval.
			if (behindFilterDisabled)
				return;

			// Latency is measured from the oldest packet waiting at the head of the video or audio
			// session queue, using its system time stamp.
			long oldestSystime = Long.MAX_VALUE;
			
			TranscoderAMFPacketHolder packetVideo = sessionVideo.peekPacket();
			if (packetVideo != null)
			{
				if (packetVideo.systime < oldestSystime)
					oldestSystime = packetVideo.systime;
			}

			TranscoderAMFPacketHolder packetAudio = sessionAudio.peekPacket();
			if (packetAudio != null)
			{
				if (packetAudio.systime < oldestSystime)
					oldestSystime = packetAudio.systime;
			}
			
			long currentLatency = 0;
			
			// Simulation replaces the measured latency with each threshold in turn, rising from 0
			// to audioOffThreshold and falling back over 11 steps, with one step per cycle period.
			if (behindFilterSimulation)
			{
				if (behindFilterCycleStartTime < 0)
					behindFilterCycleStartTime = currentSystemTime;
				
				boolean debugFilterNotice = false;
				if ((currentSystemTime - behindFilterCycleStartTime) > behindFilterCyclePeriod)
				{
					behindFilterCycleStartTime = currentSystemTime;
					behindFilterCycleCount++;
					debugFilterNotice = true;
				}
				
				switch(behindFilterCycleCount % 11)
				{
					case  0: currentLatency = 0;											break;
					case  1: currentLatency = videoSkip1Threshold;							break;
					case  2: currentLatency = videoSkip2Threshold;							break;
					case  3: currentLatency = videoSkip4Threshold;							break;
					case  4: currentLatency = videoKeyOnlyThreshold;						break;
					case  5: currentLatency = videoOffThreshold;							break;
					case  6: currentLatency = audioOffThreshold;							break;
					case  7: currentLatency = videoKeyOnlyThreshold;						break;
					case  8: currentLatency = videoSkip4Threshold;							break;
					case  9: currentLatency = videoSkip2Threshold;							break;
					case 10: currentLatency = videoSkip1Threshold;							break;
				}
				
				if (debugFilterNotice)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.indexOf(1006 / 223, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.indexOf(1068 / 208, "")+currentLatency);
			}
			else
			{
				// With no waiting packet in either queue, latency is taken as 0.
				if (oldestSystime == Long.MAX_VALUE)
					currentLatency = 0;
				else
					currentLatency = currentSystemTime - oldestSystime;
			}
			
			// Ring buffer update: on sample 12 the index is 12 % 10 = 2, so the old value in slot
			// 2 leaves the sum before the new one is stored.
			int index = (int)(latencySampleCount % latencyWindow.length);
			
			if (latencySampleCount >= latencyWindow.length)
				latencySum -= latencyWindow[index];

			latencySum += currentLatency;
			latencyWindow[index] = currentLatency;
			
			latencySampleCount++;
			
			
			// A level is chosen only from the 11th sample on, when all ten slots hold real
			// samples. The sum is divided by 10, so latencies of 4000 ms in every slot give an
			// average of 4000.
			if (latencySampleCount > latencyWindow.length)
			{
				long latencyAverage = latencySum / latencyWindow.length;
				
				if (debugBehindFilter)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 735 / 229)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.endsWith("", 1473 / 223)+currentLatency+Base64.indexOf(-50 - 11, "")+latencyAverage);
				
				// Thresholds are tested from the most severe level down. With the defaults, an
				// average of 4000 is below 5000 but at least 3500, so it selects SKIP2FRAME.
				int videoFilter = BEHINDFILTER_VIDEO_ALL;
				
				if (videoOffThreshold > 0 && latencyAverage >= videoOffThreshold)
					videoFilter = BEHINDFILTER_VIDEO_OFF;
				else if (videoKeyOnlyThreshold > 0 && latencyAverage >= videoKeyOnlyThreshold)
					videoFilter = BEHINDFILTER_VIDEO_KEYONLY;
				else if (videoSkip4Threshold > 0 && latencyAverage >= videoSkip4Threshold)
					videoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (videoSkip2Threshold > 0 && latencyAverage >= videoSkip2Threshold)
					videoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (videoSkip1Threshold > 0 && latencyAverage >= videoSkip1Threshold)
					videoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
				
				// Changes are applied only when the level differs from the last one, so a steady
				// latency leaves the filter and skip counts alone.
				if (videoFilter != currentVideoFilter)
				{
					switch(videoFilter)
					{
						// The two most severe levels work through the decoder filter (255 or 1)
						// with no encoder skipping; the skip levels keep the decoder at 0 and set
						// every video encode to skip 4, 2 or 1 frames.
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(255);
							setEncodeSkipFrames(0);
						break;
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							setEncodeSkipFrames(0);
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrames(4);
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrames(2);
							break;
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrames(1);
							break;
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrames(0);
							break;
					}
					// A level change is logged only after some video has been processed, which
					// avoids messages for streams that carry no video.
					if (getMediaPacketsVideoProcessed() > 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", -45 - -42)
								+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+
								JSON.endsWith("", -64 - -46)+behindFilterVideoName(videoFilter));
					}
					currentVideoFilter = videoFilter;
				}
				
				// Audio has one threshold: at or above audioOffThreshold the audio decoder filter
				// is set to 255, and below it back to 0.
				int audioFilter = BEHINDFILTER_AUDIO_ALL;
				
				if (audioOffThreshold > 0 && latencyAverage >= audioOffThreshold)
					audioFilter = BEHINDFILTER_AUDIO_OFF;
				
				if (audioFilter != currentAudioFilter)
				{
					switch(audioFilter)
					{
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(255);
						break;
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(0);
							break;
					}
					if (getMediaPacketsAudioProcessed() > 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 211 / 47)
								+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+
								JSON.endsWith("", 93 + 47)+behindFilterAudioName(audioFilter));
					}
					currentAudioFilter = audioFilter;
				}
			}
		}
    }
	/**
	 * Applies the same skip count to every video encode session, including pass-through ones if
	 * the session lists them.
	 */
	private final void setEncodeSkipFrames(int skipFrames)
    {
		for(TranscoderSessionVideoEncode encode : sessionVideo.getEncodes())
			encode.setSkipFrameCount(skipFrames);
    }
	/**
	 * Maps a video level to its log label; unknown values keep the default label.
	 * behindFilterAudioName does the same for audio.
	 */
	private final String behindFilterVideoName(int filterValue)
	{
		String videoName = JSON.endsWith("", 96 + 53);
		switch(filterValue)
		{
			case BEHINDFILTER_VIDEO_OFF:
				videoName = Base64.indexOf(23 - 43, "");
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				videoName = Base64.indexOf(18 - 40, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				videoName = JSON.endsWith("", 41 * 23);
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				videoName = JSON.endsWith("", 1501 / 228);
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				videoName = Base64.indexOf(1058 / 217, "");
				break;
			case BEHINDFILTER_VIDEO_ALL:
				videoName = JSON.endsWith("", 37 + 86);
				break;
		}
		return videoName;
	}
	private final String behindFilterAudioName(int filterValue)
	{
		String audioName = JSON.endsWith("", 37 + 76);
		switch(filterValue)
		{
			case BEHINDFILTER_AUDIO_OFF:
				audioName = Base64.indexOf(28 - 31, "");
				break;
			case BEHINDFILTER_AUDIO_ALL:
				audioName = Base64.indexOf(27 * 37, "");
				break;
		}
		return audioName;
	}
	
	/**
	 * Metadata goes to every active data encoder along with its timecode and config flag.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long absTimecode, boolean isConfigAMFPacket)
	{
		for(TranscoderWorkerDataEncoder dataEncoder : dataEncoderWorkerMap.values())
		{
			if (dataEncoder.isActive())
				dataEncoder.addPassThroughOnMetadataPacket(packet, absTimecode, isConfigAMFPacket);
		}
	}
	/**
	 * Only active data encoders receive the packet; inactive ones are skipped.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		for(TranscoderWorkerDataEncoder dataEncoder : dataEncoderWorkerMap.values())
		{
			if (dataEncoder.isActive())
				dataEncoder.addPassThroughPacket(packet);
		}
	}
	
	/**
	 * Deactivates every worker. Those whose deactivate returns false are destroyed at once, while
	 * the others are polled until they stop running. Returns false if any are still running after
	 * waitForShutdownTimeout, adding them to retryList when one is given.
	 */
	public boolean shutdownWorkers(boolean allowRetry, List<ITranscoderWorker> retryList)
    {
		boolean result = true;

		List<ITranscoderWorker> workersToWaitOn = new ArrayList<ITranscoderWorker>(); 
		
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				workersToWaitOn.add(videoDecoderWorker);
			else
				videoDecoderWorker.destroy();
		}

		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				workersToWaitOn.add(videoScalerWorker);
			else
				videoScalerWorker.destroy();
		}
		
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				workersToWaitOn.add(audioDecoderWorker);
			else
				audioDecoderWorker.destroy();
		}
		
		for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkerMap.values())
		{
			if (videoEncoderWorker.deactivate())
				workersToWaitOn.add(videoEncoderWorker);
			else
				videoEncoderWorker.destroy();
		}
		
		for(TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkerMap.values())
		{
			if (audioEncoderWorker.deactivate())
				workersToWaitOn.add(audioEncoderWorker);
			else
				audioEncoderWorker.destroy();
		}
		
		for(TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkerMap.values())
		{
			if (dataEncoderWorker.deactivate())
				workersToWaitOn.add(dataEncoderWorker);
			else
				dataEncoderWorker.destroy();
		}
		
		for(TranscoderWorkerSortAdder sortAdderWorker : sortAdderWorkerMap.values())
		{
			if (sortAdderWorker.deactivate())
				workersToWaitOn.add(sortAdderWorker);
			else
				sortAdderWorker.destroy();
		}

		// Without allowRetry, workers still running are neither waited on nor destroyed, and the
		// method returns true.
		if (allowRetry && workersToWaitOn.size() > 0)
		{
			long startTime = System.currentTimeMillis();
			long endTime = startTime;

			while(true)
			{
				
				// The list is copied before each pass because stopped workers are removed from it
				// inside the loop.
				List<ITranscoderWorker> workersToWaitOnClone = new ArrayList<ITranscoderWorker>();
				workersToWaitOnClone.addAll(workersToWaitOn);
				
				for(ITranscoderWorker worker : workersToWaitOnClone)
				{
					if (!worker.isRunning())
					{
						workersToWaitOn.remove(worker);
						worker.destroy();
					}
				}
				
				endTime = System.currentTimeMillis();
				long elapsedTime = endTime - startTime;
				
				if (elapsedTime > waitForShutdownTimeout || workersToWaitOn.size() <= 0)
					break;

				try
				{
					// Polls every millisecond; with the default 3000 ms timeout, that is at most
					// about 3 seconds of waiting.
					Thread.sleep(1);
				}
				catch(Exception ignore) {}
			}
			
			// The timeout warning and the per-worker warnings are logged under the video decoder
			// worker's logger.
			if (endTime - startTime > waitForShutdownTimeout)
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 31 * 13)+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+Base64.indexOf(764 / 126, "")+waitForShutdownTimeout);
			
			
			if (workersToWaitOn.size() > 0)
			{
				for(ITranscoderWorker worker : workersToWaitOn)
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 43 + 78)+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+Base64.indexOf(796 / 115, "")+worker.getContextStr());
				result = false;
				if (retryList != null)
					retryList.addAll(workersToWaitOn);
			}
			
		}

		return result;
    }
	
	/**
	 * For each source track and destination track that has its log-stop flag set, one info entry
	 * is written under the video decoder worker's logger.
	 */
	private final void logStopFlags()
    {
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source.getVideo() != null && source.getVideo().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.indexOf(55 * 35, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
		if (source.getAudio() != null && source.getAudio().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.endsWith("", 29 * 51), "", 200, liveStreamTranscoder.getStreamName());
		}
		for(TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			if (destination.getVideo() != null && destination.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.indexOf(372 / 74, "")+destination.getName()+JSON.endsWith("", 721 / 185), null, JSON.endsWith("", 19 - -62), "", 200, liveStreamTranscoder.getStreamName());
			}
			if (destination.getAudio() != null && destination.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.endsWith("", 569 / 150)+destination.getName()+Base64.indexOf(52 - -51, ""), null, JSON.endsWith("", 25 * 53), "", 200, liveStreamTranscoder.getStreamName());
			}
		}
    }

	
	/**
	 * Resets every session destination; a failure is logged and not passed to the caller.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 708 / 208)+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+"");

		try
		{
			resetDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(27 * 27, ""), e);
		}
	}

	/**
	 * Closes every session destination; like resetStream, any exception is logged and not passed
	 * on.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 17 * 27)+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+"");

		try
		{
			closeDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(11 * 57, ""), e);
		}
	}
	
	
	 /**
	  * Keeps polling the workers that shutdownWorkers could not stop in time, destroys each one as
	  * it stops, and destroys the native instance once none remain.
	  */
	 class DelayedTranscoderShutdown extends Thread
	 {
		List<ITranscoderWorker> workers = null;
		/**
		 * Default context label; shutdown replaces it with the application context and stream name
		 * before starting the thread.
		 */
		String contextStr = Base64.indexOf(63 * 3, "");

		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			long endTime = startTime;

			while(true)
			{
				List<ITranscoderWorker> workersClone = new ArrayList<ITranscoderWorker>();
				workersClone.addAll(workers);
				
				for(ITranscoderWorker worker : workersClone)
				{
					if (!worker.isRunning())
					{
						workers.remove(worker);
						worker.destroy();
					}
				}
				
				endTime = System.currentTimeMillis();
				long elapsedTime = endTime - startTime;
				
				if (elapsedTime > delayedShutdownTimeout || workers.size() <= 0)
					break;

				try
				{
					// Polls every 250 ms, for up to delayedShutdownTimeout, which is 120000 ms by
					// default.
					Thread.sleep(250);
				}
				catch(Exception ignore) {}
			}
			
			// The native instance is destroyed only after every remaining worker has been
			// destroyed, and then the thread ends.
			if (workers.size() <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.indexOf(53 * 35, "")+contextStr+JSON.endsWith("", 13 * 11));
				try
				{
					if (nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);
					nativeObj = 0;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 79 + 7)+contextStr+JSON.endsWith("", 987 / 168), e);
				}
				return;
			}
			
			// On timeout the native instance is left in place, and the remaining workers are only
			// logged.
			if (endTime - startTime > delayedShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(623 / 135, "")+contextStr+JSON.endsWith("", 808 / 188)+delayedShutdownTimeout);
			
				for(ITranscoderWorker worker : workers)
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(-12 - 55, "")+contextStr+JSON.endsWith("", 127 - 56)+worker.getContextStr());
			}
		}
	 }
	
	/**
	 * Shuts down in a fixed order: log-stop entries, then the packet sorter, then destinations,
	 * then workers. Each step's exception is logged so later steps still run. The native instance
	 * is destroyed at once only when every worker stopped in time.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 934 / 140)+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+"");

		logStopFlags();
		
		try
		{
			stopPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 51 * 5), e);
		}

		try
		{
			shutdownDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(31 * 43, ""), e);
		}

		boolean allWorkersShutdown = false;
		
		List<ITranscoderWorker> modules = new ArrayList<ITranscoderWorker>();

		try
		{
			allWorkersShutdown = shutdownWorkers(true, modules);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 11 * 47), e);
		}

		if (allWorkersShutdown)
		{
			try
			{
				if (nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				nativeObj = 0;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 750 / 186), e);
			}
		}
		else
		{
			// Workers that outlived the wait are handed to a daemon thread, so shutdown returns
			// without blocking on them.
			DelayedTranscoderShutdown shutdownThread = new DelayedTranscoderShutdown();
			shutdownThread.workers = modules;
			shutdownThread.contextStr = this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName();
			shutdownThread.setDaemon(true);
			shutdownThread.start();
		}
	}


	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
    {
    	return videoDecoderWorker;
    }
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
    {
    	return videoScalerWorker;
    }

	/**
	 * The accessors below synchronize on the map they read or change, and the list and set getters
	 * return copies taken under that lock.
	 */
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder videoEncoderWorker)
	{
		synchronized (videoEncoderWorkerMap) 
		{
			videoEncoderWorkerMap.put(name, videoEncoderWorker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		synchronized (videoEncoderWorkerMap) 
		{
			return videoEncoderWorkerMap.get(name);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		synchronized (videoEncoderWorkerMap) 
		{
			return videoEncoderWorkerMap.remove(name);
		}
	}
	
	public Set<String> getVideoEncoderWorkerNames()
	{
        Set<String> returnVal = new HashSet<String>();
        synchronized(videoEncoderWorkerMap)
        {
        	returnVal.addAll(videoEncoderWorkerMap.keySet());
        }
        return returnVal;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
        List<TranscoderWorkerVideoEncoder> returnVal = new ArrayList<TranscoderWorkerVideoEncoder>();
        synchronized (videoEncoderWorkerMap) 
        {
        	returnVal.addAll(videoEncoderWorkerMap.values());
        }
	    return returnVal;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder dataEncoderWorker = null;
		synchronized (dataEncoderWorkerMap) 
		{
			dataEncoderWorker = dataEncoderWorkerMap.get(name);
		}
		return dataEncoderWorker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder sortAdderWorker = null;
		synchronized (sortAdderWorkerMap) 
		{
			sortAdderWorker = sortAdderWorkerMap.get(name);
		}
		return sortAdderWorker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
        List<TranscoderWorkerDataEncoder> returnVal = new ArrayList<TranscoderWorkerDataEncoder>();
        synchronized (dataEncoderWorkerMap) 
        {
        	returnVal.addAll(dataEncoderWorkerMap.values());
        }
	    return returnVal;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
        List<TranscoderWorkerSortAdder> returnVal = new ArrayList<TranscoderWorkerSortAdder>();
        synchronized (sortAdderWorkerMap) 
        {
        	returnVal.addAll(sortAdderWorkerMap.values());
        }
	    return returnVal;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
        List<TranscoderWorkerAudioEncoder> returnVal = new ArrayList<TranscoderWorkerAudioEncoder>();
        synchronized (audioEncoderWorkerMap) 
        {
        	returnVal.addAll(audioEncoderWorkerMap.values());
        }
	    return returnVal;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized (sessionDestinationMap) 
		{
			return sessionDestinationMap.get(name);
		}
	}
	
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized (sessionDestinationMap) 
		{
			return sessionDestinationMap.remove(name);
		}
	}
	
	public Set<String> getSessionDestinationNames()
	{
        Set<String> returnVal = new HashSet<String>();
        synchronized (sessionDestinationMap) 
        {
        	returnVal.addAll(sessionDestinationMap.keySet());
        }
        return returnVal;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
        List<TranscoderSessionDestination> returnVal = new ArrayList<TranscoderSessionDestination>();
        synchronized (sessionDestinationMap) 
        {
        	returnVal.addAll(sessionDestinationMap.values());
        }
        return returnVal;
	}
	
	/**
	 * Returns zero when no native instance exists or after it has been destroyed.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
    {
    	return waitForShutdownTimeout;
    }

	public void setWaitForShutdownTimeout(int shutdownTimeout)
    {
    	this.waitForShutdownTimeout = shutdownTimeout;
    }

	public TranscoderPacketSorterSession getPacketSorter()
    {
    	return packetSorter;
    }

	/**
	 * Returns -1 until a bitrate has been set; check isSourceVideoBitrateAvailable to tell a real
	 * value from that initial one.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	/**
	 * Returns -1 until handlePacket has detected the codec from the publish id or a packet header.
	 */
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}
	
	/**
	 * Registers extra context text for native log statements; doNativeLogging looks it up by the
	 * same key.
	 */
	public void addLogContextMap(String key, String value)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, value);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
    {
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
    }

	/**
	 * Increments and returns the new count under the lock, so concurrent callers each get a
	 * distinct value.
	 */
	public long incMediaPacketsAudioProcessed()
    {
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
    }

	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
    {
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
    }

	public long getMediaPacketsVideoProcessed()
    {
		synchronized(lock)
		{
	    	return mediaPacketsVideoProcessed;
		}
    }

	public long incMediaPacketsVideoProcessed()
    {
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
    }

	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
    {
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
    }

	/**
	 * Stamps the current time as the moment media was last received, which is what isSessionActive
	 * checks.
	 */
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long currentSystemTime)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = currentSystemTime;
		}
	}
	
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * A session is active when media arrived within sessionActiveTimeout. With the default 500 ms,
	 * a packet at 10000 gives true at 10400 and false at 10600; if no packet has ever arrived, it
	 * returns false.
	 */
	public boolean isSessionActive(long currentSystemTime)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			
			return (currentSystemTime-mediaPacketsLastReceivedTimecode) <= sessionActiveTimeout;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	/**
	 * Counts session destinations, including ones created by init whose encoders may not be in
	 * use.
	 */
	public int getDestinationCount()
	{
		int size = 0;
		synchronized(sessionDestinationMap)
		{
			size = sessionDestinationMap.size();
		}
		return size;
	}
	
	/**
	 * Counts destinations by which encoders are in use. A destination with both audio and video in
	 * use counts only under AUDIOVIDEO, so two such destinations plus one audio-only one give [1,
	 * 0, 2].
	 */
	public int[] getEncoderCounts()
	{
		int returnCounts[] = new int[TRANSCODERCOUNT_TOTAL]; //[AUDIO, VIDEO, AUDIOVIDEO]
		
		List<String> names = new ArrayList<String>();
		synchronized(this.sessionDestinationMap)
		{
			names.addAll(sessionDestinationMap.keySet());
		}
		for(String name : names)
		{
			ITranscoderWorker audioEncoderWorker = null;
			ITranscoderWorker videoEncoderWorker = null;
			// The encoder maps are read while holding the destination map's lock, not their own.
			synchronized(this.sessionDestinationMap)
			{
				audioEncoderWorker = audioEncoderWorkerMap.get(name);
				videoEncoderWorker = videoEncoderWorkerMap.get(name);
			}
			boolean audioEncoding = false;
			if (audioEncoderWorker != null)
				audioEncoding = audioEncoderWorker.isEncoderInUse();
			
			boolean videoEncoding = false;
			if (videoEncoderWorker != null)
				videoEncoding = videoEncoderWorker.isEncoderInUse();
		
			if (audioEncoding && videoEncoding)
				returnCounts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audioEncoding)
				returnCounts[TRANSCODERCOUNT_AUDIO]++;
			else if (videoEncoding)
				returnCounts[TRANSCODERCOUNT_VIDEO]++;

		}
		
		return returnCounts;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	/**
	 * Changing the frequency takes effect at the next check, because each check compares against
	 * the last check time.
	 */
	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	/**
	 * Returns the pending-frame limit from properties or the setter; it is not used anywhere else
	 * in this class.
	 */
	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}
	
	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}
	
	/**
	 * Returns the packet queue limit from properties or the setter, for other transcoder parts to
	 * enforce.
	 */
	public int getMaxPacketsWaiting()
	{
		return maxPacketsWaiting;
	}
	
	public void setMaxPacketsWaiting(int maxPacketsWaiting)
	{
		this.maxPacketsWaiting = maxPacketsWaiting;
	}
}
