package com.lanteza.util;

/**
 * An output told when a media reader starts (start true) and ends writing a message of the
 * given kind for stream src.
 */
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean start, int type, Object data);
}
