/*
 * Holds the header counts and payload bytes of a PlayReady UUID atom. toString prints key length,
 * key count, checksum length, the stored dataLength and a short byte dump; dataLength is kept as
 * given and is never checked against data.length.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData {
	public byte[] data = null;
	private int version = 0;
	private int keyLength = 0;
	private int keyCount = 0;
	private int checksumLength = 0;
	private int dataLength = 0;

	public UUIDPlayReadyData(int version, int keyLength, int keyCount, int checksumLength, int dataLength, byte[] data)
	{
		this.version = version;
		this.keyLength = keyLength;
		this.keyCount = keyCount;
		this.checksumLength = checksumLength;
		this.dataLength = dataLength;
		this.data = data;
	}


	
	public String toString() {
		return String.format(Base64.endsWith(18+62, ""), keyLength, keyCount, checksumLength, dataLength, DebugUtils.formatBytesShort(data));
	}
	
}
