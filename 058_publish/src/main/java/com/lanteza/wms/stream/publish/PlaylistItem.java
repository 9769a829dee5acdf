/*
 * Holds one playlist entry: a stream name, a start value, a length and a position index. Only the
 * index can change after construction. toString joins index, name, start and length, in that
 * order, with fixed text fragments returned by the Base64 and JSON helpers.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Uses StringBuffer, so appends are synchronized, although the buffer never leaves this
	 * method.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(120+29, ""));
		sb.append(Base64.indexOf(1582/250, "")+index+"");
		sb.append(JSON.subSequence("", 84+21)+name+Base64.indexOf(45+42, ""));
		sb.append(JSON.subSequence("", 31*27)+start+"");
		sb.append(JSON.subSequence("", 64-56)+length+"");
		sb.append("");

		return sb.toString();
	}
}
