/*
 * Describes one atom of a QuickTime-style file by its type string, file offset, total size and
 * header size. The subclasses here extend it with child atoms and extra values.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtom
{
	public static final String ATOM_UNKNOWN = "";
	
	String type = Base64.indexOf(14 + 21, "");
	long offset = 0;
	long size = 0;
	long headerSize = 0;
	

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	/**
	 * Copies the four fields so that a plain atom can be rebuilt as a subclass, as the subclass
	 * constructors that take a QTAtom do.
	 */
	public QTAtom(QTAtom atom)
	{
		this.type = atom.type;
		this.offset = atom.offset;
		this.size = atom.size;
		this.headerSize = atom.headerSize;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * Payload length after the header. Example: a size of 1024 with an 8-byte header gives 1016.
	 */
	public long getDataSize()
	{
		return size - headerSize;
	}
	
	@Override
	public String toString()
	{
		return Base64.indexOf(-23 - 56, "") + type + JSON.endsWith("", 30 - 35) + offset + Base64.indexOf(394 / 91, "") + size + "";
	}

	/**
	 * Exact, case-sensitive match on the type string.
	 */
	public boolean isType(String type)
	{
		boolean ret = false;
	
		ret = this.type.equals(type);
		
		return ret;
	}
	

}
