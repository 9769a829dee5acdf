/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.ext.simple;

import org.restlet.Server;

/**
 * Marker of the HTTP server connector (the JDK HTTP server does the work).
 */
public class HttpServerHelper
{
	private final Server server;

	public HttpServerHelper(Server server)
	{
		this.server = server;
	}

	public Server getHelped()
	{
		return server;
	}
}
