/*
 * Builds the MPEG-TS bytes of one DVR chunk. init queues a header block, and addToChunk turns each
 * audio or video packet into a TS block through the shared CupertinoPacketizerLive. Every block is
 * held back one step in currentHolder before replaceHolder appends it, with its counters, to the
 * chunk. Because of this one-step delay, a chunk encryptor learns that it has the final block when
 * the next holder is null, while sample encryptors go into the packetizer instead. Call
 * setEncryptor before init, because createHeader builds the header with whatever encryptor is set
 * at that moment.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> CLASS = DvrCupertinoTSPacketizer.class;
	private static final Object CLASSNAME = Base64.endsWith(39 * 31, "");

	private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
	private int streamId;
	private MediaCodecInfoVideo videoInfo;
	private int trackId;
	private MediaCodecInfoAudio audioInfo;
	private ICupertinoEncryptor encryptor;
	private DvrPlayerAdapterContextCupertino context;
	private int chunkType;
	private LiveStreamPacketizerCupertinoChunk chunk;

	private CupertinoTSHolder currentHolder = null;
	/**
	 * Shared by all instances, so at most 8 encryption failures are logged per class load, not per
	 * chunk.
	 */
	private static int errorCount = 0;

	public DvrCupertinoTSPacketizer()
	{
	}

	/**
	 * Stores the stream parameters and queues the chunk header as a type 18 holder; nothing
	 * reaches the chunk until the next replaceHolder call. The 90 kHz timecode is seekToTime times
	 * 90, so 2000 becomes 180000. When createHeader returns null, currentHolder stays as it was.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino context, int chunkType, int streamId, MediaCodecInfoVideo videoInfo, int trackId, MediaCodecInfoAudio audioInfo, long seekToTime)
	{
		this.chunk = chunk;
		this.context = context;
		this.chunkType = chunkType;
		this.streamId = streamId;
		this.videoInfo = videoInfo;
		this.trackId = trackId;
		this.audioInfo = audioInfo;

		byte[] headerBlock = createHeader(this.context, chunkType, streamId, videoInfo, trackId, audioInfo, seekToTime);
		if (headerBlock != null)
			replaceHolder(new CupertinoTSHolder(18, -1, headerBlock, 0, headerBlock.length, seekToTime, seekToTime * 90L), false);
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		// The encryptor must be non-null here. Only a sample encryptor is handed to the
		// packetizer, and any other kind clears an earlier one there; a chunk encryptor is applied
		// to whole blocks in replaceHolder.
		if (encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);

	}

	public void addToChunk(CupertinoPacketHolder packet, int audioFormat)
	{
		if (packet == null || packetizer == null)
			return;

		CupertinoTSHolder holder = null;

		// 8: audio, 9: video, 18: header
		if (packet.getType() == 8)
		{
			byte[] block = null;
			// Format 4 selects AC3, 3 AAC and 2 MP3; any other value wraps the audio holders in TS
			// packets.
			if (audioFormat == 4)
				block = packetizer.audioPacketsToAC3(packet.getHolders());
			else if (audioFormat == 3)
				block = packetizer.audioPacketsToAAC(packet.getHolders());
			else if (audioFormat == 2)
				block = packetizer.audioPacketsToMP3(packet.getHolders());
			else
				block = packetizer.audioPacketsToTS(packet.getHolders());

			if (block != null)
			{
				holder = new CupertinoTSHolder(8, packet.getCodec(), block, 0, block.length, packet.getTimecode(), packet.getTimecode90());
				holder.setDataLen(packet.getDataLen());
			}
			// This runs even when block is null: the pending holder is still flushed and
			// currentHolder becomes null, which a chunk encryptor treats as the last block.
			replaceHolder(holder, false);
		}
		else if (packet.getType() == 9)
		{
			if (packet.isCodecConfig())
			{
				// Codec config only primes the packetizer; no holder is produced and the pending
				// one stays queued.
				packetizer.videoCodecConfigIngest(packet.getPacket());
			}
			else
			{
				byte[] block = packetizer.videoPacketToTS(packet);
				if (block != null)
				{
					holder = new CupertinoTSHolder(9, packet.getCodec(), block, 0, block.length, packet.getTimecode(), packet.getTimecode90());
					holder.setDataLen(packet.getDataLen());
					holder.setKey(packet.isKey());
				}
				replaceHolder(holder, false);
			}
		}
		else if (packet.getType() == 18)
		{
		}

	}

	private final byte[] createHeader(DvrPlayerAdapterContextCupertino context, int chunkType, int streamId, MediaCodecInfoVideo videoInfo, int trackId, MediaCodecInfoAudio audioInfo, long timecode)
	{
		byte[] block = null;
		int immediateWrite = 0;
		if (encryptor != null && encryptor.isSampleEncryptor())
			immediateWrite = 1;

		// Type 1 gets the full TS header, after a counter reset when the context asks for one.
		// Types 2, 3 and 4 get an ID3 tag header that carries the timecode in 90 kHz units. Any
		// other type gets no header.
		if (chunkType == 1)
		{
			if (context != null && context.onChunkStartResetCounter)
				packetizer.resetCounters();
			block = packetizer.getTSHeader(streamId, videoInfo, trackId, audioInfo, encryptor);
		}
		else if (chunkType == 3 || chunkType == 2 || chunkType == 4)
		{
			block = CupertinoPacketizerLive.getAudioID3TagHeader(timecode * 90L, trackId, audioInfo, encryptor);
		}
		return block;

	}


	/**
	 * Flushes the pending holder to the chunk and makes holder the new pending one. With a chunk
	 * encryptor, the pending block is first replaced by its encrypted form. The last flag is true
	 * only when holder is null, so the final call for a chunk has to pass null.
	 */
	final void replaceHolder(CupertinoTSHolder holder, boolean fromBupper)
	{
		if (this.currentHolder != null)
		{
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				byte[] block = this.currentHolder.getBlock();
				int offset = this.currentHolder.getOffset();
				int len = this.currentHolder.getLen();
				byte[] newBlock = null;
				try
				{
					newBlock = encryptor.encryptChunk(block, offset, len, (holder == null ? true : false));
				}
				catch (Exception e)
				{
					if (errorCount < 8)
					{
						WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", 9 * 21), CLASSNAME, offset, len, e.getMessage()), e);
						errorCount++;
					}
				}
				// A failed or null encryption leaves an empty block, yet the holder is still
				// flushed and counted.
				if (newBlock == null)
					newBlock = new byte[0];
				this.currentHolder.setBlock(newBlock);
				this.currentHolder.setOffset(0);
				this.currentHolder.setLen(newBlock.length);
			}

			flushHolder(this.currentHolder);
			this.currentHolder = null;
		}
		this.currentHolder = holder;
	}

	private final void flushHolder(CupertinoTSHolder holder)
	{
		// Type 9 counts video frames and key frames, and type 8 counts audio; the type 18 header
		// only adds its bytes and data size.
		if (this.chunk == null || holder == null)
			return;

		byte[] block = holder.getBlock();
		switch (holder.getType())
		{
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
			case 8:
				chunk.incAudioCount();
				break;
		}
		int offset = holder.getOffset();
		int len = holder.getLen();
		this.chunk.addBlock(block, offset, len);
		this.chunk.incDataSize(holder.getDataLen());
	}

	// These methods override the PID values in the packetizer.
	public void setVideoPID(int videoPID)
	{
		if (packetizer != null)
			packetizer.setVideoPID(videoPID);
	}

	public void setAudioPID(int audioPID)
	{
		if (packetizer != null)
			packetizer.setAudioPID(audioPID);
	}

	public void setDataPID(int dataPID)
	{
		if (packetizer != null)
			packetizer.setDataPID(dataPID);
	}

	public void setECMPID(int ecmPID)
	{
		if (packetizer != null)
			packetizer.setECMPID(ecmPID);
	}

	/**
	 * Unlike the PID setters, these two skip the null check on packetizer, which its field
	 * initializer sets.
	 */
	public void setCupertinoAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}

	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return packetizer.getAlwaysSendZeroPacketLen();
	}

}
