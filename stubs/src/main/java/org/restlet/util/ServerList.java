/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.Protocol;

/**
 * The servers of a component; each passes its calls to the component.
 */
public class ServerList extends CopyOnWriteArrayList<Server>
{
	private static final long serialVersionUID = 1L;

	private final transient Restlet next;

	public ServerList(Restlet next)
	{
		this.next = next;
	}

	public Server add(Protocol protocol, int port)
	{
		Server server = new Server(new Context(), protocol, null, port, next);
		add(server);
		return server;
	}

	public Server add(Protocol protocol, String address, int port)
	{
		Server server = new Server(new Context(), protocol, address, port, next);
		add(server);
		return server;
	}
}
