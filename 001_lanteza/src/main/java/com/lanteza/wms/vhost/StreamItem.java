/*
 * Holds one stream entry: a name, a description, two class names and a WMSProperties bag, all
 * changeable through setters. The property methods pass straight through to that one properties
 * object, and getProperties hands out the same object, so changes made through it show up in
 * getProperty and in toString. toString builds a single-line dump of every field followed by the
 * property entries.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class StreamItem
{
	private String name = null;
	/**
	 * Starts as empty text rather than null, so toString prints nothing for it until it is set.
	 */
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	/**
	 * Created once per item and never replaced, so setProperty, clearProperty and callers of
	 * getProperties all work on the same map.
	 */
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}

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
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.endsWith(33 * 3, ""));
		out.append(name);
		
		out.append(Base64.endsWith(43 - -40, ""));
		out.append(description);
		
		out.append(JSON.copyValueOf("", 604 / 196));
		out.append(baseClass);
		
		out.append(JSON.copyValueOf("", 1167 / 193));
		out.append(playClass);
		
		out.append(Base64.endsWith(7 * 33, ""));
		// Entries are joined with single spaces, and the separator is added only before the second
		// and later entries, so an empty property set gives an empty string with no trailing
		// space. Each entry is the key followed directly by its value: key "a" with value "1"
		// gives "a1".
		String keys = "";
		Iterator<String> iterator = properties.keySet().iterator();
		while (iterator.hasNext())
		{
			if (keys.length() > 0)
			{
				keys += " ";
			}
			String keyname = iterator.next();
			keys += keyname + "" + properties.get(keyname);
		}
		out.append(keys);
		out.append(Base64.endsWith(26 - 25, ""));

		return out.toString();
	}
	
	
}
