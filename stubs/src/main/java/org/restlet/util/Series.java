/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ordered list of named values where a name may appear several times.
 */
public class Series<T extends NamedValue<String>> extends CopyOnWriteArrayList<T>
{
	private static final long serialVersionUID = 1L;

	private final Class<T> entryClass;

	public Series(Class<T> entryClass)
	{
		this.entryClass = entryClass;
	}

	public T createEntry(String name, String value)
	{
		try
		{
			return entryClass.getConstructor(String.class, String.class).newInstance(name, value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("cannot create entry of " + entryClass, e);
		}
	}

	public boolean add(String name, String value)
	{
		return add(createEntry(name, value));
	}

	public T getFirst(String name)
	{
		return getFirst(name, false);
	}

	public T getFirst(String name, boolean ignoreCase)
	{
		for (T entry : this)
		{
			if (ignoreCase ? entry.getName().equalsIgnoreCase(name) : entry.getName().equals(name))
				return entry;
		}
		return null;
	}

	public String getFirstValue(String name)
	{
		return getFirstValue(name, false);
	}

	public String getFirstValue(String name, boolean ignoreCase)
	{
		T entry = getFirst(name, ignoreCase);
		return entry == null ? null : entry.getValue();
	}

	public String getFirstValue(String name, String defaultValue)
	{
		String value = getFirstValue(name);
		return value == null ? defaultValue : value;
	}

	public String getValues(String name)
	{
		StringBuilder sb = null;
		for (T entry : this)
		{
			if (entry.getName().equalsIgnoreCase(name))
			{
				if (sb == null)
					sb = new StringBuilder(entry.getValue());
				else
					sb.append(',').append(entry.getValue());
			}
		}
		return sb == null ? null : sb.toString();
	}

	/**
	 * Unlike Restlet, which overwrites the first matching entry in place and removes the others,
	 * this stub deletes every match and appends a new entry at the end, so its position moves.
	 */
	public void set(String name, String value, boolean ignoreCase)
	{
		removeAll(name, ignoreCase);
		add(name, value);
	}

	public boolean removeAll(String name, boolean ignoreCase)
	{
		boolean changed = false;
		for (T entry : this)
		{
			if (ignoreCase ? entry.getName().equalsIgnoreCase(name) : entry.getName().equals(name))
				changed |= remove(entry);
		}
		return changed;
	}
}
