package com.lanteza.wms.mediareader.h264;

/**
 * Snapshot of an H264Cursor: the video and audio sample numbers and their end flags.
 */
public class H264CursorPosition
{
	private long videoSample = 0;
	private boolean vAtEnd = false;
	private long audioSample = 0;
	private boolean aAtEnd = false;

	/**
	 * No setters, so a position never changes after it is made.
	 */
	public H264CursorPosition(long videoSample, boolean vAtEnd, long audioSample, boolean aAtEnd)
	{
		this.videoSample = videoSample;
		this.vAtEnd = vAtEnd;
		this.audioSample = audioSample;
		this.aAtEnd = aAtEnd;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public boolean isVAtEnd()
	{
		return vAtEnd;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public boolean isAAtEnd()
	{
		return aAtEnd;
	}
}
