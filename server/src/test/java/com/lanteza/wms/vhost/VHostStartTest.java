/*
 * Starts the default vhost through the test server and checks three behaviours: its streaming host
 * port is bound on loopback and unbound when the server stops, a host port whose SSL setup fails
 * gets no acceptor and stays closed, and the vhost's file IO scheduler runs at most its pool size
 * of jobs at once and queues the rest. Each test keeps its server in a field so the @After hook
 * stops it even when an assertion fails.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IOScheduler;
import com.lanteza.wms.testsupport.TestServer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
			s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			assertTrue(s.isConnected());
		}

		ts.stop();
		// Cleared so tearDown does not stop the already stopped server a second time.
		ts = null;
		assertTrue("port still bound after stop: " + port, TestServer.awaitClosed(port));
	}

	@Test(timeout = 20000)
	public void hostPortWhoseSSLSetupFailsIsNotBound() throws Exception
	{
		ts = TestServer.create();
		ts.getStreamingHostPort().setSslFactoryClass("com.example.MissingSSLContextFactory");
		IVHost vhost = ts.startVHost();

		assertEquals(0, ((VHost) vhost).getAcceptors().size());
		assertTrue("plain port bound for TLS", TestServer.awaitClosed(ts.getStreamingPort()));
	}

	@Test(timeout = 20000)
	public void fileIOPoolRunsAtMostItsSizeAndQueuesTheRest() throws Exception
	{
		ts = TestServer.create();
		IVHost vhost = ts.startVHost();
		IOScheduler io = vhost.getIOScheduler();
		int size = vhost.getFileIOPoolSize();
		final AtomicInteger running = new AtomicInteger();
		final CountDownLatch started = new CountDownLatch(size);
		final CountDownLatch release = new CountDownLatch(1);
		try
		{
			// The bound is inclusive, so size + 1 jobs are submitted: with a pool of 4, five jobs
			// go in, four block on the release latch and one must wait in the queue.
			for (int i = 0; i <= size; i++)
			{
				io.executeRaw(new Runnable()
				{
					public void run()
					{
						running.incrementAndGet();
						started.countDown();
						try
						{
							// The wait is bounded, so a blocked job frees its pool thread after 10
							// seconds even if release is never counted down.
							release.await(10, TimeUnit.SECONDS);
						}
						catch (InterruptedException e)
						{
						}
					}
				});
			}
			assertTrue(started.await(10, TimeUnit.SECONDS));
			// Gives the extra job time to start if the pool ran more than its size, which would
			// push running above size.
			Thread.sleep(200);
			assertEquals("jobs running at once in a pool of " + size, size, running.get());
			assertEquals(1, io.getQueueSize());
		}
		finally
		{
			// Done in finally so the blocked pool threads end even when an assertion fails.
			release.countDown();
		}
	}
}
