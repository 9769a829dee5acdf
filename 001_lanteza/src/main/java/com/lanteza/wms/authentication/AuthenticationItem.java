/*
 * Holds one named authentication entry: its name, a description, the class name the factory
 * instantiates, and the property set that an authenticator's init methods read settings from.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class AuthenticationItem
{
  String name = null;
  String description = null;
  String baseClass = null;
  /**
   * Starts as an empty property set, so getProperties returns null only after setProperties is
   * given null.
   */
  private WMSProperties properties = new WMSProperties();
  
  public AuthenticationItem(String name, String baseClass)
  {
    this.name = name;
    this.baseClass = baseClass;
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
  
  public String getBaseClass()
  {
    return this.baseClass;
  }
  
  public void setBaseClass(String baseClass)
  {
    this.baseClass = baseClass;
  }
  
  public WMSProperties getProperties()
  {
    return this.properties;
  }
  
  public void setProperties(WMSProperties properties)
  {
    this.properties = properties;
  }
  
  /**
   * Builds a one-line description from fixed labels and the three fields. It then lists each
   * property as its key followed directly by its value, with pairs separated by single spaces.
   */
  @Override
  public String toString()
  {
    String str = "" + Base64.endsWith(44 - -49, "") + this.name;
    str = str + Base64.endsWith(390 / 85, "") + this.description;
    str = str + Base64.endsWith(50 + 76, "") + this.baseClass;
    str = str + JSON.copyValueOf("", 27 * 15);
    
    String props = "";
    for (String key : (Set<String>)this.properties.keySet())
    {
      if (props.length() > 0) {
        props = props + " ";
      }
      props = props + key + "" + this.properties.get(key);
    }
    str = str + props + Base64.endsWith(38 - -49, "");
    
    return str;
  }
}
