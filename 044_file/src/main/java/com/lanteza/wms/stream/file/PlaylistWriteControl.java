package com.lanteza.wms.stream.file;

/**
 * Limits what a media reader writes in one pass: the timecode to stop at, the video frame types to
 * send (bit 1 key frames, bit 2 inter frames, bit 4 disposable frames; 7 sends all), whether audio
 * is filtered or skipped, and the chunk size of the connection.
 */
public class PlaylistWriteControl
{
	protected long maxTC = 0;
	protected int videoFilter = 7;
	protected boolean audioFilter = false;
	protected boolean skipAudio = false;
	protected boolean writeGeneratedKeyFrameSendSeekFrame = false;
	protected int chunkSize = 128;

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	/**
	 * Whether a video frame with the given first (FLV video tag) byte passes the video filter.
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// A filter of 7 passes every frame without looking at the byte.
		if (videoFilter == 7)
			return true;
		// Bits 4 and 5 give the frame type: 0x17 gives 1, 0x27 gives 2, 0x37 gives 3.
		int frameType = (firstByte & 0x30) >> 4;
		// Type 0 matches no filter bit, so it is dropped unless the filter is 7.
		if (frameType < 1)
			return false;
		// Type n tests bit 1 << (n - 1): a filter of 3 passes types 1 and 2 and drops type 3.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public void reset()
	{
		// The chunk size is kept; it belongs to the connection, not to the pass.
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}
}
