/*
 * Holds a version and raw bytes; toString reads data.length, so data must be non-null when it is
 * printed.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class SdtpData
{
	public int version = -1;
	public byte[] data = null;

	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}
	

	public String toString()
	{
		return String.format(JSON.copyValueOf("", 32-20), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
