/*
 * Holds one media chunk of a live stream as an ordered list of byte blocks, together with its byte
 * count, timing, per-type sample counts, encryption settings and codec info. addBlock and
 * insertBlock raise size by each block's length. setBlockList and setSize each replace their own
 * value without touching the other, so after a list swap, such as the one encryptChunk makes, size
 * still reflects the blocks that were added. The audio and video timecode trackers record the
 * first and last timecode reported for the chunk. getChunkIndexForPlaylist chooses between the
 * time-based id and the plain index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Index given at construction; encryptChunk builds the AES IV from it.
	 */
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blocks;
	/**
	 * Running total of the len values passed to addBlock and insertBlock, unless overwritten by
	 * setSize.
	 */
	private int size;
	/**
	 * Separate counter that changes only through setDataSize and incDataSize; the block methods
	 * never move it.
	 */
	private int dataSize;
	/**
	 * The constructor sets this to -1, and it stays there until setStartTimecode is called.
	 */
	private long startTimecode;
	private long duration;
	private boolean cacheable;
	private String encUrl = "";				// URL of the encryption key to use for this chunk
	private byte[] encRepeaterBytes = null;
	private boolean writePAT;
	private int audioCount;
	private int videoCount;
	private int videoKeyCount;
	private long chunkIndexByTime = -1;		// chunk id chosen by time (or by a chunk id handler), -1 when none
	private int streamMode = 1;
	private boolean fillSuccessful = true;
	private int encMethod = 0;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean newCodecInfo = false;
	/**
	 * Each of these stays -1 until the matching newAudioTimecode or newVideoTimecode call.
	 */
	private long firstAudioTimecode = -1;
	private long lastAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private long lastVideoTimecode = -1;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		blocks = new ArrayList<LiveStreamingCupertinoBlock>();
		size = 0;
		dataSize = 0;
		startTimecode = -1;
		duration = 0;
		cacheable = false;
		writePAT = true;
		audioCount = 0;
		videoCount = 0;
		videoKeyCount = 0;
	
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	/**
	 * Appends at the end of the list. A zero len still adds a block but leaves size unchanged.
	 */
	public void addBlock(byte[] buff, int off, int len)
	{
		blocks.add(new LiveStreamingCupertinoBlock(buff, off, len));
		size += len;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blocks;
	}
	
	public void setBlockList(List<LiveStreamingCupertinoBlock> blocks)
	{
		this.blocks = blocks;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}
	
	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	/**
	 * This is a count of blocks, not bytes; use getSize for the byte total.
	 */
	public int getBlockCount()
	{
		return blocks.size();
	}
	
	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}
	
	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int addDataSize)
	{
		this.dataSize+=addDataSize;
	}
	
	public boolean isWritePAT() {
		return writePAT;
	}

	public void setWritePAT(boolean writePAT) {
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}
	
	public void setAudioCount(int c)
	{
		audioCount = c;
	}
	
	public int getVideoCount()
	{
		return videoCount;
	}
	
	public void setVideoCount(int c)
	{
		videoCount = c;
	}
	
	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}
	
	public void setVideoKeyCount(int c)
	{
		videoKeyCount = c;
	}

	/**
	 * The index is clamped to the range 0 to getBlockCount(). For example, -3 inserts at the
	 * front, and 10 on a four-block list appends at position 4.
	 */
	public void insertBlock(int index, byte[] buff, int off, int len)
	{
		if (index < 0)
			index = 0;
		if (index > blocks.size())
			index = blocks.size();
		blocks.add(index, new LiveStreamingCupertinoBlock(buff, off, len));
		size += len;
	}

	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	/**
	 * The number the chunk has in playlists: the id chosen by time when there is one,
	 * otherwise its index.
	 */
	public long getChunkIndexForPlaylist()
	{
		// The test is >= 0, so a time-based id of 0 still wins. With chunkIndexByTime -1 and
		// chunkIndex 7 the result is 7, and with chunkIndexByTime 0 it is 0.
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	/**
	 * The first value is kept only while firstAudioTimecode is negative. Calls with 100, 140 and
	 * 180 give first 100 and last 180. A negative first timecode would be replaced by the next
	 * call.
	 */
	public void newAudioTimecode(long timecode)
	{
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
		lastAudioTimecode = timecode;
	}

	/**
	 * Works the same way as newAudioTimecode, but for the video pair.
	 */
	public void newVideoTimecode(long timecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
		lastVideoTimecode = timecode;
	}

	public long getFirstAudioTimecode()
	{
		return firstAudioTimecode;
	}

	public long getLastAudioTimecode()
	{
		return lastAudioTimecode;
	}

	public long getFirstVideoTimecode()
	{
		return firstVideoTimecode;
	}

	public long getLastVideoTimecode()
	{
		return lastVideoTimecode;
	}
}
