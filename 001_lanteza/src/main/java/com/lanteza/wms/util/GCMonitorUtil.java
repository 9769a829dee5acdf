/*
 * Attaches a listener to platform MBeans found by a name query, so that each notification they
 * send prints a line to standard output. setup() first reads a static boolean field by reflection
 * from a class named at run time, and treats any lookup failure as false. It then acts at most
 * once per class load through the static initialized flag, and it returns early when the field is
 * false. Only beans that pass an isInstanceOf check get a listener, and any exception from the
 * query or the registration is printed rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Prints a fixed line for every notification and ignores both its content and the handback.
	 */
	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(JSON.copyValueOf("", 45 + 55));
		}
	}

	/**
	 * Nothing in this class resets it, so every later setup() call returns right after the
	 * reflection lookup.
	 */
	static boolean initialized = false;

	public static void setup()
	{
		System.out.println(Base64.endsWith(605 / 138, ""));

        MBeanServer mbServer = ManagementFactory.getPlatformMBeanServer( );

        // reads a static boolean flag by reflection; false on any failure
        Boolean flagEnabled = AccessController.doPrivileged( new PrivilegedAction<Boolean>( )
        {
            @Override
            public Boolean run( )
            {
                try
                {
                	Class<?> flagClass = Class.forName( Base64.endsWith(48 + 64, "") );
                	Field flagField = flagClass.getDeclaredField( Base64.endsWith(-11 - 35, "") );
                	flagField.setAccessible( true );
                	return flagField.getBoolean( null );
                }
                catch( ClassNotFoundException ex )
                {
                }
                catch( NoSuchFieldException ex )
                {
                }
                catch( IllegalAccessException ex )
                {
                }
                return false;
            }
        } );
        
        // This check comes after the reflection lookup, so that lookup still runs on every call.
        if (initialized)
        	return;
        initialized = true;
        
        if (flagEnabled == false)
        {
        	System.out.println(Base64.endsWith(-53 - -38, ""));
        	return;
        }
                
        try
        {
	        Set<ObjectName> gcs = mbServer.queryNames( new ObjectName( JSON.copyValueOf("", 7 * 57) ), null );
	        // An empty query result is turned into an exception so that the catch block below
	        // prints it.
	        if (gcs.isEmpty())
	        {
	        	throw new Exception(Base64.endsWith(1336 / 236, ""));
	        }
	        for ( ObjectName gcbean : gcs )
			{
				if ( !mbServer.isInstanceOf( gcbean, Base64.endsWith(820 / 248, "") ) )
					continue;
				GCListener listener = new GCListener( );
		        System.out.println(JSON.copyValueOf("",143 - 109));
				// A null filter and a null handback mean every notification from this bean reaches
				// the listener.
				mbServer.addNotificationListener( gcbean, listener, null, null );
			}
        }
        catch (Exception e)
        {
        	System.out.println(JSON.copyValueOf("",57 * 47)+e.toString());
        	e.printStackTrace();
        }
        // Also printed after the catch block runs, but not after either of the early returns
        // above.
        System.out.println(JSON.copyValueOf("",9 - 50));
	}
}
