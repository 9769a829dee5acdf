/*
 * Turns a live stream's audio, video and data packets into Smooth Streaming fragments, keeping one
 * open fragment per track at a time. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter and passes each one to handlePacketSorted. That method reads codec
 * configuration into the media-info objects, converts millisecond timecodes to 100 ns units,
 * decides where a fragment ends, and hands each sample to the shared packetizer set by init.
 * Closed fragments queue in per-track lists. Once a list holds more than the packetizer's
 * read-ahead count, the oldest fragment gets an MP4 moof header that lists the start times and
 * durations of the fragments after it. init must run before startStream or any packet, since
 * nearly every path dereferences the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Keeps all per-track state in instance fields with no synchronization. startStream clears all of
 * it; resetStream clears only the timecode tracking.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Parsed AVCC parts from the last codec config. Video frames are dropped while this is null,
	 * and version 1 output uses it to build delimited NAL units.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC details. Its nalUnitLen decides whether frame NAL size fields are rewritten to
	 * 4 bytes, and its dimensions fill mediaInfoVideo.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame, taken from the codec config or the first frame. It stays -1 until
	 * known, and while it is -1 the sample-count timecode adjustment is skipped.
	 */
	protected int audioSamplesPerFrame = -1;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * The fragment now being filled for each track. It is null before the first accepted packet
	 * and right after a break; the next packet then opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	
	/**
	 * Closed fragments waiting until enough later fragments exist to fill the read-ahead fields of
	 * their headers.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * Stays true until the first H.264 key frame, so stored video always begins with a key frame
	 * after a full reset.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Timecode, in 100 ns units, of the last accepted sample for each track, or -1 when there is
	 * none. A sample older than this is dropped.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Each warning is logged once and then muted until the matching reset sets its flag back to
	 * true.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	
	/**
	 * Counts consecutive backwards samples per track. More than 10 on either track triggers
	 * resetStream at the end of handlePacketSorted.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	/**
	 * Set by the first H.264 frame. When alignment is on, it makes audio fragment breaks follow
	 * video key frames.
	 */
	protected boolean videoExists = false;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three video fragment durations. It is logged once, when the third duration
	 * is stored.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Set by each video key frame and cleared by each audio break. With alignment on, audio breaks
	 * at the first audio packet after a key frame.
	 */
	protected boolean videoHitKeyFrame = false;
	
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode of the last data-track callback, or -1 so that the first packet fires
	 * one.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	/**
	 * Sample rate the audio sample counter started with. lastAudioAdjTimecode holds a running
	 * count of samples at that rate, not a time.
	 */
	protected long lastAudioAdjSampleRate = -1;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	protected long lastAudioAdjTimecode = -1;
	
	protected boolean debugAudioAdjTimecodes = false;
	/**
	 * Multiplier used on the BigInteger timecode path, which is taken when the sample counter is
	 * too large for long arithmetic.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(Base64.endsWith(11 * 49, "*,-./012"));
	
	/**
	 * Counts key frames not used as breaks because the fragment was still shorter than the
	 * minimum. The fourth such key frame in a row forces a break.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	public SmoothStreamingPacketHandler()
	{
	}
	
	/**
	 * Must be called before startStream or any packet, since the reset and packet paths all use
	 * the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	/**
	 * Drops every pending fragment here and in the packetizer, then logs the start. Timecode state
	 * is rebuilt from the next packets.
	 */
	public void startStream(IMediaStream stream)
	{
		resetPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(0x3d - -0x3d, "") + smoothStreamingPacketizer.getContextStr() + "");
	}
	
	/**
	 * Lighter reset used after runs of backwards timecodes. It clears timecode tracking and the
	 * sorter but keeps open and queued fragments, codec data and waitingForKeyFrame.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Also clears the packetizer's audio and video fragment stores, so it needs init to have run.
	 * The audio sample-counter fields are left unchanged.
	 */
	private final void resetPendingState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1;
		
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	// sums the timecode deltas of the frames, reusing the previous delta where timecodes run backwards
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long lastTimecode)
	{
		// Example: frames at 0, 400000, 300000 and 700000 with lastTimecode 1100000. The deltas
		// are 400000, then 400000 again (the backwards step reuses the prior delta), then 400000,
		// plus a final 400000, for a total of 1600000. A fragment with no frames gives 0.
		long duration = 0;
		long ots = -1;
		long lastDelta = 0;
		for(IMP4MediaPacket mediaPacket : pendingFragment.frames)
		{
			long ts = mediaPacket.getTimecode();
			if(ots >= 0)
			{
				long delta = ts-ots;
				if(delta < 0)
					delta = lastDelta;
				else
					lastDelta = delta;
				
				duration += delta;
			}
			
			ots = ts;
		}
		// Adds the gap from the last frame to lastTimecode, the start of the next fragment, so the
		// sum covers the whole fragment.
		if(ots >= 0)
		{
			long delta = lastTimecode - ots;
			if(delta < 0)
				delta = lastDelta;
			duration += delta;
		}
		
		return duration;
	}
	
	/**
	 * With packetSortTime at zero or below, packets go straight through. Otherwise the sorter
	 * holds them and releases, in order, whatever it finds ready for that window, which may be
	 * several packets or none per call.
	 */
	public void handlePacket(long droppedBytes, IMediaStream stream, AMFPacket packet)
	{
        if (smoothStreamingPacketizer.packetSortTime <= 0)
        	handlePacketSorted(droppedBytes, stream, packet);
        else
        {
	        packetSorter.addPacket(packet, droppedBytes);
	        List<AMFPacket> packets = packetSorter.getPackets(droppedBytes, smoothStreamingPacketizer.packetSortTime);
	
	        if (packets.size() > 0)
	        {
	            for (AMFPacket sortedPacket : packets)
	                handlePacketSorted(droppedBytes, stream, sortedPacket);
	        }
        }
	}
	
	/**
	 * Handles one packet: type 8 is audio, type 9 is video, and 18 or 15 is data. Any exception is
	 * logged and swallowed, and the backwards-timecode check at the end runs either way.
	 */
	public void handlePacketSorted(long droppedBytes, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		
		int dataLen = packet.getSize();
		long ts = packet.getAbsTimecode();
		// Packet timecodes are in milliseconds and fragments use 100 ns units, so 1500 ms becomes
		// 15000000.
		long ts100ns = ts * 10000L;
		
		try
		{
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// Runs on the first packet and then whenever at least dataEventFrequency ms have
				// passed. Any packet type can drive it, including video or audio packets that are
				// later dropped.
				if (lastLiveDataRequestTimecode == -1 || ts >= lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)
				{
					performDataTrackCallbacks(ts);
					lastLiveDataRequestTimecode = ts;
				}
			}

			if (packetType == 8)
			{
				if(dataLen >= 2)
				{
					byte[] audioData = packet.getData();
					
					// For AAC, byte 1 is the packet type: 0 is the codec config and 1 is raw frame
					// data.
					int codecInfo = audioData[0]&0xff;
					int frameType = audioData[1]&0xff;
					
					int audioCodecId = FLVUtils.getAudioCodec(codecInfo);
					
					// 10: AAC, 2: MP3, 1: AC3
					if(audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
						return;
					
					// AAC config packets only update mediaInfoAudio and are never stored as
					// samples. AAC packets of any other non-raw type are dropped.
					if(audioCodecId == 10 && frameType != 1)
					{
						if(frameType == 0)
						{
							AACFrame config = AACUtils.decodeAACCodecConfig(audioData, 2);
							if(config != null)
							{
								mediaInfoAudio.setAudioSamplingRate(config.getSampleRate());
								mediaInfoAudio.setAudioChannels(config.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Samples are taken as 16 bits, so a stereo sample frame is 2
								// channels times 2 bytes, or 4.
								mediaInfoAudio.setAudioPacketSize(config.getChannels() << 1);
								audioSamplesPerFrame = config.getSampleCount();
							}
							
							mediaInfoAudio.setAudioFourCC(Base64.endsWith(0x5f - 0x52, ""));
							mediaInfoAudio.setAudioTag(JSON.startsWith("", 0x20 + 0x8));
							
							byte[] codecData = AACUtils.codecConfigToWaveFormatEX(audioData, 2, dataLen-2);
							mediaInfoAudio.setAudioWaveFormatEx(codecData);
						}
						return;
					}
					
					// MP3 and AC3 have no separate config packet here, so their media info is read
					// from the first frame, and only while no wave format is set.
					if(mediaInfoAudio.getAudioWaveFormatEx() == null)
					{
						if(audioCodecId == 2)
						{
							// Needs the 4 MP3 header bytes that follow the one-byte FLV audio
							// header.
							if(dataLen < 5)
								return;
							
							byte[] mp3HeaderData = new byte[4];
							System.arraycopy(audioData, 1, mp3HeaderData, 0, mp3HeaderData.length);
							
							byte[] mp3WaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3HeaderData);
							if(mp3WaveFormatEx != null)
								mediaInfoAudio.setAudioWaveFormatEx(mp3WaveFormatEx);
							
							MP3HeaderData mp3HeaderObject = new MP3HeaderData();
							int sync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderData, mp3HeaderObject);

							// When syncHeader returns 0, the header is not decoded, and sample
							// rate, channels and samples per frame stay as they were.
							if(sync != 0)
							{
								MP3BufferedDecoder.decodeHeader(sync, 0, mp3HeaderObject);
								int audioSR = MP3BufferedDecoder.frequency(mp3HeaderObject);
								int channels = 2;
								// Mode 3 gives one channel; every other mode is counted as two.
								switch(mp3HeaderObject.h_mode)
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
								
								mediaInfoAudio.setAudioSamplingRate(audioSR);
								mediaInfoAudio.setAudioChannels(channels);
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(channels * 2);
								
								audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderObject);
							}
							
							mediaInfoAudio.setAudioFourCC(Base64.endsWith(-0x13 - -0x19, ""));
							String audioTagStr = (mp3HeaderObject.h_layer < 3)?Base64.endsWith(0x39 - 0x21, ""):JSON.startsWith("", 0x3C - 0x24);
							mediaInfoAudio.setAudioTag(audioTagStr);
							// For layers below 3, a codec name is built and a warning logged once
							// until lastAudioCodecWarning is reset.
							if(mp3HeaderObject.h_layer < 3)
							{
								String audioCodecStr = JSON.startsWith("", -0x38 - -0x8) + MP3Utils.layerToObjectType(mp3HeaderObject.h_layer);
								if(lastAudioCodecWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.startsWith("", 0x587 / 0xcd) + stream.getContextStr() + JSON.startsWith("", 0xd * 0x2d) + audioCodecStr + JSON.startsWith("", 0x3ef / 0xb1));
									lastAudioCodecWarning = false;
								}
							}
						}
						else if(audioCodecId == 1 && dataLen > 8)
						{
							int flvHeaderLen = 1;
							// The AC3 frame is parsed from just after the one-byte FLV header to
							// the end of the array.
							int ac3DataLen = audioData.length-flvHeaderLen;
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioData, flvHeaderLen, ac3DataLen);
							if(ac3Frame != null)
							{
								boolean isEAC3 = ac3Frame.isEAC3();
								
								byte[] ac3Box = AC3Utils.ac3FrameToBox(ac3Frame);
								if(ac3Box != null)
								{
									byte[] privateData = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Box);
									if(privateData != null)
									{
										mediaInfoAudio.setAudioWaveFormatEx(privateData);
										mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
										mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(ac3DataLen);
										mediaInfoAudio.setAudioFourCC(isEAC3?Base64.endsWith(0x24 - -0x27, ""):JSON.startsWith("", -0x1 - 0x16));
										mediaInfoAudio.setAudioTag(Base64.endsWith(-0x2d - -0x1a, ""));
										audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
									}
								}
							}
						}
					}
					// Audio is dropped until some config or first frame has produced a wave
					// format.
					if(mediaInfoAudio.getAudioWaveFormatEx() == null)
						return;
					
					// Replaces the millisecond timecode with one derived from a running sample
					// count, so frame times do not drift through rounding. Example at 44100 Hz
					// with 1024 samples per frame: a packet at 1000 ms sets the count to 44100. A
					// next packet at 1023 ms gives count 45124, which rounds back to 1023 ms,
					// within 1 ms, so ts100ns becomes 45124*10000000/44100 = 10232199 instead of
					// 10230000.
					if(mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
					{
						// A first or changed sample rate restarts the count from this packet's
						// time and leaves its timecode as the plain converted value.
						if(lastAudioAdjSampleRate != -1 && lastAudioAdjSampleRate == mediaInfoAudio.getAudioSamplingRate())
						{
							long sampleCountAccum = lastAudioAdjTimecode + audioSamplesPerFrame;
							long sampleCountAccumTimecode = Math.round(sampleCountAccum * 1000.0 / lastAudioAdjSampleRate);
							int diff = (int)Math.abs(sampleCountAccumTimecode-ts);
							if(debugAudioAdjTimecodes)
								System.out.println(JSON.startsWith("", 0x17 * 0x1b) + diff + JSON.startsWith("", 0x1d - 0x3f) + sampleCountAccumTimecode + "" + ts + "" + lastAudioAdjSampleRate);
							// Within 1 ms the counted time is used. A larger gap means the count
							// no longer matches the packets, so the count is resynced from the
							// packet time and the packet keeps its plain timecode.
							if(diff <= 1)
							{
								// Above this count, multiplying by 10000000 would come close to
								// the long limit of about 9.22e18, so BigInteger is used instead.
								if(sampleCountAccum >= 922337203685L)
								{
									BigInteger adjTimecodeObj = new BigInteger(sampleCountAccum + "");
									BigInteger timeScaledObj = adjTimecodeObj.multiply(audioAdjFactor);
									ts100ns = timeScaledObj.divide(lastAudioAdjSampleRateObj).longValue();
								}
								else
									ts100ns = (sampleCountAccum * 10000000L) / lastAudioAdjSampleRate;
								lastAudioAdjTimecode = sampleCountAccum;
							}
							else
							{
								lastAudioAdjTimecode = Math.round(ts * lastAudioAdjSampleRate / 1000.0);
								if(debugAudioAdjTimecodes)
									System.out.println(Base64.endsWith(0x23 * 0x37, "") + lastAudioAdjTimecode);
							}
						}
						else
						{
							lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
							lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate + "");
							lastAudioAdjTimecode = Math.round(ts * lastAudioAdjSampleRate / 1000.0);
						}
					}

					if(pendingAudioFragment != null)
					{
						boolean doFragmentBreak = false;
						// With video present and alignment on, audio breaks after a video key
						// frame or once the accumulated duration passes the maximum. Otherwise it
						// breaks when the packet falls before the fragment start or lies more than
						// the target duration past it. For example, a 2000 ms target with start
						// 10000000 breaks at any ts100ns above 30000000.
						if(videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
						{
							doFragmentBreak = pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000));
						}
						else 
							doFragmentBreak = pendingAudioFragment.startTime >= 0 &&(ts100ns < pendingAudioFragment.startTime || ts100ns-pendingAudioFragment.startTime > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000));
						
						if(doFragmentBreak)
						{
							// Uses up the key-frame signal, so in aligned mode the next audio
							// fragment waits for the next video key frame.
							videoHitKeyFrame = false;
							
							// The fragment ends where this packet starts; this packet opens the
							// next fragment.
							pendingAudioFragment.duration = ts100ns - pendingAudioFragment.startTime;
							// if the duration went negative, recalculate it from the frame timecodes
							if(pendingAudioFragment.duration < 0)
								pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, ts100ns);
							// The closed fragment is queued before headers are built, so it can
							// act as read-ahead for older fragments. The returned map holds
							// headers only for fragments that now have enough followers.
							pendingAudioFragments.add(pendingAudioFragment);
							
							// add the contents to the shared store & build headers
							smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, ts100ns);
							
							Map<Long, SmoothStreamingFragmentHeader> newFragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
							for(Long startTimeObj : newFragmentHeaders.keySet())
							{
								SmoothStreamingFragmentHeader headerObj = newFragmentHeaders.get(startTimeObj);
								smoothStreamingPacketizer.setFragmentAudioHeader(startTimeObj, headerObj, mediaInfoAudio);
							}
							newFragmentHeaders.clear();
														
							pendingAudioFragment = null;
						}
					}
					
					// Opens a fragment starting at this packet and registers it with the
					// packetizer under that start time. Later samples and the header use that
					// start time as their key.
					if(pendingAudioFragment == null)
					{
						pendingAudioFragment = new SmoothStreamingPendingFragment();
						if(pendingAudioFragment.startTime == -1)
							pendingAudioFragment.startTime = ts100ns;
						
						// open up the shared AV
						smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
						// Encryption data is collected per fragment only when an audio encryptor
						// is set.
						if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
							pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
					}
					
					// A sample older than the last accepted one is counted and dropped. The
					// fragment opened just above stays open.
					if(lastAdjAudioTimecode >= 0 && ts100ns < lastAdjAudioTimecode)
					{
						if(lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(0x3f3 / 0xbf, "") + smoothStreamingPacketizer.getContextStr() + Base64.endsWith(0x7 * 0x33, "") + ts100ns + "" + lastAdjAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}
						lastAdjAudioTimecodeBackwardsCount++;
					}
					else
					{
						// durationAccum grows by the gap between accepted samples. It only matters
						// for the maximum-duration break in aligned mode.
						if(lastAdjAudioTimecode >= 0)
						{
							long duration = ts100ns - lastAdjAudioTimecode;
							if(duration <= 0)
							{
								int sampleRate = 48000;
								if(mediaInfoAudio != null)
									sampleRate = mediaInfoAudio.getAudioSamplingRate();
								duration = sampleRate / ((audioSamplesPerFrame > 0)?audioSamplesPerFrame:1024);
							}
							
							pendingAudioFragment.durationAccum += duration;
						}
						lastAdjAudioTimecode = ts100ns;
						lastAdjAudioTimecodeBackwardsCount = 0;
						
						// AAC data starts after two header bytes; MP3 and AC3 data start after
						// one.
						int payloadOffset = (audioCodecId==10)? 2:1;
						int payloadSize = dataLen - payloadOffset;
						
						SmoothStreamingMediaPacket audioMediaPacket = new SmoothStreamingMediaPacket();
						audioMediaPacket.setType(8);
						audioMediaPacket.setTimecode(ts100ns);
						
						// With encryption, the packet carries the encryptor's output fragments. If
						// encryption returns null, the packet is still stored, with an empty
						// fragment list.
						if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
						{
							PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, audioData, payloadOffset, dataLen-payloadOffset);
							if(encryptionResult != null)
							{
								audioMediaPacket.setFragmentList(encryptionResult.getFragments());
								pendingAudioFragment.playReadySampleData.add(encryptionResult);
							}
						}
						else
							audioMediaPacket.getFragmentList().addPacketFragment(new PacketFragment(audioData, payloadOffset, payloadSize));
						
						// The sample goes both to the packetizer's store, keyed by the fragment
						// start, and into the pending fragment for header building.
						smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, audioMediaPacket);
						
						pendingAudioFragment.frames.add(audioMediaPacket);
						pendingAudioFragment.size += audioMediaPacket.getSize();
					}
				}
			}
			else if(packetType == 9)
			{
				// H.264 tags need 5 header bytes: flags, the AVC packet type and a 3-byte
				// composition offset.
				if(dataLen >= 5)
				{
					byte[] videoDataOrig = packet.getData();
	
					int ptsOffset = 5;
					
					byte[] videoData = videoDataOrig;
					int videoDataOffset = ptsOffset;
					
					int videoDataLen = dataLen - videoDataOffset;
					
					int codecInfo = videoData[0]&0xff;
					// Here frameType holds byte 1, the AVC packet type: 1 for frame data and 0 for
					// the AVCC config. Inside the frame branch it is replaced by the FLV frame
					// type.
					int frameType = videoData[1]&0xff;
					
					int videoCodecId = FLVUtils.getVideoCodec(codecInfo);
					
					// 7: H.264
					if(videoCodecId == 7)
					{
						if(videoCodecId == 7 && frameType == 1)
						{
							// From here on, frameType is the FLV frame type, where 1 marks a key
							// frame.
							frameType = FLVUtils.getFrameType(codecInfo);
							videoExists = true;
							
							int ctts = 0;
							if(videoCodecId == 7 && dataLen >= 5)
								ctts = FLVUtils.getVideoTimecodeOffset(videoData)*10000;
							
							if(waitingForKeyFrame && frameType != 1)
								return;
							
							if(frameType == 1)
								videoHitKeyFrame = true;
							
							waitingForKeyFrame = false;
	
							// If no config packet has been seen yet, asks the stream for the one
							// in effect at this time. Without one, the frame is dropped.
							if(h264CodecConfigPart == null)
							{
								AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(ts);
								if(codecConfigPacket != null)
									h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfigPacket.getData(), 5, codecConfigPacket.getSize()-5);
							}
							
							if(h264CodecConfigPart == null)
								return;
							
							if(pendingVideoFragment != null)
							{
								// Video fragments break only at key frames, and never while the
								// fragment is empty.
								boolean doFragmentBreak = (frameType&0xff) == 1 && pendingVideoFragment.frames.size() > 0;
								
								// Example with a 1000 ms minimum and key frames every 300 ms: the
								// first three short key frames are skipped as breaks, and the
								// fourth (count 4) forces one. The counter resets at each break.
								if(doFragmentBreak && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
								{
									long dur = ts100ns-pendingVideoFragment.startTime;
									if(dur > 0 && dur < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
									{
										videoMinDurationSkipBreakCount++;
										if(videoMinDurationSkipBreakCount < 4)
											doFragmentBreak = false;
									}
								}
								
								if(doFragmentBreak)
								{
									pendingVideoFragment.duration = ts100ns - pendingVideoFragment.startTime;
									// if the duration went negative, recalculate it from the frame timecodes
									if(pendingVideoFragment.duration < 0)
										pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, ts100ns);
									pendingVideoFragments.add(pendingVideoFragment);
											
									// add the contents to the shared store & build headers
									smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, ts100ns);
									videoMinDurationSkipBreakCount = 0;
									
									long duration = pendingVideoFragment.duration;
									// Writes into a ring of three slots. The index keeps growing,
									// so later durations overwrite the oldest slot.
									fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = duration;
									fragmentDurationIndex++;
									
									// This is true only once: after the third video fragment since
									// the last full reset.
									if(fragmentDurationIndex == fragmentDurations.length)
									{
										String durationsStr = "";
										boolean warning = true;
										for(int i=0; i<fragmentDurations.length; i++)
										{
											// Converts 100 ns units to seconds with one decimal
											// place: 23000000/1000000 = 23, then /10.0 = 2.3.
											double fragDuration = fragmentDurations[i]/1000000L/10.0;
											if(i > 0)
												durationsStr += "";
											// If all three durations are below 4.1 s, the line is
											// logged at info level; otherwise it is logged at
											// warn.
											if(fragDuration >= 4.1)
												warning = false;
											durationsStr += fragDuration+"";
										}
										if(warning)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(-0xd + 0x62,"") + smoothStreamingPacketizer.getContextStr() + JSON.startsWith("", 0xd - -0x5) + durationsStr + "");
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.startsWith("", 0x2d * 0x5) + smoothStreamingPacketizer.getContextStr() + JSON.startsWith("", -0x2b - 0x4) + durationsStr + "");
									}
									
									// Builds headers for any queued video fragments that now have
									// readAheadSize followers and passes them to the packetizer
									// with the video media info.
									Map<Long, SmoothStreamingFragmentHeader> newFragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
									for(Long startTimeObj : newFragmentHeaders.keySet())
									{
										SmoothStreamingFragmentHeader headerObj = newFragmentHeaders.get(startTimeObj);
										smoothStreamingPacketizer.setFragmentVideoHeader(startTimeObj, headerObj, mediaInfoVideo);
									}
									newFragmentHeaders.clear();
									
									pendingVideoFragment = null;
								}
							}
							
							if(pendingVideoFragment == null)
							{
								pendingVideoFragment = new SmoothStreamingPendingFragment();
								if(pendingVideoFragment.startTime == -1)
									pendingVideoFragment.startTime = ts100ns;
	
								// Opens the packetizer's store for this fragment, keyed by the
								// same start time that later samples use.
								smoothStreamingPacketizer.startFragmentVideo(ts100ns);
								if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
							}
							
							// A frame older than the last accepted one is counted and dropped.
							if(lastAdjVideoTimecode >= 0 && ts100ns < lastAdjVideoTimecode)
							{
								if(lastAdjVideoTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.startsWith("", 0x3f5 / 0xfd) + smoothStreamingPacketizer.getContextStr() + JSON.startsWith("", -0x37 - -0x38) + ts100ns + "" + lastAdjVideoTimecode);
									lastAdjVideoTimecodeWarning = false;
								}
								lastAdjVideoTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjVideoTimecode = ts100ns;
								lastAdjVideoTimecodeBackwardsCount = 0;
								
								// Frames are stored with 4-byte NAL sizes, so other sizes are
								// rewritten into a new array. If the rewrite returns null, the
								// original bytes are used.
								int NALUnitSizeLen = 4;
								if(h264CodecConfigInfo != null)
									NALUnitSizeLen = h264CodecConfigInfo.nalUnitLen;
								
								if(NALUnitSizeLen != 4)
								{
									byte videoDataFixed[] = H264Utils.fixNALUnitSizeLen(videoData, videoDataOffset, videoDataLen, NALUnitSizeLen, 4);
									if(videoDataFixed != null)
									{
										videoData = videoDataFixed;
										videoDataOffset = 0;
										videoDataLen = videoData.length;
									}
								}
								
								PacketFragmentList fragments = null;
								
								// Version 2 and later keep AVCC framing and may encrypt with a
								// clear prefix; version 1 converts to delimited NAL units.
								if(smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
								{
									// for version 2, pass it in in AVCC format w/ 4-byte size (no NAL unit breaks)
									if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
										PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, videoData, videoDataOffset, videoDataLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
										if(encryptionResult != null)
										{
											fragments = encryptionResult.getFragments();
											pendingVideoFragment.playReadySampleData.add(encryptionResult);
										}
									}
									else
									{
										fragments = new PacketFragmentList();
										fragments.addPacketFragment(new PacketFragment(videoData, videoDataOffset, videoDataLen));
									}
								}
								else
								{
									// for version 1, we need to convert to the wordy Annex-B format w/ delimiter 
									fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoData, videoDataOffset, videoDataLen, frameType, h264CodecConfigPart);
								}
								
								// If conversion or encryption yields null, the frame is dropped,
								// although its timecode has already been recorded as the last
								// accepted one.
								if(fragments != null)
								{
									SmoothStreamingMediaPacket videoMediaPacket = new SmoothStreamingMediaPacket();
									videoMediaPacket.setType(9);
									
									videoMediaPacket.getFragmentList().addPacketFragments(fragments);
									videoMediaPacket.setTimecode(ts100ns);
									videoMediaPacket.setCTTS(ctts);
									videoMediaPacket.setFrameType(frameType);
									
									smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, videoMediaPacket);
									
									pendingVideoFragment.frames.add(videoMediaPacket);
									pendingVideoFragment.size += fragments.size();
								}
							}
						}
						else if(frameType == 0)
						{
							// A config packet replaces both AVCC views and the video media info.
							// The config body starts after the 5-byte header.
							h264CodecConfigPart = H264Utils.breakApartAVCC(videoDataOrig, ptsOffset, videoDataLen);
							h264CodecConfigInfo = H264Utils.decodeAVCC(videoDataOrig, ptsOffset);
							if(h264CodecConfigPart != null)
							{
								byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(privateData);
							}
							
							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							
							mediaInfoVideo.setVideoFourCC(Base64.endsWith(-0x2d - 0x33, ""));
						}
					}
				}
			}
			else if(packetType == 18 || packetType == 15)
			{
				// Data packets go to the data handler only when data events are on and a handler
				// is set.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(packet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith(-0x3f - 0x8, "") + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive backwards samples on either track is treated as a timeline
		// change. resetStream clears the last timecodes, so the next packets are accepted again.
		if(lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.startsWith("", 0x33a / 0x8d) + smoothStreamingPacketizer.getContextStr() + Base64.endsWith(0x8 - 0x29, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.startsWith("", 0x11e / 0x3b));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Gives bits per second over the listed fragments. For example, 250000 bytes across 20000000
	 * units (2 s) gives 250000*8*10000000/20000000 = 1000000. With zero total duration it returns
	 * 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;
		long totalDuration = 0;
		long totalSize = 0;
		Iterator<SmoothStreamingPendingFragment> pendingFragmentIter = pendingFragments.iterator();
		while (pendingFragmentIter.hasNext())
		{
			SmoothStreamingPendingFragment pendingFragment = pendingFragmentIter.next();
			totalDuration += pendingFragment.duration;
			totalSize += pendingFragment.size;
		}
		if(totalDuration > 0)
			bitrate = (int)((totalSize * 8L) * 10000000L / totalDuration);
		
		return bitrate;
	}
	
	/**
	 * Pops fragments from the front while more than readAheadSize remain, so with readAheadSize 2
	 * the header for fragment N is built when fragment N+2 closes. Each header lists the start
	 * times and durations of the fragments that follow it.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is estimated once, from every fragment then queued, and only while
			// mediaInfoVideo has none.
			if(mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = computeBitrate(pendingFragments);
				if(bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.startsWith("", 0x2 + 0x70) + smoothStreamingPacketizer.getContextStr() + JSON.startsWith("", 0x69 - 0x33) + bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}
			
			try
			{
				// prepare the composite fragment from the list
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				// The next fragment's start serves as the end time of this fragment's last sample.
				long fragmentDurationDelta = pendingFragments.get(0).startTime;
				
				// prepare the composite fragment for a header image
				MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia fragmentMedia = new MP4FragmentWriterMedia();
				fragmentMedia.packets = pendingFragment.frames;
				fragmentMedia.lastTimecode = fragmentDurationDelta;
				fragmentMedia.timescaleAdjust = 1;
				fragmentMedia.playReadySampleData = pendingFragment.playReadySampleData;
				
				// Sample encryption data is flushed before the writer reads it for the PlayReady
				// box.
				if(fragmentMedia.playReadySampleData != null)
					fragmentMedia.playReadySampleData.flush();
				
				fragmentMedia.startTimecode = pendingFragment.startTime;
				fragmentMedia.duration = pendingFragment.duration;
				// prepare header data for read-ahead negotiation with the client
				fragmentMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					fragmentMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					fragmentMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				// build the composite header image
				int size = MP4FragmentWriter.getFragmentSize(fragmentMedia, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(fragmentMedia);

				byte[] headerImage = new byte[size];

				// prepare the composite header image
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(headerImage, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomMFHD(headerImage, offset, fragmentContext, fragmentMedia);

				offset = MP4FragmentWriter.writeStartTRAF(headerImage, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomTFHD(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomTRUN(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomSDTP(headerImage, offset, fragmentContext, fragmentMedia);
				
				// The PlayReady track box is written only when the fragment collected encryption
				// data.
				if(fragmentMedia.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerImage, offset, fragmentContext, fragmentMedia);
				
				offset = MP4FragmentWriter.writeAtomUUID(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeStopTRAF(headerImage, offset, fragmentContext);

				offset = MP4FragmentWriter.writeStopMOOF(headerImage, offset, fragmentContext);

				offset = MP4FragmentWriter.writeStartMDAT(headerImage, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStopMDAT(headerImage, offset, fragmentContext, mdatSize);

				// add the header to the result map
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(headerImage, 0, size));
				// Keyed by the fragment's start time, the same key its samples were stored under
				// in the packetizer.
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.startsWith("", -0x2e - 0x3a) + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Follows the same steps as buildVideoFragmentHeaders, applied to the audio queue and
	 * mediaInfoAudio.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if(mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = computeBitrate(pendingFragments);
				if(bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(0x7 - 0x36, "") + smoothStreamingPacketizer.getContextStr() + Base64.endsWith(0x3b * 0x11, "") + bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}
			
			try
			{
				// prepare the composite fragment from the list
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				long fragmentDurationDelta = pendingFragments.get(0).startTime;
				
				// prepare the composite fragment for a header image
				MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia fragmentMedia = new MP4FragmentWriterMedia();
				fragmentMedia.packets = pendingFragment.frames;
				fragmentMedia.lastTimecode = fragmentDurationDelta;
				fragmentMedia.timescaleAdjust = 1;
				fragmentMedia.playReadySampleData = pendingFragment.playReadySampleData;
				
				if(fragmentMedia.playReadySampleData != null)
					fragmentMedia.playReadySampleData.flush();
				
				fragmentMedia.startTimecode = pendingFragment.startTime;
				fragmentMedia.duration = pendingFragment.duration;
				// prepare header data for read-ahead negotiation with the client
				fragmentMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					fragmentMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					fragmentMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				// build the composite header image
				int size = MP4FragmentWriter.getFragmentSize(fragmentMedia, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(fragmentMedia);

				byte[] headerImage = new byte[size];

				// prepare the composite header image
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(headerImage, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomMFHD(headerImage, offset, fragmentContext, fragmentMedia);

				offset = MP4FragmentWriter.writeStartTRAF(headerImage, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomTFHD(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomTRUN(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomSDTP(headerImage, offset, fragmentContext, fragmentMedia);
				
				if(fragmentMedia.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerImage, offset, fragmentContext, fragmentMedia);
				
				offset = MP4FragmentWriter.writeAtomUUID(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeStopTRAF(headerImage, offset, fragmentContext);

				offset = MP4FragmentWriter.writeStopMOOF(headerImage, offset, fragmentContext);

				offset = MP4FragmentWriter.writeStartMDAT(headerImage, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStopMDAT(headerImage, offset, fragmentContext, mdatSize);

				// add the header to the result map
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(headerImage, 0, size));
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith(0x451 / 0xca, "") + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Builds text-track fragments for the data queue, using the same read-ahead rule as the media
	 * tracks. Unlike audio and video, the payload string is written into the image's own mdat.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = null;

		fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment pendingDataFragment = pendingFragments.remove(0);

				String dataMsg = pendingDataFragment.dataPayload;
				// A null payload gives an empty mdat.
				if (dataMsg == null)
					dataMsg = "";
				long startTimecode = pendingDataFragment.startTime;
				long duration = pendingDataFragment.duration;

				// prepare the composite fragment for a header image
				MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia fragmentMedia = new MP4FragmentWriterMedia();
				fragmentMedia.timescaleAdjust = 1;
				
				fragmentMedia.startTimecode = startTimecode;
				fragmentMedia.duration = duration;
				// prepare header data for read-ahead negotiation with the client
				fragmentMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					fragmentMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					fragmentMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				// build the composite header image
				int mdatSize = dataMsg.length();

				// The image size is the writer's box size plus the payload length.
				int size = MP4TextTrackFragmentWriter.getFragmentSize(fragmentMedia) + mdatSize;

				byte[] headerImage = new byte[size];

				// prepare the composite header image
				int offset = 0;
				offset = MP4TextTrackFragmentWriter.writeStartMOOF(headerImage, offset, fragmentContext);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(headerImage, offset, fragmentContext);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(headerImage, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(headerImage, offset, fragmentContext);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(headerImage, offset, fragmentContext);
				
				offset = MP4TextTrackFragmentWriter.writeStartMDAT(headerImage, offset, fragmentContext);
				// The payload is copied at the offset taken right after the mdat box is started.
				int offsetMData = offset;
				offset = MP4TextTrackFragmentWriter.writeStopMDAT(headerImage, offset, fragmentContext, mdatSize);
				System.arraycopy(dataMsg.getBytes(), 0, headerImage, offsetMData, dataMsg.length());

				// add the header to the result map
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(headerImage, 0, size));
				fragmentHeaders.put(new Long(pendingDataFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.startsWith("", 0x1b * 0x2d) + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Asks the data-track handler for the payload at ts and queues it as a data fragment. It then
	 * forwards any headers that now have enough read-ahead to the packetizer.
	 */
	public void performDataTrackCallbacks(long ts)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataHandler == null)
			return;

		String msg = dataHandler.getTrackData(ts);
		long dataTS = ts;
		// Each data fragment spans one event interval; 2000 ms, for example, gives 20000000.
		long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;

		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		pendingDataFragment.startTime = dataTS * 10000L;
		pendingDataFragment.duration = duration;
		pendingDataFragment.dataPayload = msg;
		pendingDataFragments.add(pendingDataFragment);
		
		Map<Long, SmoothStreamingFragmentHeader> newFragmentHeaders = buildDataFragmentHeaders(pendingDataFragments);
		for (Long startTimeObj : newFragmentHeaders.keySet())
		{
			SmoothStreamingFragmentHeader headerObj = newFragmentHeaders.get(startTimeObj);
			// Each built header is passed with this call's interval as its duration.
			smoothStreamingPacketizer.addDataFragment(startTimeObj, duration, headerObj);
		}
		
		newFragmentHeaders.clear();
	}
}
