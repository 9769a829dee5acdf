package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media reader definitions of a vhost, by name (file extension).
 */
public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	/**
	 * The definitions by name; the vhost loader fills this map.
	 */
	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		// Returns null when no definition has that name; the name must match exactly, case
		// included.
		return mediaReaderDefs.get(name);
	}
}
