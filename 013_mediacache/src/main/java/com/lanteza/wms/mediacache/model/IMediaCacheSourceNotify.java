package com.lanteza.wms.mediacache.model;

/**
 * Told when media cache sources are added and removed.
 */
public interface IMediaCacheSourceNotify
{
	public void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource);

	public void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource);
}
