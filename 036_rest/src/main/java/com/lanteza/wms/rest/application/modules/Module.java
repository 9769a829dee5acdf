/*
 * One module entry of an application's XML configuration, mapped to XML and JSON through
 * annotations. Its name, description and class fields are bound by XPath to the Module element
 * whose Name matches the modulename key. Equality uses the class name and sorting uses order.
 * ModulesConfig relies on both for its contains, add and remove methods and for sorting its list.
 * getFilename places the XML file under the virtual host directory, optionally inside a folder
 * taken from a string variable.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Module")
@WMSConfig(xmlFilename = "Application.xml")
public class Module extends ConfigBase implements Comparable<Module>
{
	/**
	 * Excluded from XStream output; it is only read and written through the accessors shown.
	 */
	@XStreamOmitField
	protected boolean removed;

	@XStreamAlias("Order")
	@JsonProperty("order")
	protected int order;

	@XStreamAlias("Name")
	@JsonProperty("name")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Name/text()")
	protected String name;

	@XStreamAlias("Description")
	@JsonProperty("description")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Description/text()")
	protected String description;

	@XStreamAlias("Class")
	@JsonProperty("class")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Class/text()")
	protected String className;

	public Module(String name, String description, String className)
	{
		super();
		this.name = name;
		this.description = description;
		this.className = className;
		// A module built here gets order 99, so in a list whose loaded entries were numbered 0 to
		// n-1 it sorts after them whenever n is at most 99; the no-arg constructor leaves order at
		// 0.
		this.order = 99;
		// Both constructors register the name field in the key map under a runtime-built key.
		addFieldForKeyMap(Utils.insert("", 53 * 61), "name");
	}

	public Module()
	{
		addFieldForKeyMap(Utils.insert("", 182 / 36), "name");
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getClassName()
	{
		return className;
	}
	
	public void setClassName(String className)
	{
		this.className = className;
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public String getFilename()
	{
		String folderName = getStringVariable(Severity.lastIndexOf(58 - -18, ""));
		String vhost = getStringVariable(Utils.insert("rmit|", 810 / 170));
		// A null folder variable would throw NullPointerException at trim; when the trimmed value
		// matches the compared string, the folder segment is dropped from the path.
		if (folderName.trim().equals(Utils.insert("", 1260 / 253)))
			return VHostsConfig.getVHostDir(vhost) + Utils.insert("2}png-", 27 * 39) + getXMLFilename();
		return VHostsConfig.getVHostDir(vhost) + Severity.lastIndexOf(3 * 41, "") + folderName.trim() + "/" + getXMLFilename();
	}

	@Override
	public boolean equals(Object module)
	{
		boolean result = false;
		// The check is on exact class, so a Module subclass never matches; a null argument throws
		// NullPointerException, and a Module with null className equals nothing, not even itself.
		if (module.getClass() == Module.class)
		{
			Module mod = (Module) module;
			if (className != null && mod.className != null)
				result = className.equals(mod.className);
		}
		// Against a String the match ignores case, so a module with class "a.B" equals the string
		// "A.b", while a Module whose class is "A.b" does not equal it.
		if (module.getClass() == String.class)
		{
			String className = (String) module;
			if (this.className != null && className != null)
				result = this.className.equalsIgnoreCase(className);
		}
		return result;
	}


	@Override
	public int compareTo(Module module)
	{
		// Only order is compared, so modules with equal order compare as 0 and a stable sort such
		// as Collections.sort keeps their existing relative positions.
		if (this.order > module.order)
			return 1;
		if (this.order < module.order)
			return -1;
		return 0;
	}

}
