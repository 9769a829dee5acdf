/*
 * Segment item for H.264 content that adds the first and last video sample numbers of the segment
 * to the timing kept by its base class.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample()
	{
		return startVideoSample;
	}
	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}
	public long getLastVideoSample()
	{
		return lastVideoSample;
	}
	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
	
	
	/**
	 * Formats getIndex(), the start and stop timecodes and both sample numbers with a looked-up
	 * pattern.
	 */
	public String toString()
	{
		return String.format(FileChunk.indexOf(349 / 72, ""), this.getIndex(),this.getStartTimecode(),this.getStopTimecode(),this.startVideoSample,this.lastVideoSample);
	}
}
