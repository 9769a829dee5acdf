package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

/**
 * One session event queued by ServerHandlerThreadedSession until a worker thread hands it to
 * the ServerHandler. The type is 1 created, 2 opened, 3 closed, 4 message received, 5 idle,
 * 6 exception caught.
 */
public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	/**
	 * Every field is passed in; fields the event type does not use are left null.
	 */
	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
