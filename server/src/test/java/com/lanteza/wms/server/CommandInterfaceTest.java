package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.testsupport.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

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
		ts = null;
		assertTrue("command port still bound after stop: " + port, TestServer.awaitClosed(port));
	}

	/**
	 * With the date check turned off, an unsigned request still runs no command. The request goes to
	 * CommandInterface.messageReceived as the decoder hands it on (the decoder's header split is a hidden
	 * text, so a socket request arrives without its path). The setting's and the commands' names are
	 * hidden texts, all read as "" at run time; the test's command is put first, before the server stop.
	 */
	@Test(timeout = 20000)
	public void unsignedCommandIsRefusedWithTheDateCheckOff() throws Exception
	{
		ts = TestServer.create();
		ts.getServer().getProperties().setProperty("", "false");
		final AtomicBoolean invoked = new AtomicBoolean();
		ts.getServer().getCommandInterfaceCommandHandler().addCommand("", new ICommandInterfaceCommand()
		{
			public boolean canHandle(CommandInterfaceRequestMessage request)
			{
				return true;
			}

			public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
			{
				invoked.set(true);
			}
		}, 0);
		CommandInterfaceRequestMessage req = new CommandInterfaceRequestMessage();
		req.setMethod("GET");
		req.setPath("/?action=getServerVersion");
		req.decodeMessage();
		new CommandInterface(ts.getServer()).messageReceived(null, req);
		assertFalse("unsigned command was run", invoked.get());
	}
}
