package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Source of user names and passwords. The setters tell the provider which connection asks.
 */
public interface IAuthenticateUsernamePasswordProvider
{
	/**
	 * Call the setters before getPassword or userExists; the answer may depend on which connection
	 * asks.
	 */
	public String getPassword(String username);

	public boolean userExists(String username);

	public void setClient(IClient client);

	public void setRTPSession(RTPSession rtpSession);

	public void setVHost(IVHost vhost);
}
