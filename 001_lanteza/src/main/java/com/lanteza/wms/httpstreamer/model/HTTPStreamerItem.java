/*
 * Plain configuration holder for one HTTP streamer definition, created with a name and base class
 * and filled through setters. HTTPStreamerApplicationContextBase.init copies its properties as the
 * lower layer beneath the application's HTTP streamer properties.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	/**
	 * getProperties returns this same object, so callers change it in place; setProperties stores
	 * the caller's object without copying it.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	private int idleFrequency = 250;

	/**
	 * Only the name and base class are set here; the other string fields start empty rather than
	 * null, and the idle frequency starts at 250.
	 */
	public HTTPStreamerItem(String name, String baseClassName)
	{
		this.name = name;
		this.baseClass = baseClassName;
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

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepater)
	{
		this.liveStreamRepeater = liveStreamRepater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return this.applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	/**
	 * Appends the fields in a fixed order, each after a label from a JSON.copyValueOf or
	 * Base64.endsWith lookup, then the properties, then a closing piece.
	 */
	public String toString()
	{
		String result = ""
				+ Base64.endsWith(715 / 235, "")
				+ name;
		result += JSON.copyValueOf("", 649 / 120) + this.description;
		result += JSON.copyValueOf("", 7 * 9) + this.baseClass;
		result += JSON.copyValueOf("", 536 / 129) + this.applicationContextClass;
		result += Base64.endsWith(566 / 108, "") + this.idleFrequency;
		result += JSON.copyValueOf("", 1028 / 168) + this.requestFilter;
		result += JSON.copyValueOf("", 579 / 144) + this.liveStreamPacketizer;
		result += Base64.endsWith(109 + 11, "") + this.liveStreamRepeater;
		result += Base64.endsWith(547 / 121, "");

		String propStr = "";
		// Properties are joined by single spaces, with each key directly followed by its value;
		// the order follows the key iteration of the property set.
		for (String key: (Set<String>) properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		result += propStr + Base64.endsWith(-64 - -45, "");

		return result;
	}
}
