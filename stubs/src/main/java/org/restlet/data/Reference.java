/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

/**
 * A URI reference (scheme://host:port/path?query).
 */
public class Reference
{
	private String uri;

	public Reference()
	{
		this("");
	}

	public Reference(String uri)
	{
		this.uri = uri == null ? "" : uri;
	}

	/**
	 * Each getter parses the string again with java.net.URI. If URI rejects the string, getScheme,
	 * getHostDomain and getHostIdentifier return null and getHostPort returns -1. Restlet instead
	 * splits the text itself, so its getters still return those parts.
	 */
	private URI parsed()
	{
		try
		{
			return new URI(uri);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getScheme()
	{
		URI u = parsed();
		return u == null ? null : u.getScheme();
	}

	public String getHostDomain()
	{
		URI u = parsed();
		return u == null ? null : u.getHost();
	}

	public int getHostPort()
	{
		URI u = parsed();
		return u == null ? -1 : u.getPort();
	}

	/**
	 * scheme://host[:port] of this reference.
	 */
	public String getHostIdentifier()
	{
		URI u = parsed();
		if (u == null || u.getScheme() == null)
			return null;
		return u.getScheme() + "://" + u.getRawAuthority();
	}

	public String getHostIdentifier(boolean decode)
	{
		String host = getHostIdentifier();
		return decode ? decode(host) : host;
	}

	public Reference getHostRef()
	{
		String host = getHostIdentifier();
		return host == null ? null : new Reference(host);
	}

	/**
	 * The path, still percent-encoded.
	 */
	public String getPath()
	{
		URI u = parsed();
		if (u != null)
			return u.getRawPath();
		String s = uri;
		int q = s.indexOf('?');
		return q >= 0 ? s.substring(0, q) : s;
	}

	public String getPath(boolean decode)
	{
		return decode ? decode(getPath()) : getPath();
	}

	public String getQuery()
	{
		int q = uri.indexOf('?');
		if (q < 0)
			return null;
		int hash = uri.indexOf('#', q);
		return hash >= 0 ? uri.substring(q + 1, hash) : uri.substring(q + 1);
	}

	public String getQuery(boolean decode)
	{
		String query = getQuery();
		return decode ? decode(query) : query;
	}

	public boolean hasQuery()
	{
		return getQuery() != null;
	}

	public static String decode(String value)
	{
		if (value == null)
			return null;
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return value;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Reference) && ((Reference) o).uri.equals(uri);
	}

	@Override
	public int hashCode()
	{
		return uri.hashCode();
	}

	@Override
	public String toString()
	{
		return uri;
	}
}
