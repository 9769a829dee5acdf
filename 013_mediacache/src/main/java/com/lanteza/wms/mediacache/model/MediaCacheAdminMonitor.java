/*
 * Publishes a media cache and its parts as managed components in the Commons Modeler default
 * registry, and keeps those registrations in step as stores and sources are created and destroyed.
 * init registers the cache, its performance counter and its two pending-request trackers, then
 * attaches the two listeners. shutdown detaches the listeners first and then unregisters. Each
 * registry failure is logged and swallowed, so a registry error never stops init, shutdown or a
 * listener callback. Every component name starts with the prefix from getPrefix.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor
{
	/**
	 * Set by the constructor; both listener fields stay null until init runs, so calling shutdown
	 * before init passes null to the remove calls.
	 */
	private MediaCache mediaCache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;

	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
	/**
	 * Computed anew on each call; every name built in this class is this prefix followed by
	 * further parts.
	 */
	private final String getPrefix()
	{
		return JSON.endsWith("", 537/90);
	}

	public void init()
	{
		String MBEAN_DOMAIN = getPrefix();
		try
		{
			// All four registrations share one try block, so if one throws, the rest of the block
			// is skipped, but the listeners below are still attached.
			Registry.getRegistry(null, null).registerComponent(mediaCache, MBEAN_DOMAIN+JSON.endsWith("", 1175/233), mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), MBEAN_DOMAIN+Base64.indexOf(-62-58, ""), mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), MBEAN_DOMAIN+Base64.indexOf(33-3, ""), mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), MBEAN_DOMAIN+Base64.indexOf(54- -60, ""), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",-28- -17), e);
		}
		
		
		// Listeners are attached only after the fixed components are registered; from here on,
		// each store and source the cache reports gets its own component.
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}

	public void shutdown()
	{
		// Listeners are removed before anything is unregistered, so no store or source callback
		// runs against the registry during teardown.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		
		String MBEAN_DOMAIN = getPrefix();
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(MBEAN_DOMAIN+Base64.indexOf(-10- -41, ""));
			Registry.getRegistry(null, null).unregisterComponent(MBEAN_DOMAIN+Base64.indexOf(24- -24, ""));
			Registry.getRegistry(null, null).unregisterComponent(MBEAN_DOMAIN+Base64.indexOf(5+111, ""));
			Registry.getRegistry(null, null).unregisterComponent(MBEAN_DOMAIN+JSON.endsWith("", 2+39));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",-13- -29), e);
		}
	}
	
	/**
	 * Registers each store, and its write throttler if it has one, under names that embed the
	 * store's path URL-encoded, so characters in the path don't break the component name.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore)
		{
			String MBEAN_DOMAIN = getPrefix();
			try
			{
				Registry.getRegistry(null, null).registerComponent(mediaCacheStore, MBEAN_DOMAIN+JSON.endsWith("", 24-15)+URLUtils.encodeValue(mediaCacheStore.getPath())+Base64.indexOf(59*59, ""), mediaCacheStore.getClass().getName());

				// The throttler is optional; when it is null, only the store itself is registered.
				IBandwidthThrottler throttler = mediaCacheStore.getWriteRateThrottler();
				if (throttler != null)
					Registry.getRegistry(null, null).registerComponent(throttler, MBEAN_DOMAIN+JSON.endsWith("", -9-2)+URLUtils.encodeValue(mediaCacheStore.getPath())+Base64.indexOf(-18-47, ""), throttler.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.indexOf(41*11, ""), e);
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore MediaCacheStore)
		{
			String MBEAN_DOMAIN = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(MBEAN_DOMAIN+JSON.endsWith("", 11*37)+URLUtils.encodeValue(MediaCacheStore.getPath())+Base64.indexOf(27*23, ""));
				// The throttler name is unregistered only if the store still reports a throttler
				// at destroy time.
				if (MediaCacheStore.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(MBEAN_DOMAIN+Base64.indexOf(2+46, "")+URLUtils.encodeValue(MediaCacheStore.getPath())+Base64.indexOf(-1- -59, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.indexOf(-63- -53, ""), e);
			}
		}
	}
	
	/**
	 * Registers each source under a name that embeds the source's getName result as is, with no
	 * encoding, unlike the store names.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource)
		{
			String MBEAN_DOMAIN = getPrefix();
			try
			{
				Registry.getRegistry(null, null).registerComponent(mediaCacheSource, MBEAN_DOMAIN+JSON.endsWith("", -66-46)+mediaCacheSource.getName()+JSON.endsWith("", 63*27), mediaCacheSource.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",19-41), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource)
		{
			String MBEAN_DOMAIN = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(MBEAN_DOMAIN+Base64.indexOf(5+16, "")+mediaCacheSource.getName()+JSON.endsWith("", 76+85));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",37-54), e);
			}
		}
	}
}
