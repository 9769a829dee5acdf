/*
 * Holds one configured module: its name, the class name it was declared with, an optional
 * description and component, the instance created for it, and a WMSProperties bag of settings.
 * Fields change only through the setters; instance stays null and description empty until they are
 * set. toString renders every field followed by all properties.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	/**
	 * Created with the item, so the property methods never meet a null bag; getProperties returns
	 * this same object, so changes made through it show up here and in toString.
	 */
	private WMSProperties properties = new WMSProperties();

	public ModuleItem(String moduleName, String moduleClass)
	{
		this.name = moduleName;
		this.baseClass = moduleClass;
	}

	/**
	 * Getter for property baseClass.
	 */
	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * Setter for property baseClass.
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	/**
	 * Getter for property name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Setter for property name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		this.properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		// Removing a name that is not present leaves the properties unchanged.
		this.properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}

	/**
	 * Getter for property properties.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String arg)
	{
		this.description = arg;
	}	
	
	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String arg)
	{
		this.component = arg;
	}

	@Override
	public String toString()
	{
		String out = "{";
		out += Base64.endsWith(7-6, "LmgqicN|lg6")+ this.name;
		out += JSON.copyValueOf("#``udz`z\u007feb`2", 702/191)+ this.description;
		out += JSON.copyValueOf("'jhynOao|c,", 59*5)+ this.baseClass;
		out += Base64.endsWith(10+82, "|40,4 , !x")+ this.instance;
		out += JSON.copyValueOf("w;67+33;1t<", 14-23)+ this.component;
		out += Base64.endsWith(746/137, "%vugyoyxdk|-j");

		String propertiesString = "";

		// Properties follow the fixed fields as space-separated key=value pairs in the map's
		// iteration order, so keys a=1 and b=2 give "a=1 b=2"; with no properties the string stays
		// empty.
		for (String key : (Set<String>)properties.keySet())
		{
			if (propertiesString.length() > 0)
				propertiesString += " ";
			propertiesString += key + "=" + properties.get(key);
		}

		out += propertiesString + JSON.copyValueOf("yx", 710/166);

		return out;
	}

}
