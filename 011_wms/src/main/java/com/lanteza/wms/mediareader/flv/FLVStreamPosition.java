package com.lanteza.wms.mediareader.flv;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Position in an FLV file: the byte offset of a tag header.
 */
public class FLVStreamPosition implements IMediaReaderStreamPosition
{
	private long filePos = 0;

	public FLVStreamPosition()
	{
	}

	public FLVStreamPosition(long filePos)
	{
		this.filePos = filePos;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public boolean isValid()
	{
		// Negative offsets mark an unset position; the default of 0 counts as valid.
		return filePos >= 0;
	}
}
