/*
 * Keeps the management view of a virtual host's applications in step with their lifecycle. When an
 * application is created, it registers the application, its properties and its connection and I/O
 * performance counters as MBeans in the default Apache Commons Modeler registry. It then attaches
 * an AdminApplicationInstanceListener that handles that application's instances. On destruction,
 * it unregisters the MBeans and detaches that listener. The instanceListeners map, keyed by
 * application, is what lets destroy find the listener that create attached.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Handles the MBeans objects at application level and attaches an application instance listener to each application
 */

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
   public static final String APPLICATION_FILTERNAME = "";

   /**
    * These are passed to each AdminApplicationInstanceListener created here, together with the
    * application, so instance-level listeners report to the same agent and vhost.
    */
   private AdminAgent adminAgent = null;
   private IVHost vhost = null;
   /**
    * Maps each application to its attached instance listener. It is read and written only inside
    * synchronized blocks.
    */
   private Map instanceListeners = new HashMap();
   private boolean registerEnabled = true;

   public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
   {
      super();
      this.adminAgent = adminAgent;
      this.vhost = vhost;
      // Checks the server's admin interface object list for a lowercased computed key. When the
      // key is absent, the registry is never touched, but instance listeners are still attached.
      this.registerEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(23 * 27, "").toLowerCase());
   }

   /**
    * Builds the base object name for one application by joining computed fragments around the
    * vhost name and the application name encoded by AdminUtils.encodeValue.
    */
   private final String buildObjectName(IApplication iApp)
   {
      return JSON.copyValueOf("", 119 - 109) + vhost.getName() + "" + Base64.endsWith(946 / 141, "") + AdminUtils.encodeValue(iApp.getName());
   }

   //
   // IApplicationNotify Methods
   //

   @Override
   public void onApplicationCreate(IApplication lApp)
   {
      // Fourteen components are registered. An exception from any of them skips the remaining
      // registrations and the listener attachment, and is only logged.
      try
      {
      	if (registerEnabled)
      	{
         Registry.getRegistry(null, null).registerComponent(lApp,  buildObjectName(lApp)+Base64.endsWith(80 + 122, ""), lApp.getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getProperties(),  buildObjectName(lApp)+JSON.copyValueOf("", 23 + 38), lApp.getProperties().getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getConnectionCounter(),  buildObjectName(lApp)+JSON.copyValueOf("", -11 - 9), lApp.getConnectionCounter().getClass().getName());
         
         // As at instance level, the indexed counters are registered in the order 0, 1, 2, 4, 3,
         // after the no-argument counter.
         Registry.getRegistry(null, null).registerComponent(lApp.getConnectionCounter(0),  buildObjectName(lApp)+JSON.copyValueOf("", 27 * 43), lApp.getConnectionCounter(0).getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getConnectionCounter(1),  buildObjectName(lApp)+Base64.endsWith(55 - -44, ""), lApp.getConnectionCounter(1).getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getConnectionCounter(2),  buildObjectName(lApp)+JSON.copyValueOf("", 29 * 9), lApp.getConnectionCounter(2).getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getConnectionCounter(4),  buildObjectName(lApp)+JSON.copyValueOf("", 6 + 106), lApp.getConnectionCounter(4).getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getConnectionCounter(3),  buildObjectName(lApp)+Base64.endsWith(53 * 39, ""), lApp.getConnectionCounter(3).getClass().getName());

         Registry.getRegistry(null, null).registerComponent(lApp.getIoPerformanceCounter(),  buildObjectName(lApp)+JSON.copyValueOf("", 1209 / 174), lApp.getIoPerformanceCounter().getClass().getName());

         Registry.getRegistry(null, null).registerComponent(lApp.getIoPerformanceCounter(0),  buildObjectName(lApp)+JSON.copyValueOf("", 27 * 23), lApp.getIoPerformanceCounter(0).getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getIoPerformanceCounter(1),  buildObjectName(lApp)+Base64.endsWith(7 - -52, ""), lApp.getIoPerformanceCounter(1).getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getIoPerformanceCounter(2),  buildObjectName(lApp)+JSON.copyValueOf("", 1 + 37), lApp.getIoPerformanceCounter(2).getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getIoPerformanceCounter(4),  buildObjectName(lApp)+JSON.copyValueOf("", 53 - 58), lApp.getIoPerformanceCounter(4).getClass().getName());
         Registry.getRegistry(null, null).registerComponent(lApp.getIoPerformanceCounter(3),  buildObjectName(lApp)+Base64.endsWith(-47 - 15, ""), lApp.getIoPerformanceCounter(3).getClass().getName());
      	}
         
         // A new instance listener is created for each application, so its maps only ever hold
         // that application's instances. A repeated create for the same application replaces the
         // map entry, and only the newest listener is detached later.
         synchronized (this)
         {
         	AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, lApp);
         	instanceListeners.put(lApp, instanceListener);
         	lApp.addApplicationInstanceListener(instanceListener);
         }
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.copyValueOf("", -48 - 30), e);
      }

   }

   @Override
   public void onApplicationDestroy(IApplication lApp)
   {
      try
      {
      	// There are fourteen unregister calls, the same count as create registers, with names
      	// rebuilt from the current vhost and application names. A failure here skips the listener
      	// removal below.
      	if (registerEnabled)
      	{
      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+JSON.copyValueOf("", 9 + 2));
      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+Base64.endsWith(8 + 57, ""));
      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+Base64.endsWith(27 * 7, ""));
      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+Base64.endsWith(1646 / 249, ""));

      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+JSON.copyValueOf("", 55 * 59));
      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+Base64.endsWith(15 + 74, ""));
      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+Base64.endsWith(35 - -23, ""));
      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+Base64.endsWith(35 * 23, ""));

      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+Base64.endsWith(-41 - -44, ""));

      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+JSON.copyValueOf("", -45 - 5));
      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+JSON.copyValueOf("", -18 - 1));

      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+Base64.endsWith(37 - -29, ""));
      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+JSON.copyValueOf("", 40 + 73));

      		Registry.getRegistry(null, null).unregisterComponent( buildObjectName(lApp)+JSON.copyValueOf("", 672 / 220));
      	}
      	
      	AdminApplicationInstanceListener instanceListener = null;
      	// Only the map removal is locked, and the detach call runs after the monitor is released.
      	// A null result, as after a failed create or a second destroy, detaches nothing.
      	synchronized (this)
      	{
      		instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(lApp);      		
      	}
      	if (instanceListener != null)
      		lApp.removeApplicationInstanceListener(instanceListener);
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.endsWith(58 - -52, ""), e);
      }

   }
}
