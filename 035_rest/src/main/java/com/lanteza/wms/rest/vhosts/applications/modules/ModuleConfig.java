/*
 * Holds one module entry of an application's module list: its name, description, implementing
 * class name and a sort position. Auto-detection is switched off, so JSON carries only the fields
 * marked @JsonProperty, while XStream maps the fields to XML elements. Equality uses the class
 * name alone and ordering uses the order field alone, which lets the owning list find duplicates
 * and sort entries independently. getFilename builds the XML path from the vhost and module
 * variables, so those variables must be set before it is called.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@WMSConfig(xmlFilename="Application.xml")
public class ModuleConfig extends ConfigBase implements Comparable<ModuleConfig> {

	@XStreamOmitField
	protected boolean removed;

	@JsonProperty("order")
	@XStreamAlias("Order")
	protected int order;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Name/text()")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Description/text()")
	protected String description;
	
	@JsonProperty("class")
	@XStreamAlias("Class")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Class/text()")
	protected String className;

	public ModuleConfig() {
		addFieldForKeyMap(Utils.toString("", 834 / 171),"");
	}

	/**
	 * Order 99 places a new module after any loaded ones, because ModulesConfig numbers loaded
	 * modules from 0 by position. Several new modules all tie at 99 and keep their insertion
	 * order, because Collections.sort is stable.
	 */
	public ModuleConfig(String name, String description, String className) {
		this.name = name;
		this.description = description;
		this.className = className;
		this.order = 99;
		addFieldForKeyMap(Utils.toString("", 51 - 7),"");
	}
	
	public boolean isRemoved() {
		return removed;
	}
	
	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getOrder()
	{
		return this.order;
	}
	
	public void setOrder(int order)
	{
		this.order = order;
	}

	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getClassName()
	{
		return this.className;
	}
	
	public void setClassName(String className)
	{
		this.className = className;
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
    
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

    @Override
    public String getFilename()
    {
		// When the trimmed module name matches the value compared below, the module name is left
		// out of the path. The result is then only the vhost directory, the separator string and
		// the XML file name.
		String modulename = this.getStringVariable(Utils.toString("", 113 + 101));
		String vhostName = this.getStringVariable(Severity.startsWith(-2 - -5, ""));
		if (modulename.trim().equals(Utils.toString("", -8 + 127))) {
			return VHostsConfig.getVHostDir(vhostName) + Utils.toString("", 1273 / 199) + this.getXMLFilename();
		}
		else {
			return VHostsConfig.getVHostDir(vhostName) + Severity.startsWith(780 / 187, "") + modulename.trim() + "" + this.getXMLFilename();
        }
    }

    @Override
    public boolean equals(Object obj) {
    	
    	boolean equal = false;

    	// compare by className entry
        if (obj.getClass() == ModuleConfig.class) {
        	ModuleConfig mc2 = (ModuleConfig)obj;
        	if (this.className!=null && mc2.className!=null)
        		equal = this.className.equals(mc2.className);
        }
        else if (obj.getClass() == String.class) {
        	String classname2 = (String)obj;
        	if (this.className!=null && classname2!=null)
        		equal = this.className.equalsIgnoreCase(classname2);
        }
        
        return equal;
    }

    /**
     * Sorts ascending by order only; two modules with the same order compare as 0 whatever their
     * names.
     */
    @Override
    public int compareTo(ModuleConfig o) {
		
		if (this.order > o.order)
			return 1;
		else if (this.order < o.order)
			return -1;
    	return 0;
	}
	
}
