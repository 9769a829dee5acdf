package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/**
 * An HTTP provider handles HTTP requests that arrive on a host port of a virtual host.
 */
public interface IHTTPProvider
{
	/**
	 * Handles one HTTP request
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	/**
	 * Sets the properties configured for this provider
	 */
	public void setProperties(WMSProperties properties);
	/**
	 * Called when the host port of this provider is bound
	 */
	public void onBind(IVHost vhost, HostPort hostPort);
	/**
	 * Called when the host port of this provider is unbound
	 */
	public void onUnbind(IVHost vhost, HostPort hostPort);
}
