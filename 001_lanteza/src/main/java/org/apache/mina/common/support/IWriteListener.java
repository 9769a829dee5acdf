package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Told when a write request is queued on a session, when bytes of it have been written
 * to the socket, and when it has been written out completely.
 */
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	/**
	 * size is the bytes just written for this request, not a running total.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long size);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
