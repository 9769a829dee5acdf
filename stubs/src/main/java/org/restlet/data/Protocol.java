/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

/**
 * A transfer protocol of a connector.
 */
public final class Protocol
{
	public static final Protocol HTTP = new Protocol("http", "HTTP", 80);
	public static final Protocol HTTPS = new Protocol("https", "HTTPS", 443);

	private final String schemeName;
	private final String name;
	private final int defaultPort;

	public Protocol(String schemeName, String name, int defaultPort)
	{
		this.schemeName = schemeName;
		this.name = name;
		this.defaultPort = defaultPort;
	}

	public String getSchemeName()
	{
		return schemeName;
	}

	public String getName()
	{
		return name;
	}

	public int getDefaultPort()
	{
		return defaultPort;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Protocol) && ((Protocol) o).schemeName.equals(schemeName);
	}

	@Override
	public int hashCode()
	{
		return schemeName.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
