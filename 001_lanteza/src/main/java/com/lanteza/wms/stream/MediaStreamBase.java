package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stream for stream types that need no live or record handling of their own: nothing to
 * publish or trim. It also holds the server-wide product names and the licence information map
 * (filled by the licence check at server start; empty until then).
 */
public class MediaStreamBase extends MediaStream
{
	public static String p = "";
	public static String productName = "";
	public static String serverName = "";
	/**
	 * These fields are static, so there is one value for the whole server, seen by every stream.
	 */
	public static Map<String, Object> sinfo = new HashMap<String, Object>();

	public MediaStreamBase()
	{
		super();
	}

	/**
	 * No-op: this stream type has nothing to publish.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
