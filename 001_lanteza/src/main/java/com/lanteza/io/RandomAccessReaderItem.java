/*
 * Holds one reader definition: a name, a base class string, a description and name/value
 * properties kept in a WMSProperties instance. getProperties returns that same instance, so
 * changes made through it show up in the item, and toString flattens everything into one braced
 * line.
 */
package com.lanteza.io;

import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class RandomAccessReaderItem 
{

	private String name = null;
	/**
	 * Defaults to empty so toString shows an empty description rather than null.
	 */
	private String description = "";
    private String baseClass = null;
	
	/**
	 * Created with the item and never reassigned here, so getProperties never returns null.
	 */
	private WMSProperties properties = new WMSProperties();

    public RandomAccessReaderItem(String name, String baseClass) 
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
    
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String name, String value) 
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name) 
	{
		properties.remove(name);
	}
	
	public String getProperty(String name) 
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return a human readable string representation of this object.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("RandomAccessReader="+name);
		sb.append(" description="+description);
		sb.append(" baseClass="+baseClass);
		sb.append(" properties={");

		String s = "";
		Set keys = properties.keySet();
		Iterator iterator = keys.iterator();
		while(iterator.hasNext()){
			String key = iterator.next().toString();
			// A space goes only between entries, so an empty property set prints properties={}.
			if (s.length() > 0) s += " ";
			s += key+"="+properties.get(key);
		}
		sb.append(s);
		sb.append("}}");
		
		return sb.toString();
	}

}
