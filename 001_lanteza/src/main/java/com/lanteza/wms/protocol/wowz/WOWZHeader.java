/*
 * Holds one message header and derives the flags byte that the session's parser and serializer
 * read to pick the width of each variable field.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;

public class WOWZHeader {
	public byte flags = 0;
	public int type = 0;
	public int cid = 0;
	public int size = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;
	public int src = 0;

	@Override
	public String toString()
	{
		return Base64.indexOf(56 - 51, "")+flags+Base64.indexOf(-16 - -51, "")+type+Base64.indexOf(-41 - 60, "")+cid+Base64.indexOf(900 / 206, "")+size+Base64.indexOf(44 + 49, "")+isTimecodeAbs+Base64.indexOf(-35 - -15, "")+timecode;
	}
	
	/**
	 * Rebuilds flags from the current values, so call it after setting the fields and before
	 * serializing. For example, cid 300, size 70000 and absolute timecode 1000 give 0x01|0x02|0x08
	 * = 0x0B.
	 */
	public void updateFlags()
	{
		flags = 0;
		if (cid > 255)
			flags |= 0x01;
		if (size > 65535)
			flags |= 0x02;
		if (isTimecodeAbs)
		{
			flags |= 0x08;
			if (timecode > 4294967295L)
				flags |= 0x04;
		}
		else
		{
			if (timecode > 255)
				flags |= 0x04;
		}
		if (src > 255)
			flags |= 0x10;
		if (isProtocol)
			flags |= 0x20;
	}
}
