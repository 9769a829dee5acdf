/*
 * Turns the packets read for one VOD HLS chunk into the chunk's bytes, leaving each encoding to a
 * CupertinoPacketizerLive. fillChunk picks TS or packed audio from the chunk's stream mode. It
 * writes a header and the given ID3 frames, then video frames, grouped audio frames and data
 * events in packet order, and finally any partial audio group. Profile, data event, PID and
 * zero-length settings are copied into the packetizer once by init; the other settings are read on
 * every fill. An exception is logged and marks the chunk as failed instead of escaping.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * Fills a VOD HLS chunk from the packets read for it: transport stream (PAT/PMT, ECM,
 * video frames, audio frames grouped into PES packets, ID3 data) or packed audio
 * (ID3 timestamp tag, then MP3/AAC/AC3 frames), following the chunk's stream mode.
 */
public class CupertinoPacketizerVOD
{
	private static final Class<CupertinoPacketizerVOD> logClass = CupertinoPacketizerVOD.class;

	/**
	 * When addTSOffset is on, every timecode written is shifted by this amount, including the
	 * chunk start used for ID3 frames; a packet at 180000 is written at 1080000.
	 */
	public static final long TS_OFFSET = 900000L;	// 10 seconds at 90 kHz

	/**
	 * Reused for every fillChunk call on this object, so what it takes in, such as codec configs
	 * and counters, stays until it is reset.
	 */
	private CupertinoPacketizerLive packetizer = null;

	/**
	 * Number of audio packets packed into one audio block; setAudioGroupCount keeps it at 1 or
	 * more.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;
	private boolean alwaysSendZeroPacketLen = false;
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;

	/**
	 * Later setter calls do not reach the packetizer made here, and calling init again replaces it
	 * and drops whatever it had kept.
	 */
	public void init()
	{
		packetizer = new CupertinoPacketizerLive();
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		packetizer.setEnableDataEvents(enableDataEvents);
		packetizer.setVideoPID(videoPID);
		packetizer.setAudioPID(audioPID);
		packetizer.setDataPID(dataPID);
		packetizer.setECMPID(ecmPID);
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}

