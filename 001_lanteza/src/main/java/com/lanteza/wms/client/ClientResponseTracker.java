package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the bytes of one response as they are written to the client's socket, so players can
 * tell how much of what they sent has gone out. Players attach their own info objects by key.
 */
public class ClientResponseTracker
{
	private long size = 0;
	protected long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means the time has not been set yet.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds bytes that are queued for writing. Returns the bytes not yet written.
	 */
	public synchronized long incTotalSize(long size)
	{
		// Both totals grow together, so size minus remaining stays the number of bytes sent.
		this.size += size;
		this.remaining += size;
		return this.remaining;
	}

	public synchronized void decRemaingSize(long size)
	{
		// Clamped at 0, so writing more than was queued never makes remaining negative or getSent
		// exceed size.
		this.remaining -= size;
		if (this.remaining < 0)
			this.remaining = 0;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	/**
	 * Bytes written so far.
	 */
	public synchronized long getSent()
	{
		// Example: 1000 bytes queued and 400 still remaining gives 600.
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
