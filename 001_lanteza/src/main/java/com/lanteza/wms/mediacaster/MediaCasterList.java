package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

/**
 * The media caster definitions of a vhost, by type name.
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	/**
	 * The definitions by name; the vhost loader fills this map.
	 */
	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		// Returns the live map, not a copy; changes show in getMediaCasterDef.
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// null for an unknown name.
		return mediaCasterDefs.get(name);
	}
}
