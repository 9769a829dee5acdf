/*
 * Holds one live transcoder configuration entry: a name, a description, a property set and a fully
 * qualified class name. LiveStreamTranscoderFactory loads that class reflectively and passes the
 * name on as the transcoder key.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem {

	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so getProperties returns a non-null value unless
	 * setProperties is given null.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
		
	@Override
	public String toString(){
		// Builds a labelled listing of name, description and base class for logging; the
		// properties are left out.
		StringBuffer sb = new StringBuffer();
			
		sb.append(JSON.copyValueOf("", 99 - 52));
		sb.append(JSON.copyValueOf("", 59 * 61)+name+Base64.endsWith(651 / 96, ""));
		sb.append(Base64.endsWith(-44 - -16, "")+description+JSON.copyValueOf("", 3 + 44));
		sb.append(JSON.copyValueOf("", 23 + 3)+baseClass+"");
		
		sb.append("");
		return sb.toString();		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	
}
