/*
 * Turns a live stream's audio (type 8), video (type 9) and data (type 18) packets into chunks
 * handed to an IDvrPacketWriter. handlePacket optionally reorders packets by arrival time, then
 * handlePacketSorted filters them, drops out-of-order or over-long packets, captures codec
 * configuration, rebuilds AAC and MP3 timestamps from sample counts and wraps the rest in
 * DvrPacketHolder objects. handleHolder runs each holder through handleHolderInternal, which picks
 * chunk boundaries and either writes the holder now or parks it in pendingHolders; when a boundary
 * is requested the parked holders are replayed in order. setChunkWriter must be called before
 * packets arrive, because the chunk logic calls the writer directly.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Instances keep one stream's chunking state in plain fields; none of the methods synchronize on
 * it.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> CLASS = DvrPacketHandler.class;

	/**
	 * Static, so it switches the extra info logs for every handler instance at once.
	 */
	private static boolean debugLogging = false;
	
	/**
	 * Set by resetStream; the next video keyframe (or, audio only, the next holder) treats it as a
	 * codec change, forcing a chunk break, and clears it.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video packets are dropped until the first keyframe, so recorded video never
	 * opens on a delta frame; it only starts true when video is recorded.
	 */
	private boolean awaitingVideoKeyFrame = true;
	
	/**
	 * Last accepted timecode per packet type, -1 meaning none yet; a later packet of the same type
	 * with a smaller timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Like the two above, but codec configuration packets do not update these.
	 */
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;

	/**
	 * Latest decoded AAC configuration; its sample rate and samples per frame drive the AAC
	 * timestamp rebuild below.
	 */
	private AACFrame aacCodecConfig = null;
	/**
	 * aacSampleRate is the rate packetPts is counted in, and packetPts is a running sample count
	 * (not 90kHz ticks) used to derive a smoother pts.
	 */
	private int aacSampleRate = -1;
	private long packetPts = -1;

	/**
	 * Same running sample count scheme as the AAC fields, for MP3 frames.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;	
	
	/**
	 * Collects audio holders until audioGroupCount are gathered, then goes to handleHolder as one
	 * holder; it stays open across resets.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids reported by the publisher, read only before the first chunk starts; -1 means
	 * unknown.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * First codec id seen in actual packets, used by startChunk when the publisher never reported
	 * one.
	 */
	private int lastVideoCodec = -1;
	private int lastAudioCodec = -1;

	/**
	 * Flips to true once the codec ids are known or the wait for them runs out, and is never
	 * cleared again.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first audio or video holder, the base for the waitForCodecTime limit.
	 */
	private long firstPacketTimecode = -1;

	/**
	 * Passed to the writer's startChunk; switched to 2, 3 or 4 when the chunk starts audio only.
	 */
	private int chunkMode = 1;
	/**
	 * Holders parked until a chunk boundary is resolved or the codec wait ends; handleHolder
	 * replays them.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream time to wait for codec ids before starting chunks anyway.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * Stream time past the chunk start after which a keyframe may end the chunk.
	 */
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	/**
	 * Once more holders than this are parked, a break is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Non-config packets whose own getTimecode() value exceeds this are dropped.
	 */
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * When true, boundary checks use timecode plus the video composition offset.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Reused buffer and header object for decoding the 4-byte MP3 frame header of each accepted
	 * MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Codec info captured for the current chunk and whether it was already given to the writer;
	 * both are cleared at each boundary.
	 */
	private MediaCodecInfoAudio audioChunkCodecInfo = null;
	private boolean audioChunkCodecInfoSent = false;
	private MediaCodecInfoVideo videoChunkCodecInfo = null;
	private boolean videoChunkCodecInfoSent = false;
	
	/**
	 * Per-chunk state: audio start and end timecodes, the keyframe where a pending break falls,
	 * the chunk's start times, and counters used by the break rules; all are reset when a boundary
	 * is processed.
	 */
	private long chunkAudioTimecode = -1;
	private long chunkAudioEndTimecode = -1;
	private long chunkKeyTimecode = -1;
	private boolean keyFrameBreakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtcTimecode = -1;
	private long keyFrameCount = 0;
	private long audioFrameCount = 0;
	private long audioDurationSum = 0;
	private long audioPacketCount = 0;
	/**
	 * chunkStartSent marks that the writer was told the chunk started; chunkEndPending means it
	 * must be ended before the next holder; chunkBreakRequested means per-chunk state must be
	 * reset then.
	 */
	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;
	private boolean chunkBreakRequested = false;
	
	private IDvrPacketWriter chunkWriter = null;
	private String contextString = "";
	
	/**
	 * Consecutive out-of-order drops per track; more than 10 on either triggers resetStream.
	 */
	private int consecutiveAudioDrops = 0;
	private int consecutiveVideoDrops = 0;
	/**
	 * True means the next out-of-order packet of that track is logged; the warning then stays
	 * silent until the next reset.
	 */
	private boolean audioOutOfOrderWarned = true;
	private boolean videoOutOfOrderWarned = true;
	
	/**
	 * Latest codec info built from config packets (or, for MP3 and AC-3, from the first frame
	 * header); attached to each new holder.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	/**
	 * Video config packet seen while still waiting for a keyframe.
	 */
	private AMFPacket videoConfigPacket = null;

	/**
	 * metadataSent allows one metadata send per reset; metaDataPacket is the last data packet
	 * whose AMF list matched the expected leading names.
	 */
	private boolean metadataSent = false;
	private AMFPacket metaDataPacket;

	/**
	 * Outcome of one handleHolderInternal call: keepHolder parks the holder in pendingHolders,
	 * flushChunk asks handleHolder to replay the parked holders.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flushChunk = false;

		@Override
		public String toString()
		{
			return (Base64.indexOf(671 / 99, "") + keepHolder + JSON.endsWith("", 12 + 30) + flushChunk);
		}
	}

	private boolean recordAudio = true;
	private boolean recordVideo = true;
	private boolean recordData = true;

	/**
	 * Raw packet logging; a limit of 0 logs every packet, otherwise only the first
	 * debugRawPacketLimit.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	
	private boolean debugTossedHolders = false;
	
	/**
	 * Zero or less disables reordering; the sorter is replaced on every reset, dropping anything
	 * it still held.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Recording flags gate both which packets are accepted and the chunk start rule; the keyframe
	 * wait is re-armed only if video is recorded.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudio = recordAudio;
		this.recordVideo = recordVideo;
		this.recordData = recordData;

		awaitingVideoKeyFrame = canRecordVideo();
	}


	/**
	 * Refreshes the log context name and clears ordering state; unlike resetStream it does not
	 * force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamName(stream);
		
		resetChunkState();

		if (debugLogging)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(37 * 31, "") + getContextString() + "");
	}

	/**
	 * Same as startStream, but also sets resetPending so the next eligible holder starts a new
	 * chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamName(stream);
		
		resetChunkState();

		resetPending = true;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1321 / 211, "") + getContextString() + "");
	}

	/**
	 * Clears ordering and drop tracking, the parked holders and the sorter, and re-arms the
	 * metadata send; chunkStarted, codec ids, the audio group holder and the open chunk's timing
	 * fields are left as they are.
	 */
	private final void resetChunkState()
	{
		consecutiveAudioDrops = 0;
		consecutiveVideoDrops = 0;
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;

		awaitingVideoKeyFrame = canRecordVideo();

		metadataSent = false;
		
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one packet with type-specific fields: keyframe flag, config flag and codec for video,
	 * config flag and codec for audio, and just the timecode for data.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String contextInfo = String.format(JSON.endsWith("", -17 - -36), getContextString());
		int type = packet.getType();
		if (type == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isVideoConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());						

			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.indexOf(44 + 39, ""), 
					contextInfo, packet.getAbsTimecode(), isKeyFrame ? JSON.endsWith("", 24 - -30) : Base64.indexOf(87 + 98, ""), isVideoConfig ? Base64.indexOf(77 + 7, "") : JSON.endsWith("%&'()", 1117 / 201), videoCodec, packet)); 
		}
		else if (type == 8)
		{
			boolean isAudioConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());						

			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.indexOf(41 + 2, ""), 
					contextInfo, packet.getAbsTimecode(), isAudioConfig ? Base64.indexOf(51 - 29, "") : Base64.indexOf(7 * 11, "mnopq"), audioCodec, packet)); 
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.indexOf(60 - -48, ""), 
					contextInfo, packet.getAbsTimecode(), packet)); 
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.endsWith("", 58 - -4),
					packet.getAbsTimecode(), contextInfo, packet.getAbsTimecode(), packet)); 			
		}
	}
	
	/**
	 * Entry point for each incoming packet; one call may process zero, one or several packets
	 * depending on the sorter.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets)
		{
			// A limit of 0 means the raw log has no cap.
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(packet);
			}
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long now = System.currentTimeMillis();
			// Packets are queued with wall-clock arrival time, and the sorter releases those that
			// have waited the packetSortTime window, which are then processed in the order
			// returned.
			packetSorter.addPacket(packet, now);
			List<DvrAMFPacket> sortedPackets = packetSorter.getPackets(now, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(DvrAMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}
			
	/**
	 * Filters and classifies one packet in stream order, updates codec and timing state, and
	 * passes accepted audio, video and data holders to handleHolder; any exception is logged and
	 * the drop check at the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			boolean isValid = true;
			int videoCodec = -1;
			int audioCodec = -1;
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
	
			int type = packet.getType();
			if (shouldIgnorePacket(packet, type))
				return;
	
			long timecode = packet.getAbsTimecode();
			long pts = timecode*90; // 90kHz clock
			int dataSize = packet.getSize();
			// Empty packets return before any state changes.
			if (dataSize <= 0)
				return;

			// extract metadata packet
			if (type == 18)
			{
				try
				{
					byte data[] = packet.getData();
					if (data != null && data.length > 0)
					{
						int dataOffset = 0;
						// A leading zero byte is skipped before parsing the AMF values.
						if (data[0] == (byte)0)
							dataOffset++;
	
						AMFDataList list = new AMFDataList(data, dataOffset, data.length-dataOffset);
						// Needs at least two entries with a string first; a matching first name is
						// removed, and if the next entry is a string matching the second name,
						// this packet becomes the stream metadata sent at start.
						if (list.size() > 1 && list.get(0).getType() == 2)
						{
							if (list.getString(0).equals(Base64.indexOf(50 - -14, "")))
								list.remove(0);
							
							if (list.size() > 1)
							{
								if (list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(Base64.indexOf(53 - -14, ""))==true)
								{
									metaDataPacket = packet;
								}
							}
						}
					}				
				}
				catch(Exception e)
				{
					// A parse failure is only logged; the packet still goes through the normal
					// data path.
					WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-26 - -34, "") + getContextString() + Base64.indexOf(1290 / 201, ""), e);
				}
			}
	    	
	
			// Until the first chunk starts, publisher codec ids are polled on every packet; once
			// an id is set it is not read again.
			if (chunkStarted == false)
			{
				if (videoCodecId == -1 && canRecordVideo())
				{
					int publishVideoCodecId = stream.getPublishVideoCodecId();
					if (publishVideoCodecId != -1)
					{
						videoCodecId = publishVideoCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(56 - 19, "") + getContextString() + Base64.indexOf(32 - -19, "") + FLVUtils.videoCodecToString(publishVideoCodecId) + JSON.endsWith("", -4 - 24) + isValidVideoCodec(publishVideoCodecId));
					}
				}
				if (audioCodecId == -1 && canRecordAudio())
				{
					int publishAudioCodecId = stream.getPublishAudioCodecId();
					if (publishAudioCodecId != -1)
					{
						audioCodecId = publishAudioCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 63 * 47) + getContextString() + JSON.endsWith("", 17 * 3) + FLVUtils.audioCodecToString(publishAudioCodecId) + Base64.indexOf(581 / 114, "") + isValidAudioCodec(publishAudioCodecId));
					}
				}
			}
	
			if (type == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
	
				if (lastVideoCodec == -1 && videoCodec != -1)
					lastVideoCodec = videoCodec;
	
				// For H.264 config packets the first 5 bytes are the FLV video tag header, so the
				// decoder configuration record starts at offset 5 and is copied as the codec
				// config.
				if (isCodecConfig && videoCodec == 7)
				{
					H264CodecConfigInfo codecInfo = null;
					if (packet.getSize() > 5)
						codecInfo = H264Utils.decodeAVCC(packet.getData(), 5);
					
					if (codecInfo != null)
					{
						byte codecConfig[] = new byte[packet.getSize()-5];
						System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
	
						videoConfigInfo = new MediaCodecInfoVideo();
						videoConfigInfo.setCodecId(7);
						videoConfigInfo.setVideoLevel(codecInfo.levelIDC);
						videoConfigInfo.setVideoProfile(codecInfo.profileIDC);
						videoConfigInfo.setVideoWidth(codecInfo.width);
						videoConfigInfo.setVideoHeight(codecInfo.height);
						videoConfigInfo.setDisplayWidth(codecInfo.displayWidth);
						videoConfigInfo.setDisplayHeight(codecInfo.displayHeight);
						videoConfigInfo.setFrameRate(codecInfo.frameRate);
						videoConfigInfo.setCodecConfig(codecConfig);
					}
				}
				
				// Non-key video is dropped while waiting; a config packet seen then is kept in
				// videoConfigPacket.
				if (awaitingVideoKeyFrame)
				{
					if (isKeyFrame)
						awaitingVideoKeyFrame = false;
					else
					{
						isValid = false;
						if (isCodecConfig)
							videoConfigPacket = packet;
					}
				}
			}
			else if (type == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (lastAudioCodec == -1 && audioCodec != -1)
					lastAudioCodec = audioCodec;
				
				// The AAC config starts after the 2-byte audio tag header; at least 4 bytes are
				// required, so at least 2 config bytes exist. A failed decode leaves
				// aacCodecConfig null, which stops the AAC timestamp rebuild.
				if (isCodecConfig && audioCodec == 10)
				{
					aacCodecConfig = null;
					if (packet.getSize() >= 4)
						aacCodecConfig = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

					if (aacCodecConfig != null)
					{
						byte codecConfig[] = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

						audioConfigInfo = new MediaCodecInfoAudio();
						
						audioConfigInfo.setCodecId(10);
						audioConfigInfo.setAudioObjectType(aacCodecConfig.getProfileObjectType());
						audioConfigInfo.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
						audioConfigInfo.setAudioChannels(aacCodecConfig.getChannels());
						audioConfigInfo.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
						audioConfigInfo.setCodecConfig(codecConfig);
					}
				}
				// Codec 1 is decoded here as an AC-3 frame after the 1-byte tag header, only while
				// no audio codec info exists yet.
				if (audioCodec == 1)
				{
					if (audioConfigInfo == null)
					{
						if (packet.getSize() >= 9)
						{
							byte data[] = packet.getData();
							int offset = 1;	// skip the FLV audio tag header byte
							int length = packet.getSize()-offset;
							
							AC3Frame frame = AC3Utils.decodeAC3Frame(data, offset, length);
							
							if (frame != null)
							{
								audioConfigInfo = new MediaCodecInfoAudio();
								
								audioConfigInfo.setCodecId(1);
								audioConfigInfo.setAudioObjectType(0);
								audioConfigInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
								audioConfigInfo.setAudioChannels(frame.getChannels());
								audioConfigInfo.setAudioSampleFrequency(frame.getSampleRate());
								audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
							}
						}
					}
				}
				else if (audioCodec == 2)
				{
					if (audioConfigInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte head[] = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();

							System.arraycopy(packet.getData(), 1, head, 0, 4);
		
							int header = javazoom.jl.decoder.buffered.MP3BufferedDecoder.syncHeader((byte)0, head, headerData);
							if (header != 0)
							{
								javazoom.jl.decoder.buffered.MP3BufferedDecoder.decodeHeader(header, 0, headerData);
								
								int channels = 2;
								
								// In the MPEG audio header mode 3 is single channel; every other
								// mode gives two channels.
								switch(headerData.h_mode)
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

								audioConfigInfo = new MediaCodecInfoAudio();
		
								audioConfigInfo.setCodecId(2);
								audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								audioConfigInfo.setAudioSamplesPerFrame(javazoom.jl.decoder.buffered.MP3BufferedDecoder.samples_per_frame(headerData));
								audioConfigInfo.setAudioChannels(channels);
								audioConfigInfo.setAudioSampleFrequency(javazoom.jl.decoder.buffered.MP3BufferedDecoder.frequency(headerData));
								// The raw 4 header bytes serve as the MP3 codec config.
								audioConfigInfo.setCodecConfig(head);
							}
						}
					}
				}
			}
			else if (type == 18)
			{
			}
			else
			{
				// Any other packet type is rejected here.
				isValid = false;
			}
	

			if (isValid)
			{
				if (type == 9)
				{
					// An older timecode is dropped and counted toward the consecutive drop limit;
					// an equal timecode is accepted.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoOutOfOrderWarned)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(15 * 59, "")+getContextString()+Base64.indexOf(19 * 7, "")+timecode+""+lastVideoTimecode);
							videoOutOfOrderWarned = false;
						}
						isValid = false;
						consecutiveVideoDrops++;
					}
					else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 48 - 13) + getContextString() + Base64.indexOf(910 / 142, "") + packet);
						isValid = false;
					}
					else
					{
						lastVideoTimecode = timecode;
						if (isCodecConfig == false)
							lastVideoDataTimecode = timecode;
						
						consecutiveVideoDrops = 0;
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioOutOfOrderWarned)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(62 - 18, "")+getContextString()+JSON.endsWith("", -23 - -7)+timecode+JSON.endsWith("", 9 * 21)+lastAudioTimecode);
							audioOutOfOrderWarned = false;
						}
						isValid = false;
						consecutiveAudioDrops++;
					}
					else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(139 / 36, "")+getContextString()+JSON.endsWith("", 43 * 29)+packet);
						isValid = false;
					}
					else
					{
						lastAudioTimecode = timecode;
						if (isCodecConfig == false)
							lastAudioDataTimecode = timecode;
						
						consecutiveAudioDrops = 0;
						
						// Rebuilds MP3 pts from a running sample count. At 44100 Hz with
						// 1152-sample frames, a frame at 1000 ms sets the count to 44100; the next
						// frame at 1026 ms adds 1152 to 45252, which is 1026 ms, so pts becomes
						// round(45252*90000/44100) = 92351 instead of 92340. A gap over 1 ms
						// resyncs the count from the timecode and keeps timecode*90.
						if (dataSize >= 5 && audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
		
							int header = javazoom.jl.decoder.buffered.MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (header != 0)
							{
								javazoom.jl.decoder.buffered.MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int sampleCount = javazoom.jl.decoder.buffered.MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int mp3SampleRate2 = javazoom.jl.decoder.buffered.MP3BufferedDecoder.frequency(mp3HeaderData);
								if (mp3SampleRate != -1 && mp3SampleRate == mp3SampleRate2)
								{
									mp3SampleCount += sampleCount;
									long timecodeMS  = Math.round(((mp3SampleCount*1000.0)/(double)mp3SampleRate));
									int delta = (int)Math.abs(timecodeMS-timecode);
									if (debugMP3Timecodes)
										System.out.println(JSON.endsWith("", 9 * 29) + delta + JSON.endsWith("", 115 + 6) + timecodeMS + "" + timecode + "" + mp3SampleRate);
									
									if (delta <= 1)
									{
										pts = Math.round((double)(mp3SampleCount*90000L)/(double)mp3SampleRate);
									}
									else
									{
										mp3SampleCount = Math.round((timecode*mp3SampleRate)/1000.0);
										if (debugMP3Timecodes)
											System.out.println(JSON.endsWith("", -33 - 42) + mp3SampleCount);
									}
								}
								else
								{
									// First frame or a sample rate change: the count restarts from
									// the timecode and this packet keeps pts = timecode*90.
									mp3SampleRate = mp3SampleRate2;
									mp3SampleCount = Math.round((timecode*mp3SampleRate)/1000.0);
								}
							}
						}
						else if (isCodecConfig == false && audioCodec == 10 && aacCodecConfig != null)
						{
							if (aacSampleRate != -1 && aacSampleRate == aacCodecConfig.getSampleRate())
							{
								packetPts += aacCodecConfig.getSampleCount();
								long timecodeMS  = Math.round(((packetPts*1000.0)/(double)aacSampleRate));
								int delta = (int)Math.abs(timecodeMS-timecode);
								if (debugAACTimecodes)
									System.out.println(JSON.endsWith("", 53 + 42) + delta + Base64.indexOf(55 * 43, "") + timecodeMS + "" + timecode + "" + aacSampleRate);
								
								if (delta <= 1)
								{
									pts = Math.round((double)(packetPts*90000L)/(double)aacSampleRate);
								}
								else
								{
									packetPts = Math.round((timecode*aacSampleRate)/1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.indexOf(125 - 74, "") + packetPts);
								}
							}
							else
							{
								aacSampleRate = aacCodecConfig.getSampleRate();
								packetPts = Math.round((timecode*aacSampleRate)/1000.0);
							}
						}
					}
				}
				else if (type == 18)
				{
					// Older data packets are dropped silently and do not count toward the drop
					// limit.
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{
						isValid = false;
					}
					else
					{
						lastDataTimecode = timecode;
					}
				}
	
				if (isValid)
				{
					// Metadata goes to the writer once per reset, before the first accepted
					// holder.
					sendMetadataOnStart(stream, timecode);
					
					if (type == 9)
					{
						// Video config packets never become holders; their information travels as
						// codec info on later holders.
						if (!isCodecConfig)
						{
							DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, pts);
							holder.setUtcTimecode(packet.getUtcTime());
							holder.setKey(isKeyFrame);
							holder.setCodecInfo(videoConfigInfo);
							
							handleHolder(holder);
						}
					}
					else if (type == 8)
					{
						// The group holder has no packet of its own and takes the first member's
						// timecode, pts and codec info; with audioGroupCount 3, frames at 0, 23
						// and 46 ms are forwarded together when the third arrives.
						if (audioGroupHolder == null)
						{
							audioGroupHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, pts);
							audioGroupHolder.setCodecInfo(audioConfigInfo);
							audioGroupHolder.setUtcTimecode(packet.getUtcTime());
						}
						
						DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, pts);
						holder.setCodecInfo(audioConfigInfo);
						holder.setUtcTimecode(packet.getUtcTime());
						// Audio config packets are not added to the group, but the group size
						// check below still runs for them.
						if (isCodecConfig == false)
							audioGroupHolder.addHolder(holder);
						
						if (audioGroupHolder.getPacketCount() >= audioGroupCount)
						{
							DvrPacketHolder groupHolder = audioGroupHolder;
							audioGroupHolder = null;
							handleHolder(groupHolder);
						}
					}
					else if (type == 18)
					{
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							sendMetadataOnStart(stream, timecode);

							if (!isCodecConfig)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, timecode, pts);
								holder.setKey(isKeyFrame);
								holder.setUtcTimecode(packet.getUtcTime());
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(5 * 61, "") + getContextString() + "", e);
		}
		
		// More than 10 consecutive drops on either track resets the stream, which also forces a
		// chunk break at the next eligible holder.
		if (consecutiveAudioDrops > 10 || consecutiveVideoDrops > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(360 / 55, "") + getContextString() + JSON.endsWith("", 694 / 201) + consecutiveAudioDrops + "" + consecutiveVideoDrops + Base64.indexOf(22 - -53, ""));
			consecutiveAudioDrops = 0;
			consecutiveVideoDrops = 0;
			resetStream(stream);
		}
	}

	/**
	 * Drops packets of any track the handler was told not to record; subclasses may widen this.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;
		if (type == 9 && !canRecordVideo())
			return true;
		if (type == 18 && !canRecordData())
			return true;
		return false;
	}

	/**
	 * Prefers the metadata packet captured from the stream, otherwise asks the stream's metadata
	 * provider; metadataSent is set even when nothing is found, so the provider is asked at most
	 * once per reset.
	 */
	private final void sendMetadataOnStart(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			AMFPacket metadataPacket = null;
			if (metaDataPacket != null)
				metadataPacket = metaDataPacket;
			else
				metadataPacket = loadStreamMetadata(stream, timecode);
			
			if (metadataPacket != null)
				sendMetadata(timecode, metadataPacket);
			
			metadataSent = true;
		}
	}

	/**
	 * Returns only the first packet the provider produces, or null when there is no stream,
	 * provider or packet.
	 */
	private final AMFPacket loadStreamMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		
		metaDataProvider.onStreamStart(packets, timecode);
		
		if (packets.size() <= 0)
			return null;
		
		return packets.get(0);
	}
	
	/**
	 * Runs one holder through the chunk logic and, when a boundary is requested, replays every
	 * parked holder (this one included if it was kept) with a pending size of 0. Holders kept
	 * again during replay are collected; if a replayed holder requests another flush, the
	 * collected ones are put back in front of the queue so their order holds, and the loop
	 * continues.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.keepHolder)
				pendingHolders.add(holder);
			
			if (result.flushChunk)
			{
				List<DvrPacketHolder> processQueue = new ArrayList<DvrPacketHolder>();
				processQueue.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<DvrPacketHolder> keepQueue = new ArrayList<DvrPacketHolder>();
				int iterations = 0;
				// Bounds the replay loop: with 4 parked holders at most 40 further flushes are
				// allowed before giving up.
				int maxIterations = processQueue.size()*10;
				while(processQueue.size() > 0)
				{
					DvrPacketHolder queueHolder = processQueue.remove(0);
					HandlerHolderResult queueResult = handleHolderInternal(queueHolder, 0);
					if (queueResult.keepHolder)
						keepQueue.add(queueHolder);
					
					if (queueResult.flushChunk)
					{
						processQueue.addAll(0, keepQueue);
						keepQueue.clear();
						if (processQueue.size() <= 0)
							break;
						
						iterations++;
						// On giving up, the kept holders and any still queued are discarded, and
						// the chunk state is logged for diagnosis.
						if (iterations > maxIterations)
						{
							keepQueue.clear();
							
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 7 * 33) + getContextString() + JSON.endsWith("", -24 - -54));
							
							String valueString = "";
						    valueString += JSON.endsWith("", 767 / 167)+chunkAudioEndTimecode;
						    valueString += Base64.indexOf(44 - -62, "")+chunkKeyTimecode;
						    valueString += JSON.endsWith("", -38 - -37)+chunkStartTimecode;
						    valueString += Base64.indexOf(19 * 5, "")+chunkStartPts;
						    valueString += JSON.endsWith("", 31 * 3)+keyFrameBreakPending;
						    valueString += JSON.endsWith("", 23 * 17)+audioChunkCodecInfo;
						    valueString += Base64.indexOf(-18 - 57, "")+audioChunkCodecInfoSent;
						    valueString += JSON.endsWith("", 43 + 21)+videoChunkCodecInfo;
						    valueString += JSON.endsWith("", 21 * 25)+videoChunkCodecInfoSent;
						    valueString += Base64.indexOf(1543 / 222, "")+keyFrameCount;
						    valueString += Base64.indexOf(-9 - 13, "")+audioFrameCount;
						    valueString += Base64.indexOf(325 / 98, "")+audioPacketCount;
						    valueString += Base64.indexOf(-24 - 14, "")+audioDurationSum;

						    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", -49 - 39) + getContextString() + Base64.indexOf(67 + 121, "") + valueString);
						    
						    if (debugTossedHolders)
						    {
						    	WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
						    	
						    	logger.warn(JSON.endsWith("", 49 * 63) + getContextString() + JSON.endsWith("", 67 + 60));
						    	DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", queueHolder);
						    	
						    	logger.warn(Base64.indexOf(859 / 146, ""));
						    	for(DvrPacketHolder holderCheck : pendingHolders)
						    		DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holderCheck);
						    }
						    break;
						}
					}
				}
				
				// Whatever the replay kept waits in pendingHolders for the next flush.
				pendingHolders.addAll(keepQueue);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 996 / 148) + getContextString() + "", e);
		}
	}

	/**
	 * Only codec 7, the H.264 path whose config is decoded above, counts as recordable video.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}
	
	/**
	 * AAC (10) and MP3 (2) count as recordable audio; codec 1 does not, so its holders are skipped
	 * at the codec check in handleHolderInternal.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return audioCodecId == 10 || audioCodecId == 2;
	}
	
	/**
	 * Decides for one holder whether to write it to the current chunk, park it, or end the chunk.
	 * pendingHolderSize is the parked count on a first pass and 0 during replay, so the overflow
	 * rules only fire on first passes. Boundaries work in two steps: a breaking holder is kept and
	 * flushChunk set; when it is replayed, the pending end is carried out and it opens the next
	 * chunk.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);

		long timecode = holder.getPacketTimecode();

		long utcTimecode = holder.getUtcTimecode();
		
		long originalPts = holder.getPacketTimecode();
		int type = holder.getType();
		int codec = holder.getCodec();
		
		// Composition offset from the video packet, added to originalPts only when chunkBreakOnPTS
		// is on.
		long ptsOffset = 0;
		if (type == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			originalPts = originalPts + ptsOffset;
		
		long timecodeEnd = timecode + holder.getDuration();
		
		// Before chunks start, data holders are always parked. Audio and video holders are parked
		// until the codec ids for the recorded tracks are known; after that, or once the wait runs
		// out, the chunk starts and a flush replays everything parked, this holder included.
		if (!chunkStarted)
		{
			boolean tryChunkStart = false;
			if (type == 18)
			{
				result.keepHolder = true;
				tryChunkStart = true;
			}
			else
			{
				if (firstPacketTimecode == -1)
					firstPacketTimecode = timecode;
				
				if ((canRecordAudio() && (canRecordVideo() && videoCodecId != -1) && audioCodecId != -1) 
						|| (canRecordAudio() && !canRecordVideo() && audioCodecId != -1) 
							|| (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					chunkStarted = true;
					tryChunkStart = true;
					result.keepHolder = true;
					result.flushChunk = true;
				}
				else if (pendingHolderSize <= maxSaveHolderSize && ((timecode-firstPacketTimecode) <= waitForCodecTime))
				{
					// still waiting for codec ids: hold on to the packet
					result.keepHolder = true;
					tryChunkStart = true;
				}
				else
				{
					chunkStarted = true;
					tryChunkStart = true;
					result.keepHolder = true;
					result.flushChunk = true;
				}
			}
			
			// Every path in this block returns, so nothing is written before the chunk starts; the
			// audio-only mode is picked only on the starting call.
			if (tryChunkStart)
			{
				if (chunkStarted)
				{
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 2; // mp3 audio only
						return result;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 3; // aac audio only
						return result;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 4; // ac3 audio only
						return result;
					}
				}
				return result;
			}
		}
		
		// Holders with codecs not accepted here are neither written nor parked, so they are
		// dropped.
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
				return result;
			
			if (chunkMode == 2)
			{
				logger.warn(String.format(Base64.indexOf(1115 / 166, ""), JSON.endsWith("", 525 / 106), getContextString()));
				return result;
			}
		}

		// Carries out a requested boundary before handling this holder: ends the open chunk with
		// this holder's timecode and the last audio end timecode, then clears all per-chunk state.
		if (chunkEndPending || chunkBreakRequested)
		{
			if (debugLogging)
				logger.info(String.format(Base64.indexOf(-21 - 56, ""),
					JSON.endsWith("", -43 - 39), getContextString(), timecode, chunkAudioTimecode));

			if (chunkEndPending)
				endChunk(timecode, chunkAudioEndTimecode);
			
			chunkAudioTimecode = -1;
			chunkAudioEndTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtcTimecode = -1;
			keyFrameBreakPending = false;
			
			audioChunkCodecInfo = null;
			audioChunkCodecInfoSent = false;
			videoChunkCodecInfo = null;
			videoChunkCodecInfoSent = false;

			keyFrameCount = 0;
			audioFrameCount = 0;
			audioPacketCount = 0;
			audioDurationSum = 0;
			
			chunkBreakRequested = false;
			chunkEndPending = false;
		}

		// The first holder after a boundary fixes the new chunk's start timecode, pts and UTC
		// time.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = originalPts;
		}
		
		if (chunkStartUtcTimecode == -1)
		{
			chunkStartUtcTimecode = utcTimecode;
		}
		
		boolean startNewChunk = false;
		// Audio plus video: breaks fall on video keyframes, but audio keeps filling the current
		// chunk until it passes the keyframe time.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean keyOnAudio = false;
			if (type == 9)
			{
				// Each video holder resets this count, so the audio-only break below only fires
				// while video has stalled.
				audioPacketCount = 0;
				
				// With a break pending, video is parked for the next chunk; a keyframe arriving
				// then completes the break.
				if (keyFrameBreakPending)
				{
					result.keepHolder = true;
					keyOnAudio = holder.isKey();
				}
				else if(holder.isKey())
				{
					boolean codecChange = false;
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfo != null)
					{
						if (videoChunkCodecInfo != null && !videoChunkCodecInfo.equals(codecInfo))
							codecChange = true;
						
						if (videoChunkCodecInfo == null)
							videoChunkCodecInfo = codecInfo;
					}
					
					if (resetPending)
					{
						codecChange = true;
						resetPending = false;
					}
	
					keyFrameCount++;
					// The chunk's first keyframe never breaks. With chunk start 0,
					// chunkDurationMinimum 1500 and a second keyframe at 2000, 2000-0 exceeds
					// 1500, so a break is marked at 2000 and that keyframe is parked.
					if (keyFrameCount > 1)
					{
						if (codecChange || 
								keyFrameCount > maxChunkKeyCount || 
								timecode < chunkStartTimecode || 
								originalPts-chunkStartTimecode > chunkDurationMinimum)
						{
							chunkKeyTimecode = timecode;
							keyFrameBreakPending = true;
							result.keepHolder = true;
						}											
					}
				}
			}
			else if (type == 8)
			{
				audioPacketCount++;
				
				long audioDuration = 0;
				
				// Duration of this audio holder measured from the previous holder's end; the first
				// in a chunk adds 0, and a negative gap is replaced by a fixed 47. With the
				// previous end at 1046 and this end at 1092 it adds 46.
				if (chunkAudioEndTimecode >= 0)
					audioDuration = timecodeEnd - chunkAudioEndTimecode;
				
				if (audioDuration < 0)
					audioDuration = 47;
				
				audioDurationSum = audioDurationSum + audioDuration;

				if (audioChunkCodecInfo == null)
					audioChunkCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				chunkAudioEndTimecode = timecodeEnd;
				chunkAudioTimecode = timecode;
				audioFrameCount++;
			}
			
			// Ends the chunk when 100 or more audio holders arrived without video and their summed
			// duration reaches chunkTargetDuration, or when a keyframe break is pending and audio
			// has passed the keyframe, too many holders are parked, or a keyframe arrived.
			if ((audioPacketCount >= 100 && audioDurationSum >= chunkTargetDuration) 
					|| (keyFrameBreakPending && (
							(chunkAudioEndTimecode > chunkKeyTimecode) 
								|| (pendingHolderSize > maxSaveHolderSize) 
									|| keyOnAudio)
								)
							)
			{
				startNewChunk = true;
				// The audio holder that triggers the break is parked so it goes into the next
				// chunk.
				if (type == 8)
					result.keepHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// video only
			if (holder.isKey())
			{
				boolean codecChange = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfo != null)
				{
					if (videoChunkCodecInfo != null && !videoChunkCodecInfo.equals(codecInfo))
						codecChange = true;
					
					if (videoChunkCodecInfo == null)
						videoChunkCodecInfo = codecInfo;
				}
				
				if (resetPending)
				{
					codecChange = true;
					resetPending = false;
				}

				keyFrameCount++;

				if (codecChange || 
						pendingHolderSize > maxSaveHolderSize ||
						keyFrameCount > maxChunkKeyCount || 
						timecode < chunkStartTimecode || 
						exceedsChunkDuration(originalPts))
				{
					chunkKeyTimecode = timecode;
					keyFrameBreakPending = true;
					startNewChunk = true;
					result.keepHolder = true;
				}
			}
		}
		else
		{
			// audio only
			boolean codecChange = false;

			if (resetPending)
			{
				codecChange = true;
				resetPending = false;
			}

			audioFrameCount++;
	
			if (codecChange || 
					(pendingHolderSize > maxSaveHolderSize ||
					audioFrameCount > maxChunkAudioCount || 
					timecodeEnd < chunkStartTimecode || 
					exceedsChunkTarget(timecode)))
			{
				startNewChunk = true;
				result.keepHolder = true;
			}
		}
		
		// Holders not parked are written: the writer gets startChunk on the first written holder
		// of a chunk, then each codec info once per chunk.
		if (!result.keepHolder)
		{
			if (!chunkStartSent)
			{
				if (debugLogging)
					logger.info(JSON.endsWith("", 583 / 149) + getContextString() + JSON.endsWith("", 16 - 12) + chunkStartTimecode + Base64.indexOf(57 * 19, "") + chunkStartUtcTimecode);
				
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkStartSent = true;
			}
			
			if (holder.getType() == 8 && audioChunkCodecInfo == null)
				audioChunkCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			if (audioChunkCodecInfo != null && !audioChunkCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioChunkCodecInfo);
				audioChunkCodecInfoSent = true;
			}

			if (videoChunkCodecInfo != null && !videoChunkCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoChunkCodecInfo);
				videoChunkCodecInfoSent = true;
			}

			// Tracks the writer does not record are skipped, though they still took part in the
			// boundary rules.
			boolean writeHolder = true;
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
					{
						writeHolder = false;
					}
					break;
				case 9:					
					if (!chunkWriter.canRecordVideo())
					{
						writeHolder = false;
					}
					break;
				case 18:					
					if (!chunkWriter.canRecordData())
					{
						writeHolder = false;
					}
					break;
			}
			
			if (writeHolder)
				addToChunk(holder);
		}

		// Marks the end as pending only if the writer saw a start, so a chunk with nothing written
		// is never ended; the flush replays the parked holders, which performs the end.
		if (startNewChunk)
		{
			if (chunkStartSent)
			{
				chunkEndPending = true;
				chunkStartSent = false;
			}
			
			chunkBreakRequested = true;
			result.flushChunk = true;
		}
		
		return result;
	}
	
	/**
	 * Strictly greater: exactly chunkDurationMinimum past the start does not count.
	 */
	private final boolean exceedsChunkDuration(long timecode)
	{
		if (timecode-chunkStartTimecode > chunkDurationMinimum)
			return true;
		return false;
	}

	/**
	 * Strictly greater than chunkTargetDuration past the chunk start.
	 */
	private final boolean exceedsChunkTarget(long timecode)
	{
		if (timecode-chunkStartTimecode > chunkTargetDuration)
			return true;
		return false;
	}

	/**
	 * Sets metadataSent as well, so metadata sent here also stops sendMetadataOnStart.
	 */
	private final void sendMetadata(long timecode, AMFPacket metaDataPacket)
	{
		if (metaDataPacket != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, metaDataPacket);
		}
	}

	/**
	 * Falls back to the first codec ids seen in packets when the publisher never reported them.
	 */
	private final void startChunk(long timecode, long utcTimecode)
	{
		int audioCodecId2 = audioCodecId;
		if (audioCodecId == -1)
			audioCodecId2 = lastAudioCodec;

		int videoCodecId2 = videoCodecId;
		if (videoCodecId == -1)
			videoCodecId2 = lastVideoCodec;
		
		chunkWriter.startChunk(chunkMode, videoCodecId2, audioCodecId2, timecode, utcTimecode);
	}

	private final void endChunk(long timecode, long utcTimecode)
	{
		chunkWriter.endChunk(timecode, utcTimecode);
	}
	
	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Compared with the group's packet count using >=, so it sets how many audio holders travel
	 * together.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	/**
	 * Compared against each packet's getTimecode() value in handlePacketSorted.
	 */
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}
	
	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}
	
	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}
	
	/**
	 * Must be set before chunks start; the chunk logic calls the writer without a null check.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter) 
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet once enabled.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}
	
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}
	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Bounds parked holders both during the codec wait and for forcing breaks.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Counted keyframes per chunk beyond which a keyframe forces a break.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return recordAudio;
	}

	public boolean canRecordVideo()
	{
		return recordVideo;
	}

	public boolean canRecordData()
	{
		return recordData;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Read on each packet, so a change applies to the next call; zero or less bypasses the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Read on each holder, so a change affects the next boundary check.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	/**
	 * Audio-only chunks break once more holders than this were counted.
	 */
	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	/**
	 * Joins application name, instance name and stream name for log messages; any exception along
	 * the chain leaves the name empty.
	 */
	final private String buildStreamName(IMediaStream stream)
	{
		String streamName = "";
		try
		{
			streamName = stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		}
		catch(Exception e)
		{}
		
		return streamName;
	}
	
	public void setContextString(String contextString)
	{
		this.contextString = contextString;
	}
	
	/**
	 * Maps a null context set through setContextString to an empty string for log messages.
	 */
	private final String getContextString()
	{
		if (contextString != null)
			return contextString;
		return "";
	}
}
