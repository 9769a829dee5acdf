/*
 * Ties one MediaCacheImpl to an application instance's lifecycle: it starts with the application
 * instance and stops when the application stops.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

public class ModuleMediaCacheImpl extends ModuleBase
{
	MediaCacheImpl mediaCache = new MediaCacheImpl();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		mediaCache.start(appInstance);
	}
		
	public void onAppStop(IApplicationInstance appInstance)
	{
		mediaCache.stop();
	}
}
