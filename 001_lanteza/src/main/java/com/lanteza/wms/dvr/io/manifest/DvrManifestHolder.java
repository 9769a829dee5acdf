/*
 * A named bag of properties keyed by string: setters box boolean, int and long values, and getters
 * fall back to a default when the key is missing or holds another type.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The main manifest of a DVR store as read from its file: the store name and its properties.
 */
public class DvrManifestHolder
{
	private String name = null;
	/**
	 * A repeated key keeps only its last value, whatever type was set before.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setProperty(String key, boolean value)
	{
		properties.put(key, Boolean.valueOf(value));
	}

	public void setProperty(String key, int value)
	{
		properties.put(key, Integer.valueOf(value));
	}

	public void setProperty(String key, long value)
	{
		properties.put(key, Long.valueOf(value));
	}

	/**
	 * Only a stored Boolean counts, so a key set with setProperty(key, 1) returns defaultValue
	 * here.
	 */
	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		Object value = properties.get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		return defaultValue;
	}

	/**
	 * Any Number is accepted, so a long is narrowed by intValue: 4294967297L yields 1.
	 */
	public int getPropertyInt(String key, int defaultValue)
	{
		Object value = properties.get(key);
		if (value instanceof Number)
			return ((Number)value).intValue();
		return defaultValue;
	}

	/**
	 * An Integer or Long widens without loss; a Boolean yields defaultValue.
	 */
	public long getPropertyLong(String key, long defaultValue)
	{
		Object value = properties.get(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		return defaultValue;
	}
}
