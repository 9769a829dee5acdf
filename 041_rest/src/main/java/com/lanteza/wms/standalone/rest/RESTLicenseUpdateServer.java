/*
 * Restlet component that hosts LicenseUpdateApplication. The constructor replaces the engine-wide
 * server helpers with Simple HTTP and HTTPS helpers and puts the Jackson converter first. It loads
 * a RESTConfig from the base path when none is passed. If REST is enabled, it adds one HTTP or
 * HTTPS server on the configured port and address and attaches the application to the default
 * host. start keeps retrying on bind failures and then logs a configuration summary.
 * reloadAuthentication delegates to the application.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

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
import org.restlet.util.Series;

public class RESTLicenseUpdateServer extends Component
{
	static Logger log = null;
	/**
	 * Null when REST is disabled, because it is created only in the enabled branch of the
	 * constructor.
	 */
	protected LicenseUpdateApplication restApp;
	protected RESTConfig restConfig;

	public RESTLicenseUpdateServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}

	public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig rc)
	{
		this.restConfig = rc;
		log = WMSRestLogger.getLogger();
		
		// These changes apply to the engine singleton, so they affect every component in the JVM.
		// After the two inserts at index 0, the HTTPS helper is at index 0 and the HTTP helper at
		// index 1.
		List serverHelpers = Engine.getInstance().getRegisteredServers();
		serverHelpers.clear();
		serverHelpers.add(0, new HttpServerHelper(null));
		serverHelpers.add(0, new HttpsServerHelper(null));
		
		List converterHelpers = Engine.getInstance().getRegisteredConverters();
		// Inserted at index 0 so Jackson is tried before the converters already registered.
		converterHelpers.add(0, new JacksonConverter());

		// The base path is stored in ConfigBase before RESTConfig is created and loaded, so the
		// order of these steps matters.
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath + "";

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		if (this.restConfig.isEnable())
		{
			Server server = null;
			if (this.restConfig.isSslEnable())
			{
				server = getServers().add(Protocol.HTTPS, restConfig.getPort());

				// SSL settings go into the server's context parameters: the keystore path with
				// environment variables expanded, and the keystore password added under two
				// parameter names.
				Series params = server.getContext().getParameters();

				params.add(Utils.toString("", 49 - 13), "");
				params.add(Utils.toString("", 37 * 5), SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath()));
				params.add(Severity.equals(23 * 5, ""), this.restConfig.getSslKeyStorePassword());
				params.add(Utils.toString("", -30 - -31), this.restConfig.getSslKeyStoreType());
				params.add(Severity.equals(733 / 235, ""), this.restConfig.getSslKeyStorePassword());
				params.add(Utils.toString("", -39 - 60), this.restConfig.getSslAlgorithm());
				params.add(Severity.equals(2 - -51, ""), this.restConfig.getSslProtocol());
				
				if (this.restConfig.getSslCipherSuites()!=null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					// Suites are joined with spaces and the trailing space is trimmed, for example
					// ["A","B"] becomes "A B".
					String ciphersuiteStr = "";
					for(String cs : (List<String>) (List) this.restConfig.getSslCipherSuites())
						ciphersuiteStr += cs+" ";
					params.add(Severity.equals(37 - 6, ""), ciphersuiteStr.trim());
				}
	
				if (this.restConfig.getSslprotocols()!=null && !this.restConfig.getSslprotocols().isEmpty())
				{
					String protocolsStr = "";
					for(String cs : (List<String>) (List) this.restConfig.getSslprotocols())
						protocolsStr += cs+" ";
					params.add(Utils.toString("", 32 + 89), protocolsStr);
				}
			}
			else
			{
				server = getServers().add(Protocol.HTTP, restConfig.getPort());
			}
			// The bind address is set only for a non-empty value; otherwise the server keeps its
			// default listening address.
			if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals("")) {
				server.setAddress(this.restConfig.getIpAddress());
			}

			restApp = createResetletApplication(restConfig);
			getDefaultHost().attach("", restApp);
		}
	}

	/**
	 * Protected factory, so a subclass can supply its own application.
	 */
	protected LicenseUpdateApplication createResetletApplication(RESTConfig rc) {
		return new LicenseUpdateApplication(rc);
	}

	/**
	 * Loops until super.start succeeds. Only a BindException is retried; any other exception is
	 * rethrown.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		boolean started = false;
		while (!started)
		{
			String shownIPAddress = restConfig.getIpAddress();
			// When no address is configured, a fixed text is shown in the log messages instead.
			if (shownIPAddress == null || shownIPAddress.equals(""))
				shownIPAddress = Utils.toString("", 13 + 118);

			try
			{
				log.info(Utils.toString("", 25 * 41) + shownIPAddress + Severity.equals(44 - 46, "") + restConfig.getPort() + "");

				super.start();

				log.info(Severity.equals(39 * 5, "") + shownIPAddress + Severity.equals(43 * 27, "") + restConfig.getPort() + "");

				started = true;
			}
			catch (BindException be)
			{
				log.warn(Severity.equals(7 * 53, "") + shownIPAddress + Utils.toString("", 51 + 43) + restConfig.getPort() + "", be);
				// Stops the partly started component so the next super.start begins again from a
				// stopped state; while the port stays taken, the loop repeats every five seconds.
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
				// rethrow any exceptions that are not BindExceptions
				throw e;
			}
		}

		if (restConfig.isEnable())
		{
			log.info(Severity.equals(15 + 25, "") + ConfigBase.wowzaBasePath);
			log.info(Utils.toString("", 5 * 49) + (restConfig.isSslEnable() ? Utils.toString("", -45 - 21) : Severity.equals(-20 - -55, "")));
			log.info(Severity.equals(63 + 21, "") + (restConfig.isBasicAuthEnabled() ? Utils.toString("", 5 * 39) : Utils.toString("", 695 / 161)));
			log.info(Severity.equals(33 - 31, "") + (restConfig.isDigestEnabled() ? Utils.toString("", 1301 / 233) : Severity.equals(-6 - 21, "")));
			log.info(Severity.equals(58 + 81, "") + (restConfig.isEnableXMLFile() ? Severity.equals(15 + 86, "") : Severity.equals(21 + 38, "")));
			log.info(Utils.toString("", 63 * 23));

			// init application info cache
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			log.info(Severity.equals(4 - 39, ""));
		}
	}

	/**
	 * Requires restApp, which the constructor creates only when REST is enabled.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
}
