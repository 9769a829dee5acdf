package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

/**
 * Follows the bytes and packets of one RTP response through the write queue: how much was queued,
 * how much is still waiting, when sending started and when it completed; holds extra info by key.
 */
public class RTPResponseTracker extends ClientResponseTracker
{
	/**
	 * Adds bytes that are queued for writing. Returns all bytes queued so far.
	 */
	public synchronized long incTotalSize(long size)
	{
		super.incTotalSize(size);
		// Returns the total after the add, read under the same lock.
		return getSize();
	}

	public synchronized void decRemaingSize(long size)
	{
		// Lowers the bytes still waiting as queued bytes are written.
		remaining -= size;
	}
}
