/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet;

import org.restlet.routing.VirtualHost;
import org.restlet.util.ServerList;

/**
 * Servers (ports) in front of a default host router where applications are attached.
 */
public class Component extends Restlet
{
	private final ServerList servers;
	private final VirtualHost defaultHost;

	public Component()
	{
		super(new Context());
		servers = new ServerList(this);
		defaultHost = new VirtualHost(getContext());
	}

	public ServerList getServers()
	{
		return servers;
	}

	public VirtualHost getDefaultHost()
	{
		return defaultHost;
	}

	@Override
	public void handle(Request request, Response response)
	{
		defaultHost.handle(request, response);
	}

	/**
	 * Starts every server, then the default host and what is attached to it (the applications);
	 * if a server fails the ones already started are stopped and the error thrown.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		// Only the servers and the default host are started; Restlet's Component also starts its
		// clients and services.
		try
		{
			for (Server server : servers)
				server.start();
		}
		catch (Exception e)
		{
			for (Server server : servers)
			{
				try
				{
					server.stop();
				}
				catch (Exception ignore)
				{
				}
			}
			throw e;
		}
		defaultHost.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		for (Server server : servers)
			server.stop();
		defaultHost.stop();
		super.stop();
	}
}
