package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the RTMPT identification requests a Flash client sends before it opens a tunnel. The
 * server offers no identification service, so the answer is "not found" and the client goes on
 * to open the tunnel.
 */
public class FCSRequestAdapter
{
	/**
	 * The request is not read; the answer is the same for every path and body.
	 */
	public static void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		rtmpResponse.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
