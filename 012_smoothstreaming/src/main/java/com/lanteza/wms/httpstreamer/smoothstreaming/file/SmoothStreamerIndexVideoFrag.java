package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * A fragment of the video track of a VOD Smooth Streaming index.
 */
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * Adds nothing to the base fragment; the class itself tells the track.
	 */
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
