package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;

/**
 * The REST interface as the server starts it, and a real HTTP request to it.
 */
public class RESTServerStartTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Server.startRESTServer creates the rest module's RESTServer (by class name) on the conf folder that
	 * holds Server.xml when, and only when, the REST flag of Server.xml is set. (It then reads no settings:
	 * RESTConfig.loadObject ends at the hidden charset name of ConfigBase.getDocumentFromFile.)
	 */
	@Test
	public void serverStartsRESTServerOnConfFolder() throws Exception
	{
		// The layout Bootstrap looks for under the server home: a conf folder holding Server.xml.
		File conf = new File(tmp.getRoot(), Bootstrap.CONFIG_DIR);
		conf.mkdirs();
		// The shipped Server.xml decides the REST flag and settings. The relative path expects the
		// module folder as working directory.
		String serverXml = new String(Files.readAllBytes(new File("../conf/Server.xml").toPath()), StandardCharsets.UTF_8);
		// The shipped port 8087 is swapped for a free one, so a server already running on it
		// cannot clash with the test.
		Files.write(new File(conf, Bootstrap.SERVER_XML).toPath(), serverXml.replace("<Port>8087</Port>", "<Port>" + RESTTestSupport.freePort() + "</Port>").getBytes(StandardCharsets.UTF_8));
		// Both homes point at the temporary folder. The old values are kept so that finally can
		// put them back.
		String oldServerHome = System.setProperty(Bootstrap.PROP_SERVERHOME, tmp.getRoot().getAbsolutePath());
		String oldConfigHome = System.setProperty(Bootstrap.PROP_CONFIGHOME, tmp.getRoot().getAbsolutePath());
		Server server = Server.getInstance();
		try
		{
			// Cleared first, so that the next assertion proves the disabled call set nothing.
			ConfigBase.wowzaBasePath = null;
			server.setRestServerEnabled(false);
			server.startRESTServer();
			// With the flag off, no RESTServer is created and the base path stays null.
			assertEquals(null, ConfigBase.wowzaBasePath);

			// as ServerUtils.loadConfigFile sets it from Server.xml
			server.setRestServerEnabled(true);
			server.startRESTServer();
			// The base path is the conf folder with a trailing separator.
			assertEquals(conf.getAbsolutePath() + File.separator, ConfigBase.wowzaBasePath);
		}
		finally
		{
			// Runs even when an assertion fails, so the shared Server instance leaves no REST
			// server running and no flag set for later tests.
			server.stopRESTServer();
			server.setRestServerEnabled(false);
			restore(Bootstrap.PROP_SERVERHOME, oldServerHome);
			restore(Bootstrap.PROP_CONFIGHOME, oldConfigHome);
		}
	}

	/**
	 * A RESTServer with the shipped settings answers GET / from RootResource; an API class handed to it as
	 * Server.startRESTServer hands the recorded ones is behind the REST licence filter, which refuses it
	 * (400: WMSRESTAPILicense.checkRESTAPIHeader names a hidden class).
	 */
	@Test
	public void requestReachesRootResourceAndLicenceFilter() throws Exception
	{
		int port = RESTTestSupport.freePort();
		// The base path ends in a separator, as the one the server sets does.
		RESTServer restServer = new RESTServer(tmp.getRoot().getAbsolutePath() + File.separator, RESTTestSupport.shippedConfig(port));
		restServer.start();
		try
		{
			restServer.getRestletApplication().addAuthorizedRESTAPI(RootResource.class, "/v2/servers/{serverName}/status");

			String root = RESTTestSupport.get(port, "/", null);
			assertTrue(root, root.startsWith("200 ") && root.endsWith("build" + ReleaseInfo.getBuildNumber()));
			assertEquals("400 ", RESTTestSupport.get(port, "/v2/servers/_defaultServer_/status", null));
		}
		finally
		{
			restServer.stop();
		}
	}

	/**
	 * Puts a system property back as it was. A property that was unset is cleared, because
	 * setProperty rejects a null value.
	 */
	private static void restore(String name, String value)
	{
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}
}
