/*
 * Holds one chunk of packetized output as an ordered list of byte blocks, together with its
 * timing, counts, codec info and encryption details. Blocks are appended with addBlock or inserted
 * with insertBlock, and both add the block's length to size. The RTMP header and footer helpers
 * append framing around a payload. addMDATHeader prepends a header whose length field covers
 * everything already in the chunk, so it belongs after the body is complete.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of block lengths as kept by addBlock and insertBlock; setSize overrides it directly and
	 * setBlockList does not recompute it.
	 */
	private int size = 0;
	/**
	 * Separate counter fed only by incDataSize and setDataSize, not by the block methods.
	 */
	private int dataSize = 0;
	/**
	 * -1 until a start timecode is set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Wraps the caller's array range in a block and grows the size total by len.
	 */
	public void addBlock(byte[] buf, int offset, int len)
	{
		LiveStreamingSanJoseBlock block = new LiveStreamingSanJoseBlock(buf, offset, len);
		blockList.add(block);
		size += len;
	}

	public void insertBlock(int blockIndex, byte[] buf, int offset, int len)
	{
		LiveStreamingSanJoseBlock block = new LiveStreamingSanJoseBlock(buf, offset, len);
		blockList.add(blockIndex, block);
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

	/**
	 * Returns the list itself, so changes made through it do not update size.
	 */
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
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
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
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
	
	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}
	
	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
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

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Builds an 11-byte header: the type, a 24-bit big-endian size, the low 24 bits of the
	 * timestamp big-endian followed by its top byte, then three zero bytes. For example, timestamp
	 * 0x01020304 is written as 02 03 04 01.
	 */
	public void addRTMPHeader(int type, int size, long timestamp)
	{
		byte[] rtmpHdr = new byte[11];
		int off = 0;
		
		rtmpHdr[off+0] = (byte)type; off++;						// event type
		rtmpHdr[off+0] = (byte)(0xff & size >> 16);				// data size
		rtmpHdr[off+1] = (byte)(0xff & size >> 8);
		rtmpHdr[off+2] = (byte)(0xff & size); off += 3;
		rtmpHdr[off+0] = (byte)(int)(0xffL & timestamp >> 16);	// timestamp
		rtmpHdr[off+1] = (byte)(int)(0xffL & timestamp >> 8);
		rtmpHdr[off+2] = (byte)(int)(0xffL & timestamp);
		rtmpHdr[off+3] = (byte)(int)(0xffL & timestamp >> 24);	// timestamp extended
		off += 4;
		rtmpHdr[off+0] = 0;										// remaining three bytes zero
		rtmpHdr[off+1] = 0;
		rtmpHdr[off+2] = 0; off += 3;
		
		this.addBlock(rtmpHdr, 0, rtmpHdr.length);
	}
	
	/**
	 * Writes size plus the 11 header bytes as a 32-bit big-endian value, so a payload of 1000
	 * bytes gives 1011, written as 00 00 03 F3.
	 */
	public void addRTMPFooter(int size)
	{
		byte[] rtmpFooter = new byte[4];
		int off = 0;
		size += 11;
		rtmpFooter[off+0] = (byte)(0xff & size >> 24);	// data size
		rtmpFooter[off+1] = (byte)(0xff & size >> 16);
		rtmpFooter[off+2] = (byte)(0xff & size >> 8);
		rtmpFooter[off+3] = (byte)(0xff & size);
		this.addBlock(rtmpFooter, 0, rtmpFooter.length);
	}
	
	/**
	 * Prepends an 8-byte header: the first four bytes hold the current size plus 8 and the next
	 * four come from a fixed string. With a 5000-byte body the length field is 5008, and
	 * insertBlock then raises size to 5008, so the two match.
	 */
	public void addMDATHeader()
	{
		byte[] mdatHdr = new byte[8];
		BufferUtils.intToByteArray(this.size+8, mdatHdr, 0, 4);
		byte[] mdatBytes = Base64.concat("",11*35).getBytes();
		System.arraycopy(mdatBytes,0,mdatHdr,4,4);
		this.insertBlock(0,mdatHdr, 0, mdatHdr.length);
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

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}	
	
}
