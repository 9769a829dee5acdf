package com.lanteza.wms.vhost;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

/**
 * Validates RTSP requests before they are handled.
 */
public interface IVHostRTSPRequestValidator
{
	/**
	 * Only the request message is given, with no host port, unlike the HTTP validator.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage requestMessage);
}
