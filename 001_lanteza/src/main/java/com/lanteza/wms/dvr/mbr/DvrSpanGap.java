package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * This class is used to track gaps in a stream. Gaps can be tracked by packet time or UTC time,
 * i.e. records the time scale and the start and end times of the gap.
 */

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale	timeScale	= IDvrConstants.DvrTimeScale.PACKET_TIME;	//Default to packetTimecode scale.
	
	public long							startTime	= 0L;
	public long							endTime		= 0L;
	
	/**
	 * Constructor for a gap span.
	 * @param timeScale the time base for the start and end times.
	 * @param startTime the stream time at the start of the gap.
	 * @param endTime the stream time at the end of the gap.
	 */
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		super();
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/*
	 * Orders gaps by ascending start time.
	 */
	@Override
	public int compareTo(DvrSpanGap o)
	{
		return Long.compare(this.startTime, o.startTime);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 61 * 55), startTime, endTime, timeScale);
	}

}
