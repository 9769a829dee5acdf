/*
 * Base for user name and password providers: subclasses answer the two lookups, while the setters
 * store the asking connection's client, RTP session and virtual host in protected fields that
 * subclasses can read.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base of the user name and password providers: keeps the connection that asks.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * Each of these stays null until its setter runs.
	 */
	protected IClient client = null;
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
