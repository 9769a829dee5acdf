package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media writer definitions of a vhost, by name.
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	/**
	 * The definitions by name; the vhost loader fills this map.
	 */
	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		// Returns null when no definition has that name; the name must match exactly.
		return mediaWriterDefs.get(name);
	}
}
