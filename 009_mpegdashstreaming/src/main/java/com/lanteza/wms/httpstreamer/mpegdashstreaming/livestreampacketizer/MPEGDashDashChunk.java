/*
 * Holds the state of one media chunk: a list of packet fragments that callers fill in place, plus
 * its index, type, timing values and a fill-success flag, exposed through plain getters and
 * setters with no checks.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

public class MPEGDashDashChunk
{
	/**
	 * Created with the object and returned by reference, with no setter to replace it.
	 */
	private PacketFragmentList fragments = new PacketFragmentList();

	/**
	 * -1 means no index has been assigned yet.
	 */
	private long chunkIndex = -1;
	private long timecode = 0;
	private long duration = 0;
	private int chunkType = 0;
	/**
	 * Defaults to 1000 and is only stored; no method here scales timecode or duration by it.
	 */
	private long timescale = 1000;
	/**
	 * Set once at construction and has no setter.
	 */
	private Date creationDate = new Date();
	/**
	 * Starts true, so a chunk counts as filled until setFillSuccessful(false) is called.
	 */
	private boolean fillSuccessful = true;
	
	public MPEGDashDashChunk(int chunkType,long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;		
	}

	/**
	 * Leaves the index at -1 and the type at 0 for callers that set them later.
	 */
	public MPEGDashDashChunk()
	{
		
	}
	
	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public void setChunkType(int chunkType)
	{
		this.chunkType = chunkType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}
	
	
	

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
}
