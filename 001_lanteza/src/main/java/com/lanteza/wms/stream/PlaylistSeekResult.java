/*
 * A mutable holder: the constructor records the requested timecode, a reader fills the main result
 * in one setResults call, and the video key frame fields are set on their own.
 */
package com.lanteza.wms.stream;

/**
 * Result of a seek in a media reader: the stream position found and its timecode, and the
 * position and timecode of the video key frame to start from (if different).
 */
public class PlaylistSeekResult
{
	/**
	 * The timecode asked for; the timecode actually found is kept apart in resultTimecode.
	 */
	protected long searchTimecode = 0;
	/**
	 * Null until setResults or setStreamPos is called.
	 */
	protected IMediaReaderStreamPosition streamPos = null;
	protected long resultTimecode = 0;
	/**
	 * Type and flag codes are plain ints set by the reader; both stay 0 until set.
	 */
	protected int resultType = 0;
	protected int resultFlags = 0;
	/**
	 * Stays null, and resultVideoTimecode stays 0, unless the setters for them are called, because
	 * setResults does not touch either.
	 */
	protected IMediaReaderStreamPosition videoStreamPos = null;
	protected long resultVideoTimecode = 0;

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public void setStreamPos(IMediaReaderStreamPosition streamPos)
	{
		this.streamPos = streamPos;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public int getResultType()
	{
		return resultType;
	}

	public void setResultType(int resultType)
	{
		this.resultType = resultType;
	}

	public int getResultFlags()
	{
		return resultFlags;
	}

	public void setResultFlags(int resultFlags)
	{
		this.resultFlags = resultFlags;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * Sets the four main results in one call and leaves searchTimecode and the video key frame
	 * fields as they were.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}
}
