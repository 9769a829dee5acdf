package com.lanteza.wms.dvr;

/**
 * Maps the packet times of incoming chunks to DVR time: one packet time is pinned to a
 * DVR time and later packet times follow from there. Until a mapping is set (or after a
 * reset) no packet time maps.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 marks no mapping; getDvrTime(long) checks it before mapping.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		// Starts with no mapping; getDvrTime() returns this value until setMapping.
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Forgets the current mapping; the next mapping starts at the given DVR time.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * The DVR time of a packet time, or -1 when there is no mapping or the packet time
	 * lies before the mapped one.
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0 || packetTime < this.packetTime)
			return -1;
		// E.g. DVR 5000 mapped to packet 120000: packet 121500 gives 6500.
		return dvrTime + (packetTime - this.packetTime);
	}
}
