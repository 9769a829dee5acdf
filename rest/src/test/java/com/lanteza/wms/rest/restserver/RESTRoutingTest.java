package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.server.ReleaseInfo;

/**
 * Routing of the REST application by URI template (RestletApplication's routers).
 */
public class RESTRoutingTest
{
	/**
	 * Each test starts its own server on a port that was free at setup; stop() releases it again.
	 */
	private int port;
	private RESTServer restServer;
	private RestletApplication app;

	@Before
	public void start() throws Exception
	{
		port = RESTTestSupport.freePort();
		restServer = new RESTServer("", RESTTestSupport.shippedConfig(port));
		restServer.start();
		app = restServer.getRestletApplication();
	}

	@After
	public void stop() throws Exception
	{
		restServer.stop();
	}

	/**
	 * A template's variables reach the resource; a longer or shorter path does not match it and goes on
	 * to the authorized API (refused by the licence filter); the API added last is tried first.
	 */
	@Test
	public void templateVariablesAndNewestRouteFirst() throws Exception
	{
		// Unauthorized routes are not behind the licence filter, so this template answers 200 with
		// both of its variables.
		app.addUnAuthorizedRESTAPI(EchoResource.class, "/v2/servers/{serverName}/vhosts/{vhostName}");

		assertEquals("200 _defaultServer_/_defaultVHost_", RESTTestSupport.get(port, "/v2/servers/_defaultServer_/vhosts/_defaultVHost_", null));
		// The template matches only whole paths, so one segment more or less falls through to the
		// authorized routes, and the filter answers 400.
		assertEquals("400 ", RESTTestSupport.get(port, "/v2/servers/_defaultServer_/vhosts/_defaultVHost_/applications", null));
		assertEquals("400 ", RESTTestSupport.get(port, "/v2/servers/_defaultServer_/vhosts", null));

		// Same path shape, other resource: the build-number body of RootResource shows that the
		// route added last is tried first.
		app.addUnAuthorizedRESTAPI(RootResource.class, "/v2/servers/{serverName}/vhosts/{name}");
		assertTrue(RESTTestSupport.get(port, "/v2/servers/_defaultServer_/vhosts/_defaultVHost_", null).endsWith("build" + ReleaseInfo.getBuildNumber()));
	}
}
