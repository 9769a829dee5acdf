package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * A fragment of a VOD Smooth Streaming index: start time and end time (100 ns units,
 * -1 when unknown) and the first sample of the fragment.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
	public long sample = 0;

	/**
	 * The end timecode is not set here and stays -1.
	 */
	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
