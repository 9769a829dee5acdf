/*
 * Holds the common state of a DASH index item: start and stop timecodes, a position index, CENC
 * encryption info and a creation date. Subclasses read and change it through plain getters and
 * setters.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

public abstract class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	/**
	 * Both timecodes and the index start at zero, and no setter checks that stop follows start.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private int index = 0;
	/**
	 * Null until setEncInfo is called, as creationDate is until setCreationDate.
	 */
	private CencInfo encInfo = null;
	private Date creationDate = null;

	public HTTPStreamerMPEGDashIndexItemBase()
	{

	}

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

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return this.encInfo;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public Date getCreationDate()
	{
		return this.creationDate;
	}
}
