package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * A false result is expected to come with the challenge already added to responseMessages, since
 * the caller gets only the boolean.
 */
public interface IAuthenticateRTSP
{
	/**
	 * Checks the credentials of an RTSP request. When they fail, a challenge is added to the
	 * response messages and false is returned.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseMessages);
}
