package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Position in an MP4 file: the current sample of the audio, video and data tracks (-1 when the
 * track is absent or at its end).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	/**
	 * All three samples stay -1, so a position made this way is not valid.
	 */
	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		this.videoSample = videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public void setDataSample(long dataSample)
	{
		this.dataSample = dataSample;
	}

	/**
	 * Valid when at least one track has a sample.
	 */
	public boolean isValid()
	{
		// For example, (-1, 0, -1) is valid because the video track has a sample. The default (-1,
		// -1, -1) is not valid.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}
}
