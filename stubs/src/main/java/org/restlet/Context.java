/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

/**
 * Settings shared by a restlet and its children: parameters and attributes.
 */
public class Context
{
	private final Series<Parameter> parameters = new Series<Parameter>(Parameter.class);
	private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private Logger logger = Logger.getLogger("org.restlet");

	public Context()
	{
	}

	public Series<Parameter> getParameters()
	{
		return parameters;
	}

	public ConcurrentMap<String, Object> getAttributes()
	{
		return attributes;
	}

	public Logger getLogger()
	{
		return logger;
	}
}
