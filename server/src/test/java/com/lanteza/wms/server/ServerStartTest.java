package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.testsupport.TestServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Job: start and stop of the server.
 */
public class ServerStartTest
{
	private TestServer ts;

	@After
	public void tearDown()
	{
		if (ts != null)
			ts.stop();
	}

	/**
	 * Server.main started as the README says, without a licence key and with no console input:
	 * logging is set up from the shipped log4j settings, then the licence check asks for a key and
	 * the process stops by itself, before any vhost port is bound.
	 */
	@Test(timeout = 28000)
	public void mainWithoutKeyAsksForKeyAndStops() throws Exception
	{
		ts = TestServer.createHome();
		File home = ts.getHome();
		File conf = new File(home, "conf");
		int vhostPort = ts.getStreamingPort();

		// A separate JVM on the test classpath, with server and config home pointed at the
		// temporary home.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dcom.lanteza.wms.ServerHome=" + home, "-Dcom.lanteza.wms.ConfigHome=" + home,
				"-cp", System.getProperty("java.class.path"), Server.class.getName());
		pb.directory(home);
		pb.redirectErrorStream(true);
		// With stdin at /dev/null, the key prompt reads end of input instead of waiting.
		pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
		File out = new File(home, "out.txt");
		pb.redirectOutput(out);
		Process p = pb.start();
		// 25 s is under the 28 s test timeout, leaving time to kill the process and read its
		// output.
		boolean ended = p.waitFor(25, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue("server did not stop at the licence check:\n" + tail(output), ended);
		// The process stops with a nonzero exit status.
		assertNotEquals(0, p.exitValue());
		// initLogging prints the URL of the log4j settings it loads
		assertTrue(output, output.contains(new File(conf, "log4j.properties").toURI().toString()));
		// stopped before the vhosts: nothing listens on the vhost port
		try (Socket s = new Socket())
		{
			// A refused connect throws ConnectException, which the test expects; a connect timeout
			// would throw SocketTimeoutException and fail the test.
			s.connect(new InetSocketAddress("127.0.0.1", vhostPort), 500);
			throw new AssertionError("vhost port bound without a licence");
		}
		catch (java.net.ConnectException expected)
		{
		}
	}

	private static String tail(String s)
	{
		return s.length() > 3000 ? s.substring(s.length() - 3000) : s;
	}

	/**
	 * Server.loadConfig runs the server tuning: with no thread counts set in Server.xml the pools
	 * are sized from the tuning handler's suggestions.
	 */
	@Test(timeout = 20000)
	public void loadConfigTunesThreadPools() throws Exception
	{
		ts = TestServer.create();
		Server server = ts.getServer();
		ServerTuningHandler tuning = server.getTuningHandler();
		// TestServer.create runs loadConfig, and the settings set no thread counts.
		assertEquals(tuning.getSuggestedServerHandlerThreadCount(), server.getCoreHandlerPoolSize());
		assertEquals(tuning.getSuggestedServerTransportThreadCount(), server.getCoreTransportPoolSize());
	}
}
