package com.lanteza.wms.server;

/**
 * Server listener that is also told when the server configuration has been loaded.
 */
public interface IServerNotify2 extends IServerNotify
{
	/**
	 * Called when the server configuration has been loaded
	 */
	public void onServerConfigLoaded(IServer server);
}
