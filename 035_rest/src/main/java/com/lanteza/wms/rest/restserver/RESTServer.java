/*
 * Builds a Restlet component that serves the REST application over HTTP or HTTPS, as RESTConfig
 * directs. The constructor registers the server helpers and the Jackson converter with the global
 * Restlet engine. It then loads the configuration if none was passed, creates the connector and
 * attaches RestletApplication. start retries binding every five seconds until it succeeds, and
 * logs the active settings. It then initialises the vhost application cache and, when enabled,
 * launches the documentation server on the application's authorized router. A daemon thread then
 * logs in as a configured user to check that the interface answers. stop shuts the documentation
 * server down before the component.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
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

public class RESTServer extends Component
{
	/**
	 * This is static but reassigned by every constructor, so all instances share the last logger
	 * obtained.
	 */
	static Logger logger = null;

	protected RestletApplication restApp;
	
	protected RESTConfig restConfig;
	
	protected DocumentationRESTServer documentationServer;
	
	/**
	 * When true, start spawns the background credential check once the component is running.
	 */
	protected boolean preloadREST = true;

	public RESTServer(String basePath)
	{
		// A null config makes the other constructor set the base path and load RESTConfig from the
		// files.
		this(basePath, null);
	}
	
	public RESTServer(String basePath, RESTConfig restConfig)
	{	
		this.restConfig = restConfig;
		
		logger = WMSRestLogger.getLogger();
		
		// The engine lists are process-wide. Clearing the server list removes every previously
		// registered connector helper before the two Simple helpers are added.
		@SuppressWarnings("rawtypes")
		List registeredServers = Engine.getInstance().getRegisteredServers();
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List registeredConverters = Engine.getInstance().getRegisteredConverters();
		registeredServers.clear();
		@SuppressWarnings("deprecation")
		HttpServerHelper HttpServerHelper = new HttpServerHelper(null);
		registeredServers.add(0, HttpServerHelper);
		@SuppressWarnings("deprecation")
		HttpsServerHelper HttpsServerHelper = new HttpsServerHelper(null);
		// Both helpers are inserted at index 0, so HTTPS ends up ahead of HTTP in the engine list.
		registeredServers.add(0, HttpsServerHelper);

		// Placed first so Jackson is tried before any other registered converter.
		registeredConverters.add(0, new JacksonConverter());

		if (this.restConfig == null)
		{
			// wowzaBasePath is static, so setting it here affects every later ConfigBase load,
			// including the loadObject call below.
			ConfigBase.wowzaBasePath = basePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";
			
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
		// When the interface is disabled, no connector is added and restApp stays null.
		if (this.restConfig.isEnable())
		{
			Server server = null;
			if (this.restConfig.isSslEnable()){

				server = getServers().add(Protocol.HTTPS, this.restConfig.getPort());

				// The TLS settings are passed as parameters on this connector's own context, read
				// from the loaded config.
				Series<Parameter> parameters = server.getContext().getParameters();
				parameters.add(Utils.toString("", 389 / 76), "");
				// Environment variables in the key store path are expanded before the helper sees
				// it.
				String certStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				parameters.add(Severity.startsWith(-29 - 9, ""), certStorePath);
				parameters.add(Severity.startsWith(21 - -44, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.startsWith(120 + 109, ""), this.restConfig.getSslKeyStoreType());
				parameters.add(Severity.startsWith(1153 / 219, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Utils.toString("", 5 * 55), this.restConfig.getSslAlgorithm());
			    parameters.add(Utils.toString("", 44 - -29), this.restConfig.getSslProtocol());
			    if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty()) {
			    	String cipherSuites = "";
		    		// The suites are joined with single spaces and the result is trimmed, so
		    		// ["A","B"] becomes "A B".
		    		for(String c : this.restConfig.getSslCipherSuites()){
		    			cipherSuites += c+" "; 
		    		}
			        parameters.add(Utils.toString("", 746 / 158), cipherSuites.trim());
			    }
			    if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty()) {
			    	String protocols = "";
		    		for(String p : this.restConfig.getSslprotocols()){
		    			protocols += p+" "; 
		    		}
			        parameters.add(Utils.toString("", -12 - 49),protocols);
			    }
			}else{
				server = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}
			// A bind address is set only for a non-null, non-empty value; otherwise the connector
			// keeps Restlet's default address.
			if(this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
				server.setAddress(this.restConfig.getIpAddress());
			// A protected factory, so a subclass can supply its own application without changing
			// this constructor.
			this.restApp = createResetletApplication(this.restConfig);
			getDefaultHost().attach("", restApp);		
				
		}	
	}

	public RESTConfig getRESTConfig()
	{
		return restConfig;
	}
	
	public RestletApplication getRestletApplication()
	{
		return this.restApp;
	}

	protected RestletApplication createResetletApplication(RESTConfig restConfig)
	{
		return new RestletApplication(restConfig);
	}

	/**
	 * Builds a client from the configured address, port and auth flags, using the first user that
	 * belongs to the checked group. It then makes one quiet REST request to confirm the server
	 * answers with those credentials. Request failures are logged only at debug level, and any
	 * other exception is swallowed, so this check never affects the running server.
	 */
	private final void verifyRESTCredentials()
	{
		try
		{
			String ipAddress = restConfig.ipAddress;
			// A null or empty address falls back to a fixed local address for the request URL.
			if (ipAddress == null || ipAddress.equals(""))
				ipAddress = Severity.startsWith(-14 - 19, "");
	
			WMSClientSecurity wowzaClientSecurity = new WMSClientSecurity();
			wowzaClientSecurity.setServerURL(Severity.startsWith(508 / 86, "") + ipAddress + "" + restConfig.port);
			wowzaClientSecurity.setDigest(restConfig.digestEnabled);
			wowzaClientSecurity.setBasicAuth(restConfig.basicAuthEnabled);
	
			UsersConfig users = new UsersConfig();
			// If the users file fails to load, no request is made.
			if (users.loadObject())
			{
				for(UserConfig user : users.getUsers())
				{
					if (user.isMemberOf(Utils.toString("", 44 - -37)))
					{
						wowzaClientSecurity.setPassword(user.getPrivatePassword());
						wowzaClientSecurity.setUsername(user.getName());
						break;
					}
				}
	
				try
				{
					ServerConfig.getObjectFromRESTQuietly(wowzaClientSecurity);
					logger.info(Severity.startsWith(59 * 41, ""));
				}
				catch (Exception e)
				{
					logger.debug(Utils.toString("", 1175 / 246), e);
				}
			}
		}
		catch (Exception ignore) 
		{ 
		
		}
	}

	
	@Override
	public synchronized void start() throws Exception
	{
		boolean started = false;
		// When disabled, only a notice is logged: no connector exists and no documentation server
		// is started.
		if (restConfig.enable)
		{
			// The loop exits only after super.start returns. A BindException causes a retry with
			// no limit, while any other exception leaves start at once.
			while (!started)
			{
				String ipAddress = restConfig.ipAddress;
				if (ipAddress == null || ipAddress.equals(""))
					ipAddress = Severity.startsWith(49 + 31, "");
				
				try
				{
					logger.info(Utils.toString("", 296 / 79)+ipAddress+Utils.toString("", -52 - -29)+restConfig.port+"");
					
					super.start();
					
					logger.info(Utils.toString("", 418 / 121)+ipAddress+Severity.startsWith(126 - 63, "")+restConfig.port+"");
					
					started = true;
					
					logger.info(Severity.startsWith(7 + 52, ""));
					
					if (preloadREST)
					{
						Thread preloadRESTThread = new Thread(new Runnable() {
							@Override
							public void run()
							{
								verifyRESTCredentials();
							}
						});
						// As a daemon, the check cannot keep the JVM alive after the server stops.
						preloadRESTThread.setDaemon(true);
						preloadRESTThread.start();
					}
				}
				catch (BindException e)
				{
					logger.warn(Severity.startsWith(123 - 87, "")+ipAddress+Utils.toString("", 259 / 56)+this.restConfig.port+"", e);
					// The component is stopped before sleeping, so the next pass calls super.start
					// on a stopped component.
					super.stop();
					
					try
					{
						// pause for 5 seconds
						Thread.sleep(5000);
					}
					catch (Exception ee)
					{
					
					}
				}
				catch (Exception ee)
				{
					throw ee;
				}
			}
			logger.info(Severity.startsWith(91 + 24, "")+ConfigBase.wowzaBasePath);
			logger.info(Severity.startsWith(41 * 39, "")+(restConfig.isSslEnable()?Utils.toString("", 37 + 17):Utils.toString("", 643 / 128)));
			logger.info(Utils.toString("", 55 - 16)+(restConfig.isBasicAuthEnabled()?Severity.startsWith(-40 - 46, ""):Utils.toString("", -40 - 6)));
			logger.info(Utils.toString("", 63 - -29)+(restConfig.isDigestEnabled()?Severity.startsWith(-52 - -39, ""):Utils.toString("", 55 - 56)));
			logger.info(Utils.toString("", 1275 / 212)+(restConfig.isEnableXMLFile()?Severity.startsWith(406 / 91, ""):Utils.toString("", 3 * 15)));
			// This runs only after a successful bind, so the cache is built with the server
			// already accepting requests.
			VHostsConfig.initApplicationInfoCache();
			if (restConfig.isDocumentationServerEnable())
			{
				// It shares this restConfig and routes through restApp's authorized router.
				// restApp exists here because the constructor created it under the same enable
				// check.
				documentationServer = new DocumentationRESTServer(ConfigBase.wowzaBasePath, restConfig);
				documentationServer.init(restApp.getApiAuthorizedRouter());
				documentationServer.start();
			}
		}
		else
		{
			logger.info(Severity.startsWith(31 + 28, ""));
		}
	}
	
	@Override
	public synchronized void stop() throws Exception
	{
		// The documentation server is stopped first, then this component's own connectors.
		if (documentationServer != null)
			documentationServer.stop();
		super.stop();
	}
	
	public Boolean reloadAuthentication()
	{
		// Lets the application reload its authentication settings without restarting the
		// connectors.
		return this.restApp.loadAuthentication();
	}
}
