package com.lanteza.wms.mediacache.model;

/**
 * Told when media cache stores are added and removed.
 */
public interface IMediaCacheStoreNotify
{
	public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore);

	public void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore);
}
