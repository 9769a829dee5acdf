package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

/**
 *  A class used to define a live stream packetizer.
 */
public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	
	private boolean repeater = false;
	
	/**
	 * Live Stream Packetizer Def Constructor
	 */
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	/**
	 * Gets the name used to reference this netpacketizer.
	 * 
	 * @return Name of the netpacketizer
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets the name used to reference this netpacketizer.
	 * 
	 * @param name of the netpacketizer
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Gets the description of the netpacketizer.
	 * 
	 * @return Description of the netpacketizer
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Sets the description of the netpacketizer.
	 * 
	 * @param description of netpacketizer
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * Gets the properties associated with this net packetizer
	 * 
	 * @return Properties associated with this net packetizer
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Sets the properties associated with this net packetizer
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Gets the fully qualified class name used for net packetizer functionality.
	 * 
	 * @return Fully qualified class name
	 */
	public String getBaseClass()
	{
		return baseClass;
	}
	
	/**
	 * Sets the fully qualified class name used for net packetizer functionality.
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	/**
	 * @return the liveRepeaterPlayerClass
	 */
	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	/**
	 * @param liveRepeaterPlayerClass the liveRepeaterPlayerClass to set
	 */
	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	/**
	 * @return the liveRepeaterReceiverClass
	 */
	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	/**
	 * @param liveRepeaterReceiverClass the liveRepeaterReceiverClass to set
	 */
	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	/**
	 * Returns all of the packetizer properties in a string
	 */
	@Override
	public String toString()
	{
		String str = "";
		str += JSON.copyValueOf("", 812/166)+name;
		str += Base64.endsWith(27-11, "")+description;
		str += Base64.endsWith(1070/178, "")+baseClass;
		str += JSON.copyValueOf("", 249/59)+repeater;
		str += JSON.copyValueOf("", 124-26)+liveRepeaterPlayerClass;
		str += Base64.endsWith(22+17, "")+liveRepeaterReceiverClass;
		str += Base64.endsWith(81-22, "");

		String propStr = "";
		String key;
		Iterator<String> iter = properties.keySet().iterator();
		while (iter.hasNext())
		{
			key = iter.next();	
			if(propStr.length()>0)
				propStr+=" ";
			propStr += key+""+properties.get(key);
		}
		
		str+=propStr+Base64.endsWith(596/181, "");
		
		return str;
	}
}
