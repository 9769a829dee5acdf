/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A content type such as application/json. Instances with the same name are shared.
 */
public final class MediaType
{
	private static final Map<String, MediaType> types = new ConcurrentHashMap<String, MediaType>();

	public static final MediaType ALL = register("*/*", "All media");
	public static final MediaType APPLICATION_JSON = register("application/json", "JavaScript Object Notation document");
	public static final MediaType APPLICATION_XML = register("application/xml", "XML document");
	public static final MediaType APPLICATION_ZIP = register("application/zip", "Zip archive");
	public static final MediaType APPLICATION_OCTET_STREAM = register("application/octet-stream", "Raw octet stream");
	public static final MediaType APPLICATION_JAVASCRIPT = register("application/javascript", "Javascript document");
	public static final MediaType TEXT_XML = register("text/xml", "XML text");
	public static final MediaType TEXT_PLAIN = register("text/plain", "Plain text");
	public static final MediaType TEXT_HTML = register("text/html", "HTML document");
	public static final MediaType TEXT_CSS = register("text/css", "CSS stylesheet");

	private final String name;
	private final String description;

	private MediaType(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	private static MediaType register(String name, String description)
	{
		MediaType type = new MediaType(name, description);
		types.put(name, type);
		return type;
	}

	/**
	 * Returns the shared instance for a content type (parameters such as charset are dropped).
	 */
	public static MediaType valueOf(String name)
	{
		if (name == null)
			return null;
		String key = name.trim();
		// Parameters are dropped here, so "text/plain; charset=UTF-8" gives the shared TEXT_PLAIN;
		// Restlet keeps them on the media type.
		int semi = key.indexOf(';');
		if (semi >= 0)
			key = key.substring(0, semi).trim();
		key = key.toLowerCase();
		if (key.isEmpty())
			return null;
		MediaType type = types.get(key);
		if (type == null)
		{
			types.putIfAbsent(key, new MediaType(key, key));
			type = types.get(key);
		}
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getMainType()
	{
		int slash = name.indexOf('/');
		return slash < 0 ? name : name.substring(0, slash);
	}

	public String getSubType()
	{
		int slash = name.indexOf('/');
		return slash < 0 ? "*" : name.substring(slash + 1);
	}

	/**
	 * True if this type (which may hold wildcards) covers the given one.
	 */
	public boolean includes(MediaType other)
	{
		if (other == null)
			return false;
		if (this == other || name.equals(other.name))
			return true;
		boolean main = getMainType().equals("*") || getMainType().equals(other.getMainType());
		boolean sub = getSubType().equals("*") || getSubType().equals(other.getSubType());
		return main && sub;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof MediaType) && ((MediaType) o).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
