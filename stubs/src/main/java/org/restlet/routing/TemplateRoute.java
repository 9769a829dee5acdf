/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.routing;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

/**
 * A route chosen when its URI template matches the part of the path not yet routed.
 */
public class TemplateRoute extends Route
{
	/** request attribute holding the part of the path not yet routed */
	static final String REMAINING = "org.restlet.routing.remainingPart";

	private final Template template;

	public TemplateRoute(Router router, String uriPattern, Restlet next)
	{
		this(router, new Template(uriPattern), next);
	}

	public TemplateRoute(Router router, Template template, Restlet next)
	{
		super(router, next);
		this.template = template;
	}

	public Template getTemplate()
	{
		return template;
	}

	static String getRemainingPart(Request request)
	{
		Object remaining = request.getAttributes().get(REMAINING);
		if (remaining == null)
		{
			String path = request.getResourceRef().getPath();
			return path == null ? "" : path;
		}
		return (String) remaining;
	}

	@Override
	public float score(Request request, Response response)
	{
		// Only 1 or 0 here; Restlet scales the score of a match by the share of the remaining path
		// it covers.
		return template.parse(getRemainingPart(request), null) >= 0 ? 1.0f : 0.0f;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		String remaining = getRemainingPart(request);
		int matched = template.parse(remaining, request.getAttributes());
		if (matched < 0)
			return CONTINUE;
		request.getAttributes().put(REMAINING, remaining.substring(Math.min(matched, remaining.length())));
		return CONTINUE;
	}
}
