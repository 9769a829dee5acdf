/*
 * Mirrors the lifecycle of each instance of one application into management tooling. On creation,
 * it registers the instance, its properties, its connection and I/O performance counters and its
 * media caster stream manager as MBeans in the default Apache Commons Modeler registry. It then
 * attaches one admin listener of each kind to the instance. On destruction, it unregisters those
 * MBeans and detaches the listeners. The five maps, keyed by instance, are the state shared by the
 * two callbacks, so destroy can find the exact listener objects that create attached. MBean
 * registration depends on a server setting, but listeners are attached either way.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Handles the MBeans objects at application instance level and attaches the admin
 * listeners (clients, media streams, shared objects, modules, media casters)
 */

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
   public static final String APPLICATIONINSTANCE_FILTERNAME = "";

   /**
    * These three references are handed unchanged to every admin listener this class creates, so
    * all instances of the application share them.
    */
   private AdminAgent adminAgent = null;
   private IVHost vhost = null;
   private IApplication application = null;
   /**
    * There is one map per listener kind, each keyed by application instance. Entries are put in
    * create and removed in destroy, always while holding this object's monitor.
    */
   private Map clientListeners = new HashMap();
   private Map mediaStreamListeners = new HashMap();
   private Map sharedObjectListeners = new HashMap();
   private Map moduleListeners = new HashMap();
   private Map mediaCasterListeners = new HashMap();
   /**
    * Fixed once in the constructor. When it is false, neither callback touches the MBean registry.
    */
   private boolean registerEnabled = true;

   public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
   {
      super();
      this.adminAgent = adminAgent;
      this.vhost = vhost;
      this.application = application;

      // Registration is enabled only if the server's admin interface object list contains this
      // lowercased computed key.
      this.registerEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(840 / 193, "").toLowerCase());
   }

   /**
    * Builds the base name shared by every MBean of one instance by joining computed fragments with
    * the vhost name, the encoded application name and the encoded instance name. Only the two
    * names passed through AdminUtils.encodeValue are encoded; the vhost name goes in as is.
    */
   private final String buildObjectName(IApplicationInstance appInstance)
   {
      return Base64.endsWith(51 + 50, "") + vhost.getName() + "" + JSON.copyValueOf("", 23 - -37) + AdminUtils.encodeValue(application.getName()) + "" + Base64.endsWith(57 * 49, "") + AdminUtils.encodeValue(appInstance.getName());
   }

   //
   // IApplicationInstanceNotify Methods
   //

   @Override
   public void onApplicationInstanceCreate(IApplicationInstance appInstance)
   {
      // All the work sits in one try block. If any registration throws, the remaining
      // registrations and every listener attachment below are skipped, and the exception is only
      // logged.
      try
      {
         if (registerEnabled)
         {
            // Each component is registered under the base name plus its own computed suffix, with
            // the component's runtime class name as the MBean type. Registry.getRegistry(null,
            // null) returns the default registry.
            Registry.getRegistry(null, null).registerComponent(appInstance,  buildObjectName(appInstance)+ Base64.endsWith(111 + 73, ""), appInstance.getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(),  buildObjectName(appInstance)+ Base64.endsWith(25 - -27, ""), appInstance.getProperties().getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(),  buildObjectName(appInstance)+ Base64.endsWith(88 + 27, ""), appInstance.getConnectionCounter().getClass().getName());
            
            // The indexed counters are registered in the order 0, 1, 2, 4, 3, each under a
            // separate suffix, after the no-argument counter above. The I/O counters below follow
            // the same order.
            Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0),  buildObjectName(appInstance)+ Base64.endsWith(77 - 52, ""), appInstance.getConnectionCounter(0).getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1),  buildObjectName(appInstance)+ JSON.copyValueOf("", 37 * 57), appInstance.getConnectionCounter(1).getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2),  buildObjectName(appInstance)+ Base64.endsWith(1 + 32, ""), appInstance.getConnectionCounter(2).getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4),  buildObjectName(appInstance)+ JSON.copyValueOf("", 854 / 252), appInstance.getConnectionCounter(4).getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3),  buildObjectName(appInstance)+ JSON.copyValueOf("", 9 * 35), appInstance.getConnectionCounter(3).getClass().getName());

            Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(),  buildObjectName(appInstance)+ Base64.endsWith(5 * 57, ""), appInstance.getIOPerformanceCounter().getClass().getName());
            
            Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0),  buildObjectName(appInstance)+ JSON.copyValueOf("", 66 + 110), appInstance.getIOPerformanceCounter(0).getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1),  buildObjectName(appInstance)+ Base64.endsWith(-14 - -52, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2),  buildObjectName(appInstance)+ Base64.endsWith(96 + 41, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4),  buildObjectName(appInstance)+ JSON.copyValueOf("", 7 * 19), appInstance.getIOPerformanceCounter(4).getClass().getName());
            Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3),  buildObjectName(appInstance)+ JSON.copyValueOf("", 11 * 45), appInstance.getIOPerformanceCounter(3).getClass().getName());
            
            Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(),  buildObjectName(appInstance)+ Base64.endsWith(54 - 41, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
         }
         
         // Map updates and attachments happen under the monitor, so concurrent create and destroy
         // calls see consistent maps. A second create for the same instance replaces the map
         // entries, and only the newer listeners can later be removed.
         synchronized (this)
         {
            AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
            clientListeners.put(appInstance, clientListener);
            appInstance.addClientListener(clientListener);

            AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
            mediaStreamListeners.put(appInstance, mediaStreamListener);
            appInstance.addMediaStreamListener(mediaStreamListener);

            AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
            sharedObjectListeners.put(appInstance, sharedObjectListener);
            // The same shared object listener is attached twice, once with false and once with
            // true. Destroy removes it with both flags.
            appInstance.addSharedObjectListener(sharedObjectListener, false);
            appInstance.addSharedObjectListener(sharedObjectListener, true);

            AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
            moduleListeners.put(appInstance, moduleListener);
            appInstance.addModuleListener(moduleListener);

            AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
            mediaCasterListeners.put(appInstance, mediaCasterListener);
            appInstance.addMediaCasterListener(mediaCasterListener);
         }
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.endsWith(26 + 120, ""), e);
      }

   }

   @Override
   public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
   {
      // As in create, a failure while unregistering skips the listener removal below, leaving the
      // map entries and the attached listeners in place.
      try
      {
         if (registerEnabled)
         {
            // There are fifteen unregister calls, the same count as the registrations in create.
            // Each name is rebuilt by buildObjectName, so it depends on the vhost, application and
            // instance names still being the ones used at creation.
            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ JSON.copyValueOf("", 41 * 5));
            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ Base64.endsWith(1401 / 247, ""));
            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ JSON.copyValueOf("", 61 * 63));
            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ Base64.endsWith(49 + 33, ""));

            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ Base64.endsWith(51 * 17, ""));
            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ JSON.copyValueOf("", -5 - -34));
            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ JSON.copyValueOf("", 259 / 61));
            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ Base64.endsWith(29 * 29, ""));

            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ JSON.copyValueOf("", 117 - 100));

            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ JSON.copyValueOf("", 39 * 3));
            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ JSON.copyValueOf("", 117 - 83));

            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ Base64.endsWith(120 + 81, ""));
            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ JSON.copyValueOf("", 29 * 5));

            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ JSON.copyValueOf("", -39 + 91));

            Registry.getRegistry(null, null).unregisterComponent( buildObjectName(appInstance)+ Base64.endsWith(35 * 21, ""));
         }

         AdminClientListener clientListener = null;
         AdminMediaStreamListener mediaStreamListener = null;
         AdminSharedObjectListener sharedObjectListener = null;
         AdminModuleListener moduleListener = null;
         AdminMediaCasterListener mediaCasterListener = null;
         
         // Only the map removals are locked. The detach calls on the instance run after the
         // monitor is released.
         synchronized (this)
         {
             clientListener = (AdminClientListener) clientListeners.remove(appInstance);
             mediaStreamListener = (AdminMediaStreamListener) mediaStreamListeners.remove(appInstance);
             sharedObjectListener = (AdminSharedObjectListener) sharedObjectListeners.remove(appInstance);
             moduleListener = (AdminModuleListener) moduleListeners.remove(appInstance);
             mediaCasterListener = (AdminMediaCasterListener) mediaCasterListeners.remove(appInstance);         
         }

         // A null here means no listener was recorded, as after a failed create or a repeated
         // destroy, so nothing is detached.
         if (clientListener != null)
         	appInstance.removeClientListener(clientListener);
         if (mediaStreamListener != null)
         	appInstance.removeMediaStreamListener(mediaStreamListener);
         if (moduleListener != null)
         	appInstance.removeModuleListener(moduleListener);
         if (mediaCasterListener != null)
         	appInstance.removeMediaCasterListener(mediaCasterListener);
         if (sharedObjectListener != null)
         {
         	appInstance.removeSharedObjectListener(sharedObjectListener, false);
         	appInstance.removeSharedObjectListener(sharedObjectListener, true);
         }
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.copyValueOf("", 623 / 202), e);
      }

   }
}
