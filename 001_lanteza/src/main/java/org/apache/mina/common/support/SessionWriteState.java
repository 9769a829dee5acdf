package org.apache.mina.common.support;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoSession;

/**
 * What the server keeps per session about its writes and reads: the next write id, the
 * write requests not yet written out (oldest first), the write listeners, and the number
 * of received bytes still waiting for a worker thread.
 */
public class SessionWriteState
{
	/**
	 * Key of the session attribute that holds this state, so each session has at most one.
	 */
	public static final String ATTRIBUTE = SessionWriteState.class.getName();

	private long nextWriteId = 1;
	private LinkedList<TrackedWriteRequest> pending = new LinkedList<TrackedWriteRequest>();
	private List<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
	private AtomicLong messageBytesWaiting = new AtomicLong(0);
	private Object writeLock = new Object();

	/**
	 * The session's state; made on first use when create is true, else null if there is none.
	 */
	public static SessionWriteState get(IoSession session, boolean create)
	{
		if (session == null)
			return null;

		SessionWriteState state = (SessionWriteState)session.getAttribute(ATTRIBUTE);
		if (state == null && create)
		{
			// The second lookup under the session lock makes two threads that race on the first
			// write share one state.
			synchronized(session)
			{
				state = (SessionWriteState)session.getAttribute(ATTRIBUTE);
				if (state == null)
				{
					state = new SessionWriteState();
					session.setAttribute(ATTRIBUTE, state);
				}
			}
		}
		return state;
	}

	/**
	 * Gives the request the next write id and puts it at the end of the pending requests.
	 */
	public synchronized TrackedWriteRequest queue(IoSession session, IoFilter.WriteRequest writeRequest)
	{
		// Write ids start at 1 and rise by one per queued request, so -1 never names a real
		// request.
		TrackedWriteRequest tracked = new TrackedWriteRequest(session, writeRequest, nextWriteId++);
		pending.add(tracked);
		return tracked;
	}

	/**
	 * Takes the oldest pending request that carries this message out of the pending requests.
	 */
	public synchronized TrackedWriteRequest complete(Object message)
	{
		Iterator<TrackedWriteRequest> iter = pending.iterator();
		while (iter.hasNext())
		{
			TrackedWriteRequest tracked = iter.next();
			// Compared by identity, not equals(), so equal messages stay apart. When one object is
			// queued twice, the oldest request is taken first.
			if (tracked.getMessage() == message)
			{
				iter.remove();
				return tracked;
			}
		}
		// Null when no pending request carries this message.
		return null;
	}

	/**
	 * Write id of the oldest request not yet written out, -1 when nothing is pending.
	 */
	public synchronized long getFirstWriteRequestId()
	{
		return pending.isEmpty() ? -1 : pending.getFirst().getWriteId();
	}

	public synchronized int getPendingCount()
	{
		return pending.size();
	}

	public void addWriteListener(IWriteListener listener)
	{
		// Null and a listener already present are ignored, so a listener is told each event once.
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeWriteListener(IWriteListener listener)
	{
		listeners.remove(listener);
	}

	public void clearWriteListeners()
	{
		listeners.clear();
	}

	public boolean hasWriteListeners()
	{
		return !listeners.isEmpty();
	}

	public void notifyQueued(TrackedWriteRequest writeRequest)
	{
		// The copy-on-write list lets the notify loops run while listeners are added or removed on
		// other threads.
		for (IWriteListener listener : listeners)
		{
			try
			{
				listener.onQueWriteRequest(writeRequest);
			}
			catch (Throwable t)
			{
				ExceptionMonitor.getInstance().exceptionCaught(t);
			}
		}
	}

	public void notifyWritten(TrackedWriteRequest writeRequest, long size)
	{
		for (IWriteListener listener : listeners)
		{
			try
			{
				listener.onWriteWriteRequest(writeRequest, size);
			}
			catch (Throwable t)
			{
				ExceptionMonitor.getInstance().exceptionCaught(t);
			}
		}
	}

	public void notifyCompleted(TrackedWriteRequest writeRequest)
	{
		for (IWriteListener listener : listeners)
		{
			try
			{
				listener.onCompleteWriteRequest(writeRequest);
			}
			catch (Throwable t)
			{
				ExceptionMonitor.getInstance().exceptionCaught(t);
			}
		}
	}

	/**
	 * Held while one message is put into the session's write queue, so the buffers of a
	 * FastMinaMessage go out one after the other with nothing from other threads between them.
	 */
	public Object getWriteLock()
	{
		return writeLock;
	}

	/**
	 * Returns the new total. A negative count takes bytes off.
	 */
	public long addMessageBytesWaiting(long bytes)
	{
		return messageBytesWaiting.addAndGet(bytes);
	}

	public long getMessageBytesWaiting()
	{
		return messageBytesWaiting.get();
	}
}
