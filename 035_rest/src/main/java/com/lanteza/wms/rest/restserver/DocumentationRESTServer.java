/*
 * Restlet Component that hosts the API documentation on its own port. The constructor replaces the
 * engine's server helpers with the Simple HTTP and HTTPS helpers, puts the Jackson converter
 * first, and loads the REST configuration if none was passed in. init adds an HTTP server and
 * attaches a DocumentationRestletApplication, and start then binds it, retrying until the port is
 * free. The expected order is construct, init, start.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.routing.Router;

public class DocumentationRESTServer extends Component
{
	/**
	 * Static and assigned in the constructor, so every instance shares it, and it is null until
	 * the first instance is built.
	 */
	static Logger logger = null;

	protected DocumentationRestletApplication restApp;
	protected RESTConfig restConfig;

	public DocumentationRESTServer(String confPath)
	{
		this(confPath, null);
	}

	public DocumentationRESTServer(String confPath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		logger = WMSRestLogger.getLogger();

		// Engine is a JVM-wide singleton, so clearing its server list affects every component in
		// the process. Adding each helper at index 0 leaves the HTTPS helper ahead of the HTTP
		// helper.
		List registeredServers = Engine.getInstance().getRegisteredServers();
		registeredServers.clear();

		registeredServers.add(0, new HttpServerHelper(null));
		registeredServers.add(0, new HttpsServerHelper(null));
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		// Only when no configuration is supplied does this set the static
		// ConfigBase.wowzaBasePath, which other configuration code reads, before loading the
		// configuration from it.
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = confPath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";

			// load configuration
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
	}

	public void init(Router inboundRoot)
	{
		// An early return leaves restApp unset, so reloadAuthentication must only be called after
		// init has attached the application.
		if (!this.restConfig.isEnable() || !this.restConfig.isDocumentationServerEnable())
			return;

		// HTTP Protocol
		Server server = this.getServers().add(Protocol.HTTP, this.restConfig.getDocumentationPort());
		// Without a configured address, the server listens on the connector's default address.
		if (this.restConfig.getIpAddress() != null
				&& !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
			server.setAddress(this.restConfig.getIpAddress());

		this.restApp = new DocumentationRestletApplication(this.restConfig, inboundRoot);
		this.getDefaultHost().attach("", this.restApp);
	}

	public Boolean reloadAuthentication()
	{
		return this.restApp.loadAuthentication();
	}

	/**
	 * When the documentation server is disabled, start only logs and returns, so the component is
	 * never started.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		boolean serverStarted = false;
		if (this.restConfig.documentationServerEnable)
		{
			// Retries without limit on BindException. Each retry stops the component, waits 5000
			// ms and tries again, and an interrupt during the wait is ignored. Any other exception
			// leaves the loop immediately.
			while (!serverStarted)
			{

				String ipAddress = this.restConfig.ipAddress;
				// The substitute address appears only in the log messages and never changes what
				// the server binds to.
				if (ipAddress == null || ipAddress.equals(""))
					ipAddress = Utils.toString("", 111 + 57);

				try
				{
					logger.info(Utils.toString("", 48 + 117) + ipAddress + Severity.startsWith(18 - 6, "")
							+ this.restConfig.documentationServerPort + "");
					super.start();
					logger.info(Severity.startsWith(11 * 43, "") + ipAddress + Utils.toString("", 109 + 111)
							+ this.restConfig.documentationServerPort + "");
					serverStarted = true;

					logger.info(Severity.startsWith(49 * 19, ""));


				}
				catch (BindException be)
				{
					logger.warn(Utils.toString("", 56 - -16) + ipAddress + Utils.toString("", 25 + 32) + this.restConfig.documentationServerPort
							+ "", be);
					// Stopping first means the next attempt starts from a fully stopped component
					// rather than a half-started one.
					super.stop();
					try
					{
						Thread.sleep(5000);
					}
					catch (Exception e)
					{

					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			logger.info(Utils.toString("", 22 - 42) + ConfigBase.wowzaBasePath);
			logger.info(Utils.toString("", 70 + 74) + (this.restConfig.isBasicAuthEnabled() ? Utils.toString("", 89 - 47) : Utils.toString("", 120 + 126)));
		}
		else
		{
			logger.info(Severity.startsWith(45 - -25, ""));
		}

	}

}
