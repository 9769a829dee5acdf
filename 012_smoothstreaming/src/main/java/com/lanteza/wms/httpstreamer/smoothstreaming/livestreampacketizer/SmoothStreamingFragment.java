/*
 * Plain holder for a finished fragment: setters fill the time range, duration and media info. The
 * fragment list is created with the object and only read back through its getter, so bytes are
 * added through the list that getter returns.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

/**
 * A finished Smooth Streaming fragment of a live stream: time range, duration, the media
 * info of its track and its bytes (header, then samples).
 */
public class SmoothStreamingFragment
{
	/**
	 * Start, stop and duration are set independently; nothing here checks that duration equals
	 * stop minus start.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private long duration = 0;
	/**
	 * Audio and video info are separate fields that may each be set or left null; nothing here
	 * ties one to the other.
	 */
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * Created with the object and never replaced, as there is no setter, so getFragmentList never
	 * returns null.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}
