/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.ext.simple;

import org.restlet.Server;

/**
 * Marker of the HTTPS server connector (the JDK HTTPS server does the work).
 */
public class HttpsServerHelper extends HttpServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}
}
