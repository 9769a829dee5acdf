/*
 * Creates and initializes authenticators by name. The name is looked up in the vhost's
 * authentication list, the item's class name is loaded by reflection and instantiated with its
 * no-argument constructor, and the matching init overload is called with the item. Each method
 * returns null when the vhost or item is missing, when the class name is null or empty, or when an
 * exception occurs, which is logged rather than thrown.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
  /**
   * Application-level variant that takes the vhost from the application instance; a null vhost
   * returns null without logging.
   */
  public static IAuthenticate createInstance(IApplicationInstance appInstance, String authName)
  {
    IAuthenticate authenticate = null;
    Class<?> clazz = null;
    try
    {
      IVHost vhost = appInstance.getVHost();
      if (vhost != null)
      {
        AuthenticationItem item = vhost.getAuthenticationList().getAuthenticationItem(authName);
        if (item == null)
        {
          WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.copyValueOf("", 459 / 142) + authName);
        }
        else
        {
          String className = item.getBaseClass();
          if ((className != null) && (className.length() != 0))
          {
            // A class that cannot be loaded, has no usable no-argument constructor or does not
            // implement IAuthenticate ends in the catch below, so the method returns null.
            clazz = Class.forName(className);
            authenticate = (IAuthenticate)clazz.newInstance();
            if (authenticate != null) {
              authenticate.init(appInstance, item);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.copyValueOf("", 33 * 27), e);
    }
    return authenticate;
  }
  
  /**
   * Vhost-level variant that calls the vhost init overload, so no application-level property
   * overrides apply.
   */
  public static IAuthenticate createInstance(IVHost vhost, String authName)
  {
    IAuthenticate authenticate = null;
    Class<?> clazz = null;
    try
    {
      if (vhost != null)
      {
        AuthenticationItem item = vhost.getAuthenticationList().getAuthenticationItem(authName);
        if (item == null)
        {
          WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.endsWith(11 - 59, "") + authName);
        }
        else
        {
          String className = item.getBaseClass();
          if ((className != null) && (className.length() != 0))
          {
            clazz = Class.forName(className);
            authenticate = (IAuthenticate)clazz.newInstance();
            if (authenticate != null) {
              authenticate.init(vhost, item);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.copyValueOf("", 115 / 33), e);
    }
    return authenticate;
  }
}
