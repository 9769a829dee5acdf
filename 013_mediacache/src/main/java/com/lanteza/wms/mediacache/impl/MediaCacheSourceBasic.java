/*
 * Decides by stream-name prefix whether this cache source handles a stream. It also keeps a
 * registry of per-source info objects keyed by id, and tells registered listeners of each add and
 * remove. The map and the listener list each serve as their own lock. Notifications run after the
 * map lock is released, over a snapshot of the listener list, so a listener can change the
 * listener list during a callback.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{
	protected String prefix = null;
	/**
	 * Guarded by its own monitor, which getPerSourceInfoLock hands out so callers can make
	 * compound operations atomic with get, add and remove.
	 */
	protected Map<String,IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String,IMediaCacheSourceBasicPerSourceInfo>();
	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();
	
	public MediaCacheSourceBasic()
	{
		
	}

	@Override
	public boolean canHandle(String streamName)
	{
		// A name matches when it starts with prefix. An empty prefix accepts every name, so with
		// prefix "live", "live/a" matches and "vod/b" does not.
		boolean result = streamName.startsWith(prefix);
		
		if (!result && prefix.length() == 0)
			result = true;
		
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug(Base64.indexOf(40+71, "")+getName()+Base64.indexOf(-24-41, "")+result+JSON.endsWith("", 33*33)+streamName+JSON.endsWith("", 93-42)+prefix);
		
		return result;
	}
	
	
	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * The map itself is returned, so synchronizing on it excludes the get, add and remove methods
	 * below.
	 */
	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}	
	
	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String id)
	{
		IMediaCacheSourceBasicPerSourceInfo psi = null;
		synchronized(perSourceInfos)
		{
			psi = perSourceInfos.get(id);
		}
		return psi;
	}
	
	/**
	 * put replaces any entry already under id, and listeners then hear only of the add, not of the
	 * entry it replaced.
	 */
	public void addPerSourceInfo(String id, IMediaCacheSourceBasicPerSourceInfo psi)
	{
		synchronized(perSourceInfos)
		{
			perSourceInfos.put(id,psi);
		}

		notifyPerSourceListenerAdd(psi);
	}
	
	/**
	 * Returns null, and notifies no one, when id had no entry.
	 */
	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String id)
	{
		IMediaCacheSourceBasicPerSourceInfo psi = null;
		synchronized(perSourceInfos)
		{
			psi = perSourceInfos.remove(id);
		}
		if (psi != null)
			notifyPerSourceListenerRemove(psi);
		
		return psi;
	}	
	
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo psi)
	{
		List<IMediaCacheSourceBasicPerSourceInfoListener> list = null;
		synchronized(perSourceInfoListeners)
		{
			// Copying under the lock and iterating outside it means a slow listener never blocks
			// registration.
			list = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : list)
		{
			listener.onPerSourceInfoAdd(psi);
		}
	}	
	
	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo psi)
	{
		List<IMediaCacheSourceBasicPerSourceInfoListener> list = null;
		synchronized(perSourceInfoListeners)
		{
			list = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : list)
		{
			listener.onPerSourceInfoRemove(psi);
		}
	}	

	/**
	 * Duplicates are allowed, so a listener added twice is notified twice, and each remove drops
	 * one occurrence.
	 */
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.add(listener);
		}		
	}
	
	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(listener);
		}		
	}
	
	
}
