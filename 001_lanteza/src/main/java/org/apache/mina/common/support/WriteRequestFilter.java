package org.apache.mina.common.support;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Sits at the application end of a session's filter chain (after the codec), where the
 * messages are still the ones the server wrote. Gives every write request the session's
 * next write id, keeps it pending until the message has been sent, and tells the
 * session's write listeners when a request is queued, when its bytes go out and when it
 * is complete.
 */
public class WriteRequestFilter extends IoFilterAdapter
{
	/**
	 * Set per thread so that buffers written further down the chain on the same thread can find
	 * the request they came from.
	 */
	private static final ThreadLocal<TrackedWriteRequest> currentWriteRequest = new ThreadLocal<TrackedWriteRequest>();

	/**
	 * The request this thread is handing down the chain of the given session right now
	 * (buffers the codec makes of it are written inside that call), else null.
	 */
	public static TrackedWriteRequest getCurrentWriteRequest(IoSession session)
	{
		TrackedWriteRequest writeRequest = currentWriteRequest.get();
		if (writeRequest != null && writeRequest.getSession() == session)
			return writeRequest;
		return null;
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		// Created on the first write so that messageSent finds the state later.
		SessionWriteState state = SessionWriteState.get(session, true);

		// one writer at a time, so write ids follow the order the bytes go out in
		synchronized(state.getWriteLock())
		{
			TrackedWriteRequest tracked = state.queue(session, writeRequest);

			Object message = writeRequest.getMessage();
			if (message instanceof ByteBuffer)
			{
				FastMinaMessage fastMessage = MinaSupport.getFastMinaMessage((ByteBuffer)message);
				// A FastMinaMessage's total size is used, or else the buffer's remaining bytes.
				// Any other message keeps size 0.
				tracked.addSize(fastMessage != null ? fastMessage.getSize() : ((ByteBuffer)message).remaining());
			}

			state.notifyQueued(tracked);

			// The outer request is restored rather than cleared, so a nested filterWrite on this
			// thread leaves it current on return.
			TrackedWriteRequest previous = currentWriteRequest.get();
			currentWriteRequest.set(tracked);
			try
			{
				// The tracked request goes down in place of the caller's, so lower filters see the
				// write id.
				nextFilter.filterWrite(session, tracked);
			}
			catch (Exception e)
			{
				// never reaches the socket, so it must not hold up the pending requests
				state.complete(message);
				throw e;
			}
			finally
			{
				if (previous == null)
					currentWriteRequest.remove();
				else
					currentWriteRequest.set(previous);
			}
		}
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		// No state is created here. A session that never wrote has nothing pending.
		SessionWriteState state = SessionWriteState.get(session, false);
		TrackedWriteRequest tracked = (state == null) ? null : state.complete(message);
		if (tracked != null)
		{
			// Bytes not yet reported as written are reported once, so listeners have seen the
			// whole size before completion.
			long unwritten = tracked.getUnwritten();
			if (unwritten > 0)
			{
				tracked.addWritten(unwritten);
				state.notifyWritten(tracked, unwritten);
			}
			state.notifyCompleted(tracked);
		}
		nextFilter.messageSent(session, message);
	}
}
