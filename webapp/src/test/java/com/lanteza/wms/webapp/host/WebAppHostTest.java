package com.lanteza.wms.webapp.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the manager's web controllers in the host stand-in on a free loopback port and sends
 * each controller one real HTTP request. The pages' REST calls end early (the "http" prefix test
 * in ConfigBase.getObjectFromREST/callActionFromREST is a hidden string), so the answers below
 * are those the controllers give when the REST interface cannot be reached.
 */
public class WebAppHostTest
{
	private static WebAppHost host;
	private static String base;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// Port 0 lets the OS choose a free port, so runs don't clash; base uses the port actually
		// bound.
		host = new WebAppHost(0);
		host.start();
		base = "http://127.0.0.1:" + host.getPort();
	}

	@AfterClass
	public static void stopHost() throws Exception
	{
		// host stays null if the constructor threw in startHost.
		if (host != null)
			host.stop();
	}

	private static String[] request(String method, String path) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestMethod(method);
		// Timeouts keep a hung controller from stalling the whole test run.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		int status = conn.getResponseCode();
		// For status 400 and above getInputStream throws, so the body comes from getErrorStream,
		// which may be null.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
		{
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			in.close();
		}
		conn.disconnect();
		// Index 0 holds the status code as text and index 1 the body decoded as UTF-8.
		return new String[] { String.valueOf(status), out.toString("UTF-8") };
	}

	/**
	 * Shared so the check below can look for this exact query echoed in the page's link.
	 */
	private static final String PUBLISH_QUERY = "vhost=vh1&appName=live&streamName=cam1&publishUser=u1&hostServer=127.0.0.1&hostPort=1935";

	@Test
	public void eachControllerAnswers() throws Exception
	{
		// ApplicationStatusController: no monitoring settings from REST, so stats are off; the
		// application type from the path is lower-cased.
		String[] status = request("GET", "/applications/LIVE/monitoring/view.htm?vhost=vh1&appName=myapp");
		assertEquals("200", status[0]);
		assertTrue(status[1], status[1].contains("Application myapp (live) on virtual host vh1"));
		assertTrue(status[1], status[1].contains("Statistics are not enabled"));

		// ApplicationsController: the application list cannot be fetched and the REST exception
		// is not caught by the controller.
		String[] apps = request("GET", "/Applications.jsdata?vhost=vh1");
		assertEquals("500", apps[0]);
		assertTrue(apps[1], apps[1].contains("Communication Error (1001)"));

		// ApplicationPublisherController: the NewTek page needs no REST call; it points at the
		// Tricaster.xml route with the same query string.
		String[] newtek = request("GET", "/applications/live/incoming/encoder/NewTek.html?" + PUBLISH_QUERY);
		assertEquals("200", newtek[0]);
		// Accepts the link with ampersands HTML-escaped as &amp; or raw, depending on how the
		// template writes it.
		assertTrue(newtek[1], newtek[1].contains(base + "/applications/live/incoming/encoder/Tricaster.xml?" + PUBLISH_QUERY.replace("&", "&amp;"))
				|| newtek[1].contains(base + "/applications/live/incoming/encoder/Tricaster.xml?" + PUBLISH_QUERY));
	}

	@Test
	public void restartWithoutAnswerShowsResponseView() throws Exception
	{
		// restartForm: callActionFromREST gives no response, so the WMSResponse view is rendered.
		String[] restart = request("POST", "/applications/live/monitoring/restart.htm?vhostName=vh1&appName=myapp");
		assertEquals("200", restart[0]);
		assertTrue(restart[1], restart[1].contains("No response from the server."));
	}
}
