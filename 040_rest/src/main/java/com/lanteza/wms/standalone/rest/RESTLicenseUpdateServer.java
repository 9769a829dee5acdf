/*
 * Builds and runs a Restlet component that serves the license update application over HTTP or
 * HTTPS. The constructor replaces the engine's server helpers with the Simple HTTP and HTTPS
 * helpers and puts Jackson first among converters. If no RESTConfig is given, it loads one. When
 * REST is enabled, it adds one server on the configured port, with SSL settings taken from that
 * config, and attaches the application to the default host. start retries binding every five
 * seconds until it succeeds, then logs the settings and initializes the virtual host application
 * info cache.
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
	/**
	 * Static and shared by all instances; it is assigned in the constructor, so it stays null
	 * until the first instance is built, and start depends on that.
	 */
	static Logger logger = null;
	protected RESTConfig restConfig;
	protected LicenseUpdateApplication restApp;
	
	/**
	 * Passes a null config so the other constructor loads one after recording the base path.
	 */
	public RESTLicenseUpdateServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}
	
	public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig arestConfig)
	{
		this.restConfig = arestConfig;
		
		logger = WMSRestLogger.getLogger();
		
		// Clearing this engine-wide list affects the whole JVM; each helper is inserted at index
		// 0, so the HTTPS helper ends up ahead of the HTTP one.
		List serverHelpers = Engine.getInstance().getRegisteredServers();
		serverHelpers.clear();
		serverHelpers.add(0, new HttpServerHelper(null));
		serverHelpers.add(0, new HttpsServerHelper (null));
		
		List converters = Engine.getInstance().getRegisteredConverters();
		// Index 0 gives Jackson precedence over converters already registered.
		converters.add(0, new JacksonConverter ());

		if (restConfig == null) 
		{
			// The base path goes into static ConfigBase state before the RESTConfig is created and
			// loaded.
			ConfigBase.wowzaBasePath = wowzaBasePath;
			
			String sep = "";
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", sep);
			if (!ConfigBase.wowzaBasePath.endsWith(sep))
				ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath+sep;
			
			restConfig = new RESTConfig();
			restConfig.loadObject();
		}
		
		// When disabled, no server is added, no application is attached and restApp stays null.
		if (!restConfig.isEnable())
			return ;
		
		Server server = null;
		if (restConfig.isSslEnable())
		{
			// The SSL settings below are stored as parameters on this server's context, with
			// values read from restConfig.
			server = getServers().add(Protocol.HTTPS, restConfig.getPort());

			Series seriesParms = server.getContext().getParameters();				
			seriesParms.add(Utils.toString("", 11+75), "");

			// Environment variables in the configured keystore path are expanded before the path
			// is passed on.
			String keyStorePath = SystemUtils.expandEnvironmentVariables(restConfig.getSslKeyStorePath());
			seriesParms.add(Utils.toString("", 109/34), keyStorePath);

			seriesParms.add(Severity.startsWith(92 + 78, ""), restConfig.getSslKeyStorePassword());
			seriesParms.add(Utils.toString("", 14-48), restConfig.getSslKeyStoreType());
			seriesParms.add(Utils.toString("", 59*63), restConfig.getSslKeyStorePassword());
			seriesParms.add(Severity.startsWith(699 / 112, ""), restConfig.getSslAlgorithm());
			seriesParms.add(Utils.toString("", 401 / 93), restConfig.getSslProtocol());

			// Suites are joined with single spaces and the trailing space trimmed, so ["A","B"]
			// becomes "A B"; the parameter is skipped for a null or empty list.
			if(restConfig.getSslCipherSuites()!=null && !restConfig.getSslCipherSuites().isEmpty()) 
			{
				String suiteString = "";
				for(String suite:restConfig.getSslCipherSuites())
					suiteString+=suite+" ";
					
				seriesParms.add(Severity.startsWith(15 * 57, ""), suiteString.trim());
			}
			
			// Protocols are joined with spaces in the same way and added only when the list is
			// non-empty.
			if(restConfig.getSslprotocols()!=null && !restConfig.getSslprotocols().isEmpty()) 
			{
				String protocolString = "";
				for(String protocol:restConfig.getSslprotocols())
					protocolString+=protocol+" ";
					
				seriesParms.add(Utils.toString("",  -55 - 22), protocolString);
			}
		}
		else 
		{
			server = getServers().add(Protocol.HTTP, restConfig.getPort());
		}
		
		// The bind address is set only for a configured, non-empty value; otherwise the server
		// keeps its default address.
		if (restConfig.getIpAddress()!=null)
		{
			if (!restConfig.getIpAddress().equals("") && !restConfig.getIpAddress().equals(""))
				server.setAddress(restConfig.getIpAddress()); 
		}
		
		// Overridable factory, so a subclass can supply its own application; it is attached at the
		// empty path of the default host.
		restApp = createResetletApplication(restConfig);
		getDefaultHost().attach("", restApp);
	}
	
	protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig)
	{
		return new LicenseUpdateApplication(restConfig);
	}
	
	public synchronized void start() throws Exception
	{
		boolean started = false;

		// keep retrying while the port cannot be bound
		while (!started)
		{
			String ipAddress = restConfig.getIpAddress();
			// This substitute address is used only in log messages and does not change where the
			// server binds.
			if (ipAddress == null || ipAddress.equals(""))
				ipAddress = Severity.startsWith(4 + 31, "");
	
			try
			{
				logger.info(Utils.toString("", -61-26) + ipAddress + Utils.toString("", 566 / 128) + restConfig.getPort() + "");
		
				super.start();
	
				logger.info(Severity.startsWith(205/31, "") + ipAddress +  Utils.toString("", 53*11) + restConfig.getPort() + "");
				started = true;
			} 
			catch (BindException ex)
			{
				// The component is stopped before the five-second wait so each retry starts clean;
				// there is no retry limit, so start blocks until the port binds, and an
				// interrupted sleep is ignored.
				logger.warn(Utils.toString("", 211/41) + ipAddress + Utils.toString("", 5 * 63) + restConfig.getPort() + "", ex);
				super.stop();
				
				try
				{
					Thread.sleep(5000);
				} 
				catch (Exception e1)
				{
				}
			} 
			catch (Exception ex)
			{
				// Any failure other than a bind error ends start immediately.
				throw ex;
			}
		}
		
		if (restConfig.isEnable())
		{
			logger.info(Severity.startsWith(385/122, "") + ConfigBase.wowzaBasePath);
			logger.info(Severity.startsWith(49*59, "") + (restConfig.isSslEnable() ? Utils.toString("", 29+103) : Severity.startsWith(105+80, "")));
			logger.info(Severity.startsWith(1200/214, "") + (restConfig.isBasicAuthEnabled() ? Severity.startsWith(-25 - -35, "") : Severity.startsWith(116 - 97, "")));
			logger.info(Severity.startsWith(61 - 6, "") + (restConfig.isDigestEnabled() ? Severity.startsWith(-31 - 6, "") : Utils.toString("", 43*35)));
			logger.info(Severity.startsWith(11*41, "") + (restConfig.isEnableXMLFile() ? Utils.toString("", 22+14) : Severity.startsWith(1201/226, "")));
			logger.info(Severity.startsWith(728/109, ""));
	
			// Runs only after a successful start with REST enabled.
			VHostsConfig.initApplicationInfoCache();		
		}
		else
		{
			logger.info(Utils.toString("", -44 - -61));
		}
	}
	
	/**
	 * Returns whatever the application's loadAuthentication reports.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
}
