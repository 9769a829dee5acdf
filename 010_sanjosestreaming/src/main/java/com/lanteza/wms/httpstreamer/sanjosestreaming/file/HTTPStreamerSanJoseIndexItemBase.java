/*
 * Holds the start and stop timecodes and the index for an index item, as plain mutable fields
 * behind getters and setters that subclasses inherit.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	/**
	 * All three values stay zero until their setters are called.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private int index = 0;
	
	public long getStartTimecode()
	{
		return this.startTimecode;
	}
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}
	
	public long getStopTimecode()
	{
		return this.stopTimecode;
	}
	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public int getIndex()
	{
		return this.index;
	}
	public void setIndex(int index)
	{
		this.index = index;
	}
}
