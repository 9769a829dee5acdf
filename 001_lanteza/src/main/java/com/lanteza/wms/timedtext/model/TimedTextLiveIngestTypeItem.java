/*
 * Describes one live ingest type for timed text by a name and a timed text type, plus free-form
 * string properties held in a WMSProperties object; toString covers the name and type but not the
 * properties.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextLiveIngestTypeItem {
	@SuppressWarnings("unused")
	private final static Class<TimedTextLiveIngestTypeItem> ingestItemClass = TimedTextLiveIngestTypeItem.class;

	private String name = null;
	private String timedTextType = null;

	private WMSProperties properties = new WMSProperties();

	public TimedTextLiveIngestTypeItem(String ingestTypeName, String timedTextType){
		super();
		this.name = ingestTypeName;
		this.timedTextType = timedTextType;
	}

	public String getName() {
		return name;
	}

	public void setName(String ingestTypeName) {
		this.name = ingestTypeName;
	}

	public String getTimedTextType() {
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType) {
		this.timedTextType = timedTextType;
	}

	/**
	 * setProperty, clearProperty and getProperty act on the same object that getProperties
	 * returns, so changes made through either path are visible to both.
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
		return String.format(Base64.endsWith(1 - -36, ""), JSON.copyValueOf("", 38 + 96), name, timedTextType);
	}
}
