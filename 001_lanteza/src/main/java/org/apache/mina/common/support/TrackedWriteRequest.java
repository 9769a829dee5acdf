package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoSession;

/**
 * A write request as the WriteRequestFilter hands it on: the caller's message and future,
 * plus the session's write id, the id of the client the message was written for, and
 * how many of its bytes have gone out.
 */
public class TrackedWriteRequest extends IoFilter.WriteRequest
{
	private IoSession session = null;
	private long writeId = -1;
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	private long size = 0;
	private long written = 0;

	public TrackedWriteRequest(IoSession session, IoFilter.WriteRequest writeRequest, long writeId)
	{
		super(writeRequest.getMessage(), writeRequest.getFuture(), writeRequest.getDestination());
		this.session = session;
		this.writeId = writeId;
	}

	public IoSession getSession()
	{
		return session;
	}

	public long getWriteId()
	{
		return writeId;
	}

	public synchronized int getClientId()
	{
		return clientId;
	}

	public synchronized void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Bytes this request puts on the wire, as far as known.
	 */
	public synchronized long getSize()
	{
		return size;
	}

	public synchronized void addSize(long size)
	{
		this.size += size;
	}

	/**
	 * Counts bytes written; returns what is left of the known size.
	 */
	public synchronized long addWritten(long bytes)
	{
		this.written += bytes;
		// The remainder never goes below zero. With a size of 1000 and 600 written, 400 is
		// returned; at 1200 written, 0 is returned.
		return Math.max(0, size - written);
	}

	public synchronized long getUnwritten()
	{
		return Math.max(0, size - written);
	}
}
