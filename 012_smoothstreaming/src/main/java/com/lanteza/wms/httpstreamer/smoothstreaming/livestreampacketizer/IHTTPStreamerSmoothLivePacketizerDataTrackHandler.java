package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

/**
 * Supplies a live Smooth Streaming data track: its description and the data of the
 * fragment at a time.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public SmoothStreamingDataTrack getTrackInfo();
	/**
	 * Data of the fragment at this timecode, as text.
	 */
	public String getTrackData(long timecode);
}
