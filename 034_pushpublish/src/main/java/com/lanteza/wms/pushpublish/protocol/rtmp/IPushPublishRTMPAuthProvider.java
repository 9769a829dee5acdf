package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Adds the authentication of an RTMP destination to the connect query string and answers its
 * connect responses (challenges).
 */
public interface IPushPublishRTMPAuthProvider
{
	public void init(PushPublishRTMP publisher);

	public PushPublishRTMP getPublisher();

	public String getUserName();

	public void setUserName(String userName);

	public String getPassword();

	public void setPassword(String password);

	/**
	 * Takes the connect query string built so far and returns it with the destination's
	 * authentication added.
	 */
	public String addAuthQueryString(String queryStr);

	/**
	 * Gets each connect answer with its AMF arguments, so the provider can respond to a challenge.
	 */
	public void handleConnectResponse(RequestFunction function, AMFDataList parameters);
}
