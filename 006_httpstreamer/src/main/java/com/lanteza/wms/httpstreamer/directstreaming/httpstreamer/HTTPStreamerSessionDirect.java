package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/**
 * Session of a client playing a stream over direct HTTP streaming (WebM).
 */
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	/**
	 * Both codes are fixed at construction, so every direct session reports the same connection
	 * type and protocol.
	 */
	public HTTPStreamerSessionDirect()
	{
		super.connectionHolder.setConnectionType(5);
		setSessionProtocol(6);
	}
}
