/*
 * Registers each loaded module item in the Commons Modeler registry, together with its module
 * instance when one exists, and unregisters both when the module is unloaded. Names join the
 * virtual host, the encoded application and instance names, and the module item's name. The admin
 * flag set in the constructor gates both paths.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminEnabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The flag is evaluated once per listener, so later edits to the admin interface list do
		// not change what this listener does.
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(22- -30,"").toLowerCase());
	}
	
	private final String moduleObjectName(ModuleItem moduleItem)
	{
		// The module name is appended without AdminUtils.encodeValue, unlike the application and
		// instance names.
		return Base64.endsWith(7*39,"")+vhost.getName()+Base64.endsWith(52 - -1,"")+AdminUtils.encodeValue(application.getName())+JSON.copyValueOf("",22+16)+AdminUtils.encodeValue(applicationInstance.getName())+JSON.copyValueOf("",27*23)+moduleItem.getName();		
	}
	
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if(adminEnabled)
			{
                Registry.getRegistry(null, null).registerComponent(moduleItem, moduleObjectName(moduleItem) + Base64.endsWith(55 * 19, ""), moduleItem.getClass().getName());
				// The instance gets its own suffix only when the item has one, and onModuleUnload
				// repeats the same null test before removing it.
				Object moduleInstance = moduleItem.getInstance();
				if(moduleInstance != null)
					Registry.getRegistry(null, null).registerComponent(moduleInstance, moduleObjectName(moduleItem)+JSON.copyValueOf("",56 - -42), moduleInstance.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so the caller of onModuleLoad never sees a
			// registry failure.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.endsWith(36+42,""), e);
		}
	}

	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if(adminEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(moduleObjectName(moduleItem)+JSON.copyValueOf("",3 - -48));
				
				// The instance is read again at unload, so its presence at that moment decides
				// whether the second unregister runs.
				Object moduleInstance = moduleItem.getInstance();
				if(moduleInstance != null)
					Registry.getRegistry(null, null).unregisterComponent(moduleObjectName(moduleItem)+Base64.endsWith(480/117,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.copyValueOf("",618/94), e);
		}
	}
	
}
