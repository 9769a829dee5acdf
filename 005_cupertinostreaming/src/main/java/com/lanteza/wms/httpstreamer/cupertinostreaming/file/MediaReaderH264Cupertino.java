/*
 * Reads an H.264 MP4 file and serves it as MPEG transport stream chunks. The first `indexFile`
 * call loads settings once. It estimates audio and video bitrates with transport stream overhead
 * and fills the index with items. With key frames, items are cut at key frames; without them,
 * items are cut at fixed time steps. `fillChunk` reads one item's packets through the inherited
 * two-argument `fillChunk` and passes them to a `CupertinoPacketizerVOD` that is built once from
 * those settings. `insertCaptions` writes CEA608 caption commands from the chosen provider into
 * the SEI messages of video frames. `indexFile` and `fillChunk` both hold the inherited `lock`
 * while they touch the file.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Each instance reads one file. Settings are fixed on the first `indexFile` call, and the
 * packetizer is fixed on the first `fillChunk` call, so settings must be loaded before the first
 * chunk is filled for them to reach the packetizer.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> loggerClass = MediaReaderH264Cupertino.class;

	/**
	 * This property determines how exact the chunks have to be.
	 * 
	 * This one sets the maximum difference to the end of the chunk.
	 * 
	 * (chunkDuration - diff)
	 */
    private int chunkDurationTolerance = 500;

	/**
	 * This property determines the chunkDuration or MAX chunkDuration in case of keyframe chunk alignment.
	 * 
	 * The value is in milliseconds.
	 */
    private int chunkDuration = 10000;

	/**
	 * This property determines the chunkDuration in case of creating a keyframe index.
	 * 
	 * The value is in milliseconds.
	 */
    private int keyFrameOnlyChunkDuration = 2000;

	/**
	 * This property determines how exact the chunks have to be at the start of playback.
	 * 
	 * This one sets the maximum difference to the start of the chunk.
	 */
    private int playStartTolerance = 500;

	/**
	 * This property determines the audioGroupCount.
	 * 
	 * It dictates how many AAC frames are combined together in one TS packet.
	 */
    private int audioGroupCount = 3;

    /**
     * Built lazily by `getPacketizer` and then reused for every chunk of this reader.
     */
    private CupertinoPacketizerVOD packetizer = null;

    /**
     * Cleared after the first `loadSettings` call, even when the index has no application context,
     * so properties are read at most once per reader.
     */
    private boolean propertiesPending = true;

    private boolean packetizeEnabled = true;

    private boolean captionsEnabledDefault = true;

    /**
     * Passed to the packetizer. When true, `getPacketizer` also logs an info line as it creates
     * the packetizer.
     */
    private boolean forceH264BaselineProfile = false;
    public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;

    private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = true;

    /**
     * When true, the stream mode chosen for audio-only content is overridden with 1. It also makes
     * the audio bitrate include transport stream overhead even when the file has no video key
     * frames.
     */
    private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
    
    /**
     * Only copied to the packetizer in `getPacketizer`.
     */
    private boolean alwaysSendZeroPacketLen = false;
    
    /**
     * Only copied to the packetizer in `getPacketizer`.
     */
    private boolean addTSOffset = false;

	/**
	 * This property sets the timed text captions delegate class.
	 */
	protected String captionsDelegateClass = Base64.endsWith(-6 + 93, "");

	/**
	 * Label passed first into the warning format when the caption delegate cannot be created.
	 */
	private static final Object captionsDelegateLabel = Base64.endsWith(98 + 122, "");
	
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;

	/**
	 * This property determines the maximum number of CEA608 commands to place into a single frame.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	/**
	 * Key of the caption language picked in `initTimedTextDelegates`. It is used again to request
	 * CEA608 data for that language.
	 */
	private String captionLanguageID = null;
	/**
	 * Set only when `useWebVTTCaptions` is false and a compatible provider is found.
	 * `insertCaptions` does nothing while this is null.
	 */
	private ITimedTextProviderCEA608 cea608Provider = null;
	
	private String unusedText = null;
	/**
	 * Set only when `useWebVTTCaptions` is true. `indexFile` hands it to the index instead of the
	 * CEA608 provider.
	 */
	private ITimedTextProviderWebVTT webVTTProvider = null;

	/**
	 * This property determines whether to remove the CEA608 captions from the source video.
	 */
	private boolean removeCEA608Captions = false;

	/**
	 * This property determines whether to use WebVTT instead of CEA608 captions.
	 */
	private boolean useWebVTTCaptions = false;

    /**
     * Default transport stream PIDs for the video, audio, data and ECM streams. `loadSettings` can
     * override each one, and `getPacketizer` passes them to the packetizer.
     */
    private int videoPID = 0x100;
    private int audioPID = 0x101;
    private int dataPID = 0x102;
    private int ecmPID = 0x200;
    
    public MediaReaderH264Cupertino()
    {
    }

    @Override
    public void open(String uri, String queryStr)
    {
    	// The cursor type is set ahead of `super.open`, so it is already in place when the base
    	// class opens the file.
    	setCursorType(0);
    	super.open(uri, queryStr);
    }
    
    private final void loadSettings(IHTTPStreamerCupertinoIndex index)
    {
    	// Each property is read with the current value as its default. A missing key keeps the
    	// earlier value, and when several reads target one field, the last key present wins.
    	if (propertiesPending)
    	{
    		IHTTPStreamerApplicationContext httpStreamerCtx = index.getApplicationContext();
    		if (httpStreamerCtx != null)
    		{
                // The data-event and counter-reset flags come only from a Cupertino streamer
                // context. Other context types leave the field defaults in place.
                if (httpStreamerCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
                {
                    enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerCtx).isEnableDataEvents();
                    onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerCtx).isOnChunkStartResetCounter();
                }

    			WMSProperties props = httpStreamerCtx.getProperties();
    			WMSProperties propsHTTPStreamer = httpStreamerCtx.getAppInstance().getHTTPStreamerProperties();
    			WMSProperties propsTimedText = httpStreamerCtx.getAppInstance().getTimedTextProperties();

    			// Four keys are tried in turn, alternating between the application properties and
    			// the HTTP streamer properties. The last one found sets the tolerance.
    			chunkDurationTolerance = props.getPropertyInt(JSON.copyValueOf("", 111 + 78), chunkDurationTolerance);
    			chunkDurationTolerance = propsHTTPStreamer.getPropertyInt(Base64.endsWith(39 * 23, ""), chunkDurationTolerance);
    			chunkDurationTolerance = props.getPropertyInt(JSON.copyValueOf("", 597 / 116), chunkDurationTolerance);
    			chunkDurationTolerance = propsHTTPStreamer.getPropertyInt(Base64.endsWith(43 - -25, ""), chunkDurationTolerance);

    			keyFrameOnlyChunkDuration = props.getPropertyInt(Base64.endsWith(9 * 29, ""), keyFrameOnlyChunkDuration);
    			keyFrameOnlyChunkDuration = propsHTTPStreamer.getPropertyInt(JSON.copyValueOf("", 127 - 10), keyFrameOnlyChunkDuration);

    			playStartTolerance = props.getPropertyInt(Base64.endsWith(482 / 94, ""), playStartTolerance);
    			playStartTolerance = propsHTTPStreamer.getPropertyInt(JSON.copyValueOf("", 361 / 68), playStartTolerance);

    			chunkDuration = props.getPropertyInt(JSON.copyValueOf("", 57 - 32), chunkDuration);
    			chunkDuration = propsHTTPStreamer.getPropertyInt(Base64.endsWith(13 - -32, ""), chunkDuration);
    			chunkDuration = props.getPropertyInt(JSON.copyValueOf("", 16 - 5), chunkDuration);
    			chunkDuration = propsHTTPStreamer.getPropertyInt(JSON.copyValueOf("", 49 + 32), chunkDuration);

				audioGroupCount = props.getPropertyInt(Base64.endsWith(434 / 86, ""), audioGroupCount);
    			audioGroupCount = propsHTTPStreamer.getPropertyInt(JSON.copyValueOf("", 43 * 31), audioGroupCount); 
    			audioGroupCount = props.getPropertyInt(Base64.endsWith(19 + 42, ""), audioGroupCount);
    			audioGroupCount = propsHTTPStreamer.getPropertyInt(JSON.copyValueOf("", 699 / 190), audioGroupCount);
    			
                forceH264BaselineProfile = props.getPropertyBoolean(JSON.copyValueOf("", 689 / 119), forceH264BaselineProfile);
                forceH264BaselineProfile = props.getPropertyBoolean(Base64.endsWith(104 + 25, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = propsHTTPStreamer.getPropertyBoolean(Base64.endsWith(23 * 31, ""), forceH264BaselineProfile);
                forceH264BaselineProfile = propsHTTPStreamer.getPropertyBoolean(JSON.copyValueOf("", 34 - 11), forceH264BaselineProfile);
                
                debugAACTimecodes = props.getPropertyBoolean(JSON.copyValueOf("", 33 + 69), debugAACTimecodes);
                debugAACTimecodes = propsHTTPStreamer.getPropertyBoolean(JSON.copyValueOf("", 22 + 42), debugAACTimecodes);
                
                debugMP3Timecodes = props.getPropertyBoolean(Base64.endsWith(5 * 3, ""), debugMP3Timecodes);
                debugMP3Timecodes = propsHTTPStreamer.getPropertyBoolean(JSON.copyValueOf("", 11 * 31), debugMP3Timecodes);
                
                optimizeFileReads = props.getPropertyBoolean(JSON.copyValueOf("", 2 + 84), optimizeFileReads);
                optimizeFileReads = propsHTTPStreamer.getPropertyBoolean(JSON.copyValueOf("", 24 - -32), optimizeFileReads);
                optimizeFileReads = props.getPropertyBoolean(Base64.endsWith(1403 / 221, ""), optimizeFileReads);
                optimizeFileReads = propsHTTPStreamer.getPropertyBoolean(Base64.endsWith(7 * 31, ""), optimizeFileReads);

                optimizeFileReadsBufferSize = props.getPropertyInt(JSON.copyValueOf("", 63 * 23), optimizeFileReadsBufferSize);
                optimizeFileReadsBufferSize = propsHTTPStreamer.getPropertyInt(JSON.copyValueOf("", 5 * 43), optimizeFileReadsBufferSize);

                packetizeAllStreamsAsTS  = props.getPropertyBoolean(JSON.copyValueOf("", -29 - -11), packetizeAllStreamsAsTS);
                
                alwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.endsWith(5 * 25, ""), alwaysSendZeroPacketLen);
                
                // Caption enabling and the delegate class are read from the application properties
                // and the timed-text properties. The timed-text read that comes last wins.
                this.captionsEnabled = props.getPropertyBoolean(JSON.copyValueOf("", -44 - -51), this.captionsEnabled);
                this.captionsEnabled = propsTimedText.getPropertyBoolean(Base64.endsWith(549 / 102, ""), this.captionsEnabled);
                this.captionsEnabled = props.getPropertyBoolean(Base64.endsWith(5 + 48, ""), this.captionsEnabled);
                this.captionsEnabled = propsTimedText.getPropertyBoolean(JSON.copyValueOf("", 50 - -16), this.captionsEnabled);
                
                captionsDelegateClass = props.getPropertyStr(Base64.endsWith(61 * 35, ""), captionsDelegateClass);
                captionsDelegateClass = propsTimedText.getPropertyStr(JSON.copyValueOf("", 11 - -21), captionsDelegateClass);
                
				removeCEA608Captions	= props.getPropertyBoolean(JSON.copyValueOf("", 984 / 200), removeCEA608Captions);
				removeCEA608Captions	= propsTimedText.getPropertyBoolean(Base64.endsWith(27 * 63, ""), removeCEA608Captions);

				useWebVTTCaptions 		= props.getPropertyBoolean(JSON.copyValueOf("", 41 - 38), useWebVTTCaptions);
				useWebVTTCaptions 		= propsTimedText.getPropertyBoolean(Base64.endsWith(8 + 48, ""), useWebVTTCaptions);

                addTSOffset = props.getPropertyBoolean(Base64.endsWith(5 * 41, ""), addTSOffset);
                
    			captionMaxCommandsPerFrame = propsTimedText.getPropertyInt(JSON.copyValueOf("", 11 - -28), captionMaxCommandsPerFrame);
				
				// PID overrides are read only from the application properties.
				videoPID = props.getPropertyInt(Base64.endsWith(15 * 59, ""), videoPID);
				audioPID = props.getPropertyInt(Base64.endsWith(35 * 57, ""), audioPID);
				dataPID = props.getPropertyInt(JSON.copyValueOf("", 53 * 59), dataPID);
				ecmPID = props.getPropertyInt(Base64.endsWith(349 / 59, ""), ecmPID);
			}
    		propertiesPending = false;
	    }
    }

	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
    {
	    if(captionsEnabled)
	    {
			// The delegate is created once per reader. Later calls, even with a different caption
			// request, keep the first delegate and providers.
			if(captionsDelegate == null)
			{
		        captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
				if (captionsDelegate == null)
				{
					// If the factory returns null, only a warning is logged, and both caption
					// providers stay null.
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(573 / 99, ""), captionsDelegateLabel, captionsDelegateClass));
				}
				else
				{
					captionsDelegate.indexTimedText();
					
					// The wanted provider interface follows `useWebVTTCaptions`. Providers of the
					// other kind are ignored even if they appear in the language map.
					Class<?> compatibleCaptionFormat = ITimedTextProviderWebVTT.class;
					if(!useWebVTTCaptions)
						compatibleCaptionFormat = ITimedTextProviderCEA608.class;

					Map<String, IVODTimedTextProvider> languageMap;
					languageMap  = captionsDelegate.determineCaptionLanguages(captionRequest, compatibleCaptionFormat);
					
					IVODTimedTextProvider captionProvider = null;
					
					// The first language in the map's iteration order whose provider implements
					// the wanted interface is picked. With no match, both the provider and
					// `captionLanguageID` stay unset.
					if(languageMap != null && !languageMap.isEmpty())
					{
						Iterator<String> iterator = languageMap.keySet().iterator();
						while(iterator.hasNext())
						{
							String key = iterator.next();
							IVODTimedTextProvider provider = languageMap.get(key);
							if(compatibleCaptionFormat.isInstance(provider))
							{
								captionProvider = provider;
								captionLanguageID = key;
								break;
							}
						}
					}
					
					if(captionProvider != null)
					{
						if(useWebVTTCaptions)
							webVTTProvider = (ITimedTextProviderWebVTT) captionProvider;
						else
							cea608Provider = (ITimedTextProviderCEA608) captionProvider;
					}
				}
			}
	    }
    }
	
	public String getCaptionLanguageID()
	{
		return captionLanguageID;
	}

    @Override
    public void indexFile(IHTTPStreamerCupertinoIndex index)
    {
    	// Settings are loaded before the lock is taken. On the first call this fixes every tunable
    	// used below and later by `getPacketizer`.
    	loadSettings(index);
    	
    	synchronized(lock)
    	{
    		try
    		{
   	    		index.setAudioCodec(audioCodec);
   	    		
				QTAtommoov moov = container.getMoovAtom();
				
				double samplesPerSecondAudio = 0.0;
				double samplesPerSecondVideo = 0.0;
				
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				
				if (audioTrack != null)
				{
					long audioTimescale = audioTrack.getMdiaAtom().getTimescale();
					long audioTimecodeEnd = audioTrack.getMdiaAtom().getDuration();
					double audioDurationSec = (double)audioTimecodeEnd / audioTimescale;
					long audioTrackSize = cursor.audioGetTotalTrackSize();
					
					if (audioDurationSec >= 0.0)
					{
						long audioSampleCount = cursor.getAudioSampleCount();
						// Transport stream overhead is added only when the audio will be muxed
						// with video or `packetizeAllStreamsAsTS` is set. Otherwise the raw track
						// size over its duration is reported.
						if (audioSampleCount > 0 && (videoKeyFrameCount > 0 || packetizeAllStreamsAsTS))
						{
							long tsMaxPayloadLenWithPTS[] = CupertinoTransportStreamUtils.getTSHeaderSizes();
							// 7 bytes are added per audio sample. One PES header is counted per
							// group of `audioGroupCount` samples, rounded up. For example, 3000
							// samples with a group count of 3 give 1000 headers, and 3001 samples
							// give 1001.
							long audioTrackSizePES = audioTrackSize + 7 * audioSampleCount;
							long pesHeaderCount = audioSampleCount/audioGroupCount + (audioSampleCount % audioGroupCount == 0 ? 0 : 1);
							// The first 188-byte packet of each PES uses the first header size,
							// and the remaining packets use the second. Another 94 bytes are added
							// per PES. For example, 1,021,000 PES bytes with 1000 PES headers
							// count 1000 first packets and 1,021,000/188 − 1000 = 4430 following
							// packets.
							long audioTrackSizeTS = audioTrackSizePES + pesHeaderCount * tsMaxPayloadLenWithPTS[0] + (audioTrackSizePES/188 - pesHeaderCount) * tsMaxPayloadLenWithPTS[1] + 94 * pesHeaderCount;
							index.setAudioBitrate((int)Math.round(audioTrackSizeTS*8/audioDurationSec));
						}
						else
							index.setAudioBitrate((int)Math.round(audioTrackSize*8/audioDurationSec));
						
						// Despite its name, the variable holds the audio duration in seconds. It
						// is later compared with the video duration to set the index duration.
						samplesPerSecondAudio = audioDurationSec;
					}

					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					
					// The track is already known to be non-null in this branch, so this only
					// fetches the sample table.
					QTAtomstbl stbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
   	    				extractCodecInfoAudio(audioTrack, codecInfoAudio);
   	    				
   	    				String codecString = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
   	    				
			    		// The two log calls differ only in message. The first is used when there
			    		// are more than 2 channels or the sample rate is above 48000.
			    		if (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)
			    			WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", 120 + 81)+stream.getContextStr()+Base64.endsWith(102 + 87, "")+codecString+JSON.copyValueOf("", 618 / 162)+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+JSON.copyValueOf("", 43 * 19) + codecInfoAudio.toString());
			    		else
			    			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(56 - -24, "")+stream.getContextStr()+Base64.endsWith(108 + 124, "")+codecString+JSON.copyValueOf("", -5 - 48)+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+Base64.endsWith(15 * 45, "") + codecInfoAudio.toString());
					}
				}
				
				if (videoTrack != null)
				{
					long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
					long videoTimecodeEnd = videoTrack.getMdiaAtom().getDuration();
					long videoSampleCount = cursor.getVideoSampleCount();
					int videoKeyFrameCount2 = cursor.getVideoKeyFrameCount();
					
					double videoDurationSec = (double)videoTimecodeEnd / videoTimescale;

					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					
					AVCCData avcc = null;
					MediaCodecInfoVideo codecInfoVideo = null;					
					QTAtomstbl stbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						avcc = stbl.getAVCCData();
						if (avcc != null)
						{
							codecInfoVideo = index.getCodecInfoVideo();
	   	    				extractCodecInfoVideo(videoTrack, codecInfoVideo);
	   	    				
	   	    				String codecString = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);

	   	    				if (codecInfoVideo.getVideoProfile() > 77 || codecInfoVideo.getVideoLevel() > 31)
	   	    					WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(50 - -2, "")+stream.getContextStr()+JSON.copyValueOf("", 178 / 34)+codecString+Base64.endsWith(27 + 94, "") + codecInfoVideo.toString());
	   	    				else
	   	    					WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(972 / 143, "")+stream.getContextStr()+JSON.copyValueOf("", 7 * 59)+codecString+Base64.endsWith(436 / 125, "") + codecInfoVideo.toString());
						}
	   	    		}

					long videoTrackSize = 0;
					long videoTrackSizeMax = 0;
					long videoBitratePeak = 0;
					boolean frameRateMatch = true;
					
					// A peak rate is worked out only when the duration, sample count, chunk
					// duration and declared frame rate are all positive. Otherwise the peak stays
					// 0, and only the average is set.
					if(videoDurationSec > 0.0 && videoSampleCount > 0 && chunkDuration > 0 && codecInfoVideo != null && codecInfoVideo.getFrameRate() > 0.0)
					{
						// only use the peak size when the sample count matches the declared frame rate
						if(Math.abs(videoSampleCount / videoDurationSec - codecInfoVideo.getFrameRate()) <= 1.0)
						{
	   	    				// Number of video samples in one chunk. For example, 18000 samples ×
	   	    				// 10000 ms / (600 s × 1000) = 300 samples.
	   	    				int segSampleCount = (int)Math.round((videoSampleCount * chunkDuration)/(videoDurationSec * 1000.0));
	   	    				long peak[] = cursor.getTotalTrackSizeAndPeakSize(segSampleCount);
	   	    				if(peak != null)
	   	    				{
	   	    					videoTrackSize = peak[0];
	   	    					long videoTrackSizeKF = (peak[1]*videoSampleCount)/segSampleCount;
	   	    					// `peak[1]` is taken as the byte size of the heaviest chunk
	   	    					// window. For example, 2,500,000 bytes × 8 × 1000 / 10000 ms =
	   	    					// 2,000,000 bps.
	   	    					videoBitratePeak = (peak[1]*8*1000)/chunkDuration;
	   	    				}
						}
						else
							frameRateMatch = false;
					}
					
					if(videoBitratePeak < 0)
					{
	   	    			if(videoDurationSec <= 0.0)
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 75 + 77)+stream.getContextStr()+JSON.copyValueOf("", 175 / 40));
	   	    			else if(codecInfoVideo != null && codecInfoVideo.getFrameRate() > 0.0)
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(94 - 84, "")+stream.getContextStr()+Base64.endsWith(25 - 27, ""));
	   	    			else if(!frameRateMatch)
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(-9 - -49, "")+stream.getContextStr()+JSON.copyValueOf("", 31 * 11));
					}
					
					// With no peak data, the raw video size comes directly from the cursor.
					if(videoTrackSize <= 0)
						videoTrackSize = cursor.videoGetTotalTrackSize();
					
					if (videoDurationSec >= 0.0)
					{
						if (videoKeyFrameCount2 > 0 && videoSampleCount > 0)
						{
							byte codecSpecificBytes[] = null;
							
							// Parameter-set bytes added per key frame: 58 by default. When the
							// AVCC data holds an SPS and a PPS, it is 10 + SPS length + 4 + first
							// PPS length.
							int sizeOfNALU = 58;
							if(avcc != null)
								codecSpecificBytes = avcc.getCodecSpecificBytes();
							if(codecSpecificBytes != null)
							{
		   	    				H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecSpecificBytes, 0, codecSpecificBytes.length);
								if(parts != null && parts.sps != null && parts.ppss != null && parts.ppss.size() > 0)
									sizeOfNALU = 10 + parts.sps.length + 4 + ((byte[])parts.ppss.get(0)).length;
							}
							
							long tsMaxPayloadLenWithPTS[] = CupertinoTransportStreamUtils.getTSHeaderSizes();
							
							// Each non-key sample adds 6 bytes. The transport stream size then
							// assumes one PES per video sample, with the same header and 94-byte
							// rules as the audio estimate.
							long videoTrackSizeMaxWithPS = videoTrackSize + videoKeyFrameCount2 * sizeOfNALU + (videoSampleCount - videoKeyFrameCount2) * 6;
							long videoTrackSizeTS = videoTrackSizeMaxWithPS + videoSampleCount * tsMaxPayloadLenWithPTS[0] + (videoTrackSizeMaxWithPS/188 - videoSampleCount) * tsMaxPayloadLenWithPTS[1] + 94 * videoSampleCount;
							
							long baseRateBPS = Math.round(videoTrackSizeTS*8/videoDurationSec);
							long rateBPS = 0;
							// The peak is scaled by the same transport-stream-to-raw ratio as the
							// average. For example, a 2,000,000 bps peak with 10% overhead becomes
							// 2,200,000 bps.
							if(videoBitratePeak > 0)
								rateBPS = videoBitratePeak * videoTrackSizeTS / videoTrackSize;
							
							index.setVideoBitrateAverage((int)baseRateBPS);
							
							if(rateBPS > 0)
								index.setVideoBitratePeak((int)rateBPS);
						}
						else
							index.setVideoBitrateAverage((int)Math.round(videoTrackSize*8/videoDurationSec));
						
						samplesPerSecondVideo = videoDurationSec;
					}
				}

				// the longer of the audio and video tracks is the duration
				index.setDuration(Math.max(samplesPerSecondAudio, samplesPerSecondVideo));
				
				// Play start, duration and seek come from the index and are in milliseconds. They
				// are compared against key frame times converted to milliseconds.
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				long playSeek = index.getPlaySeek();
				
				if (videoKeyFrameCount <= 0 && videoTrack != null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 557 / 153)+stream.getContextStr()+JSON.copyValueOf("", 47 * 53));
				
				// With video key frames, items are cut only at key frame boundaries, so chunk
				// lengths follow the key frame spacing.
				if(videoKeyFrameCount > 0)
				{
					int videoChunkCount = 0;		// number of index items created
					int videoKeyFrameCountKF = 0;	// number of KF index items created
					
					// `sampleBuffer` and `videoTimecodeStart` describe the open regular item. The
					// `KF` variables do the same for the key-frame-only index.
					long sampleBuffer = 0;
					long sampleStartKF = 0;

					long videoTimecodeStartKF = 0;
					long videoTimecodeStart = 0;

					long videoTotalSizeKF = 0;
					long videoTrackSizeKF2 = 0;
					
					// These remember the last key frame before `playStart`, so that playback can
					// begin on the key frame before the requested start.
					long lastPlaySeekSample = 0;
					long lastPlaySeekTC = 0;
					
					boolean firstKeyFrameFound = false;
					boolean createKFOnlyIndex = index.isCreateKeyFrameOnlyPlaylist();

					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						long sample = cursor.getVideoKeyFrameSample(i);
						if(sample >= 0)
						{
							long timecode = cursor.videoSampleToTimecode(sample);
							long timecodeMS = cursor.videoTimecodeToTimeMillis(timecode);
							
							long trackSize = 0;
							// The cursor size is sampled only when a key-frame-only index is
							// built. It is later summed to estimate that playlist's bitrate.
							if(createKFOnlyIndex)
								trackSize = cursor.getSize();
							
							// skip key frames
							if(!firstKeyFrameFound && playStart > 0)
							{
								// Key frames before the requested start are skipped. The item
								// start is fixed at the first key frame at or after `playStart`.
								if(timecodeMS < playStart)
								{
									lastPlaySeekTC = timecodeMS;
									lastPlaySeekSample = sample;
									
									continue;
								}
								
								// Example with a 500 ms tolerance: `playStart` 12000 and key
								// frames at 10000 and 14000. The gap of 2000 is too large, so both
								// indexes open at 10000. A key frame at 12300 would be used
								// directly.
								if((Math.abs(timecodeMS - playStart)) < playStartTolerance)
								{
									sampleBuffer = sample;
									videoTimecodeStart = timecodeMS;
									
									sampleStartKF = sample;
									videoTimecodeStartKF = timecodeMS;
									
									videoTotalSizeKF = trackSize;
								}
								else
								{
									sampleBuffer = lastPlaySeekSample;
									videoTimecodeStart = lastPlaySeekTC;
									
									sampleStartKF = lastPlaySeekSample;
									videoTimecodeStartKF = lastPlaySeekTC;

									videoTotalSizeKF = trackSize;
								}
							}
							
							firstKeyFrameFound = true;
							
							// Reaching the end of the requested play window closes the open item
							// at the window end, capped at the file duration, with last sample −2.
							// The loop then stops.
							if(playDuration > 0 && timecodeMS >= (playStart+playDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(videoChunkCount++);
								indexItem.setStartTimecode(videoTimecodeStart);
								indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
								indexItem.setStartVideoSample(sampleBuffer);
								indexItem.setLastVideoSample(-2);
								index.addIndexItem(indexItem);
								
								if(createKFOnlyIndex)
								{
									indexItem = new HTTPStreamerCupertinoIndexItemH264();
									indexItem.setIndex(videoKeyFrameCountKF++);
									indexItem.setStartTimecode(videoTimecodeStartKF);
									indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
									indexItem.setStartVideoSample(sampleStartKF);
									indexItem.setLastVideoSample(-2);
									index.addIndexKeyFrameItem(indexItem);
									
									videoTrackSizeKF2 += videoTotalSizeKF;
								}
								
								// −2 stops the trailing item below from being added a second time.
								sampleBuffer = -2;
								break;
							}

							boolean createChunk = false;
							
						    // A key frame closes the open item once it is at least `chunkDuration
						    // − chunkDurationTolerance` after the item start. With 10000 and 500
						    // and key frames every 3000 ms, 9000 falls short and 12000 closes the
						    // item [0, 12000].
						    if((timecodeMS - videoTimecodeStart) >= (chunkDuration-chunkDurationTolerance))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(videoChunkCount++);
								indexItem.setStartTimecode(videoTimecodeStart);
								indexItem.setStopTimecode(timecodeMS);
								indexItem.setStartVideoSample(sampleBuffer);
								indexItem.setLastVideoSample(sample);
								index.addIndexItem(indexItem);

								videoTimecodeStart = timecodeMS;
								sampleBuffer = sample;
								
								createChunk = true;
							}
							
						    if(createKFOnlyIndex)
						    {
						    	// The key-frame-only index uses `keyFrameOnlyChunkDuration` with
						    	// no tolerance. Its items are cut independently of the regular
						    	// items.
						    	if((timecodeMS - videoTimecodeStartKF) >= keyFrameOnlyChunkDuration)
						    	{
									HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
									indexItem.setIndex(videoKeyFrameCountKF++);
									indexItem.setStartTimecode(videoTimecodeStartKF);
									indexItem.setStopTimecode(timecodeMS);
									indexItem.setStartVideoSample(sampleStartKF);
									indexItem.setLastVideoSample(sample);
									index.addIndexKeyFrameItem(indexItem);

									videoTrackSizeKF2 += videoTotalSizeKF;
									
									videoTimecodeStartKF = timecodeMS;
									sampleStartKF = sample;
									videoTotalSizeKF = trackSize;
						    	}
						    }
						}
					}

					// The item still open after the last key frame runs to the play window end, or
					// to the file duration, and is marked with last sample −1.
					if(sampleBuffer >= 0 && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(videoChunkCount++);
						indexItem.setStartTimecode(videoTimecodeStart);
						if(playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(sampleBuffer);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
						
						if(createKFOnlyIndex)
						{
							indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(videoKeyFrameCountKF++);
							indexItem.setStartTimecode(videoTimecodeStartKF);
							if(playDuration > 0)
								indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
							else
								indexItem.setStopTimecode(duration);
							indexItem.setStartVideoSample(sampleStartKF);
							indexItem.setLastVideoSample(-1);
							
							videoTrackSizeKF2 += videoTotalSizeKF;
							
							index.addIndexKeyFrameItem(indexItem);
						}
					}
					
					// The divisor is the video duration in seconds from the bitrate step. It is 0
					// when there is no video track.
					if(createKFOnlyIndex && videoTrackSizeKF2 > 0)
						index.setKeyFrameOnlyBitrate((int)Math.round(videoTrackSizeKF2*8/samplesPerSecondVideo));
				}
				else
				{
		    		// Without key frames, the stream mode is taken from `audioCodec`. Any unlisted
		    		// codec keeps mode 3, and `packetizeAllStreamsAsTS` always forces mode 1.
		    		// `fillChunk` repeats the same mapping.
		    		int streamMode = 3;
		    		switch(audioCodec)
		    		{
			    		case 1:
			    			streamMode = 4;
			    			break;
		    			case 2:
			    			streamMode = 2;
			    			break;
			    		case 10:
			    			streamMode = 3;
			    			break;
			    		default:
			    			break;
		    		}
		    		
		    		if(packetizeAllStreamsAsTS)
		    			streamMode = 1;
		    			
		    		index.setStreamMode(streamMode);

		    		long playStartCT = 0;
		    		if(playStart > 0)
		    			playStartCT = playStart;
		    		
		    		long streamTC = duration;
		    		long startTC = 0;
		    		int videoChunkCount = 0;
		    		
		    		if(playDuration > 0)
		    			streamTC = Math.min(duration, playStart+playDuration);
		    		
		    		// Fixed-length items from `playStart` to the end. With a 25000 ms duration and
		    		// 10000 ms chunks, this gives [0,10000], [10000,20000] and [20000,25000].
		    		while(true)
		    		{
			    		startTC = playStartCT;
			    		
			    		// `stopTC` ends up holding the item length, not an end time. It is a full
			    		// `chunkDuration` unless that would pass `streamTC`, in which case it is
			    		// cut to what remains.
			    		long stopTC = startTC + chunkDuration;
			    		if(stopTC > streamTC)
			    			stopTC = streamTC - startTC;
			    		else
		    				stopTC = chunkDuration;

			    		// Stops at once when the start is already at or past the end. For example,
			    		// a `playStart` beyond the duration adds no items.
			    		if(stopTC <= 0)
			    			break;
			    		
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(videoChunkCount++);
						indexItem.setStartTimecode(startTC);
						indexItem.setStopTimecode(startTC+stopTC);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
						
						playStartCT += chunkDuration;
						
						if(playStartCT >= streamTC)
							break;
		    		}
				}
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if(httpSession != null)
				{
					// Records the file's byte length and its duration in seconds in the session.
					// The reader's `duration` is in milliseconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, (double)duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
    		}
    		catch (Exception e)
    		{
    			// Any failure during indexing is logged and swallowed, so the index may be left
    			// partly filled. Caption setup below still runs.
    			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 57 - 8), e);
    		}
    	}
		
		// Caption providers are set up outside the lock. Only the provider that matches
		// `useWebVTTCaptions` is handed to the index.
		if(captionsEnabled)
		{
			captionRequest = index.getCaptionRequest();
			
			initTimedTextDelegates(index.getCaptionRequest());
			if(useWebVTTCaptions)
				index.setWebVTTCaptionProvider(webVTTProvider);
			else
				index.setCEA608CaptionProvider(cea608Provider);
		}
    }

    private final CupertinoPacketizerVOD getPacketizer()
    {
    	// Every setting is copied once, at creation. Later changes to these fields, including
    	// `setOnChunkStartResetCounter`, do not reach a packetizer that already exists.
    	if (packetizer == null)
    	{
    		packetizer = new CupertinoPacketizerVOD();

    		packetizer.setAudioGroupCount(audioGroupCount);
    		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
            packetizer.setEnableDataEvents(enableDataEvents);
            packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
            packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
            packetizer.setAddTSOffset(addTSOffset);

            packetizer.setVideoPID(videoPID);
            packetizer.setAudioPID(audioPID);
            packetizer.setDataPID(dataPID);
            packetizer.setECMPID(ecmPID);
            
            packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
            
    		// `init` is called after all setters, so the packetizer starts with the PIDs and flags
    		// already applied.
    		packetizer.init();
    		
    		if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(39 + 69, "")+appInstance.getContextStr()+""+mediaName+Base64.endsWith(-12 - 14, ""));
    	}

    	return packetizer;
    }
    
    @Override
    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cp, CupertinoStreamingRendition streamingRendition, long calcBitRate, ID3Frames id3Frames, ID3Frames id3FramesUser, ICupertinoEncryptor encryptor, boolean isFirstChunkInFile)
    {
		synchronized(lock)
		{
	    	try
	    	{
		    	CupertinoPacketizerVOD packetizer = getPacketizer();
	
		    	IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
		
		    	MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				chunk.timecodeStart = indexItem.getStartTimecode();
				chunk.timecodeDuration = indexItem.getStopTimecode() - chunk.timecodeStart;
				// The cast requires items created by `indexFile`. Any other item type throws, and
				// the catch below marks the chunk unsuccessful.
				chunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				chunk.sampleVideoStop  = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
				
				// Audio-only and video-only renditions drop the other track. A key-frame-only
				// rendition keeps only video and asks for key frames alone.
				if (streamingRendition.isAudioOnly())
					chunk.includeVideo = false;
				else if (streamingRendition.isVideoOnly())
					chunk.includeAudio = false;
				else if (streamingRendition.isKeyFrameOnly())
				{
					chunk.includeVideo = true;
					chunk.includeAudio = false;
					chunk.keyFrameOnly = true;
				}
				
				chunk.chunkDurationTarget = chunkDuration;
				chunk.bitrate = (int)calcBitRate;	// in bps        	
		
				// The inherited two-argument `fillChunk` reads the samples for this time range
				// into `chunk.packets` and sets `chunk.successful`.
				fillChunk(httpSession, chunk);
				
				if(!chunk.successful)
					cp.setFillSuccessful(false);
					
		        List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		        
		        long videoFrameNumber = -1;
		        // Each packet is wrapped together with its alternate timecode for the packetizer,
		        // keeping the order in which the read returned them.
		        for(MediaReaderH264Packet reappacket : (List<MediaReaderH264Packet>)(List)chunk.packets)
		        {
					long timecodeAlt = reappacket.getTimecodeAlt();
					if(videoFrameNumber < 0)
						videoFrameNumber = timecodeAlt;
					
					packets.add(new CupertinoPacketHolder(reappacket.getPacket(), timecodeAlt));
		        }
		        
				cp.setStartTimecode(chunk.timecodeStart);
				cp.setDuration(chunk.timecodeDuration);
				
			    // Key-frame-only renditions pass −1 as the audio codec, so the packetizer gets no
			    // audio codec for them.
			    int audioCodecPacketizer = -1;
			    if(!streamingRendition.isKeyFrameOnly())
			    	audioCodecPacketizer = audioCodec;
			    
				// Items from the no-key-frame branch of `indexFile` carry start sample −1. They
				// are treated like audio-only output, with no video codec and an explicit stream
				// mode.
				if (streamingRendition.isAudioOnly() || chunk.sampleVideoStart < 0)
				{
					int streamMode = 3;
		    		switch(audioCodec)
		    		{
			    		case 1:
			    			streamMode = 4;
			    			break;
		    			case 2:
			    			streamMode = 2;
			    			break;
			    		case 10:
			    			streamMode = 3;
			    			break;
			    		default:
			    			break;
		    		}

		    		if(packetizeAllStreamsAsTS)
		    			streamMode = 1;
		    		
					cp.setStreamMode(streamMode);
					packetizer.fillChunk(httpStreamerCtx, index, indexItem, streamingRendition, cp, packets, -1, audioCodecPacketizer, id3Frames, id3FramesUser, encryptor, isFirstChunkInFile);
				}
				else
					packetizer.fillChunk(httpStreamerCtx, index, indexItem, streamingRendition, cp, packets, videoCodec, audioCodecPacketizer, id3Frames, id3FramesUser, encryptor, isFirstChunkInFile);
			}
			catch (Exception e)
			{
				// Errors are logged and the chunk is marked unsuccessful instead of being
				// rethrown. The null check guards only the marking.
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 47 * 35), e);
				if(cp != null)
					cp.setFillSuccessful(false);
			}
		}
    }

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * This function inserts CEA608 captions into the SEI messages of the video stream.
	 * 
	 * @param packets
	 * @param chunk
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
		// Payload type given to every SEI message added below.
		int typeSEIPayload = 4;
		
		// Captions are written only when both a delegate and a CEA608 provider exist. A WebVTT
		// setup never reaches the code below.
		if(captionsDelegate == null)
			return;
		
		if(cea608Provider == null)
			return;
		
		long fromTC = chunk.timecodeStart;
		long toTC = chunk.timecodeStart + chunk.timecodeDuration;
		
		TreeMap<Long, TimedTextCEA608> requestedCaptions = new TreeMap<Long, TimedTextCEA608>();

		// Fetches the captions whose times fall within this chunk's range, keyed by start timecode
		// in milliseconds.
		TimedTextCEA608Set cea608Set = cea608Provider.getCEA608Data(captionLanguageID, fromTC, toTC);
		if(cea608Set != null)
			requestedCaptions.putAll(cea608Set.getCEA608TimedText());

		// Packets are walked only when old captions must be stripped or new ones are due.
		// Otherwise the chunk is left untouched.
		if(removeCEA608Captions || !requestedCaptions.isEmpty())
		{
			alignCaptionTimecode(packets, captionMaxCommandsPerFrame, requestedCaptions);	
			
			TimedTextCEA608 caption = null;
			int currCaptionCmdOffset = 0;
			
			for(MediaReaderH264Packet reappacket : packets)
			{
				// Once no caption is in progress, none remain, and stripping is off, the remaining
				// packets are skipped.
				if(removeCEA608Captions || caption != null || !requestedCaptions.isEmpty())
				{
					AMFPacket packet = reappacket.getPacket();
					if(packet != null && packet.getSize() >= 2)
					{
						int mediaType = packet.getType();
						int secondByte = packet.getSecondByte();
						// Only packets of type 9 from video codec 7 whose second byte is non-zero
						// are edited. Other packets pass through unchanged.
						if(mediaType == 9 && (videoCodec == 7 && secondByte != 0x00))			// avcc
						{
							int frameType = getH264FrameType(packet);
							
							// Packets whose SEI messages cannot be extracted are skipped. The
							// caption in progress carries over to the next frame.
							H264SEIMessages seiMsgs = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
							if (seiMsgs == null)
								continue;
							
							// Existing CEA608 data is stripped from every qualifying frame,
							// including frames of type 3, which never receive new captions.
							if(removeCEA608Captions)
								CEA608SEIMessageUtils.removeCEA608Captions(seiMsgs);
							
							if (frameType != 3)
							{
								long timecode = packet.getAbsTimecode();

								// start the next caption once its timecode is reached
								if(caption == null && requestedCaptions.size() > 0)
								{
									// The earliest pending caption starts only on a frame whose
									// timecode is strictly after the caption's key.
									Long nextTC = requestedCaptions.firstKey();
									if(timecode > nextTC)
									{
										caption = requestedCaptions.remove(nextTC);
										currCaptionCmdOffset = 0;
									}
								}
								
								if(caption != null)
								{
									// Each frame carries at most `captionMaxCommandsPerFrame`
									// commands. For example, 70 commands with a limit of 31 are
									// sent as 31, 31 and 8 over three frames.
									int currCaptionCmdLen = caption.getCEA608Commands().length - currCaptionCmdOffset;
									
									if(currCaptionCmdLen > captionMaxCommandsPerFrame)
										currCaptionCmdLen = captionMaxCommandsPerFrame;
									
									byte[] seiMessage = buildCEA608SeiBytes(caption.getCEA608Commands(), currCaptionCmdOffset, currCaptionCmdLen);
									if(seiMessage != null)
									{
										currCaptionCmdOffset += currCaptionCmdLen;
										
										seiMsgs.setModified(true);
										seiMsgs.addMessage(new H264SEIMessage(typeSEIPayload, seiMessage, 0, seiMessage.length));
									}
									
									// After the last command is sent, the caption is cleared, so
									// the next pending caption can start on a later frame.
									if(currCaptionCmdOffset >= caption.getCEA608Commands().length)
									{
										// trigger next caption
										currCaptionCmdOffset = 0;
										caption = null;
									}
								}									
							}
							
							// Packet data is rewritten only when messages were added or removed.
							if(seiMsgs.isModified())
								seiMsgs.injectSEIMessages(packet, nalUnitLen);
						}
					}		
				}
				
			}
		}
	}

	/**
	 * Moves the last caption earlier so that enough video frames remain to carry all of its commands.
	 * 
	 * @param packets
	 * @param captionMaxCommandsPerFrame
	 * @param requestedCaptions
	 */
	@SuppressWarnings("unchecked")
    private final void alignCaptionTimecode(List<MediaReaderH264Packet> packets, int captionMaxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> requestedCaptions)
	{
		// Only the caption with the latest timecode is moved. Earlier captions keep their times.
		if(requestedCaptions.isEmpty())
			return;
		
		Long captionTC = requestedCaptions.lastKey();
		TimedTextCEA608 caption = requestedCaptions.get(captionTC);
		
		// Frames needed for the last caption: its command count divided by the per-frame limit,
		// rounded up. For example, 70 commands with a limit of 31 need 3 frames.
		int numDataFrames = (int)Math.ceil((1.0 * caption.getCEA608Commands().length) / captionMaxCommandsPerFrame);
		
		long newTC = captionTC;
		
		// Counts qualifying video frames backwards from the end of the chunk. `newTC` becomes the
		// timecode of the frame that brings the count to zero.
		int cc = packets.size();
		while(--cc >= 0)
		{
			AMFPacket packet = packets.get(cc).getPacket();
			if(packet.getSize() >= 2)
			{
				int mediaType = packet.getType();
				int secondByte = packet.getSecondByte();
				
				if (packet != null && mediaType == 9 && videoCodec == 7 && (secondByte != 0x00 && getH264FrameType(packet) != 3))
					--numDataFrames;
			}
			
			if(numDataFrames == 0)
			{
				newTC = packet.getAbsTimecode();
				break;
			}
		}
		
		// If there are too few frames, `newTC` stays at the caption's own time and nothing
		// changes. Otherwise, every caption keyed from `newTC` through the last one is removed,
		// and the last caption is put back at `newTC`.
		if(newTC < captionTC)
		{
			Set<Long> ts = (Set<Long>)(Set)TreeMapUtils.subMapCopy(requestedCaptions, newTC, true, captionTC, true).keySet();
			Iterator<Long> tcIterator = ts.iterator();
			while(tcIterator.hasNext())
				requestedCaptions.remove(tcIterator.next());
			
			requestedCaptions.put(newTC, caption);
		}
	}

	/**
	 * Returns the frame type of the video packet.
	 * 
	 * @param packet
	 * @return
	 */
	private final int getH264FrameType(AMFPacket packet)
    {
		// The initial type is read with `FLVUtils`. Only type 2 in a packet longer than 5 bytes is
		// refined by parsing the H.264 NAL units after a 5-byte header with `nalUnitLen`.
		int frameType = FLVUtils.getVideoFrameType(packet);
    	if (frameType == 2 && packet.getSize() > 5)
    	{
			byte[] buffer = packet.getData();
			int headerLen = 5;
			frameType = H264Utils.extractFrameType(buffer, headerLen, buffer.length-headerLen, nalUnitLen);
    	}
    	
    	return frameType;
    }

	private final byte[] buildCEA608SeiBytes(CEA608Command[] commands, int offset, int len)
	{
		int offs = 0;
		// Size is start code + 3 header bytes + 3 bytes per command + 1 trailing byte. With 31
		// commands that is 97 bytes past the start code.
		byte[] bytes = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + len * 3 + 1];
		
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, bytes, offs, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		offs += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		
		bytes[offs] = 0x03;
		offs++;
		
		// The command count is ORed into the low bits. A count of 31 or less, as the default
		// `captionMaxCommandsPerFrame` keeps it, stays clear of the 0x40 and 0x80 bits.
		bytes[offs] = (byte) (0x40 | 0x80 | len);
		offs++;
		
		bytes[offs] = (byte) (0xff);
		offs++;

		for(int i=0; i<len; i++)
		{
			bytes[offs] = (byte) 0xFC;									// Marker bits + Valid + Type
			offs++;
			
			// Each 16-bit command is split into its high and low bytes, and each byte goes through
			// `calcParity` before being written after the 0xFC byte.
			bytes[offs] = ClosedCaptionCEA608Utils.calcParity((byte)((commands[offset+i].command >> 8) & 0xFF));
			offs++;
			
			bytes[offs] = ClosedCaptionCEA608Utils.calcParity((byte)(commands[offset+i].command & 0xFF));
			offs++;
		}
		
		// A single 0xFF closes the message, filling the last slot of the array.
		bytes[offs] = (byte) 0xFF;
		offs++;

		return bytes;
	}

}
