/*
 * Serializes one session's handler callbacks on a shared executor. addEvent appends to a
 * lock-guarded queue and submits this object only when no drain is pending, and run drains the
 * queue in order. The scheduled flag is set and cleared only under the lock, which keeps at most
 * one drain task per session, so a session's events never run concurrently or out of order.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	// protocols whose events are dispatched on the executor
	public boolean isThreaded()
	{
		return  protocol == 1 ||
				protocol == 4 ||
				protocol == 16 ||
				protocol == 17;
	}
	
	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		synchronized (lock)
		{
			// consecutive idle events are collapsed into one
			boolean skip = false;
			// Only an idle event whose predecessor in the queue is also idle is dropped. For
			// example, queue [4,5] plus 5 stays [4,5], but [5,4] plus 5 becomes [5,4,5].
			if (type == 5 && events.size() > 0)
				skip = events.getLast().getType() == 5;
			if (!skip)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
				events.add(event);
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}

	public void run()
	{
		while (true)
		{
			ServerHandlerEvent event = null;
			synchronized (lock)
			{
				event = events.poll();
				if (event == null)
				{
					// The flag is cleared inside the same lock as the empty poll, so a concurrent
					// addEvent either has its event drained by this loop or schedules a new run.
					scheduled = false;
					break;
				}
			}
			try
			{
				switch (event.getType())
				{
					case 1: // session created
						handler.sessionCreated(session);
						break;
					case 2: // session opened
						handler.sessionOpened(session);
						break;
					case 3: // session closed
						handler.sessionClosed(session);
						break;
					case 4: // message received
						handler.messageReceived(session, event.getMessage());
						break;
					case 5: // session idle
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6: // exception caught
						handler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch (Exception e)
			{
				// A failing handler call is only logged at debug level, and the loop goes on to
				// the next event.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.endsWith(762 / 168, "") + e.toString());
			}
		}
	}
}
