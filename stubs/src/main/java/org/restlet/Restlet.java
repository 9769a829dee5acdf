/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet;

import org.restlet.data.Status;

/**
 * Base of everything that handles a call: a request and its response.
 */
public abstract class Restlet
{
	private Context context;
	private String name;
	private String description;
	private String owner;
	private String author;
	private volatile boolean started = false;

	public Restlet()
	{
		this(null);
	}

	public Restlet(Context context)
	{
		this.context = context;
	}

	/**
	 * Handles a call; the default answers 404.
	 */
	public void handle(Request request, Response response)
	{
		// This only sets 404; Restlet's base method starts a stopped restlet and sets no 404.
		response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	}

	public final Response handle(Request request)
	{
		Response response = new Response(request);
		handle(request, response);
		return response;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public synchronized void start() throws Exception
	{
		started = true;
	}

	public synchronized void stop() throws Exception
	{
		started = false;
	}

	public boolean isStarted()
	{
		return started;
	}

	public boolean isStopped()
	{
		return !started;
	}
}
