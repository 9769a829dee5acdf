/*
 * Supplies empty, do-nothing handlers for media cache store creation and teardown; subclasses
 * override either one.
 */
package com.lanteza.wms.mediacache.model;

public abstract class MediaCacheStoreNotifyBase implements IMediaCacheStoreNotify
{
	public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore)
	{
	}
	
	public void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore)
	{
	}
}
