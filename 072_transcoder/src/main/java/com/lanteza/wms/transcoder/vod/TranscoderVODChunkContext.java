package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;

/**
 * The transcoding of one HTTP chunk of a VOD stream: the destination (rendition) it is transcoded for,
 * the chunk, and how many packets were handed to the transcoder.
 */
public class TranscoderVODChunkContext
{
	/**
	 * The chunk is transcoded for this destination only; done stays false until setDone is called.
	 */
	private TranscoderVODDestination destination = null;
	private MediaReaderH264Chunk chunk = null;
	private int packetCount = 0;
	private boolean done = false;

	public TranscoderVODChunkContext(TranscoderVODDestination destination, MediaReaderH264Chunk chunk)
	{
		this.destination = destination;
		this.chunk = chunk;
	}

	public TranscoderVODDestination getDestination()
	{
		return destination;
	}

	public MediaReaderH264Chunk getChunk()
	{
		return chunk;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	/**
	 * This adds to the running total without synchronization, so only one thread should update it.
	 */
	public void addPacketCount(int count)
	{
		packetCount += count;
	}

	public boolean isDone()
	{
		return done;
	}

	public void setDone(boolean done)
	{
		this.done = done;
	}
}
