package com.lanteza.wms.server;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.testsupport.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/**
 * Job: Server.startCommandInterface binds the command port; a request from a plain socket client
 * reaches CommandInterface and gets its answer.
 */
public class CommandInterfaceTest
{
	private TestServer ts;

	@After
	public void tearDown()
	{
		if (ts != null)
			ts.stop();
	}

	private static String exchange(int port, String request) throws Exception
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			s.setSoTimeout(3000);
			// ISO-8859-1 maps each char to exactly one byte.
			s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			s.getOutputStream().flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try
			{
				int n;
				while ((n = in.read(buf)) > 0)
				{
					out.write(buf, 0, n);
					// Reading stops at the first blank line, so a connection kept open does not
					// hold the read until the timeout.
					if (out.toString("ISO-8859-1").contains("\r\n\r\n"))
						break;
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			return out.toString("ISO-8859-1");
		}
	}

	@Test(timeout = 20000)
	public void commandReachesCommandInterfaceAndIsAnswered() throws Exception
	{
		ts = TestServer.create();
		ts.startCommandInterface();
		String answer = exchange(ts.getCommandPort(), "GET /?action=getServerVersion HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		// the request carries no signed date/authorization, so CommandInterface refuses it with 404
		assertTrue(answer, answer.trim().startsWith("404"));

		// Server.stopServer closes the command interface
		int port = ts.getCommandPort();
		ts.stop();
		// Set to null so tearDown does not stop the server a second time.
		ts = null;
		assertTrue("command port still bound after stop: " + port, TestServer.awaitClosed(port));
	}
}
