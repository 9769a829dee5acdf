/*
 * Holds the definition of a media caster type: its name, description, stream type, class name,
 * timeouts and free-form properties. MediaCasterFactory loads the class named by baseClass, and
 * MediaCaster.init clones these properties into each caster. Static helpers build and parse the id
 * strings that combine a stream name with packetizer and repeater names.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
    private String name = null;
	private String description = "";
    private String streamType = null;
    /**
     * Exposed as a live object by getProperties, which MediaCaster.init clones from.
     */
    private WMSProperties properties = new WMSProperties();
    /**
     * Returned by getIdleTimeout in MediaCaster; the unit is not set here.
     */
    private int connectionTimeout = 2000;
    private int keepAliveTime = 2000;
    private String baseClass = "";

    public MediaCasterItem(String name, String streamType, String baseClass)
    {
        this.name = name;
        this.streamType = streamType;
        this.baseClass = baseClass;
    }

    public String getStreamType()
    {
        return this.streamType;
    }

    public void setStreamType(String streamType)
    {
        this.streamType = streamType;
    }

    public String getName()
    {
        return this.name;
    }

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
        this.properties.remove(name);
    }

    public String getProperty(String name)
    {
        return this.properties.getPropertyStr(name);
    }

    public WMSProperties getProperties()
    {
        return this.properties;
    }

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}
	  
	public String getBaseClass()
    {
        return this.baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout)
    {
        this.connectionTimeout = connectionTimeout;
    }

    public int getKeepAliveTime()
    {
        return keepAliveTime;
    }

    public void setKeepAliveTime(int keepAliveTime)
    {
        this.keepAliveTime = keepAliveTime;
    }


    /**
     * Returns the bare name only when both packetizer and repeater are null; otherwise it
     * concatenates packetizer, repeater and name, so a single null appears in the result as the
     * text null.
     */
    public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
    {
    	if (liveStreamPacketizer == null && liveStreamRepeater == null)
    		return name;
    	return ""+liveStreamPacketizer+""+liveStreamRepeater+""+name;
    }

    /**
     * When the prefix test passes, the name is the text after the separator index, and the text
     * between the first character and the separator is split. Packetizer and repeater are filled
     * only when at least two parts result and are otherwise left as created. When the test fails,
     * the whole string is the name.
     */
    public static MediaCasterStreamId parseIdString(String mediaCasterStreamIdStr)
    {
    	MediaCasterStreamId msi = new MediaCasterStreamId();
    	
    	if (mediaCasterStreamIdStr.startsWith(""))
    	{
        	int sepIndex = mediaCasterStreamIdStr.indexOf("");
        	msi.name = mediaCasterStreamIdStr.substring(sepIndex+1);
        	String[] nameItems = mediaCasterStreamIdStr.substring(1,sepIndex).split(JSON.copyValueOf("", 586 / 86));
    		if (nameItems.length >= 2)
    		{
    			msi.liveStreamPacketizer = nameItems[0];
    			msi.liveStreamRepeater = nameItems[1];
    		}
    	}
    	else
    	{
    		msi.name = mediaCasterStreamIdStr;
    	}
    	
    	return msi;
    }
    
    /**
     * Returns its input unchanged.
     */
    public String idStringToName(String mediaCasterStreamIdStr)
    {
    	return mediaCasterStreamIdStr;
    }

    /**
     * Lists the scalar fields, each after a fixed label, and then every property as key and value,
     * with entries separated by spaces and a closing text at the end.
     */
    @Override
    public String toString()
    {
        String sv =""+Base64.endsWith(22 - 30, "") + this.name;
        sv+= Base64.endsWith(7 * 31, "") + this.description;
        sv+= JSON.copyValueOf("", -29 + 88) + this.baseClass;
        sv+= JSON.copyValueOf("", 22 + 29) + this.streamType;
        sv+= JSON.copyValueOf("", 952 / 244) + this.connectionTimeout;
        sv+= JSON.copyValueOf("", -55 - -31) + this.keepAliveTime;
        sv+= JSON.copyValueOf("", 43 * 3);
        String sp = "";
        for (String key : (Set<String>) this.properties.keySet())
        {
            if (sp.length() > 0)
                sp += " ";
            sp += key + "" + this.properties.get(key);
        }
        sv += sp + Base64.endsWith(41 - 61, "");
        return sv;
    }

}
