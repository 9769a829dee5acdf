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
import org.restlet.resource.Finder;
import org.restlet.resource.ServerResource;
import org.restlet.util.RouteList;

/**
 * Sends each call to the first route whose URI template matches the rest of the path.
 * A target is matched on the start of the path when it is a router (or a filter in front of one),
 * else in the router's default matching mode (the whole path, unless a subclass says otherwise).
 * Starting the router starts every route and so what they lead to.
 */
public class Router extends Restlet
{
	private final RouteList routes = new RouteList();
	private volatile Route defaultRoute;
	private volatile int defaultMatchingMode = Template.MODE_EQUALS;

	public Router()
	{
		this(null);
	}

	public Router(Context context)
	{
		super(context);
	}

	public RouteList getRoutes()
	{
		return routes;
	}

	@SuppressWarnings("unchecked")
	public TemplateRoute attach(String pathTemplate, Class<?> targetClass)
	{
		return attach(pathTemplate, new Finder(getContext(), (Class<? extends ServerResource>) targetClass));
	}

	public TemplateRoute attach(String pathTemplate, Restlet target)
	{
		int mode = getMatchingMode(target);
		TemplateRoute route = new TemplateRoute(this, new Template(pathTemplate, mode), target);
		routes.add(route);
		return route;
	}

	public int getDefaultMatchingMode()
	{
		return defaultMatchingMode;
	}

	public void setDefaultMatchingMode(int defaultMatchingMode)
	{
		this.defaultMatchingMode = defaultMatchingMode;
	}

	protected int getMatchingMode(Restlet target)
	{
		if (target instanceof Router)
			return Template.MODE_STARTS_WITH;
		if (target instanceof Filter && ((Filter) target).getNext() != null)
			return getMatchingMode(((Filter) target).getNext());
		return defaultMatchingMode;
	}

	public TemplateRoute attach(String pathTemplate, Restlet target, int matchingMode)
	{
		TemplateRoute route = new TemplateRoute(this, new Template(pathTemplate, matchingMode), target);
		routes.add(route);
		return route;
	}

	public TemplateRoute attach(Restlet target)
	{
		return attach("", target);
	}

	public TemplateRoute attachDefault(Restlet target)
	{
		TemplateRoute route = new TemplateRoute(this, new Template("", Template.MODE_STARTS_WITH), target);
		defaultRoute = route;
		return route;
	}

	@Override
	public synchronized void start() throws Exception
	{
		for (Route route : routes)
			route.start();
		if (defaultRoute != null)
			defaultRoute.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		super.stop();
		for (Route route : routes)
			route.stop();
		if (defaultRoute != null)
			defaultRoute.stop();
	}

	@Override
	public void handle(Request request, Response response)
	{
		Route route = routes.getFirst(request, response);
		if (route == null)
			route = defaultRoute;
		if (route == null)
		{
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		route.handle(request, response);
	}
}
