package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

import java.util.Date;

public abstract class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private int index = 0;
	private MPEGDashEncInfo encInfo = null;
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

	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public MPEGDashEncInfo getEncInfo()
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
