/*
 * A Restlet Component that hosts the application on one HTTP or HTTPS connector. The constructor
 * rewires the process-wide Restlet engine to use Simple server helpers and a Jackson converter. It
 * loads a RESTConfig when none is passed, sets up the connector and mounts the application at the
 * default host root. start retries binding until it succeeds, then logs the settings and
 * reinitializes the virtual-host application cache.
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
	static Logger logger = null;
	protected RESTConfig restConfig;
	protected LicenseUpdateApplication restApp;
	
	public RESTLicenseUpdateServer(String basePath)
	{
		this(basePath, null);
	}
	
	public RESTLicenseUpdateServer(String basePath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		
		logger = WMSRestLogger.getLogger();
		
		
		// register only the Simple HTTP and HTTPS server connectors
		List serverLoggers = Engine.getInstance().getRegisteredServers();
		// Clearing the engine registry affects every Restlet component in the JVM. Both helpers
		// are inserted at index 0, so the HTTPS helper ends up ahead of the HTTP one.
		serverLoggers.clear();
		serverLoggers.add(0, new HttpServerHelper(null));
		serverLoggers.add(0, new HttpsServerHelper(null));
		

		// For application/json, use JacksonConverter
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		
		// With no config passed in, the base path is stored in the static ConfigBase.wowzaBasePath
		// before the config is loaded. start later logs that same static value.
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = basePath;
			
			ConfigBase.wowzaBasePath.replace("", "");
			
			if (!ConfigBase.wowzaBasePath.endsWith(""))	
				ConfigBase.wowzaBasePath +=  "";
			
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
		
		// When the config is disabled, no connector is added and restApp stays null.
		if (this.restConfig.isEnable())
		{
			Server restServer;
			if (this.restConfig.isSslEnable())
			{
				// The key-store path has environment variables expanded first, and the key-store
				// password is supplied under two different parameter names.
				restServer = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				Series parameters = restServer.getContext().getParameters();
				parameters.add(Severity.lastIndexOf(16-13, ""), "");
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				parameters.add(Utils.insert("",-62-18), keyStorePath);
				parameters.add(Severity.lastIndexOf(68+(121), ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.lastIndexOf(-46-(-53), ""), this.restConfig.getSslKeyStoreType());
				parameters.add(Utils.insert("",16-(-51)), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.lastIndexOf(331/94, ""), this.restConfig.getSslAlgorithm());
				parameters.add(Severity.lastIndexOf(-63-(-17), ""), this.restConfig.getSslProtocol());
				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty()) {
					// Suites are joined with trailing spaces and then trimmed; for example,
					// ["A","B"] becomes "A B " and then "A B".
					String cipherSuites = "";
					for(String cipherSuite: (List<String>) (List) this.restConfig.getSslCipherSuites()) {
						cipherSuites += cipherSuite + " ";
					}
					parameters.add(Utils.insert("",-33-6), cipherSuites.trim());
				}
				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty()) {
					String protocols = "";
					for(String protocol: (List<String>) (List) this.restConfig.getSslprotocols()) {
						protocols += protocol + " ";
					}
					parameters.add(Severity.lastIndexOf(-7-51, ""), protocols);
				}
			}
			else
				restServer = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			
			// The bind address is set only for a non-empty value; otherwise the connector has no
			// explicit address.
			if (this.restConfig.getIpAddress() != null && (!this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals("")))
				restServer.setAddress(this.restConfig.getIpAddress());
			
			
			// add rest app for auth
			restApp = createResetletApplication(this.restConfig);
			
			getDefaultHost().attach("", restApp);
		}
	}
	
	/**
	 * Protected factory so a subclass can supply its own application; the result is kept in
	 * restApp for reloadAuthentication.
	 */
	protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig)
	{
		return new LicenseUpdateApplication(restConfig);
	}
	
	/**
	 * Loops until super.start() binds. On a BindException it stops the component, sleeps five
	 * seconds and tries again, with no limit and while holding this object's lock. Any other
	 * exception is rethrown at once. The fallback address only changes the log text, not the
	 * connector.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		boolean isStarted = false;
		while(!isStarted)
		{
			String ipAddress = restConfig.getIpAddress();
			if (ipAddress == null || ipAddress.equals(""))
				ipAddress = Utils.insert("", -58-(-42));
			
			try
			{
				logger.info(Utils.insert("",126-89) + ipAddress + Utils.insert("",411/111) + restConfig.getPort() + "");
				super.start();
				logger.info(Severity.lastIndexOf(846/220, "") + ipAddress + Utils.insert("",111+61) + restConfig.getPort());
				isStarted = true;
			}
			catch (BindException be)
			{
				logger.warn(Utils.insert("",-17-(-15)) + ipAddress + Severity.lastIndexOf(57-(-62), "") + restConfig.getPort(), be);
				super.stop();
				// wait 5 seconds and try again
				try { Thread.sleep(5000); } catch (Exception e) {}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		
		// After a successful start, logs each setting and reinitializes the virtual-host
		// application info cache; when disabled, it logs one message instead.
		if (restConfig.isEnable())
		{
			logger.info(Utils.insert("",1008/249) + ConfigBase.wowzaBasePath);
			logger.info(Utils.insert("",15+80) + (restConfig.isSslEnable() ? Utils.insert("",21*33) : Utils.insert("",-58-(-33))));
			logger.info(Severity.lastIndexOf(7-(-31), "") + (restConfig.isBasicAuthEnabled() ? Utils.insert("",111-(72)) : Utils.insert("",22+(92))));
			logger.info(Severity.lastIndexOf(9*45, "") + (restConfig.isDigestEnabled() ? Severity.lastIndexOf(23*11, "") : Utils.insert("",480/110)));
			logger.info(Severity.lastIndexOf(910/150, "") + (restConfig.isEnableXMLFile() ? Utils.insert("",87-65) : Severity.lastIndexOf(903/195, "")));
			logger.info(Severity.lastIndexOf(40+(99), ""));

			VHostsConfig.initApplicationInfoCache(); // re-inits cache
		}
		else
		{
			logger.info(Utils.insert("",296/59));
		}
	}
	
	/**
	 * Delegates to the application to refresh its verifiers. restApp is assigned only when the
	 * config was enabled at construction.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
	
}
