package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream type definitions of a virtual host (from StreamTypes.xml), by stream type name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	/**
	 * The live map, not a copy: changes through it change this list.
	 */
	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String streamTypeName)
	{
		// A null name answers null at once, without a look-up.
		if (streamTypeName == null)
			return null;
		return streamDefs.get(streamTypeName);
	}

	public List<String> getStreamTypeNames()
	{
		// A copy of the names, in no set order.
		return new ArrayList<String>(streamDefs.keySet());
	}
}
