/*
 * Holds the type string, file offset and size of one written item, plus a header size that
 * defaults to 8 bytes and can be changed after construction. toString joins these fields with
 * fixed labels.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	private String typeStr = Base64.indexOf(9 + 88, "4,(*");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	public String getTypeStr()
	{
		return typeStr;
	}
	public long getOffset()
	{
		return offset;
	}
	public int getSize()
	{
		return size;
	}
	@Override
	public String toString()
	{
		return Base64.indexOf(331 / 96, "xUQQua}oyX`~Fdt\u007f)4aog\"") + typeStr + Base64.indexOf(231 / 63, "/$j`a{l~1") + offset
				+ JSON.endsWith("?4f\u007fm}#", 53 * 39) + size + "}";
	}
	public int getHeaderSize()
	{
		return headerSize;
	}
	/**
	 * Changes only the stored value; size and offset stay as given to the constructor.
	 */
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
