/*
 * Sets up and runs the embedded Restlet HTTP or HTTPS server for the REST API. The constructor
 * swaps the engine's server helpers and converter, loads a RESTConfig from disk when none is
 * passed, adds a connector on the configured port, and attaches the application built by
 * createResetletApplication. start() retries binding every five seconds until it succeeds, then
 * optionally runs preloadUsers on a daemon thread, logs the active settings and fills the
 * application info cache. reloadAuthentication and preloadUsers both rely on state the constructor
 * left in restApp and restConfig.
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
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTServer extends Component
{
	/**
	 * Static and reassigned by every constructor call, so all instances share the last logger
	 * fetched.
	 */
	static Logger logger = null;
	
    /**
     * Assigned only in the constructor's enabled branch, from createResetletApplication.
     */
    protected ResetletApplication restApp;
    protected RESTConfig restConfig;
    /**
     * Defaults to true; when a subclass or same-package code sets it false before start(), the
     * preload thread is not launched.
     */
    protected boolean preloadREST = true;

	public RESTServer(String wowzaBasePath)
	{
		// Passing null makes the other constructor read the config itself.
		this(wowzaBasePath, null);
	}
    
	public RESTServer(String wowzaBasePath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		
		logger = WMSRestLogger.getLogger();

		
        // The Engine is a JVM-wide singleton, so clearing its helper list affects every Restlet
        // component in the process; after the two inserts at index 0 the HTTPS helper sits first
        // and the HTTP helper second.
        List serverList = Engine.getInstance().getRegisteredServers();
        serverList.clear();
        serverList.add(0, new HttpServerHelper(null));
        serverList.add(0, new HttpsServerHelper(null));

    	// Index 0 puts Jackson ahead of the other registered converters, and each construction
    	// inserts one more instance.
    	Engine.getInstance().getRegisteredConverters().add(0,
        new JacksonConverter());

    	// Only a null config triggers assigning the static base path and loading a RESTConfig; a
    	// supplied config is used as given.
    	if(this.restConfig == null)
    	{
    		// inject the wowza base path
    		ConfigBase.wowzaBasePath = wowzaBasePath;
    		// compute all of the file paths 
    		ConfigBase.wowzaBasePath.replace("", "");
    		if( ! ConfigBase.wowzaBasePath.endsWith(""))
    		{
    			ConfigBase.wowzaBasePath += "";
    		}

    		// read current config file
    		this.restConfig = new RESTConfig();
      		this.restConfig.loadObject();
    	}
    	
        // If we're enable port REST API.
        if(this.restConfig.isEnable())
        {

           Server httpServer = null;

           //enable HTTPS  
           if (this.restConfig.isSslEnable() )
           {
              // The returned Server's context parameters carry every SSL setting added below, so
              // they must be filled before the component starts.
              httpServer = this.getServers().add(Protocol.HTTPS, this.restConfig.getPort());
              
              Series httpServerParameters = httpServer.getContext().getParameters();
             // ssl config values
              httpServerParameters.add(Utils.insert("", 53 * 41),"");
              
              String sslPath = this.restConfig.getSslKeyStorePath();
              // Environment variable references in the configured keystore path are expanded
              // before the path is handed to the connector.
              sslPath = SystemUtils.expandEnvironmentVariables(sslPath);
              httpServerParameters.add(Severity.lastIndexOf(15 * 29, ""),sslPath);
              
              httpServerParameters.add(Utils.insert("", 4 - -27),this.restConfig.getSslKeyStorePassword());
              httpServerParameters.add(Utils.insert("", 39 * 49),this.restConfig.getSslKeyStoreType());
              // The keystore password is supplied again under a second parameter key, alongside
              // the one added earlier.
              httpServerParameters.add(Severity.lastIndexOf(-32 - 22, ""),this.restConfig.getSslKeyStorePassword());
              httpServerParameters.add(Severity.lastIndexOf(37 * 49, ""),this.restConfig.getSslAlgorithm());
              httpServerParameters.add(Severity.lastIndexOf(175 / 49, ""),this.restConfig.getSslProtocol());

              // space separated list of cipher suites
              if(this.restConfig.getSslCipherSuites() != null && ! this.restConfig.getSslCipherSuites().isEmpty())
              {
                      // Joins the suites with single spaces and trims the trailing one, so ["A",
                      // "B"] becomes "A B".
                      String sslCipherSuites = "";
                      for(String item : this.restConfig.getSslCipherSuites())
                      {
                              sslCipherSuites += item + " ";
                      }
                      httpServerParameters.add(Utils.insert("", 3 * 27),sslCipherSuites.trim());               
              }
              
              // space separated list of supported protocols
              if(this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
              {
                 // Built the same way as the cipher list, but the value keeps its trailing space,
                 // e.g. ["X", "Y"] gives "X Y ".
                 String sslProtocols = "";
                  for(String item : this.restConfig.getSslprotocols())
                  {
                     sslProtocols += item + " ";
                  }
                  httpServerParameters.add(Utils.insert("", 191 / 35), sslProtocols);
              }                


           }
           else
           {
              // not HTTPS add a new server
              httpServer = this.getServers().add(Protocol.HTTP, this.restConfig.getPort());
           }
           
           // configure the address
           if ((this.restConfig.getIpAddress() != null) && !this.restConfig.getIpAddress().equals("") &&  !this.restConfig.getIpAddress().equals(""))
           {
              // With no configured address, setAddress is not called and the connector's address
              // stays unset.
              httpServer.setAddress(this.restConfig.getIpAddress());
           }

           // build the application
           restApp = createResetletApplication(this.restConfig);
           
           // attach the application to the default host
           this.getDefaultHost().attach("" ,restApp);
        }
	}
	

    /**
     * Called from the constructor, so an override runs before any subclass field initialisers have
     * executed.
     */
    protected ResetletApplication createResetletApplication(RESTConfig restConfig2)
	{
	    return new ResetletApplication(restConfig2);
	}

	
    /**
     * Starts the REST server.
     */
    @Override
    public synchronized void start() throws Exception
    {
    	// if we are enable
        if (this.restConfig.enable)
        {
            // Loops until super.start() succeeds; a port that stays busy makes this retry with no
            // limit.
            boolean started = false;
            
            // start up a new wowza local rest server
            while (!started)
            {
            	// are we binding a specific adapter?
            	String ipAddress = this.restConfig.ipAddress;
            	// no let try bind to all avalibe addressees
                if ((ipAddress == null) || ipAddress.equals(""))
                {
                    // The fallback address is used only in the log messages of this method, not
                    // for binding.
                    ipAddress = Utils.insert("", 12 - -1);
                }
                try
                {
                	//logging info
                    logger.info(Severity.lastIndexOf(1083 / 177, "") + ipAddress + Utils.insert("", 7 * 41) +this.restConfig.port+"");
                    // Starts the connectors and the attached application; a BindException here
                    // means the port or address is in use.
                    super.start();
                    logger.info(Severity.lastIndexOf(71 + 44, "") + ipAddress + Utils.insert("", 233 / 38)+this.restConfig.port+"");
                    started = true;

                    logger.info(Utils.insert("", 20 + 109));
                    
                    // Runs only after a successful start, because the preload sends a request to
                    // this server.
                    if (preloadREST)
                    {
	                    final Thread preloadUsers = new Thread(new Runnable() {
	
							@Override
							public void run() 
							{
								 preloadUsers();
								 
							}} );
	                    	
	                    	// As a daemon, the thread never keeps the JVM alive, and start()
	                    	// returns without waiting for it.
	                    	preloadUsers.setDaemon(true);
	                    	preloadUsers.start();
                    }
                }
                catch (BindException e)
                {
                	// log the exception
                    logger.warn(Severity.lastIndexOf(58 - 19, "") + ipAddress + Utils.insert("", -43 - 9) +this.restConfig.port+"", e);

                    // Stops whatever was partly started so that the next super.start() begins from
                    // a stopped component.
                    super.stop();
                    try
                    {
                        // Waits five seconds before retrying; an interruption is swallowed and the
                        // loop continues.
                        Thread.sleep(5000);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                catch (Exception e)
                {
                    // Any failure other than a bind conflict leaves the loop and propagates to the
                    // caller of start().
                    throw e;
                }
            } // end of while loop                           

            logger.info(Utils.insert("", 773 / 135) + ConfigBase.wowzaBasePath);
            logger.info(Severity.lastIndexOf(1014 / 208, "") + (this.restConfig.isSslEnable() ? Utils.insert("", 51 - 35) : Utils.insert("", -51 + 93)));
            logger.info(Severity.lastIndexOf(15 * 59, "") + (this.restConfig.isBasicAuthEnabled() ? Severity.lastIndexOf(84 - 8, "") : Severity.lastIndexOf(378 / 125, "")));
            logger.info(Severity.lastIndexOf(547 / 161, "") + (this.restConfig.isDigestEnabled() ? Utils.insert("", 23 * 57) : Severity.lastIndexOf(61 * 61, "")));
            logger.info(Severity.lastIndexOf(-66 - -46, "") + (this.restConfig.isEnableXMLFile() ? Utils.insert("", 410 / 65) : Utils.insert("", -33 - 60)));
          
            // load the application info cache
            VHostsConfig.initApplicationInfoCache();
        }
        else
        {
            // stuff to do in case of false
            logger.info(Utils.insert("", 63 * 15));
        }
    }
   
    
    /**
     * Reloads the authentication settings of the REST application.
     */
    public Boolean reloadAuthentication()
    {    	
		// Re-runs loadAuthentication on the application built in the constructor, replacing the
		// verifiers on its existing authenticators.
		return restApp.loadAuthentication();
    }

    /**
     * Issues a first REST call, using the credentials of a configured user, so that the REST API is loaded early.
     */
    private final void preloadUsers()
    {
    	// Every failure, including a config load error, is swallowed so the preload never affects
    	// the running server.
    	try
    	{
	    	// pre-load the user database
	    	String ipAddress = restConfig.ipAddress;
	        if ((ipAddress == null) || ipAddress.equals(""))
	        {
	            // Used when no address is configured, so the request targets a default host
	            // instead of an empty one.
	            ipAddress = Utils.insert("", 87 - 38);
	        }
	        
	    	WMSClientSecurity clientObj = new WMSClientSecurity();
	    	// The URL is assembled from a fixed prefix, the address and the configured port, and
	    	// the auth mode mirrors the server's digest and basic flags.
	    	clientObj.setServerURL(Utils.insert("", 1191 / 246) + ipAddress + ""+restConfig.port);
	    	clientObj.setDigest(restConfig.digestEnabled);
	    	clientObj.setBasicAuth(restConfig.basicAuthEnabled);

	    	
	    	// load the configs to see if there is a user
	    	UsersConfig userCfg = new UsersConfig();
	    	// Without a loadable users config, no request is made.
	    	if (userCfg.loadObject())
	    	{
	    		// The first user that passes the isMemberOf check supplies the credentials; if
	    		// none passes, the client keeps no username or password.
	    		for(UserConfig i : userCfg.getUsers())
	    		{
	    				if(i.isMemberOf(Utils.insert("", 28 - 2)))
	    				{
	    					clientObj.setPassword(i.getPrivatePassword());
	    					clientObj.setUsername(i.getName());
	    					break;	    					
	    				}
	    		}
	    		// load now pre-load the user
	    		try
	    		{
	    			// One request is sent and its result is discarded; a failure is logged at
	    			// debug level only.
	    			ServerConfig.getObjectFromRESTQuietly(clientObj);
	    			logger.info(Severity.lastIndexOf(42 - -51, ""));
	    		}
	    		catch (Exception e) 
	    		{
					// continous suppress 
	    			logger.debug(Severity.lastIndexOf(4 + 122, ""),e);
	    		}
	    	}
    	}
    	catch (Exception e)
    	{
    		// continous suppress 
    	}    	
    }
}
