/*
 * Tests the camera driver against a small HTTP server on a loopback port, which records each
 * request and replies with a status and body that the test can change. Each test builds a driver
 * whose JSON settings point at that port, sends commands, then checks both the recorded requests
 * and the driver's return values. Tests change the answer fields between calls, and the server's
 * handler thread reads them, hence the volatile fields and the thread-safe list.
 */
package com.lanteza.wms.sourcecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.util.JSON;
import com.lanteza.wms.rest.sourcecontrol.SourceControlFeature;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlContext;
import com.lanteza.wms.sourcecontrol.drivers.cgi.sony.SonyDriver;
import com.sun.net.httpserver.HttpServer;

/**
 * The camera driver sends its CGI commands to the device named in its settings: here a stand-in
 * device (a small HTTP server on 127.0.0.1) that answers as the camera does.
 */
public class SonyDriverTest
{
	private HttpServer device;
	/**
	 * Each entry is "method URI Authorization-header"; the header comes last so tests can check it
	 * with endsWith, and it reads "null" when no header was sent.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Defaults to 204 with no body, the reply under which a step command counts as done.
	 */
	private volatile int answerCode = 204;
	private volatile byte[] answerBody = new byte[0];

	@Before
	public void startDevice() throws Exception
	{
		device = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		device.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
			// unknown length.
			exchange.sendResponseHeaders(answerCode, answerBody.length == 0 ? -1 : answerBody.length);
			if (answerBody.length > 0)
				exchange.getResponseBody().write(answerBody);
			exchange.close();
		});
		device.start();
	}

	@After
	public void stopDevice()
	{
		// A delay of 0 stops at once without waiting for open exchanges.
		device.stop(0);
	}

	private SonyDriver driverFor(int port)
	{
		SonyDriver driver = new SonyDriver();
		// Host, port and credentials come only from these settings, so every request goes to the
		// local server.
		SourceControlContext context = driver.readSettings(new JSON("{\"driver\":\"sony\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"username\":\"admin\",\"password\":\"pw\"}"));
		driver.setContext(context);
		return driver;
	}

	@Test
	public void panTiltCommandReachesTheDeviceWithItsCredentials()
	{
		SonyDriver driver = driverFor(device.getAddress().getPort());
		assertTrue(driver.panTiltStep(SourceControlFeature.PanTiltUp));
		assertEquals(1, requests.size());
		// The expected header is Basic auth over "admin:pw", the credentials set in driverFor.
		String expectedAuth = "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes(StandardCharsets.UTF_8));
		assertTrue(requests.get(0), requests.get(0).startsWith("GET /"));
		assertTrue(requests.get(0), requests.get(0).endsWith(expectedAuth));
	}

	@Test
	public void deviceAnswersDecideTheResult()
	{
		SonyDriver driver = driverFor(device.getAddress().getPort());

		// a command that is not a pan/tilt step is not sent
		assertFalse(driver.panTiltStep(SourceControlFeature.ZoomIn));
		assertEquals(0, requests.size());

		answerCode = 200;
		answerBody = new byte[]{(byte)0xff, (byte)0xd8, 1, 2};
		assertArrayEquals(answerBody, driver.captureImage());
		assertFalse("a step counts only when the device answers 204", driver.zoomStep(SourceControlFeature.ZoomIn));

		answerCode = 500;
		answerBody = new byte[0];
		assertNull(driver.captureImage());
		assertFalse(driver.recallHomePosition());
	}

	@Test
	public void unreachableDeviceFailsTheCommand() throws Exception
	{
		int port;
		// The socket is closed on leaving this block, so nothing listens on the port and any
		// connection to it is refused.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = free.getLocalPort();
		}
		SonyDriver driver = driverFor(port);
		assertFalse(driver.panTiltStep(SourceControlFeature.PanTiltLeft));
		assertNull(driver.captureImage());
	}
}
