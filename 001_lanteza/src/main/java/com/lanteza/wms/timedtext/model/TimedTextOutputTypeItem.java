/*
 * Describes one timed text output type by a name, a timed text type and a base interface name, all
 * stored as plain strings. It also holds free-form string properties in a WMSProperties object.
 * toString formats the three strings but not the properties.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem{
	@SuppressWarnings("unused")
	private final static Class<TimedTextOutputTypeItem> outputItemClass = TimedTextOutputTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	private String baseInterface = null;

	private WMSProperties properties = new WMSProperties();

	public TimedTextOutputTypeItem(String outputTypeName, String timedTextType, String baseInterface){
		super();
		this.name = outputTypeName;
		this.timedTextType = timedTextType;
		this.baseInterface = baseInterface;
	}

	public String getName() {
		return name;
	}

	public void setName(String outputTypeName) {
		this.name = outputTypeName;
	}

	public String getTimedTextType() {
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType) {
		this.timedTextType = timedTextType;
	}

	public String getBaseInterface() {
		return baseInterface;
	}

	public void setBaseInterface(String baseInterface) {
		this.baseInterface = baseInterface;
	}

	/**
	 * These property helpers act on the same object that getProperties returns, so direct changes
	 * to that object and changes made here are visible to each other.
	 */
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public void clearProperty(String key) {
		properties.remove(key);
	}

	public String getProperty(String key) {
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String toString() {
		return String.format(Base64.endsWith(13 * 13, ""), JSON.copyValueOf("", 59 * 37), name, timedTextType, baseInterface);
	}
}
