/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.engine.header;

import org.restlet.util.NamedValue;

/**
 * One HTTP header line.
 */
public class Header implements NamedValue<String>
{
	private String name;
	private String value;

	public Header()
	{
	}

	public Header(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return name + ": " + value;
	}
}
