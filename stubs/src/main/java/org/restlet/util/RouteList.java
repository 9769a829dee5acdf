/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Route;

/**
 * The routes of a router, in order.
 */
public class RouteList extends CopyOnWriteArrayList<Route>
{
	/**
	 * Threshold fixed here; Restlet takes it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The first route that matches the call, or null.
	 */
	public Route getFirst(Request request, Response response)
	{
		for (Route route : this)
		{
			if (route.score(request, response) > 0.5f)
				return route;
		}
		return null;
	}
}
