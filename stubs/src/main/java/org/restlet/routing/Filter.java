/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

/**
 * Runs beforeHandle, then (on CONTINUE) the next restlet, then afterHandle.
 */
public abstract class Filter extends Restlet
{
	public static final int CONTINUE = 0;
	public static final int SKIP = 1;
	public static final int STOP = 2;

	private volatile Restlet next;

	public Filter()
	{
		this(null);
	}

	public Filter(Context context)
	{
		this(context, null);
	}

	public Filter(Context context, Restlet next)
	{
		super(context);
		this.next = next;
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	public boolean hasNext()
	{
		return next != null;
	}

	/**
	 * Starts the next restlet, then this filter.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		if (isStopped())
		{
			if (next != null)
				next.start();
			super.start();
		}
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (isStarted())
		{
			super.stop();
			if (next != null)
				next.stop();
		}
	}

	protected int beforeHandle(Request request, Response response)
	{
		return CONTINUE;
	}

	protected int doHandle(Request request, Response response)
	{
		if (next != null)
			next.handle(request, response);
		else
			response.setStatus(Status.SERVER_ERROR_INTERNAL, "no next restlet");
		return CONTINUE;
	}

	protected void afterHandle(Request request, Response response)
	{
	}

	@Override
	public void handle(Request request, Response response)
	{
		switch (beforeHandle(request, response))
		{
			case CONTINUE:
				if (doHandle(request, response) == CONTINUE)
					afterHandle(request, response);
				break;
			case SKIP:
				afterHandle(request, response);
				break;
			default:
				break;
		}
	}
}
