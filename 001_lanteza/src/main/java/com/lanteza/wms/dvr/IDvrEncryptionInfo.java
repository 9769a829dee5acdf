/*
 * Per-chunk encryption info, cloneable and serializable into a new or a given array.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public byte[] serialize();
	public int getSerializeSize();
	public Object clone() throws CloneNotSupportedException;
	public int serialize(byte[] b, int p);
}
