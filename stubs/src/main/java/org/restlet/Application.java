/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet;

import org.restlet.representation.Representation;
import org.restlet.service.StatusService;

/**
 * A set of resources behind one inbound root restlet, built once by createInboundRoot().
 */
public class Application extends Restlet
{
	private static final ThreadLocal<Application> current = new ThreadLocal<Application>();

	private volatile Restlet inboundRoot;
	private StatusService statusService = new StatusService();

	public Application()
	{
		this(new Context());
	}

	public Application(Context context)
	{
		super(context);
	}

	/**
	 * The application handling the call on this thread, or null.
	 */
	public static Application getCurrent()
	{
		return current.get();
	}

	/**
	 * Builds the root restlet of this application; the default has none.
	 */
	public Restlet createInboundRoot()
	{
		return null;
	}

	public synchronized Restlet getInboundRoot()
	{
		if (inboundRoot == null)
			inboundRoot = createInboundRoot();
		return inboundRoot;
	}

	public synchronized void setInboundRoot(Restlet inboundRoot)
	{
		this.inboundRoot = inboundRoot;
	}

	public StatusService getStatusService()
	{
		return statusService;
	}

	public void setStatusService(StatusService statusService)
	{
		this.statusService = statusService;
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (!isStarted())
		{
			getInboundRoot();
			super.start();
		}
	}

	@Override
	public void handle(Request request, Response response)
	{
		if (!isStarted())
		{
			try
			{
				start();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		Application previous = current.get();
		current.set(this);
		try
		{
			Restlet root = getInboundRoot();
			if (root == null)
				super.handle(request, response);
			else
				root.handle(request, response);
		}
		finally
		{
			current.set(previous);
		}

		// error without a body: let the status service describe it (a status service that fails leaves
		// the status as it is, without a body)
		if (statusService != null && statusService.isEnabled() && response.getStatus().isError() && response.getEntity() == null)
		{
			try
			{
				Representation rep = statusService.getRepresentation(response.getStatus(), request, response);
				if (rep != null)
					response.setEntity(rep);
			}
			catch (RuntimeException e)
			{
				getContext().getLogger().warning("Unable to get the status representation: " + e);
			}
		}
	}
}
