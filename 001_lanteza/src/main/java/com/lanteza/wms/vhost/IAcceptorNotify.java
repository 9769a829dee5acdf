package com.lanteza.wms.vhost;

import java.util.Map;

/**
 * Listener for the acceptors (bound host ports) of a virtual host. The map holds the
 * acceptor's properties.
 */
public interface IAcceptorNotify
{
	/**
	 * The map is raw, so listeners cast its keys and values themselves.
	 */
	@SuppressWarnings("rawtypes")
	public void onAcceptorCreate(HostPort hostPort, Map properties);

	@SuppressWarnings("rawtypes")
	public void onAcceptorDestroy(HostPort hostPort, Map properties);
}
