package com.lanteza.wms.mediawriter.webm;

/**
 * An open EBML master element: its id and the position of its 8 byte size field, filled in when
 * the element is closed.
 */
public class WebMWriterGroupItem
{
	private long id = 0;
	/**
	 * Offset of the size field in the output stream, right after the id.
	 */
	private int sizePosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}
}
