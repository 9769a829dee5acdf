/*
 * Creates, starts and stops one MediaCacheImpl per virtual host as host lifecycle notifications
 * arrive. Host init creates a cache only for a host that has none yet and for which
 * MediaCacheImpl.hasVHostConfig returns true, then starts it. Shutdown start removes the host's
 * cache and stops it. The map is guarded by its own monitor, while start and stop run outside that
 * lock.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;

import java.util.HashMap;
import java.util.Map;

public class MediaCacheVHostListener implements IVHostNotify
{
	/**
	 * Shared by the init and shutdown callbacks; every read and write synchronizes on this map.
	 */
	Map<IVHost, MediaCacheImpl> mediaCacheByHost = new HashMap<IVHost, MediaCacheImpl>();
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostCreate(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostCreate(IVHost vhost)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostInit(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostInit(IVHost vhost)
	{
		MediaCacheImpl mediaCache = null;
		
		synchronized (mediaCacheByHost)
		{
			mediaCache = mediaCacheByHost.get(vhost);
			// Lookup and insert happen under one lock, so concurrent init calls for the same host
			// create at most one cache; a host that already has one reuses it here.
			if (mediaCache == null && MediaCacheImpl.hasVHostConfig(vhost))
			{
				mediaCache = new MediaCacheImpl();
				mediaCacheByHost.put(vhost, mediaCache);
			}
		}
		
		// Started after the lock is released, so a slow start does not block other hosts'
		// callbacks.
		if (mediaCache != null)
			mediaCache.start(vhost);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownStart(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
		MediaCacheImpl md = null;
		
		synchronized (mediaCacheByHost)
		{
			// Returns null for a host that never got a cache, so stop is skipped below.
			md = mediaCacheByHost.remove(vhost);
		}

		if (md != null)
			md.stop();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownComplete(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostClientConnect(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.client.IClient, com.lanteza.wms.request.RequestFunction, com.lanteza.wms.amf.AMFDataList)
	 */
	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client,
			RequestFunction function, AMFDataList params)
	{
	}

}
