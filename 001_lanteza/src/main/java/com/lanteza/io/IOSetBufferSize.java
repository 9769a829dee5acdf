package com.lanteza.io;

/**
 * A reader whose read-ahead buffer can be sized.
 */
public interface IOSetBufferSize
{
	public void setBufferSize(int bufferSize, int readAheadTrigger);
}
