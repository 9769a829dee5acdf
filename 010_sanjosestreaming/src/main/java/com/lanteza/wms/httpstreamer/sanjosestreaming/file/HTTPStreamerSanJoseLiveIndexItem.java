/*
 * Holds one live HDS rendition, tied to the live index it belongs to.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition of a live HDS index: its stream name and bitrate.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	/**
	 * Set only by the constructor and has no setter, so an item stays bound to the index it was
	 * built for.
	 */
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	/**
	 * Zero until setBitrate is called.
	 */
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
