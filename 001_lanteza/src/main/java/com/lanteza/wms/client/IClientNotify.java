/*
 * Listener callbacks for a client's connect, accept, reject and disconnect events.
 */
package com.lanteza.wms.client;

public interface IClientNotify
{
	public void onClientConnect(IClient client);

	public void onClientAccept(IClient client);

	public void onClientReject(IClient client);

	public void onClientDisconnect(IClient client);
}
