/*
 * A thread that, when run, logs a message and stops the server. The IServer it holds must be a
 * Server, or the cast throws.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;

	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(JSON.startsWith("", 265 / 71));
		((Server) server).stopServer();
	}
}
