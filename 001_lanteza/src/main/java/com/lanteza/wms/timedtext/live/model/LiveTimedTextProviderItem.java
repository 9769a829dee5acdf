/*
 * Holds the configuration of one live timed-text provider. This covers its name, type, ingest
 * type, class name, description, output types and free-form properties. The factory reads the name
 * and class name to create and initialise the provider. `LiveTimedTextUtils` selects an item by
 * comparing its ingest type with the stream's. Getters return the stored objects themselves, so
 * changes made through them affect this item.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * LiveTimedTextProviderItem describes the properties of a user-defined LiveTimedTextProvider
 */
public class LiveTimedTextProviderItem
{
	private final static Class<LiveTimedTextProviderItem> selfClass = LiveTimedTextProviderItem.class;
	
	private String name=null;
	private String type=null;
	/**
	 * Compared case-insensitively with a stream's ingest type when choosing a provider.
	 */
	private String ingestType=null;
	private String description="";
	/**
	 * Fully qualified class name, loaded with `Class.forName` by the factory.
	 */
	private String baseClass=null;
	private ArrayList<String> outputTypes = new ArrayList<String>();

	/**
	 * Each item starts with its own empty property set.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public LiveTimedTextProviderItem(String name, String type, String ingestType, String baseClass)
	{
		this.name = name;
		this.type = type;
		this.ingestType = ingestType;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String value)
	{
		baseClass = value;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String propName, String propValue)
	{
		properties.setProperty(propName, propValue);
	}

	public void clearProperty(String propName)
	{
		properties.remove(propName);
	}
	
	public String getProperty(String propName)
	{
		// Delegates to the property set; the result for a missing key depends on `WMSProperties`.
		return properties.getPropertyStr(propName);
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
	
	public void setOutputTypes(String outputTypes[]) 
	{
		// A null or empty array leaves the current list untouched rather than clearing it.
		if (ArrayUtils.isEmpty(outputTypes))
			return;
		
		// Otherwise the list is replaced by a fresh copy of the array, in order, with duplicates
		// kept.
		this.outputTypes = new ArrayList<String>();
		for(String outputType: outputTypes)
		{
			this.outputTypes.add(outputType);
		}
	}	
	
	public List<String> getOutputTypes()
	{
		// Returns the stored list itself, not a copy.
		return outputTypes;
	}
	
	/**
	 * Type of the provider
	 * @return value of type, may be null
	 */
	public String getType()
	{
		return type; 
	}
	
	/**
	 * Set the type
	 * @param type value of type
	 */
	public void setType(String type)
	{ 
		this.type = type;
	}

	public String getIngestType()
	{
		return ingestType;
	}
	
	public void setIngestType(String value)
	{ 
		ingestType = value;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 68 + 58), Base64.endsWith(8 - 4, ""), name, type, ingestType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(properties));
	}
}
