package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.rtmp.RtmpChunks;
import com.lanteza.wms.rtmp.RtmpTestClient;
import com.lanteza.wms.testsupport.TestServer;

/**
 * Request data queued on a connected RTMP client is worked off by its pooled ClientWorker.
 */
public class ClientRequestDataTest
{
	private TestServer server = null;
	private RtmpTestClient rtmp = null;

	@Before
	public void connect() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
		rtmp = new RtmpTestClient(server).connect();
	}

	@After
	public void close() throws Exception
	{
		if (rtmp != null)
			rtmp.close();
		if (server != null)
			server.stop();
	}

	@Test
	public void queuedRequestDataIsProcessed() throws Exception
	{
		Client client = rtmp.client;
		// set chunk size messages (type 1): the first one, through the request adapter, ends the
		// handshake (C2 is kept until data follows it); the second one is queued
		byte[] data = RtmpChunks.chunk(2, 1, 0, 0, new byte[] {0, 0, 0x10, 0}, 128);
		rtmp.send(data, 0, data.length);
		assertEquals(4096, client.getReceiveChunkSize());
		data = RtmpChunks.chunk(2, 1, 0, 0, new byte[] {0, 0, 0x20, 0}, 4096);
		client.addRequestData(ByteBuffer.wrap(data), 0, data.length, null);

		long end = System.currentTimeMillis() + 10000;
		while ((client.getReceiveChunkSize() != 8192 || client.getRequestDataSize() > 0) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(8192, client.getReceiveChunkSize());
		assertEquals(0, client.getRequestDataSize());
	}
}
