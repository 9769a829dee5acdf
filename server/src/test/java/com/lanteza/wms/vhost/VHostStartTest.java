package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.testsupport.TestServer;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * Job: the default vhost starts (Server.startVHost) and binds its host port on loopback; stopping
 * the server unbinds it.
 */
public class VHostStartTest
{
	private TestServer ts;

	@After
	public void tearDown()
	{
		// ts is null when a test has already stopped the server, so it is never stopped twice.
		if (ts != null)
			ts.stop();
	}

	@Test(timeout = 20000)
	public void vhostBindsItsHostPortAndUnbindsOnStop() throws Exception
	{
		ts = TestServer.create();
		IVHost vhost = ts.startVHost();
		int port = ts.getStreamingPort();

		assertEquals(1, ((VHost) vhost).getAcceptors().size());
		try (Socket s = new Socket())
		{
			// The 2-second connect timeout keeps a missing listener from using up the 20-second
			// test limit.
			s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			assertTrue(s.isConnected());
		}

		ts.stop();
		// Clearing ts stops tearDown from stopping the server a second time.
		ts = null;
		assertTrue("port still bound after stop: " + port, TestServer.awaitClosed(port));
	}

	@Test(timeout = 20000)
	public void hostPortWhoseSSLSetupFailsIsNotBound() throws Exception
	{
		ts = TestServer.create();
		ts.getStreamingHostPort().setSslFactoryClass("com.example.MissingSSLContextFactory");
		IVHost vhost = ts.startVHost();

		// A host port whose SSL setup fails gets no acceptor at all, rather than a plain one.
		assertEquals(0, ((VHost) vhost).getAcceptors().size());
		assertTrue("plain port bound for TLS", TestServer.awaitClosed(ts.getStreamingPort()));
	}
}
