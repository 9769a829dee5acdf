package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One advanced setting of a configuration object, as listed and edited through the REST API
 * (see ConfigBaseAdv): where it lives, its type, value and default, and whether it is in use.
 */
@XStreamAlias("AdvancedSetting")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class AdvancedSetting
{
	/**
	 * Only annotated fields are serialised, since JSON autodetection is off. Disabled settings
	 * stay listed, and toString marks them.
	 */
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled = false;

	/**
	 * True by default: a setting may be removed unless marked otherwise.
	 */
	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove = true;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type;

	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName;

	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section;

	/**
	 * Default true; false marks a setting that is listed but not documented.
	 */
	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented = true;

	public AdvancedSetting()
	{
	}

	@Override
	public String toString()
	{
		// Example: section Streams, name foo, value 3 and disabled gives "Streams/foo=3
		// (disabled)".
		return sectionName + "/" + name + "=" + value + (enabled ? "" : " (disabled)");
	}
}
