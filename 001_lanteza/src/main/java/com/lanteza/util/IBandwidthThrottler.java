package com.lanteza.util;

/**
 * Limits the rate at which bytes are written.
 */
public interface IBandwidthThrottler
{
	/**
	 * Grants up to the requested number of bytes, waiting while none may be written; returns the
	 * number granted.
	 */
	public long getByteAllocation(int requested);
}
