package com.lanteza.wms.mediacache.model;

/**
 * A run of cache blocks (first block, block size, block count) with the bytes read for it
 * (buffer, offset, length) on their way to the store. readResult: 0 pending, 1 read, 2 failed.
 */
public class MediaCacheBlockPtr
{
	/**
	 * blockCount blocks of blockSize bytes each, starting at block blockId.
	 */
	public long blockId = 0;
	public long blockSize = 0;
	public long blockCount = 0;
	public byte[] buffer = null;
	public long bufferOffset = 0;
	public long bufferLen = 0;
	/**
	 * 0 until the read finishes: 1 when it was read, 2 when it failed.
	 */
	public int readResult = 0;
	private MediaCachePendingRequestTracker pendingRequestTracker = null;

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	/**
	 * Position of the first block in the media.
	 */
	public long getBlockOffset()
	{
		// Computed in long. For example, block 3 of 65536-byte blocks starts at 3 * 65536 =
		// 196608.
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public int getReadResult()
	{
		return readResult;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}
}
