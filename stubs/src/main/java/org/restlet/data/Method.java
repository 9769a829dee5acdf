/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP method. Instances with the same name are shared, so == works.
 */
public final class Method
{
	private static final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

	public static final Method GET = register("GET");
	public static final Method PUT = register("PUT");
	public static final Method POST = register("POST");
	public static final Method DELETE = register("DELETE");
	public static final Method OPTIONS = register("OPTIONS");
	public static final Method HEAD = register("HEAD");

	private final String name;

	private Method(String name)
	{
		this.name = name;
	}

	private static Method register(String name)
	{
		Method m = new Method(name);
		methods.put(name, m);
		return m;
	}

	public static Method valueOf(String name)
	{
		if (name == null)
			return null;
		String key = name.trim().toUpperCase();
		Method m = methods.get(key);
		if (m == null)
		{
			methods.putIfAbsent(key, new Method(key));
			m = methods.get(key);
		}
		return m;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
