package com.lanteza.wms.server;

/**
 * Empty implementation of IServerNotify. Extend it and override only the events needed.
 */
public class ServerNotifyBase implements IServerNotify
{
	/**
	 * All four handlers are empty, so overrides need not call super.
	 */
	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
	}

	public void onServerShutdownStart(IServer server)
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
