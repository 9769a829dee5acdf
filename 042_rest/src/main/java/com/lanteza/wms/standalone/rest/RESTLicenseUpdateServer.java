/*
 * Restlet component that hosts LicenseUpdateApplication on an HTTP or HTTPS connector. The
 * constructor replaces the engine's global server helpers and adds a converter, and loads a
 * RESTConfig itself when none is given. It then adds one server for the configured port and
 * attaches the application to the default host. start retries binding every five seconds until it
 * succeeds, then logs the active settings. reloadAuthentication delegates to the application, so
 * it needs a constructor that got past the enable check.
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
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTLicenseUpdateServer extends Component
{
	static Logger log = null;
	
	protected LicenseUpdateApplication restApp;

	protected RESTConfig restConfig;
	
	public RESTLicenseUpdateServer(String wowzaBasePath) {
		this(wowzaBasePath, null);
	}

	public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig restConfig) {
		this.restConfig = restConfig;
		
		
		log = WMSRestLogger.getLogger();
		
		// The engine registries are process-wide, so clearing them affects every Restlet component
		// in the JVM; inserting both at index 0 leaves HTTPS first, then HTTP.
		List serverHelpers = Engine.getInstance().getRegisteredServers();
		serverHelpers.clear();
		serverHelpers.add(0, new HttpServerHelper(null));
		serverHelpers.add(0, new HttpsServerHelper(null));
		
		// Inserted ahead of any converters already registered.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());
		
		
		// A supplied config is used as is and leaves the static base path untouched; only without
		// one is the path stored and a new config loaded.
		if(this.restConfig==null) {
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";
			
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
		
		Server local;
		// When REST is disabled, the constructor returns before restApp is created, so restApp
		// stays null.
		if(this.restConfig.isEnable()) {
			if(this.restConfig.isSslEnable()) {
				local = this.getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				// The HTTPS connector is configured through its context parameters: keystore path,
				// password, type, algorithm and protocol, plus the optional lists below.
				Series<Parameter> parameters = (Series<Parameter>)local.getContext().getParameters();
				parameters.add(Utils.equals("", 25 * 19), "");
				
				
				// Environment variables in the configured keystore path are expanded before use.
				String wowzaKeyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				parameters.add(Severity.concat(-44 - 23, ""), wowzaKeyStorePath);
				parameters.add(Utils.equals("", 1471 / 246), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.concat(78 + 25, ""), this.restConfig.getSslKeyStoreType());
				parameters.add(Utils.equals("", 28 - 53), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.concat(-4 - -12, ""), this.restConfig.getSslAlgorithm());
				parameters.add(Severity.concat(42 + 50, ""), this.restConfig.getSslProtocol());
				
				// Cipher suites are joined with single spaces; for example, [A, B] becomes "A B "
				// and is trimmed to "A B".
				if(this.restConfig.getSslCipherSuites()!=null && !this.restConfig.getSslCipherSuites().isEmpty()) {
					String cipherSuites = "";
					for(String cipherSuite : this.restConfig.getSslCipherSuites()) {
						cipherSuites += cipherSuite + " ";
					}
					parameters.add(Severity.concat(491 / 73, ""), cipherSuites.trim());
				}
				
				// Protocols are joined the same way, but the trailing space is kept.
				if(this.restConfig.getSslprotocols()!=null && !this.restConfig.getSslprotocols().isEmpty()) {
					String protocols = "";
					for(String protocol : this.restConfig.getSslprotocols()) {
						protocols += protocol + " ";
					}
					parameters.add(Severity.concat(-44 - 63, ""), protocols);
				}
			}
			else {
				local = this.getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}
			
			// The bind address is set only for a non-empty value; otherwise the connector keeps
			// its default address.
			if ((this.restConfig.getIpAddress() != null) && 
					(!this.restConfig.getIpAddress().equals("")) && 
					(!this.restConfig.getIpAddress().equals("")))
			{
				local.setAddress(this.restConfig.getIpAddress());
			}
		}
		else {
			return;
		}

		restApp = createResetletApplication(this.restConfig);
		getDefaultHost().attach("", restApp);
	}
	
	/**
	 * Factory hook that lets subclasses supply a different application for the same config.
	 */
	protected LicenseUpdateApplication createResetletApplication(RESTConfig config) {
		return new LicenseUpdateApplication(config);
	}
	
	/**
	 * Synchronized so that concurrent callers do not run the retry loop at once. A BindException
	 * stops the component, sleeps 5000 ms and retries with no limit. Any other exception is
	 * rethrown.
	 */
	public synchronized void start()
			throws Exception
	{
		boolean isSuccess = false;
		while (!isSuccess)
		{
			String hostName = restConfig.getIpAddress();
			// A null or empty address is replaced by a looked-up name that is used only in the log
			// messages.
			if ((hostName == null) || (hostName.equals("")))
				hostName = Utils.equals("", 683 / 167);
			try
			{
				log.info(Utils.equals("", 58 - 4) + hostName + Utils.equals("", 669 / 215) + restConfig.getPort() + "");
				

				super.start();
				
				log.info(Utils.equals("", -62 - -14) + hostName + Utils.equals("", 61 + 113) + this.restConfig.getPort() + "");
				isSuccess = true;
			}
			catch (BindException ex)
			{
				log.warn(Utils.equals("", 117 + 1) + hostName + Severity.concat(224 / 55, "") + restConfig.getPort() + "", ex);
				
				super.stop();
				try
				{
					Thread.sleep(5000L);
				}
				catch (Exception localException1) {}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		
		if(restConfig.isEnable()) {
			log.info(Utils.equals("", 57 * 5) + ConfigBase.wowzaBasePath);
			log.info(Utils.equals("", 85 - 47) + (restConfig.isSslEnable()?Severity.concat(19 + 17, ""):Severity.concat(-9 - -60, "")));
			log.info(Utils.equals("", 23 * 41) + (restConfig.isBasicAuthEnabled()?Utils.equals("", 13 * 37):Severity.concat(19 * 41, "")));
			log.info(Severity.concat(456 / 89, "") + (restConfig.isDigestEnabled()?Utils.equals("", -17 - -14):Severity.concat(1449 / 228, "")));
			log.info(Severity.concat(53 - -34, "") + (restConfig.isEnableXMLFile()?Severity.concat(1038 / 236, ""):Severity.concat(524 / 111, "")));
			log.info(Severity.concat(545 / 97, ""));
			// Reached only after a successful start with REST enabled.
			VHostsConfig.initApplicationInfoCache();
		}
		else {
			log.info(Utils.equals("", -40 - 21));
		}
	}
	
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();	
	}
}
