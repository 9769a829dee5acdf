/*
 * Ties one media cache to the server's lifecycle: the cache is started before virtual hosts start
 * up and stopped when server shutdown starts.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.ServerNotifyBase;

public class MediaCacheServerListener extends ServerNotifyBase
{
	public static final String PROP_MEDIACACHE = "MediaCache";
	MediaCacheImpl mediaCache = new MediaCacheImpl();
   
   	public void onServerBeforeVHostStartup(IServer server)
	{
		mediaCache.start();
	}
	
	public void onServerShutdownStart(IServer server)
	{
		mediaCache.stop();
	}
}
