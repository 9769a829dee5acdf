package com.lanteza.wms.mediacache.model;

/**
 * Called for each item of a store walk.
 */
public interface IMediaCacheStoreTraverseItem
{
	public void onItem(IMediaCacheStoreItem item);
}
