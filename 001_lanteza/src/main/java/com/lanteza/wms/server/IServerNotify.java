package com.lanteza.wms.server;

/**
 * Listener for server life-cycle events. Register with IServer.addServerListener.
 */
public interface IServerNotify
{
	/**
	 * Called after the server configuration is loaded, before the server starts
	 */
	public void onServerCreate(IServer server);
	/**
	 * Called once the server and its virtual hosts are started
	 */
	public void onServerInit(IServer server);
	/**
	 * Called when the server begins to shut down
	 */
	public void onServerShutdownStart(IServer server);
	/**
	 * Called when the server shutdown is complete
	 */
	public void onServerShutdownComplete(IServer server);
}
