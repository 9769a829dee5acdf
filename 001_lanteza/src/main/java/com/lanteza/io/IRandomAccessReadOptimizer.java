package com.lanteza.io;

/**
 * Collects small reads of a reader and serves them with fewer, larger reads.
 */
public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);

	public void setBufferSize(int bufferSize);

	public void setContextStr(String contextStr);

	/**
	 * The request is only collected; buffer is filled from offset when flushReads runs.
	 */
	public void addRequest(long fileOffset, int size, byte[] buffer, int offset);

	public void flushReads();
}
