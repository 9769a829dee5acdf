package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

/**
 * A false result is expected to come with the challenge already added to responseMessages, since
 * the caller gets only the boolean.
 */
public interface IAuthenticateSIP
{
	/**
	 * Checks the credentials of a SIP request. When they fail, a challenge is added to the
	 * response messages and false is returned.
	 */
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responseMessages);
}
