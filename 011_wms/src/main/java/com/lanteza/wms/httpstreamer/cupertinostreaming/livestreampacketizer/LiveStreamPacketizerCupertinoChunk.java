package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blocks;
	private int size;
	private int dataSize;
	private long startTimecode;
	private long duration;
	private boolean cacheable;
	private String encUrl = "";				// URL of the encryption key to use for this chunk
	private byte[] encRepeaterBytes = null;
	private boolean writePAT;
	private int audioCount;
	private int videoCount;
	private int videoKeyCount;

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
}
