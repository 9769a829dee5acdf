package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.rest.restserver.RESTTestSupport;

/**
 * The licence-update REST server, created as LicenseUpdateServer.startRestServer creates it, with the
 * shipped REST settings.
 */
public class RESTLicenseUpdateServerTest
{
	/**
	 * Its application puts the REST licence filter in front of every resource (root, /restinfo, the
	 * restart action); the filter refuses (400: WMSRESTAPILicense.checkRESTAPIHeader names a hidden class).
	 */
	@Test
	public void everyRequestMeetsTheLicenceFilter() throws Exception
	{
		int port = RESTTestSupport.freePort();
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer("", RESTTestSupport.shippedConfig(port));
		server.start();
		try
		{
			// Even the root is refused here, unlike on RESTServer, where the root route is
			// unauthorized.
			assertEquals("400 ", RESTTestSupport.get(port, "/", null));
			assertEquals("400 ", RESTTestSupport.get(port, "/restinfo", null));
			// The filter answers before the restart resource, so the test restarts nothing.
			assertEquals("400 ", RESTTestSupport.get(port, "/v2/servers/_defaultServer_/actions/restart", null));
		}
		finally
		{
			// In finally, so the port is released even when an assertion fails.
			server.stop();
		}
	}
}
