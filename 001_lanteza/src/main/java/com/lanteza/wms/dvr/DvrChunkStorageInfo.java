package com.lanteza.wms.dvr;

/**
 * What storing a chunk group gave: chunk index (-1 when nothing was stored) and, per
 * track, the DVR start time, packet time and UTC time of the chunk.
 */
public class DvrChunkStorageInfo
{
	/**
	 * Every field starts at -1, meaning not set; the no-arg constructor leaves index at -1, that
	 * is, nothing stored.
	 */
	public long index = -1;

	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;

	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;

	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		// Index, then each track's DVR start / packet time pair; the UTC times are left out.
		return index + " " + vDvrStartTime + "/" + vPacketTime + " " + aDvrStartTime + "/" + aPacketTime + " " + dDvrStartTime + "/" + dPacketTime;
	}
}
