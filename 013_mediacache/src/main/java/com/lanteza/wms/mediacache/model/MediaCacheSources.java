package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The media cache's sources by name, in the order they were added.
 */
public class MediaCacheSources
{
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public void addSource(String name, IMediaCacheSource source)
	{
		// A name added again replaces its source but keeps the position it was first added at, so
		// lookup order does not change.
		sources.put(name, source);
	}

	/**
	 * The first source that can handle the media name, or null.
	 */
	public IMediaCacheSource getSource(String mediaName)
	{
		// When several sources can handle the name, the one added first wins.
		Iterator<IMediaCacheSource> iter = sources.values().iterator();
		while (iter.hasNext())
		{
			IMediaCacheSource source = iter.next();
			if (source.canHandle(mediaName))
				return source;
		}
		return null;
	}

	public IMediaCacheSource getSourceByName(String name)
	{
		return sources.get(name);
	}

	public List<String> getSourceNames()
	{
		// A copy in add order, so changes to it do not reach the sources.
		return new ArrayList<String>(sources.keySet());
	}
}
