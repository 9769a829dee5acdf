/*
 * Stores the start timecode, stop timecode and index of an index item for its subclasses, through
 * getters and setters that keep each value exactly as given.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public abstract class HTTPStreamerSmoothStreamerIndexItemBase implements IHTTPStreamerSmoothStreamerIndexItem 
{
	/**
	 * All three fields start at zero until a setter is called.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private int index = 0;

	@Override
	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	@Override
	public long getStopTimecode()
	{
		return stopTimecode;
	}

	@Override
	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	@Override
	public int getIndex() 
	{
		return index;
	}

	@Override
	public void setIndex(int index) 
	{
		this.index = index;
	}
	
}
