package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules of ServerTuningHandler.tuneServerThreadPools, which Server.loadConfig (ServerUtils.loadConfigFile)
 * applies to the settings' thread counts.
 */
public class ServerTuningHandlerTest
{
	@Test
	public void threadCountsAreTakenEachForItsOwnPoolAndUnreadableOnesKeepTheCurrentSize()
	{
		Server server = new Server();
		ServerTuningHandler tuning = server.getTuningHandler();
		// The two pools get different sizes so that swapping the arguments would show.
		server.setCoreTransportPoolSize(20);
		server.setCoreHandlerPoolSize(10);

		// a count that is not a number leaves each pool as it is
		tuning.tuneServerThreadPools(server, "many", "some");
		assertEquals(20, server.getCoreTransportPoolSize());
		assertEquals(10, server.getCoreHandlerPoolSize());

		// numbers: transport count first, handler count second
		tuning.tuneServerThreadPools(server, "8", "12");
		assertEquals(8, server.getCoreTransportPoolSize());
		assertEquals(12, server.getCoreHandlerPoolSize());
	}
}