	/**
	 * Skips null or empty arrays, so an encoder that produced nothing adds no empty block.
	 */
	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] data)
	{
		if (data != null && data.length > 0)
			chunk.addBlock(data, 0, data.length);
	}

	/**
	 * Any stream mode other than MP3, AAC or AC3 is encoded as TS.
	 */
	private byte[] audioGroupToBytes(int streamMode, CupertinoPacketHolder group)
	{
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				return packetizer.audioPacketsToMP3(group.getHolders());
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				return packetizer.audioPacketsToAAC(group.getHolders());
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				return packetizer.audioPacketsToAC3(group.getHolders());
			default:
				return packetizer.audioPacketsToTS(group.getHolders());
		}
	}

	/**
	 * Only the TS form takes the timecode; the packed audio forms are built from the frames alone.
	 */
	private byte[] dataToBytes(int streamMode, ID3Frames id3Frames, long timecode90)
	{
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				return packetizer.dataPacketsToMP3(id3Frames);
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				return packetizer.dataPacketsToAAC(id3Frames);
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				return packetizer.dataPacketsToAC3(id3Frames);
			default:
				return packetizer.dataPacketsToTS(id3Frames, timecode90);
		}
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Frames, ID3Frames id3FramesUser, ICupertinoEncryptor encryptor, boolean isFirstChunk)
	{
		// Makes the packetizer on first use, so a caller need not call init itself.
		if (packetizer == null)
			init();

		try
		{
			if (appContext != null)
				appContext.notifyVODListenerOnFillChunkStart(index, indexItem, chunk, rendition);

			int streamMode = chunk.getStreamMode();
			// A mode of zero or less, or the force flag, falls back to TS; mode 0, for example,
			// becomes STREAMMODE_TS.
			if (packetizeAllStreamsAsTS || streamMode <= 0)
				streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;

			long tsOffset = addTSOffset ? TS_OFFSET : 0L;
			// The chunk start is the first packet's timecode plus the offset, or the offset alone
			// when there are no packets. It stamps the packed audio header and the chunk-level ID3
			// frames.
			long startTimecode90 = tsOffset;
			if (packets != null && !packets.isEmpty())
				startTimecode90 = packets.get(0).getTimecode90() + tsOffset;

			// The encryptor, possibly null, is set for each chunk. Counters reset on the first
			// chunk of a file, or on every chunk when onChunkStartResetCounter is on.
			packetizer.setEncryptor(encryptor);
			if (onChunkStartResetCounter || isFirstChunk)
				packetizer.resetCounters();

			// chunk header
			if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			{
				// ECM packets follow the header only when an encryptor is given; each fragment is
				// copied using its own offset and length.
				addBlock(chunk, packetizer.getTSHeader(videoCodec, null, audioCodec, null, encryptor));
				if (encryptor != null)
				{
					List<PacketFragment> ecm = packetizer.getECMPESBytes(encryptor);
					if (ecm != null)
					{
						for (PacketFragment fragment : ecm)
							chunk.addBlock(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			else
				addBlock(chunk, CupertinoTransportStreamUtils.getAudioID3TagHeader(startTimecode90, audioCodec, null, encryptor));

			// data events given for the chunk
			if (enableDataEvents)
			{
				// Chunk-level frames come before any media, stamped with the chunk start; empty
				// sets are skipped.
				if (id3Frames != null && id3Frames.getSize() > 0)
					addBlock(chunk, dataToBytes(streamMode, id3Frames, startTimecode90));
				if (id3FramesUser != null && id3FramesUser.getSize() > 0)
					addBlock(chunk, dataToBytes(streamMode, id3FramesUser, startTimecode90));
			}

			// The open audio group carries across video and data packets. With a count of 3, the
			// sequence A1, V1, A2, A3 writes V1 first and then one block for A1 to A3.
			CupertinoPacketHolder audioGroup = null;
			if (packets != null)
			{
				for (CupertinoPacketHolder holder : packets)
				{
					AMFPacket packet = holder.getPacket();
					// Holders without a packet are skipped; types other than video 9, audio 8 and
					// data 18 or 15 fall through unused.
					if (packet == null)
						continue;
					long timecode90 = holder.getTimecode90() + tsOffset;
					int type = packet.getType();
					if (type == 9)
					{
						// Video is dropped when the codec is negative or the chunk is packed
						// audio.
						if (videoCodec < 0 || streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS)
							continue;
						// Codec config packets go to the packetizer instead of the chunk and are
						// not counted.
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							packetizer.videoCodecConfigIngest(packet);
							continue;
						}
						CupertinoPacketHolder videoHolder = new CupertinoPacketHolder(packet, timecode90);
						videoHolder.setType(9);
						videoHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
						addBlock(chunk, packetizer.videoPacketToTS(videoHolder));
						chunk.incVideoCount();
						if (videoHolder.isKey())
							chunk.incVideoKeyCount();
					}
					else if (type == 8)
					{
						// Audio config is taken in for packed audio modes as well.
						if (FLVUtils.isAudioCodecConfig(packet))
						{
							packetizer.audioCodecConfigIngest(packet);
							continue;
						}
						// A new group takes the timecode of its first packet.
						if (audioGroup == null)
						{
							audioGroup = new CupertinoPacketHolder();
							audioGroup.setType(8);
							audioGroup.setTimecode90(timecode90);
						}
						CupertinoPacketHolder audioHolder = new CupertinoPacketHolder(packet, timecode90);
						audioHolder.setType(8);
						audioGroup.addHolder(audioHolder);
						chunk.incAudioCount();
						// With the default count of 3, the third packet flushes the group and the
						// next audio packet starts a new one.
						if (audioGroup.getPacketCount() >= audioGroupCount)
						{
							addBlock(chunk, audioGroupToBytes(streamMode, audioGroup));
							audioGroup = null;
						}
					}
					else if (type == 18 || type == 15)
					{
						// Data packets give output only when a listener fills the frames, and only
						// when data events are on.
						if (appContext != null && enableDataEvents)
						{
							ID3Frames dataFrames = new ID3Frames();
							appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, rendition, packet, dataFrames);
							if (dataFrames.getSize() > 0)
								addBlock(chunk, dataToBytes(streamMode, dataFrames, timecode90));
						}
					}
				}
			}

			// Flushes the last partial group: 7 audio packets with a count of 3 give blocks of 3,
			// 3 and 1.
			if (audioGroup != null && audioGroup.getPacketCount() > 0)
				addBlock(chunk, audioGroupToBytes(streamMode, audioGroup));

			// Set only after every block was added; the end notice follows, so a failed fill never
			// sends it.
			chunk.setFillSuccessful(true);

			if (appContext != null)
				appContext.notifyVODListenerOnFillChunkEnd(index, indexItem, chunk, rendition);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("", e);
			// Blocks added before the failure stay in the chunk; only the flag marks it as failed.
			chunk.setFillSuccessful(false);
		}
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		// Zero or negative counts become 1, so each audio packet becomes its own block.
		this.audioGroupCount = audioGroupCount > 0 ? audioGroupCount : 1;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * This flag and the next two are read on every fillChunk, so a change applies to the next
	 * chunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	/**
	 * This value and the PIDs below are copied only by init, so they must be set before the first
	 * fillChunk.
	 */
	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setECMPID(int ecmPID)
	{
		this.ecmPID = ecmPID;
	}
}
