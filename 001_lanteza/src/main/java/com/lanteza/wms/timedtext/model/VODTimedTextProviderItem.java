/*
 * Describes one VOD timed-text provider: its name, source type, base class name and description,
 * lists of file extensions and output types, and free-form properties. The list setters copy the
 * given arrays into new lists. The getters hand back the live lists and properties object. Nothing
 * in the class is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem
{
    private static final Class<VODTimedTextProviderItem> loggerClass = VODTimedTextProviderItem.class;
    
    private String name = null;
    private String sourceType = null;
    /**
     * Starts empty rather than null.
     */
    private String description = "";
    private String baseClass = null;
    private ArrayList<String> fileExtensions = new ArrayList<String>();
    private ArrayList<String> outputTypes = new ArrayList<String>();
    
    private WMSProperties properties = new WMSProperties();
    
    public VODTimedTextProviderItem(String name, String sourceType, String baseClass)
    {
        super();
        this.name = name;
        this.sourceType = sourceType;
        this.baseClass = baseClass;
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
    
    public void setOutputTypes(String[] outputTypes)
    {
    	// A null or empty array leaves the current list untouched, so this method cannot clear it.
    	// Any other array replaces the list with a new one built in array order.
    	if (ArrayUtils.isEmpty(outputTypes))
    		return;
    	
    	this.outputTypes = new ArrayList<String>();
    	for (String outputType : outputTypes)
    	{
    		this.outputTypes.add(outputType);
    	}
    }
    
    public List<String> getOutputTypes()
    {
    	// The live list; adding to it changes this item.
    	return this.outputTypes;
    }

    public void setFileExtensions(String[] fileExtensions)
    {
    	// Same rules: null or empty keeps the old list, and anything else replaces it with a copy,
    	// so later changes to the array have no effect.
    	if (ArrayUtils.isEmpty(fileExtensions))
    		return;
    	
    	this.fileExtensions = new ArrayList<String>();
    	for (String fileExt : fileExtensions)
    	{
    		this.fileExtensions.add(fileExt);
    	}
    }
    
    public List<String> getFileExtensions()
    {
    	return this.fileExtensions;
    }
    
    public String getSourceType()
    {
    	return sourceType;
    }

    /**
     * Sets sourceType, the value that getSourceType returns.
     */
    public void setType(String sourceType)
    {
    	this.sourceType = sourceType;
    }    
    
	@Override
	public String toString()
	{
		// Formats name, sourceType, baseClass, both lists and the properties; description is left
		// out.
		return String.format(Base64.endsWith(121 - 59, ""), Base64.endsWith(50 + 11, ""), name, sourceType, baseClass ,StringUtils.toStringList(outputTypes), StringUtils.toStringList(fileExtensions), StringUtils.toStringList(properties));
	}   
    
}
