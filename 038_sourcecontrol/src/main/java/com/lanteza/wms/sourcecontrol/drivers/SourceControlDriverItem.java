/*
 * One driver entry: name and class name fixed at construction, with a settable description and a
 * properties object that starts empty.
 */
package com.lanteza.wms.sourcecontrol.drivers;

import com.lanteza.wms.application.WMSProperties;

/**
 * A driver listed in the source-control driver file: its name, class, description and properties.
 */
public class SourceControlDriverItem
{
	private String name;
	private String baseClass;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public SourceControlDriverItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		// Returns the held object, not a copy, so callers fill the driver's properties through it.
		return properties;
	}

	@Override
	public String toString()
	{
		// The description part is left out while it is null.
		return "name=" + name + " baseClass=" + baseClass + (description != null ? " description=" + description : "");
	}
}
