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

	/**
	 * The media cache's pending request sizes (bytes) are a 20th and a 40th of the heap, which the
	 * tuning info gives in megabytes, within their limits.
	 */
	@Test
	public void mediaCachePendingRequestSizesAreAShareOfTheHeapInBytes()
	{
		ServerTuningHandler tuning = new ServerTuningHandler();
		long heap = (Runtime.getRuntime().maxMemory() / (1024L * 1024L)) * 1024L * 1024L;
		long writer = Math.max(ServerTuningHandler.MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE, Math.min(ServerTuningHandler.MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE, heap / 20L));
		long readAhead = Math.max(ServerTuningHandler.MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE, Math.min(ServerTuningHandler.MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE, heap / 40L));
		assertEquals(writer, tuning.getSuggestedMediaCacheMaxPendingWriterRequestSize());
		assertEquals(readAhead, tuning.getSuggestedMediaCacheMaxPendingReadAheadRequestSize());
	}
}
