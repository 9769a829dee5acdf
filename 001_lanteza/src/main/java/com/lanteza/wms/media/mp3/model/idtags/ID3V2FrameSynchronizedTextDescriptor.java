package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One entry of a SYLT (synchronised lyrics/text) frame: a text and the time stamp it belongs to.
 */
public class ID3V2FrameSynchronizedTextDescriptor
{
	/**
	 * Units follow the time stamp format byte of the SYLT frame: MPEG frames or milliseconds.
	 */
	private long timecode = 0;
	private String value = null;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
