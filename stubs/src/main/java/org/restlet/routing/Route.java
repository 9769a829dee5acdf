/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.routing;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

/**
 * One way out of a router to a next restlet.
 */
public abstract class Route extends Filter
{
	private final Router router;

	public Route(Router router, Restlet next)
	{
		super(router == null ? null : router.getContext(), next);
		this.router = router;
	}

	public Router getRouter()
	{
		return router;
	}

	/**
	 * How well this route fits the call: 1 when it matches, 0 when not.
	 */
	public abstract float score(Request request, Response response);
}
