/*
 * Takes the media cache filters from the application instance, or null when there is no instance,
 * and stores them before the parent filter reader's init runs.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public class MediaCacheRandomAccessReaderVODEdge extends MediaCacheRandomAccessReaderFilter
{
	@Override
	public void init(IApplicationInstance applicationInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
	{
		super.mediaCacheFilters = applicationInstance != null ? applicationInstance.getMediaCacheFilters() : null;
		
		super.init(applicationInstance, stream, basePath, mediaName, mediaExt);
	}
}
