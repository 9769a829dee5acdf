package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * A fragment of the audio track of a VOD Smooth Streaming index.
 */
public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * Adds nothing to the base fragment; the class itself tells the track.
	 */
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
