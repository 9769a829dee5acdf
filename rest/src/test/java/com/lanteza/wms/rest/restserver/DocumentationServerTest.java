package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The documentation server that RESTServer starts beside the REST API when DocumentationServerEnable is set.
 */
public class DocumentationServerTest
{
	/**
	 * It listens on its own port behind its own authentication (digest, RESTConfig's default for it: 401
	 * where the API, with no authentication, answers 200), and closes that port when the REST server stops.
	 */
	@Test(timeout = 30000)
	public void startsAndStopsWithRESTServer() throws Exception
	{
		// Two separate ports: the documentation server must not share the API's listener.
		int port = RESTTestSupport.freePort();
		int docPort = RESTTestSupport.freePort();
		RESTConfig config = RESTTestSupport.shippedConfig(port);
		config.documentationServerEnable = true;
		config.documentationServerPort = docPort;
		RESTServer restServer = new RESTServer("", config);
		restServer.start();
		try
		{
			// The documentation port asks for authentication, while the API built from the same
			// config answers 200.
			assertEquals("401 ", RESTTestSupport.get(docPort, "/", null));
			assertTrue(RESTTestSupport.get(port, "/", null).startsWith("200 "));
		}
		finally
		{
			restServer.stop();
		}
		// After stop, connecting must fail with ConnectException within 2 s. Any other exception,
		// a timeout included, fails the test.
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", docPort), 2000);
			fail("documentation port still open after stop");
		}
		catch (ConnectException expected)
		{
		}
	}
}
