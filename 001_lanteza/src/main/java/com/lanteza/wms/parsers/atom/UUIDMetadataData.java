package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

/**
 * Wraps raw metadata bytes; toString reports a length of 0 when data is null.
 */
public class UUIDMetadataData {
	public byte[] data = null;

	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}


	public String toString() {
		return String.format(Base64.endsWith(704/113, ""), (data == null ? 0 : data.length), DebugUtils.formatBytesShort(data));
	}
}
