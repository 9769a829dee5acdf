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
 * Resource classes are matched on the whole path, other restlets on its start.
 */
public class Router extends Restlet
{
	private final RouteList routes = new RouteList();
	private volatile Route defaultRoute;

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
		int mode = (target instanceof Finder) ? Template.MODE_EQUALS : Template.MODE_STARTS_WITH;
		TemplateRoute route = new TemplateRoute(this, new Template(pathTemplate, mode), target);
		routes.add(route);
		return route;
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
