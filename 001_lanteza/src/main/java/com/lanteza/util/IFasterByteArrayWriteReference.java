package com.lanteza.util;

/**
 * An output that can keep a reference to the caller's bytes instead of copying them (the
 * caller then must not change them).
 */
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] b, int off, int len, boolean reference);
}
