package com.lanteza.wms.mediacache.model;

import java.io.File;

/**
 * Called for each file of a store walk.
 */
public interface IMediaCacheStoreTraverseFile
{
	public void onFile(File file);
}
