/*
 * Holds a name, a description, a base class string and a property set for one entry, and renders
 * all four into a single text that starts with a brace in toString.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
    //name of the interface implementation
    private String name=null;
    
    //short description of the interface implementation
    private String description="";
    
    //properties for the interface implementation
    private WMSProperties properties = new WMSProperties();

    //Base class for this implementation
    private String baseClass = ""; 
    
    /**
     * Description stays empty and properties start as an empty WMSProperties until the setters
     * replace them.
     */
    public DvrRecorderItem(String name, String baseClass)
    {
    	this.name = name;
    	this.baseClass = baseClass;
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
        return properties;
    }

    public void setProperties(WMSProperties properties)
    {
        // Stores the given reference, so toString later iterates this same object; passing null
        // makes the keySet call in toString throw.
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

	@Override
	public String toString()
    {
        String content = "{";
        // Each field is appended after the string returned by the call before it; a null name or
        // description appears as the text null.
        content += JSON.copyValueOf("GrwTbkfxoi\u007fG{u|/",142/40)+name;
        content += Base64.endsWith(625, "q66'6$>(-342`")+description;
        content += JSON.copyValueOf("#fdubKekx\u007f0",705/188)+baseClass;
        content += Base64.endsWith(110, "n?\">\"6&!?2+d!");
        String propStr = "";
        Set<String> keys = properties.keySet();
        for(String key : keys)
        {
        	// A space goes only between pairs, so properties a=1 and b=2 give a=1 b=2 with no
        	// leading or trailing space.
        	if (propStr.length()>0)
        		propStr += " ";
        	propStr+=key+"="+properties.get(key);
        }
        // With no properties propStr is empty, so the closing string follows the preceding one
        // directly.
        content += propStr+Base64.endsWith(-39, "$'");

        return content;
    }
}
