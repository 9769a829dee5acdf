/*
 * Publishes a media cache and the objects it creates as named components in the commons-modeler
 * Registry, so they can be managed and monitored while they exist. init registers the cache and
 * three of its helpers, then attaches a SourceNotifier and a StoreNotifier. Those two register
 * each source and store as the cache creates it and unregister it when the cache destroys it. For
 * MediaCacheSourceBasic sources, a SourceInfoNotifier also registers and unregisters per-source
 * info entries as they are added and removed. Every name starts with buildPrefix(), which depends
 * on the shared postFix, and every registry failure is logged rather than thrown.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
	/**
	 * The monitored cache, set once by the constructor; init and shutdown use it to register its
	 * parts and to attach or detach listeners.
	 */
	private MediaCache mediaCache = null;
	/**
	 * Kept, like sourceNotifier below, so that shutdown removes the same listener instances that
	 * init added.
	 */
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	/**
	 * Part of every name prefix, so it must be set before init. Callbacks rebuild the prefix on
	 * each call, and a change after init makes later names differ from those already registered.
	 */
	private String postFix = "";

	/**
	 * Inner (non-static) class, so its callbacks can call the enclosing monitor's buildPrefix and
	 * see its current postFix.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore)
		{
			String prefix = buildPrefix();
			try
			{
				// The store path is URL-encoded so that characters in it cannot break up the
				// component name; the store's class name is passed as the component type.
				Registry.getRegistry(null, null).registerComponent(mediaCacheStore, prefix+JSON.endsWith("", 259)+URLUtils.encodeValue(mediaCacheStore.getPath())+JSON.endsWith("", 53), mediaCacheStore.getClass().getName());
				IBandwidthThrottler writeRateThrottler = mediaCacheStore.getWriteRateThrottler();
				// A store may have no write-rate throttler; only a non-null one is registered, and
				// the destroy callback applies the same check before unregistering.
				if (writeRateThrottler != null)
					Registry.getRegistry(null, null).registerComponent(writeRateThrottler, prefix+JSON.endsWith("", 70)+URLUtils.encodeValue(mediaCacheStore.getPath())+Base64.indexOf(741, ""), writeRateThrottler.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 5), e);
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore)
		{
			String prefix = buildPrefix();
			// One try block covers both removals, so a failure on the store's own name skips the
			// throttler removal and is only logged.
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", -77)+URLUtils.encodeValue(mediaCacheStore.getPath())+Base64.indexOf(6, ""));
				if (mediaCacheStore.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", 18)+URLUtils.encodeValue(mediaCacheStore.getPath())+JSON.endsWith("", 5));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 105), e);
			}
		}
	}
	
	/**
	 * SourceNotifier creates one of these per source; it keeps that source so that each per-source
	 * info name can include the source's name.
	 */
	class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
	{
		IMediaCacheSource source = null;
		
		public SourceInfoNotifier(IMediaCacheSource source)
		{
			this.source = source;
		}
		
		@Override
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
		{
			String prefix = buildPrefix();
			try
			{
				String name = perSourceInfo.getName();
				// A missing name is replaced by a fixed fragment, so the component name can still
				// be built and URL-encoded.
				if(name==null)
					name = Base64.indexOf(4, "");
				name = URLUtils.encodeValue(name);
				
				Registry.getRegistry(null, null).registerComponent(perSourceInfo, prefix+Base64.indexOf(1927, "")+source.getName()+JSON.endsWith("", 8)+name+Base64.indexOf(1517, ""), perSourceInfo.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.indexOf(29, ""), e);
			}
			
		}
		@Override
		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
		{
			String prefix = buildPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.indexOf(177, "")+source.getName()+JSON.endsWith("", 113)+URLUtils.encodeValue(perSourceInfo.getName())+JSON.endsWith("", -27));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.indexOf(5, ""), e);
			}			
		}
	}
	
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource)
		{
			String prefix = buildPrefix();
			try
			{
				Registry.getRegistry(null, null).registerComponent(mediaCacheSource, prefix+Base64.indexOf(23, "")+mediaCacheSource.getName()+Base64.indexOf(3, ""), mediaCacheSource.getClass().getName());
				
				// Only MediaCacheSourceBasic offers per-source info listeners; other source types
				// get just their own registration. The listener is added after the source is
				// registered, so if registration throws, no listener is added.
				if (mediaCacheSource instanceof MediaCacheSourceBasic)
					((MediaCacheSourceBasic)mediaCacheSource).addPerSourceInfoListener(new SourceInfoNotifier(mediaCacheSource));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 14), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource)
		{
			String prefix = buildPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", 140)+ mediaCacheSource.getName()+Base64.indexOf(957, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 187), e);
			}
		}
	}
	
	public void setPostFix(String postFix)
	{
		this.postFix = postFix;
	}
	public MediaCacheAdminMonitorBasic(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	/**
	 * Rebuilt on every call rather than cached, so it always reflects the current postFix; a
	 * postFix containing a space or colon is URL-encoded before it is joined.
	 */
	private final String buildPrefix()
	{
		return Base64.indexOf(-17, "")+URLUtils.encodeValue(postFix)+""; 
	}
	
	/**
	 * Registration comes first, then the listeners. An exception stops the remaining registrations
	 * in the try block, but the listeners are still attached afterwards.
	 */
	public void init()
	{
		String prefix = buildPrefix();
		
		try
		{
			Registry.getRegistry(null, null).registerComponent(mediaCache, prefix+Base64.indexOf(1815, ""), mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), prefix+JSON.endsWith("", 475), mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), prefix+JSON.endsWith("", 8), mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), prefix+JSON.endsWith("", 1419), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 50), e);
		}
		
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}
	
	/**
	 * Undoes init in reverse order: first it detaches the two notifiers that init added, then it
	 * unregisters the four cache-level names.
	 */
	public void shutdown()
	{
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		
		String prefix = buildPrefix();
		
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.indexOf(897, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.indexOf(45, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", 4));
			Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.indexOf(159, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.indexOf(3, ""), e);
		}		
	}
}
