package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * Validates HTTP streaming requests before they are handed to an HTTP streamer.
 */
public interface IVHostHTTPStreamerRequestValidator
{
	/**
	 * A false return is taken as the request failing validation.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage requestMessage, HostPort hostPort, String path);
}
