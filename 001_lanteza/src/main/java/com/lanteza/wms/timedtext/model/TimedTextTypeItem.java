/*
 * Names a timed-text type and carries a string property bag for it, with thin wrappers that set,
 * read and remove single keys.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	private static final Class<TimedTextTypeItem> loggerClass = TimedTextTypeItem.class;

	private String name = null;
	private WMSProperties properties = new WMSProperties();

	public TimedTextTypeItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Writes to the same properties object that getProperties returns, so both routes see the same
	 * values.
	 */
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Only name is formatted; the properties do not appear.
		return String.format(JSON.copyValueOf("", 186 / 61), JSON.copyValueOf("", 55 - -6), name);
	}
}
