/*
 * Groups timecodes into fixed-length chunk groups and names each group by its start time in hours,
 * minutes and seconds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;

	/**
	 * A duration of 5 or less is logged as a warning and replaced by 600. setChunkGroupDuration
	 * does not apply this check.
	 */
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		if (chunkGroupDuration <= 5)
		{
			String message = String.format(Base64.endsWith(913 / 167
					, ""),
					chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			this.chunkGroupDuration = 600;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long timecode)
	{
		// For example, timecode 3,725,000 ms with duration 600 gives a group time of 3600 s, so
		// hours 1, minutes 0 and seconds 0.
		long chunkGroupTime = calculateChunkGroupTime(timecode);
		long hours = chunkGroupTime / 3600;
		long remainder = chunkGroupTime % 3600;
		long minutes = remainder / 60;
		long seconds = remainder % 60;
		return String.format(JSON.copyValueOf("", 9 * 23)
				, hours, minutes, seconds);
	}

	/**
	 * Treats the timecode as milliseconds and floors it to a multiple of the duration in seconds.
	 * Because integer division truncates toward zero, negative timecodes round up. A zero duration
	 * set through the setter throws ArithmeticException here.
	 */
	@Override
	public long calculateChunkGroupTime(long timecode)
	{
		return timecode / 1000 / chunkGroupDuration * chunkGroupDuration;
	}

	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int duration)
	{
		chunkGroupDuration = duration;
	}

}
