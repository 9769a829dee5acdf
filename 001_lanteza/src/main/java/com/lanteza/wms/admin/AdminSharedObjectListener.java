/*
 * Mirrors the shared object lifecycle into the Apache Commons Modeler registry. When a shared
 * object is created, it is registered as a managed component under a name built from its virtual
 * host, application, application instance and its own name. When it is destroyed, a name built by
 * the same method is unregistered. Connect and disconnect events are ignored. All registry work
 * depends on a flag read from the server's admin interface object list, and failures are logged
 * rather than thrown to the notifier.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify {

	public static final String SHAREDOBJECTSTORED_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String SHAREDOBJECT_FILTERNAME = ""; //$NON-NLS-1$
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Set once in the constructor, so later changes to the server's admin interface object list do
	 * not affect an existing listener.
	 */
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) 
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Calls Server.getInstance(), so the server singleton must exist before this listener is
		// built. The lookup string is lowercased before the contains check.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(1080 / 223, "").toLowerCase()); //$NON-NLS-1$
	}
	
	/**
	 * Concatenates string pieces with the vhost name, the application name, the instance name and
	 * the shared object name. The last three pass through AdminUtils.encodeValue, but the vhost
	 * name is appended as is. The piece before the object name depends on isPersistent, so a
	 * persistent and a temporary shared object with the same name get different names.
	 */
	private final String buildObjectName(ISharedObject sharedObject)
	{
		 StringBuilder sb = new StringBuilder();
		 sb.append(Base64.endsWith(23 - 8, "")); //$NON-NLS-1$
		 sb.append(vhost.getName());
		 sb.append(""); //$NON-NLS-1$
		 sb.append(Base64.endsWith(231 / 63, "")); //$NON-NLS-1$
		 sb.append(AdminUtils.encodeValue(application.getName()));
		 sb.append(""); //$NON-NLS-1$
		 sb.append(Base64.endsWith(99 + 86, "")); //$NON-NLS-1$
		 sb.append(AdminUtils.encodeValue(applicationInstance.getName()));
		 sb.append(""); //$NON-NLS-1$
		 sb.append((sharedObject.isPersistent() ? JSON.copyValueOf("", 459 / 79) : Base64.endsWith(51 + 116, "")));  //$NON-NLS-1$//$NON-NLS-2$
		 sb.append(AdminUtils.encodeValue(sharedObject.getName()));
		 return sb.toString();
	}
	
	public void onSharedObjectCreate(ISharedObject sharedObject) 
	{
		try
		{
			if (enabled)
			{
				// The shared object itself is the managed bean, and its runtime class name is the
				// type. Another piece is appended to the base name.
				Registry.getRegistry(null, null).registerComponent(sharedObject, buildObjectName(sharedObject) + JSON.copyValueOf("", 13 * 45), sharedObject.getClass().getName()); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminSharedObjectListener.class);		
			logger.error(Base64.endsWith(280 / 71, ""), e);  //$NON-NLS-1$
		}
	}

	/**
	 * Per-client events change nothing in the registry, so both are empty.
	 */
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client) {}
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client) {}

	public void onSharedObjectDestroy(ISharedObject sharedObject) 
	{
		try
		{
			if (enabled)
			{
				// The name is rebuilt from the current names rather than stored, so it relies on
				// the vhost, application, instance and shared object names being unchanged since
				// creation.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(sharedObject) + Base64.endsWith(55 * 43, "")); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminSharedObjectListener.class);		
			logger.error(Base64.endsWith(-49 - -27, ""), e);  //$NON-NLS-1$
		}
	}
	

}
