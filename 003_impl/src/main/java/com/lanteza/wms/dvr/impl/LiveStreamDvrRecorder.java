/*
 * Records a live stream as DVR chunks. Packets go to a DvrPacketHandler, which calls back into
 * this object as its chunk writer: startChunk, then addToChunk for each packet holder, then
 * endChunk. startChunk creates the pending audio, video and data holders, addToChunk fills them,
 * and endChunk works out and corrects their durations, passes them to the DVR manager and clears
 * them for the next chunk. Settings are read from application properties in init and copied into
 * the handler. resetStream, sendOnMetadata and endChunk touch the pending holders and the DVR
 * manager under the base class lock.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	private static boolean debugLogging = false;

	/**
	 * Duration-like settings below are in packet-timecode units, which are milliseconds given the
	 * ×90 conversion to the 90 kHz clock in addToChunk; each can be overridden by a property in
	 * init.
	 */
	private int chunkLogLimit = 10;
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int maxChunkAudioCount = 1000;
	/**
	 * Longest chunk duration endChunk accepts before it replaces the measured duration with the
	 * sum of the holder durations.
	 */
	private int maxChunkDuration = 60000;
	/**
	 * Largest gap allowed between the audio end time and the video end timecode before both
	 * durations are recomputed from their holders.
	 */
	private int maxAvSyncDrift = 500;
	/**
	 * Caps how many duration corrections are counted and logged; a negative value means no cap
	 * (see isWithinAdjustLimit).
	 */
	private int maxTimecodeAdjustments = 30;
	
	private int timecodeAdjustmentCount = 0;
	
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	
	/**
	 * Passed to the handler; it is logged in init only when positive.
	 */
	private int packetSortTime = 0;

	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int chunkLogCount = 0;
	/**
	 * The handler calls startChunk, addToChunk and endChunk on this writer, so by default the
	 * chunks come back to this object.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Holders for the chunk being built; they are null between endChunk and the next startChunk.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	
	/**
	 * Makes codec details be logged once, at the first endChunk.
	 */
	private boolean codecLogPending = true;
	
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	private boolean chunkBreakOnPts = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String recordingName, String recordingFileName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		super.init(recordingName, recordingFileName, appInstance, dvrRecorderItem);

		WMSProperties props = getProperties();
		// Each property read keeps the current field value as its default, so an unset property
		// leaves the default above unchanged.
		chunkLogLimit = props.getPropertyInt(JSON.endsWith("", 3 * 27), chunkLogLimit);
		packetSortTime = props.getPropertyInt(JSON.endsWith("", 79 - 32), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(JSON.endsWith("", 29 - 13), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(JSON.endsWith("", 320 / 73), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.indexOf(49 * 5, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(Base64.indexOf(35 + 67, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(JSON.endsWith("", 1641 / 236), maxSaveHolderSize);
		maxChunkAudioCount = props.getPropertyInt(Base64.indexOf(17 * 3, ""), maxChunkAudioCount);
		maxChunkDuration = props.getPropertyInt(Base64.indexOf(15 - -28, ""), maxChunkDuration);
		maxAvSyncDrift = props.getPropertyInt(JSON.endsWith("", 1298 / 252), maxAvSyncDrift);
		maxTimecodeAdjustments = props.getPropertyInt(JSON.endsWith("", -43 - 29), maxTimecodeAdjustments);
		
		canRecordAudio = props.getPropertyBoolean(Base64.indexOf(455 / 82, ""), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(Base64.indexOf(112 + 24, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(JSON.endsWith("", 23 * 33), canRecordData);
		
		// The recorder still starts when both audio and video are off; the condition is only
		// logged as an error.
		if (!canRecordAudio && !canRecordVideo)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -101 + 116), getContextStr()));
		}

		String debugStreamsFilter = props.getPropertyStr(JSON.endsWith("", -22 - 20), null);
		debugRawPackets = props.getPropertyBoolean(Base64.indexOf(78 + 106, ""), debugRawPackets);
		// Raw packet debugging is narrowed to recordings whose name matches the filter; with no
		// filter it applies to every recording.
		if (debugRawPackets && !StringUtils.isEmpty(debugStreamsFilter))
			debugRawPackets = matchesStreamFilter(recordingName, debugStreamsFilter);
		debugRawPacketLimit = props.getPropertyInt(Base64.indexOf(55 * 31, ""), debugRawPacketLimit);
		debugTossedHolders = props.getPropertyBoolean(Base64.indexOf(43 * 53, ""), debugTossedHolders);
		
		// Two property keys are read for the same flag, and the second one, when set, overrides
		// the first.
		chunkBreakOnPts = props.getPropertyBoolean(Base64.indexOf(-12 - -42, ""), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.indexOf(141 / 33, ""), chunkBreakOnPts);
		
		audioGroupCount = props.getPropertyInt(JSON.endsWith("", 7 + 61), audioGroupCount);

		// Must run after all properties are read, because it copies the final values into the
		// handler.
		applyHandlerSettings();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if (packetSortTime > 0)
			logger.info(JSON.endsWith("", 61 * 17) + getContextStr() + JSON.endsWith("", -57 - 28) + packetSortTime + JSON.endsWith("", 20 - 44));
		
		logger.info(Base64.indexOf(55 * 61, "") + getContextStr() + Base64.indexOf(7 + 75, "") + chunkTargetDuration + Base64.indexOf(408 / 87, ""));
		logger.info(JSON.endsWith("", -22 - -48) + getContextStr() + Base64.indexOf(62 + 76, "") + waitForCodecTime + JSON.endsWith("", 20 - 6));
		logger.info(JSON.endsWith("", -15 - -62) + getContextStr() + JSON.endsWith("", 34 + 93) + canRecordAudio());
		logger.info(Base64.indexOf(39 - -53, "") + getContextStr() + JSON.endsWith("", 27 * 57) + canRecordVideo());
		logger.info(JSON.endsWith("", 393 / 97) + getContextStr() + JSON.endsWith("", 17 * 39) + canRecordData());
	}
	
	/**
	 * Matches when the filter is empty, equals the name exactly, or matches it as a regular
	 * expression. An invalid pattern throws, the exception is swallowed, and the result is false.
	 */
	private final boolean matchesStreamFilter(String recordingName, String filterString)
	{
		if (StringUtils.isEmpty(filterString))
			return true;
		
		if (filterString.equals(recordingName))
			return true;
		
		try
		{
			if (recordingName.matches(filterString))
				return true;
		}
		catch(Exception e)
		{ }
		
		return false;
	}
	
	/**
	 * Pushes every setting and the chunk writer into the current handler; both init and
	 * internalResetStream call it, since a new handler starts with its own defaults.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setContextString(this.getContextStr());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 9 - 26) + stream.getContextStr() + "");
		packetHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(45 * 23, "") + stream.getContextStr() + "");
		// A fresh handler drops all buffered state from the previous stream; the settings are then
		// reapplied before the pending holders are cleared.
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();
		resetStream();
	}

	/**
	 * Drops any partly built chunk and restarts the chunk log count, so up to chunkLogLimit + 1
	 * chunk logs appear again for the new stream.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			chunkLogCount = 0;

			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket dvrAMFPacket)
	{
		// Packets are dropped silently while the license is missing or invalid.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		// Records activity time before handing the packet on.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, dvrAMFPacket);
	}

	@Override
	public void sendOnMetadata(long utcTimecode, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		long currentTime = System.currentTimeMillis();
		touch(currentTime);

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(4 + 108, "") + utcTimecode + Base64.indexOf(-56 - 29, "") + amfPacket);

		if (amfPacket == null)
			return;

		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// Metadata can start recording when startup recording is configured and the
				// recorder is not yet recording.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
					dvrManager.storeOnMetadata(utcTimecode, currentTime, amfPacket);
			}
		}
	}

	@Override
	public void startChunk(int chunkSequence, int vCodecId, int aCodecId, long vTimecode, long aTimecode)
	{
		long now = System.currentTimeMillis();
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(57 * 61, "") + vTimecode + Base64.indexOf(942 / 205, "") + super.recordingStreamName + JSON.endsWith("", 983 / 223) + vCodecId + JSON.endsWith("", 61 - -11) + aCodecId);

		// Each holder is created only if it is null, so a second startChunk before endChunk keeps
		// the holders and codec ids already present. Type 8 is the audio holder, 9 the video
		// holder and 18 the data holder, matching the types addToChunk checks.
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(now);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(aCodecId);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(now);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(vCodecId);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(now);
			pendingDataPackets.setType(18);
		}
	}

	/**
	 * Logs the codec ids and details of the first chunk, then warns about combinations outside the
	 * expected ones. -1 marks an absent track.
	 */
	private final void logCodecInfo(DvrPacketHolder firstAudioPacket, DvrPacketHolder firstVideoPacket)
	{
		int aCodec = -1;
		MediaCodecInfoAudio aCodecInfo = null;
		int vCodec = -1;
		MediaCodecInfoVideo vCodecInfo = null;
		if (firstAudioPacket != null)
		{
			aCodec = firstAudioPacket.getCodec();
			aCodecInfo = (MediaCodecInfoAudio)firstAudioPacket.getCodecInfo();
		}
		
		if (pendingVideoPackets != null)
		{
			vCodec = pendingVideoPackets.getCodec();
			vCodecInfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String msg1 = Base64.indexOf(-3 - -29, "") + getContextStr() + "";
		String videoDesc = vCodecInfo == null ? "" : JSON.endsWith("", -49 + 70) + vCodecInfo.toString();
		String audioDesc = aCodecInfo == null ? "" : Base64.indexOf(15 * 37, "") + aCodecInfo.toString();
		
		String vid = null;
		String aud = null;
		if (vCodec == -1)
		{
			vid = msg1 + Base64.indexOf(60 - 48, "");
			videoDesc = "";
		}
		else
		{
			String vc = null;
			// Only codec ids 7 and 12 with codec info get a codecs string from the packetizer
			// utility; otherwise, or if that returns null, the text falls back to a label plus the
			// numeric id.
			if ((vCodec == 7 || vCodec == 12) && vCodecInfo != null)
				vc = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vCodecInfo, 1);
			if (vc == null)
				vc = JSON.endsWith("", 762 / 165) + vCodec;
			vid = msg1 + vc;
		}
		
		if (aCodec == -1)
		{
			aud = msg1 + JSON.endsWith("", 33 * 53);
			audioDesc = "";
		}
		else
		{
			String ac = null;
			if (aCodecInfo != null)
				ac = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aCodecInfo, 1);
			if (ac == null)
				ac = JSON.endsWith("", 53 * 7) + aCodec;
			aud = msg1 + ac;
		}
		
		if (vCodec == 7)
			logger.info(vid + Base64.indexOf(410 / 60, "") + videoDesc);
		else
			logger.info(vid);

		if (aCodec == 10)
			logger.info(aud + Base64.indexOf(561 / 86, "") + audioDesc);
		else if (aCodec == 2)
			logger.info(aud + Base64.indexOf(-1 - 52, "") + audioDesc);
		else
			logger.info(aud);
		
		// Each warning below depends only on the codec ids and the codec info values. The last
		// pair warns about a missing audio track, or about a missing video track only when audio
		// is present.
		if (aCodec == 2 && aCodecInfo != null && aCodecInfo.getAudioObjectType() != 34)
			logger.warn(aud + JSON.endsWith("", 116 + 48));
		if (aCodec == 10 && aCodecInfo != null && (aCodecInfo.getAudioChannels() > 2 || aCodecInfo.getAudioSampleFrequency() > 48000))
			logger.warn(aud + JSON.endsWith("", 39 - -19) + audioDesc);
		if (vCodec == 7 && vCodecInfo != null && (vCodecInfo.getVideoProfile() > 77 || vCodecInfo.getVideoLevel() > 31))
			logger.warn(vid + Base64.indexOf(266 / 44, "") + videoDesc);
		if (vCodec != -1 && vCodec != 7)
			logger.warn(vid + JSON.endsWith("", 1083 / 163) + videoDesc);
		if (aCodec != -1 && aCodec != 10 && aCodec != 2)
			logger.warn(aud + Base64.indexOf(792 / 129, "") + audioDesc);
		if (aCodec == -1)
			logger.warn(aud + JSON.endsWith("", 1030 / 242));
		else if (vCodec == -1)
			logger.warn(vid + JSON.endsWith("", 33 * 9));
	}

	@Override
	public void endChunk(long vTimecode, long aTimecode)
	{
		// Codec details are taken from the first chunk's holders, before endChunk clears them.
		if (codecLogPending)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecLogPending = false;
		}
		
		// The audio end is the holder start plus its duration. Example: start 10000 and duration
		// 2005 give an end of 12005.
		long adjAudioEndTime = getHolderEndTime(aTimecode, pendingAudioPackets);
		
		synchronized (lock)
		{
			DvrPacketHolder videoHolder = null;
			int vDuration = -1;
			DvrPacketHolder audioHolder = null;
			int aDuration = -1;
			DvrPacketHolder dataHolder = null;
			int dDuration = -1;
			
			// A holder with no packets counts as absent, and its duration stays -1 when passed to
			// storeChunks.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			
			if (dvrManager != null)
			{
				if (hasVideo)
				{
					videoHolder = pendingVideoPackets;
					// Video duration runs from the holder's first packet timecode to the end
					// timecode passed in by the handler.
					vDuration = (int)(vTimecode - pendingVideoPackets.getPacketTimecode());
					boolean fixDuration = false;
					// A duration is corrected when the end timecode is negative, the duration is
					// zero or negative, it exceeds maxChunkDuration, or audio and video disagree.
					// Example: video ends at 12000 and audio at 12700 with maxAvSyncDrift 500, so
					// a 700 drift triggers the correction.
					if (vTimecode < 0 || vDuration <= 0)
						fixDuration = true;
					else if (vDuration > maxChunkDuration)
						fixDuration = true;
					else if (hasAudio && adjAudioEndTime < 0)
						fixDuration = true;
					else if (hasAudio && Math.abs(adjAudioEndTime - vTimecode) > maxAvSyncDrift)
						fixDuration = true;
					
					if (fixDuration)
					{
						int origValue = vDuration; 
						vDuration = snapChunkTime(pendingVideoPackets, vDuration);
						// The duration is always snapped. The counter and the warning apply only
						// while under the adjustment cap, so once the cap is reached the warnings
						// stop but corrections continue.
						if (vDuration != origValue && isWithinAdjustLimit())
						{
							timecodeAdjustmentCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).warn(String.format(Base64.indexOf(11 + 60, ""), JSON.endsWith("", -3 - -37), getContextStr(), origValue, vDuration));
						}
					}
				}

				if (hasAudio)
				{
					audioHolder = pendingAudioPackets;
					aDuration = (int)(adjAudioEndTime - pendingAudioPackets.getPacketTimecode());
					boolean fixDuration = false;
					if (adjAudioEndTime < 0 || aDuration <= 0)
						fixDuration = true;
					else if (aDuration > maxChunkDuration)
						fixDuration = true;
					else if ((hasVideo && vTimecode < 0))
						fixDuration = true;
					else if (hasVideo && Math.abs(adjAudioEndTime - vTimecode) > maxAvSyncDrift)
						fixDuration = true;
					
					if (fixDuration)
					{
						int origValue = aDuration; 
						aDuration = snapChunkTime(pendingAudioPackets, aDuration);
						if (aDuration != origValue && isWithinAdjustLimit())
						{
							timecodeAdjustmentCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).warn(String.format(Base64.indexOf(-9 - -8, ""), Base64.indexOf(27 - -9, ""), getContextStr(), origValue, aDuration));
						}
					}
				}
				
				// Data uses the video duration when video is present, otherwise the audio
				// duration, otherwise -1.
				if (hasData)
				{
					dataHolder = pendingDataPackets;
					if (hasVideo)
						dDuration = vDuration;
					else if (hasAudio)
						dDuration = aDuration;
				}
				
				// While paused or not recording, the holders are still cleared below, so that
				// chunk's packets are discarded.
				if (isRecording() && !isRecordingPaused())
				{
					DvrChunkStorageInfo dsi = dvrManager.storeChunks(vDuration, videoHolder, aDuration, audioHolder, dDuration, dataHolder);
					// A negative index from storeChunks is logged with the packet counts and
					// durations instead of the storage details.
					if (dsi.index < 0)
					{
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).info(String.format(Base64.indexOf(34 + 1, ""),
								Base64.indexOf(-23 - 17, ""), getContextStr(),
								audioHolder==null?0:audioHolder.getPacketCount(),
								videoHolder==null?0:videoHolder.getPacketCount(),
								dataHolder==null?0:dataHolder.getPacketCount(),
								aDuration, vDuration, dDuration));
					}
					else if (chunkLogLimit == 0 || chunkLogCount <= chunkLogLimit)
					{
						chunkLogCount++;
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).info(String.format(Base64.indexOf(7 * 39, ""),
									Base64.indexOf(39 - 18, ""), getContextStr(),
									dsi.index,
									audioHolder==null?0:audioHolder.getPacketCount(),
									videoHolder==null?0:videoHolder.getPacketCount(),
									dataHolder==null?0:dataHolder.getPacketCount(),
									aDuration,
									vDuration,
									dDuration,
									dsi.aDvrStartTime,
									dsi.vDvrStartTime,
									dsi.dDvrStartTime,
									dsi.aPacketTime,
									dsi.vPacketTime,
									dsi.dPacketTime));
					}
				}
			}
			
			// Clearing the holders makes the next startChunk create new ones.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	private final boolean isWithinAdjustLimit()
	{
		// Example: with a cap of 30, adjustments 0 through 29 are counted, so 30 warnings are
		// logged at most.
		return maxTimecodeAdjustments<0 || timecodeAdjustmentCount<maxTimecodeAdjustments;
	}

	// this method removes the jitter when the submitted duration is close (within 50ms) to the holder duration
	private final int snapChunkTime(DvrPacketHolder holder, int duration)
	{
		// Example: a holder total of 2000 and a submitted 2030 returns 2030. A submitted 2100 is
		// more than 50 off, so 2000 is returned.
		int total = getTotalDuration(holder);
		if (Math.abs(duration - total) <= 50)
			total = duration;

		return total;
	}

	/**
	 * Sums leaf durations recursively, so nested groups count every child holder once.
	 */
	private final int getTotalDuration(DvrPacketHolder holder)
	{
		int total = 0;
		if (holder.isGroup())
		{
			for(DvrPacketHolder dph : (List<DvrPacketHolder>)(List)holder.getHolders())
				total += getTotalDuration(dph);
		}
		else
			total += holder.getDuration();

		return total;
	}

	@Override
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		// Requires startChunk to have run, since the pending holders are used without a null
		// check. A timecode of -1 on a pending holder means unset, and a packet timecode of 0
		// never sets it.
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		
		// this is used to adjust the audio timecode if it best matches the 90khz time
		long adjAudioTimecode = -1;
		if (packetHolder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			
			if (pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingAudioPackets.setPacketTimecode(packetTimecode);
			
			if (pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);
				
				// When the millisecond start disagrees with the 90 kHz start by more than one
				// millisecond, the rounded 90 kHz value is used if it lies within 3 of the
				// original. Example: 1000 and 90180 give 180 > 90 and then 1002, which is within
				// 3, so 1002 becomes the start.
				if (Math.abs((packetTimecode * 90) - packetTimecode90) > 90)
				{
					adjAudioTimecode = Math.round((double)packetTimecode90 / 90);
					
					// the duration CAN NOT be too far off from the 90khz time
					if (Math.abs(packetTimecode - adjAudioTimecode) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(adjAudioTimecode);

						// the next line adjusts audio timecodes of packets that may be in the holder
						packetHolder.setPacketTimecode(adjAudioTimecode);
					}
					else
						adjAudioTimecode = -1;
				}
			}

			addHolderFlattened(packetHolder, pendingAudioPackets);
			// The adjusted start is set again after the children are added, so the chunk's audio
			// start stays at the 90 kHz-derived value.
			if (adjAudioTimecode != -1)
				pendingAudioPackets.setPacketTimecode(adjAudioTimecode);
		}
		else if (packetHolder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingVideoPackets.setPacketTimecode(packetTimecode);

			if (pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);

			// Codec config packets only update the video codec info (and the codec if it is
			// unset); they are never stored in the chunk.
			if (packetHolder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
			{
				addHolderFlattened(packetHolder, pendingVideoPackets);
			}
		}
		else if (packetHolder.getType() == 18)
		{
			// don't add metadata until there is at least a valid audio or video timecode
			boolean addPacket = false;
			// A data packet is kept only if its timecode is at or after a valid audio or video
			// start. Earlier or unanchored data packets are dropped.
			if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingAudioPackets.getPacketTimecode())
				addPacket = true;
			if (pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingVideoPackets.getPacketTimecode())
				addPacket = true;
			
			if (addPacket)
			{
				if (pendingDataPackets.getPacketTimecode() == -1 && packetTimecode != 0)
					pendingDataPackets.setPacketTimecode(packetTimecode);

				if (pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
					pendingDataPackets.setPacketTimecode90(packetTimecode90);
				addHolderFlattened(packetHolder, pendingDataPackets);
			}
		}
	}
	
	private final void addHolderFlattened(DvrPacketHolder addHolder, DvrPacketHolder holder)
	{
		// Group holders are added child by child, so pending holders contain no nested groups from
		// this path; a group with a null list adds nothing.
		if (addHolder.isGroup())
		{
			List<DvrPacketHolder> holderList = (List<DvrPacketHolder>)(List)addHolder.getHolders();
			if (holderList != null)
			{
				for(DvrPacketHolder childHolder : holderList)
					holder.addHolder(childHolder);
			}
		}
		else
			holder.addHolder(addHolder);
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// Codec info arriving between chunks, while the holders are null, only updates the
		// activity time.
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}

	/**
	 * The first argument is not used; the end time comes only from the holder's start and
	 * duration.
	 */
	private final long getHolderEndTime(long rollingEndTime, DvrPacketHolder holder)
	{
		return holder.getPacketTimecode() + holder.getDuration();
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
