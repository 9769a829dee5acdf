/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.routing;

import org.restlet.Context;

/**
 * The router of a component that receives every call of its servers; what is attached to it is
 * matched on the start of the path.
 */
public class VirtualHost extends Router
{
	public VirtualHost(Context context)
	{
		super(context);
		setDefaultMatchingMode(Template.MODE_STARTS_WITH);
	}
}
