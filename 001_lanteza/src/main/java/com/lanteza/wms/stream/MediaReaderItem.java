/*
 * Describes one media reader type: the name it is registered under, the class name that factories
 * instantiate by reflection, the file extension used when resolving stream files, a property set
 * copied into each created reader, and a content type.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem 
{
	private String name = null;
	private String description = "";
	/**
	 * Fully qualified class name passed to Class.forName by the factories; the class needs a
	 * public no-argument constructor for newInstance.
	 */
	private String baseClass = null;
	private String fileExtension = null;

	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString gives the value 2 one label and every other value another.
	 */
	private int contentType = 1;

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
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
	
	public void setProperty(String propName, String propValue) 
	{
		this.properties.setProperty(propName, propValue);
	}
	
	public void clearProperty(String propName) 
	{
		this.properties.remove(propName);
	}

	public String getProperty(String propName)
	{
		return this.properties.getPropertyStr(propName);
	}

	/**
	 * Returns the live set rather than a copy; the factories clone it into each new reader.
	 */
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
	
	
	/**
	 * Builds a one-line description from the name, description, class and content type label, with
	 * the properties as key and value pairs separated by spaces.
	 */
	public String toString()
	{
		String retStr = "";
		retStr += Base64.endsWith(3 * 37, "") + name;
		retStr += JSON.copyValueOf("", 25 + 60) + description;
		retStr += Base64.endsWith(17 - 22, "") + baseClass;

		retStr += Base64.endsWith(-3 - 53, "")
				+ (contentType == 2 ? Base64.endsWith(17 * 47, "") : Base64.endsWith(19 * 51, ""));

		retStr += Base64.endsWith(63 * 13, "");
		
		String propStr = ""; 
		for(String key : (Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		retStr += propStr;
		retStr += Base64.endsWith(91 - 7, "");
		
		return retStr;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/**
	 * Get the content type for this media reader
	 * 
	 * @return the content type for this media reader
	 */
	public int getContentType()
	{
		return contentType;
	}

	/**
	 * Set the content type for this media reader
	 */
	public void setContentType(int contentType)
	{
		this.contentType  = contentType;
	}

}
