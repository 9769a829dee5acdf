package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * What a chunk id handler gets to choose the id of a new live chunk: its index and start timecode.
 */
public class HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext
{
	/**
	 * Both values are 0 until set; the handler reads them in onAssignChunkId.
	 */
	private long chunkIndex = 0;
	private long timecode = 0;

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
