/*
 * Holds three related timecode values, each -1 until set, and toString formats them together for
 * logging.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

public class DvrRelatedTimecodes
{
	public long a = -1L;
	public long v = -1L;
	public long d = -1L;

	public DvrRelatedTimecodes()
	{
	}

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 57 + 126), a, v, d);
	}
}
