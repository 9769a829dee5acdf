package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Maps a play request to the media name the cache looks up (configurable class).
 */
public interface IMediaCacheContextMapper
{
	public void init(MediaCache mediaCache);

	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String connString, String key, String defaultExtension);
}
