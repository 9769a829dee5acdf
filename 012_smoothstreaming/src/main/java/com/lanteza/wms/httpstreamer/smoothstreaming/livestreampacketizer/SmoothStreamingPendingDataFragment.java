package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A pending fragment of a Smooth Streaming data track: start, duration and its payload text.
 */
public class SmoothStreamingPendingDataFragment
{
	/**
	 * -1 marks a start time not yet set, apart from a real start of 0.
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
