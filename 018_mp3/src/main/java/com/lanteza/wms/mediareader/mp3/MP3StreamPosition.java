package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Position in an MP3 file: the byte offset of a frame and the number of that frame.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	private long filePos = 0;
	private long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isValid()
	{
		// Only a negative file position is invalid. The default 0 counts as valid.
		return filePos >= 0;
	}
}
