package com.lanteza.wms.stream.file;

/**
 * Counts what one writePackets call of a media reader sent: packets per type, bytes, the first and
 * last timecode, and whether the reader hit the end of its media.
 */
public class PlaylistReaderWriteResults
{
	protected boolean hitEnd = false;
	/**
	 * Both stay -1 until the first setLastTC.
	 */
	protected long firstTC = -1;
	protected long lastTC = -1;
	protected int totalSize = 0;
	protected int audioPackets = 0;
	protected int videoPackets = 0;
	protected int dataPackets = 0;

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		this.audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		this.videoPackets++;
	}

	public int getDataPackets()
	{
		return dataPackets;
	}

	public void incDataPackets()
	{
		this.dataPackets++;
	}

	public void setLastTC(long lastTC)
	{
		// Only the first non-negative timecode becomes firstTC; a negative one leaves firstTC open
		// for the next call.
		if (this.firstTC < 0)
			this.firstTC = lastTC;
		this.lastTC = lastTC;
	}
}
