package com.lanteza.wms.httpstreamer.model;

/**
 * Result of looking up or creating an HTTP streamer session.
 */
public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * True only when the lookup made a new session rather than finding one.
	 */
	public boolean didCreate = false;
}
