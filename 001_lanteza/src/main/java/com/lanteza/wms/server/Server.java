/*
 * Runs a media server process around one shared Server object. start() loads logging and
 * Server.xml, creates the shared thread pool, admin agent and vhost list, then brings up the
 * command interface, every configured vhost's Apache MINA socket acceptors, the optional REST
 * server, a JVM shutdown hook and a watchdog; stopServer() takes these down in roughly reverse
 * order. Registered IServerNotify listeners hear create, init, shutdown-start and
 * shutdown-complete events. Connection and licence events from each vhost flow through inner
 * notifier classes into server-wide counters and trackers, several of which XOR a caller's byte
 * key with values held in MediaStreamBase.sinfo. Before any port is bound, startup reads a licence
 * key file and applies hardware-address and IP-range filters from sinfo, ending the process on a
 * mismatch.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderUsageTracker;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.common.support.MinaSupport;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.util.NewThreadExecutor;

/**
 * Represents the media server implementation. Core implementation
 * of the media server.
 */

public class Server implements IServer
{
	/**
	 * Created lazily by getInstance; start() makes the first call, so later callers get the object
	 * that start() configured.
	 */
	private static Server instance = null;
	public static ILogNotify logNotifier = null;

	/**
	 * Returns the singleton instance of the server.
	 *
	 * @return the singleton instance of the server
	 */
	public static Server getInstance()
	{
		// The first call runs the constructor, which fills the licence and connection counter
		// arrays and loads the command interface commands.
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Command-line entry point; the arguments are ignored and start() does all setup.
	 */
	public static void main(String args[])
	{
		start();
	}

	/**
	 * Reads Server.xml through ServerUtils with this object as the target. When Bootstrap reports
	 * no URL, only an error line is printed and the server keeps its field defaults, for example
	 * 16 core threads and a keep-alive of 5000.
	 */
	private void loadConfig()
	{
			String configURL = Bootstrap.getServerXMLURL();
			if (configURL != null)
				ServerUtils.loadConfigFile(this, configURL);
			else
				System.out.println("ERROR: " + "Server.xml missing.");
	}

	@NoMBean
    /**
	 * Starts a server instance running as an executable process.
	 */
    public static void start()
    {
    	Server server = getInstance();
    	// the request code reads received buffers through array(), so MINA hands out heap buffers
    	org.apache.mina.common.ByteBuffer.setUseDirectBuffers(false);
    	// Logging is set up before anything else so that the log calls of every later step reach
    	// the configured output.
    	server.initLogging();

        server.loadConfig();
        // The id generator takes the server properties, so it is initialized only after Server.xml
        // has been loaded.
        server.clientIdGenerator.init(server.properties);

        // The shared pool is sized from corePoolSize, maximumPoolSize and keepAliveTime, which
        // Server.xml may have set. With no config they are 16, 16 and 5000. The command interface
        // runs on this pool and stopServer terminates it.
        server.threadPool = new ThreadPool(null, "Server");
        server.threadPool.init(server.getCorePoolSize(), server.getMaximumPoolSize(), server.getKeepAliveTime());

        // The agent is only created here; it is started later with the JMX remote config, after
        // startServer has run.
        server.createAdminAgent();

        // The vhost list must be loaded before startVHosts, which walks its items.
        server.vhostList.loadConfig();

        // Listeners get onServerCreate once config and the thread pool exist but before any port
        // is bound.
        server.notifyServerCreate();

        server.startMediaIndexCache();

        // startServer sets the handshake values of RequestConnectHandshake, and it runs before
        // startVHosts, so no RTMP connection is accepted before that state is in place.
        server.startServer();

        JMXRemoteConfig jmxRemoteConfig = server.getJmxRemoteConfig();
        server.startAdminAgent(jmxRemoteConfig);
        
        // The command interface is bound before the vhost ports, so it can answer while vhosts are
        // still starting or retrying a bind.
        server.startCommandInterface();

        server.startVHosts();
        server.startRESTServer();
        // The shutdown hook and watchdog are installed last, after every port has been bound.
        server.startShutdownHook();

        // onServerInit is the last step; listeners see a server whose vhosts, REST server and hook
        // are all in place.
        server.notifyServerInit();
    }
    
	private void initLogging()
	{
		// Without a log4j URL nothing below runs: no LogNotify class is loaded and
		// WMSLoggerFactory is not initialized.
		String configURL = Bootstrap.getServerLog4jPropertiesURL();
		if(configURL != null)
		{
			String logNotifyClassName = System.getProperty("com.lanteza.wms.logging.LogNotify");
			if (logNotifyClassName != null)
			{
				System.out.println("Setup LogNotify class: " + logNotifyClassName);
				try
				{
					Class<?> clazz = Class.forName(logNotifyClassName);
					if(clazz != null)
					{
						// newInstance needs a public no-argument constructor. Any failure,
						// including a class that does not implement ILogNotify
						// (ClassCastException), lands in the catch below and leaves logNotifier
						// null.
						logNotifier = (ILogNotify) clazz.newInstance();
						System.out.println("Setup LogNotify successful");
					}
					else
					{
						System.out.println("ERROR: " + "Error creating " + "com.lanteza.wms.logging.LogNotify" + " (" + logNotifyClassName + "): Can't find class.");
					}
				} 
				catch (Exception e)
				{
					System.out.println("ERROR: " + "Error creating " + "com.lanteza.wms.logging.LogNotify" + " (" + logNotifyClassName + "): " +e.toString());
				}
			}

			// Runs whether or not the notifier class was created, so a bad LogNotify setting only
			// costs the notifier.
			WMSLoggerFactory.initializeLogging(configURL);

		}
		else
			System.out.println("ERROR: " + "log4j.properties not found.");
	}
	
	@NoMBean
	/**
	 * Stops a server instance running as an executable process.
	 */
	public void stopServer()
	{
		// Listeners hear shutdown-start before anything is stopped and shutdown-complete only
		// after the thread pool is gone.
		notifyServerShutdownStart();

		// The hook and watchdog go first. If JVM shutdown is already under way, removeShutdownHook
		// throws IllegalStateException, which stopShutdownHook swallows, so the remaining steps
		// still run.
		stopShutdownHook();
		// REST server, vhosts, command interface, admin agent and media index cache are stopped
		// before the shared thread pool, which the command interface's filter chain still uses up
		// to that point.
		stopRESTServer();
		stopVHosts();
        stopCommandInterface();
		stopAdminAgent();
		stopMediaIndexCache();
		
		// Errors from terminate are ignored; the field is cleared in finally, so a second
		// stopServer call skips this block.
		if (threadPool != null)
		{
			try
			{
				threadPool.terminate();
			}
			catch (Exception e)
			{}
			finally
			{
				threadPool = null;
			}
		}
				
		notifyServerShutdownComplete();
		
		// Final log entry of the run, written with status 200 through the Application class
		// logger.
		WMSLoggerFactory.getLogger(Application.class).info(null, null, "server", "server-stop", 200, null);
	}

	private void startMediaIndexCache()
	{
		MediaIndexCacheSingleton cs = MediaIndexCacheSingleton.getInstance();
		cs.start();
	}

	private void stopMediaIndexCache()
	{
		MediaIndexCacheSingleton cs = MediaIndexCacheSingleton.getInstance();
		cs.shutdown();	
	}
	
	private void startShutdownHook()
	{
		// The hook is handed this server so that it can act on it when the JVM exits.
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		
		// The watchdog gets this server and the value 500, and is a daemon thread, so it never
		// keeps the JVM alive on its own.
		serverWatchdog = new ServerWatchdog(this, 500);
		serverWatchdog.setDaemon(true);
		serverWatchdog.start();
	}
	
	/**
	 * Each half has its own try block, so a failure halting the watchdog does not prevent removing
	 * the hook; both fields are cleared either way on success.
	 */
	private void stopShutdownHook()
	{
		try
		{
			if (serverWatchdog != null)
				serverWatchdog.halt();
			serverWatchdog = null;
		}
		catch (Exception e)
		{}

		try
		{
			if (shutdownHook != null)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			shutdownHook = null;		
		}
		catch (Exception e)
		{}
	}
    
    /**
     * Used heap in whole kilobytes, from total minus free memory with integer division. Example:
     * total 268435456 and free 134217728 bytes leave 134217728 used, giving "131072 KB"; a
     * remainder under 1024 bytes is dropped.
     */
    private String getHeapSize()
    {
    	long total = Runtime.getRuntime().totalMemory();
    	long free = Runtime.getRuntime().freeMemory();
    	long used = total - free;
    	Long usedkb = new Long(used / 1024);
    	StringBuffer heap = new StringBuffer();
    	heap.append(usedkb);
    	heap.append(" KB");
    	return heap.toString();
    }

	private void createAdminAgent()
	{
		// The agent gets this server and the vhost list; startAdminAgent and stopAdminAgent do
		// nothing until it exists.
		adminAgent = new AdminAgent(this, vhostList);
	}

	private void startAdminAgent(JMXRemoteConfig jmxRemoteConfig)
	{
		if (adminAgent != null)
        {
			adminAgent.start(jmxRemoteConfig);
        }
    }

	/**
	 * The field is cleared whether or not an agent existed, so repeated calls are harmless.
	 */
	public void stopAdminAgent()
    {
        if (adminAgent != null)
        {
    		adminAgent.shutdown();
        }
    		adminAgent = null;
    }
    
    /**
     * The vhosts list is guarded by its own monitor; startVHost adds and stopVHost removes under
     * it.
     */
    private void addVHost(VHost vhost)
    {
    	synchronized(vhosts)
    	{
    		vhosts.add(vhost);
    	}
    }
    
    private void removeVHost(VHost vhost)
    {
    	synchronized(vhosts)
    	{
    		vhosts.remove(vhost);
    	}
    }
    
    /**
     * Returns a copy made under the lock, so callers such as updateIOPerformance can iterate while
     * vhosts start or stop.
     */
    private List getVHosts()
    {
    	List vl = null;
    	synchronized(vhosts)
    	{
    		vl = new ArrayList(vhosts);
    	}
    	return vl;
    }

    /**
     * Starts the command interface for the server.
     */
    public void startCommandInterface()
	{
		try
		{
			HostPort commandInterfaceHostPort = getCommandInterfaceHostPort();
			if (commandInterfaceHostPort != null)
			{
				InetAddress addr = commandInterfaceHostPort.getAddress();
				int port = commandInterfaceHostPort.getPort();

				InetSocketAddress port0 = null;
				// A null address binds on all local addresses at the given port.
				if (addr == null)
					port0 = new InetSocketAddress(port);
				else
					port0 = new InetSocketAddress(addr, port);

				IoAcceptor acceptor = new SocketAcceptor();
				SocketAcceptorConfig cfg = new SocketAcceptorConfig();

				commandInterfaceHostPort.configureSocketAcceptor(cfg);
				
				// MANUAL thread model: MINA adds no executor of its own. The ExecutorFilter placed
				// first in the chain moves events onto the server pool, so the protocol codec
				// after it runs on pool threads.
				cfg.setThreadModel(ThreadModel.MANUAL);
				@SuppressWarnings("deprecation")
				ExecutorFilter threadPoolFilter = new ExecutorFilter(new ExecutorExecutor(threadPool.getExecutor()));
				cfg.getFilterChain().addLast("threadPool", threadPoolFilter);
				cfg.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new CommandInterfaceProtocolCodecFactory()));
				WMSLoggerFactory.getLogger(Server.class).info("CMDInterface now listening: " + commandInterfaceHostPort.toString(), "server", "comment");
				acceptor.bind(port0, new CommandInterface(this), cfg);
				// The acceptor is stored only after bind returns, so stopCommandInterface finds it
				// only when the bind worked.
				setCommandInterface(acceptor);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("server core failure: " + e.toString(), "server", "comment");
			e.printStackTrace();
			doWait();
		}
	}

    /**
     * Unbinds all addresses of the stored acceptor. The field is left set, so later calls unbind
     * it again; errors are logged and followed by a 20-second pause.
     */
    public void stopCommandInterface()
	{
		try
        {
			IoAcceptor cmdInterface = (IoAcceptor) getCommandInterface();
			if(cmdInterface != null)
			{
				WMSLoggerFactory.getLogger(Server.class).debug("Close CMDInterface", "server", "comment");
				cmdInterface.unbindAll();
			}
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("server core failure: " + e.toString(), "server", "comment");
			e.printStackTrace();
			doWait();
		}
	}
	
	/**
	 * Starts the REST interface when Server.xml enables it: the rest module's RESTServer (reached by
	 * class name) reads its settings from Server.xml in the conf folder, and gets the REST API classes
	 * recorded with addAuthorizedRESTAPI and addUnAuthorizedRESTAPI once its application is started.
	 */
	@SuppressWarnings("rawtypes")
	public void startRESTServer()
	{
		// Disabled unless setRestServerEnabled(true) was called before start() runs this method;
		// restServerEnabled defaults to false.
		if (!restServerEnabled)
			return;
		try
		{
			// The server is created by reflection, so a missing rest module shows up as
			// ClassNotFoundException, is logged below, and the media server runs without REST.
			restServer = Class.forName("com.lanteza.wms.rest.restserver.RESTServer").getConstructor(String.class).newInstance(Bootstrap.getServerHome(Bootstrap.HOME_CONFIG) + File.separator + Bootstrap.CONFIG_DIR + File.separator);
			restServer.getClass().getMethod("start").invoke(restServer);
			Object restApp = restServer.getClass().getMethod("getRestletApplication").invoke(restServer);
			// APIs are handed over only here, once, after the REST application starts; classes
			// registered later with addAuthorizedRESTAPI or addUnAuthorizedRESTAPI are not passed
			// on.
			if (restApp != null)
			{
				for (Map.Entry<Class, String> api : authorizedRESTAPIs.entrySet())
					restApp.getClass().getMethod("addAuthorizedRESTAPI", Class.class, String.class).invoke(restApp, api.getKey(), api.getValue());
				for (Map.Entry<Class, String> api : unauthorizedRESTAPIs.entrySet())
					restApp.getClass().getMethod("addUnAuthorizedRESTAPI", Class.class, String.class).invoke(restApp, api.getKey(), api.getValue());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("REST interface failure: " + e.toString(), "server", "comment");
		}
	}

	/**
	 * restServer is cleared only when stop returns normally; if stop throws, the error is logged
	 * and the field keeps the object.
	 */
	public void stopRESTServer()
	{
		try
		{
			if (restServer != null)
				restServer.getClass().getMethod("stop").invoke(restServer);
			restServer = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("REST interface failure: " + e.toString(), "server", "comment");
		}
	}

	/**
	 * Starts a server instance.
	 */
    @NoMBean
	public void startServer()
	{
    	try
    	{
    		// The key file sits in the conf folder under Bootstrap.getServerHome(2), the same root
    		// that getConfigFolder uses; its name comes from RTMPRequestAdapter.fN.
    		String serverHome = Bootstrap.getServerHome(2);
    		String lic = serverHome + File.separatorChar + "conf" + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
    		File licf = new File(lic);
    		// Repeats until ApplicationUtils.isGood() is true, calling ApplicationUtils.gs with
    		// the assembled text after each failed round (an empty string when the file is
    		// missing). Any exception, such as an I/O error, leaves the loop through the empty
    		// catch and startup continues.
    		while(true)
    		{
    	    	String s = "";
    	    	if (licf.isFile())
    	    	{
    	    		BufferedReader br = new BufferedReader(new FileReader(licf));
    	    		String l = "";
    	    		boolean en = true;
    	    		while ((l = br.readLine()) != null)
    	    		{
    	    			l = l.trim();
    	    			// Blank lines and lines starting with '-' are skipped.
    	    			if(l.length() == 0 || l.charAt(0) == '-')
    	    				continue;
    	    			// The first kept line is taken as is, a '-' joins it to the second, and
    	    			// later lines are appended with no separator. Example: lines "abc", "def",
    	    			// "ghi" become "ABC-DEFGHI" after the upper-casing below.
    	    			if(s.length() == 0)
    	    				s += l;
    	    			else
    	    			{
    	    				if(en)
    	    					s += "-";
    	    				en = false;
    	    				s += l;
    	    			}
    	    		}
    	    		br.close();

    	    		s = s.toUpperCase();
    	    		Client.decodeS(s);
    	    	}
    	    	if(ApplicationUtils.isGood())
    	    		break;
    	    	ApplicationUtils.gs(s);
    		}
    	}
    	catch (Exception e)
    	{}

		try
		{
			// Looks up the "sl" map of MediaStreamBase.sinfo; when absent nothing here runs. For
			// the key equal to fN(getN(16)), the text returned by an HTTP GET on fN(getN(15)) is
			// compared with each listed value.
			@SuppressWarnings("unchecked")
			Map<String, List<String>> slm = (Map<String, List<String>>) MediaStreamBase.sinfo.get("sl");
			if(slm != null)
			{
		        for(String slmk : slm.keySet())
		        {
		        	if(slmk.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(16))))
		        	{
		        		Map<String, String> requestProperties = null;
		        		byte[] r = HTTPUtils.HTTPRequestToByteArray(RTMPRequestAdapter.fN(ModuleConnect.getN(15)), "GET", null, requestProperties);
		            	if(r != null)
		            	{
		            		String rr = new String(r);
		    				List<String> l = slm.get(slmk);
		    				for(String ls : l)
		    				{
		    					if(ls.equals(rr))
		    					{
		    						// On a match slp becomes "1", which makes ConnectionValidator
		    						// read the fields "c1" and "b1", and the limits "l" and "b"
		    						// become -1, the value getConnectionsMaximum and the startup
		    						// log treat as unlimited.
		    						MediaStreamBase.sinfo.put("slp", "1");
		    						MediaStreamBase.sinfo.put("l", new Integer(-1));
		    						MediaStreamBase.sinfo.put("b", new Integer(-1));
		    						break;
		    					}
		    					
		    				}
		            	}
		        	}
		        }
			}
		}
		catch (Exception e)
		{}

        // These static handshake fields are assigned before initHandshake is called.
        RequestConnectHandshake.clientMagicKey = Base64.decode(RTMPRequestAdapter.fN(ModuleConnect.getN(17)));
        RequestConnectHandshake.magicStrServer = RTMPRequestAdapter.fN(ModuleConnect.getN(24));
        RequestConnectHandshake.magicStrPlayer = RTMPRequestAdapter.fN(ModuleConnect.getN(25));
        RequestConnectHandshake.dhpKeyStr = RTMPRequestAdapter.fN(ModuleConnect.getN(26));
        RequestConnectHandshake.initHandshake();
        
		try
		{
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Server.class);
			wmsLogger.info(null, null, "server", "server-start", 200, MediaStreamBase.p + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber());
			String sv = (String)MediaStreamBase.sinfo.get("ss");
			// Logs only the last five characters of the "ss" value; a null or shorter value
			// throws, which the catch below turns into an error log and a 20-second pause.
			wmsLogger.info(RTMPRequestAdapter.fN(ModuleConnect.getN(3)) + ": " + RTMPRequestAdapter.fN(ModuleConnect.getN(6)) + sv.substring(sv.length() - 5, sv.length()), "server", "comment");

			// Example: l 100 and b 120 give "100 (120 burst)"; l and b both 100 give "100"; a
			// negative l leaves the string empty, and the line below then prints fN(getN(5)) when
			// l is -1.
			String connectionLimitString = "";
			// Unboxing throws NullPointerException when "l" or "b" is missing, which skips the
			// remaining system log lines.
			int connectionLimit = (Integer) MediaStreamBase.sinfo.get("l");
			int burstLimit = (Integer) MediaStreamBase.sinfo.get("b");

			if (connectionLimit >= 0)
			{
				connectionLimitString = connectionLimit + "";
				
				if (connectionLimit != burstLimit)
					connectionLimitString = connectionLimit + " (" + burstLimit + " burst)";
			}
			
			// Prints "0" when ApplicationUtils.isGood() is false, whatever the limits hold.
			wmsLogger.info(RTMPRequestAdapter.fN(ModuleConnect.getN(4)) + ": " + (ApplicationUtils.isGood() ? ((((Integer) MediaStreamBase.sinfo.get("l")).intValue() == -1) ? RTMPRequestAdapter.fN(ModuleConnect.getN(5)) : connectionLimitString) : "0"), "server", "comment");
			wmsLogger.info("Hardware Available Processors: " + Runtime.getRuntime().availableProcessors(), "server", "comment");
			if(AdminAgent.isMBeanServerRunning())
			{
		        // Each read returns -1 when the attribute cannot be read; values are printed in MB
		        // after dividing by 1048576, and only when both the total and the free value are
		        // positive.
		        long totalPhysicalMemorySize = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "TotalPhysicalMemorySize", -1);
		        long totalSwapSpaceSize = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "TotalSwapSpaceSize", -1);
		        long freePhysicalMemorySize = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "FreePhysicalMemorySize", -1);
		        long freeSwapSpaceSize = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "FreeSwapSpaceSize", -1);
		        
		        if(totalPhysicalMemorySize > 0 && freePhysicalMemorySize > 0)
		        	wmsLogger.info("Hardware Physical Memory: " + (freePhysicalMemorySize/1048576) + "MB" + "/" + (totalPhysicalMemorySize/1048576) + "MB", "server", "comment");
		        if(totalSwapSpaceSize > 0 && freeSwapSpaceSize > 0)
		        	wmsLogger.info("Hardware Swap Space: " + (freeSwapSpaceSize/1048576) + "MB" + "/" + (totalSwapSpaceSize/1048576) + "MB", "server", "comment");

		        long maxFileDescriptorCount = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "MaxFileDescriptorCount", -1);
		        // A value of zero or less, including the -1 fallback, is printed as "Unlimited",
		        // and the open count is then not read.
		        wmsLogger.info("Max File Descriptor Count: " + (maxFileDescriptorCount <= 0 ? "Unlimited" : maxFileDescriptorCount), "server", "comment");
		        
		        if(maxFileDescriptorCount > 0)
		        {
		        	long openFileDescriptorCount = AdminAgent.getMBeanValueLong("java.lang:type=OperatingSystem", "OpenFileDescriptorCount", -1);
		        	wmsLogger.info("Open File Descriptor Count: " + openFileDescriptorCount, "server", "comment");
		        }

			}
			wmsLogger.info("OS Name: " + System.getProperty("os.name"), "server", "comment");
			wmsLogger.info("OS Version: " + System.getProperty("os.version"), "server", "comment");
			wmsLogger.info("OS Architecture: " + System.getProperty("os.arch"), "server", "comment");
        	wmsLogger.info("Java Name: " + System.getProperty("java.vm.name"), "server", "comment");
			wmsLogger.info("Java Vendor: " + System.getProperty("java.vm.vendor"), "server", "comment");
			wmsLogger.info("Java Version: " + System.getProperty("java.vm.version"), "server", "comment");
			wmsLogger.info("Java Home: " + System.getProperty("java.home"), "server", "comment");
			wmsLogger.info("Java Max Heap Size: " + (Runtime.getRuntime().maxMemory()/1048576) + "MB", "server", "comment");
			wmsLogger.info("Java Architecture: " + System.getProperty("sun.arch.data.model"), "server", "comment");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("server core failure: " + e.toString());
			e.printStackTrace();
			// After the pause this method returns normally, so start() goes on to the admin agent
			// and the vhosts.
			doWait();
		}
	}

    /**
	 * Returns the version of the server installed.
	 *
	 * @return the version of the server installed
	 */
	public String getVersion()
	{
		// The same text that startServer writes in its server-start log entry.
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber();
	}

    /**
     * Reloads the VHost configuration.
     */
    public void reloadVHostConfig ()
	{
		try
		{
			// Only re-reads the configuration; running vhosts are neither stopped nor started
			// here, and errors are only logged.
			vhostList.reloadConfig();
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(Server.class).error("reloadVHostConfig: " + e1.toString());
		}
	}

    /**
     * Looks the vhost up without creating it (false), marks it as shutting down, closes every
     * session, unbinds each host port acceptor and tells that port's HTTP providers, then stops
     * its WinMedia part and removes it from VHostSingleton and the server list. Unknown names only
     * log an error; failures log and pause 20 seconds.
     */
    public void stopVHost(String vhName)
	{
		try
		{
			VHost vh = (VHost) VHostSingleton.getInstance(vhName, false);
			if (vh == null)
			{
				WMSLoggerFactory.getLogger(Server.class).error("vhost not found: " + vhName, "server", "comment");
				return;
			}

			WMSLoggerFactory.getLogger(Server.class).debug("Shutdown vhost: "+ vhName, "vhost", "comment");

			// Set before any session is closed, so the vhost is already flagged while its sessions
			// go away.
			vh.setShuttingDown(true);
			
			List<IoSession> sessionList = vh.getSessions();
			WMSLoggerFactory.getLogger(Server.class).debug("Close sessions: " + sessionList.size(), "server", "comment");
			Iterator<IoSession> ksli = sessionList.iterator();
			while (ksli.hasNext())
			{
				IoSession sess = ksli.next();
				sess.close();
			}
			
			Map<HostPort, Map<String, Object>> acceptorList = vh.getAcceptors();

			WMSLoggerFactory.getLogger(Server.class).debug("Close acceptors: " + acceptorList.size(), "server", "comment");
			Set<HostPort> keys = acceptorList.keySet();
			Iterator<HostPort> ksi = keys.iterator();
			while (ksi.hasNext())
			{
				HostPort hp = (HostPort) ksi.next();
				// Each acceptor entry keeps the IoAcceptor under the key "acceptor", as
				// addAcceptor stored it in startVHost.
				IoAcceptor acceptor = (IoAcceptor)((Map<String, Object>)acceptorList.get(hp)).get("acceptor");
				acceptor.unbindAll();
				vh.removeAcceptor(hp);
				for (IHTTPProvider httpProvider : hp.getHttpProviders())
					if (httpProvider != null)
						httpProvider.onUnbind(vh, hp);
			}
			
			vh.stopWinMedia();
			VHostSingleton.shutdown(vhName);
			// Taken out of the server list last, so updateIOPerformance still counts it until its
			// ports are closed.
			removeVHost(vh);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Problem shutting down: " + e.toString());
			e.printStackTrace();
            doWait();
        }
    }

	/**
	 * Stop each VHost.
	 */
	public void stopVHosts()
	{
		// Takes names from VHostSingleton, so every vhost instance it knows is stopped, one after
		// another; a failing vhost costs a 20-second pause but does not stop the loop.
		List<String> vhNames = VHostSingleton.getVHostNames();
		Iterator<String> vhni = vhNames.iterator();
		while (vhni.hasNext())
		{
			String vhname = vhni.next();
			stopVHost(vhname);
		}
    }

    /**
     * Creates and initializes the named vhost from its VHostItem, then binds each of its host
     * ports in list order and adds it to the server list. Unknown names only log an error; any
     * exception logs, pauses 20 seconds and leaves the vhost out of the server list.
     */
    public void startVHost(String vhName)
	{
		try
		{
			VHostItem vhiObj = (VHostItem) vhostList.getVHostMap().get(vhName);
			if (vhiObj == null)
			{
				WMSLoggerFactory.getLogger(Server.class).error("vhost not found: " + vhName, "server", "comment");
				return;
			}
			String homeDir = vhiObj.getConfigDir();
			// The singleton is given this server before getInstance(vhName, true) creates the
			// vhost, and init with the vhost's config directory runs before its host port list is
			// read.
			VHostSingleton.setServer(this);
			VHost vhObj = (VHost) VHostSingleton.getInstance(vhName, true);
			WMSLoggerFactory.getLogger(Server.class).info("vhost home directory: " + homeDir, "server", "comment");
			vhObj.setServer(this);
			vhObj.setConnectionLimit(vhiObj.getConnectionLimit());
			VHostSingleton.init(vhName, homeDir);

			HostPortList hostports = vhObj.getHostPortsList();

			int hc = hostports.size();
			for (int i = 0; i < hc; i++)
			{
				HostPort thisHostPort = hostports.get(i);

				// Null entries in the host port list are skipped.
				if (thisHostPort == null)
					continue;

				InetAddress hostAddress = thisHostPort.getAddress();

				// Hardware address filter: the interface's MAC must match one of the entries ("*" matches any octet)
				List<List<String>> macAddrList = (List<List<String>>) MediaStreamBase.sinfo.get("maf");
				
				// With no "maf" entry in sinfo no hardware check is made. Otherwise a wildcard
				// bind uses the local host's interface; a missing interface or hardware address
				// prints a message and ends the process with exit code 0.
				if(macAddrList != null)
				{
					boolean vmac = false;
					try 
					{
						InetAddress addr = hostAddress;
						if (addr == null)
							addr = InetAddress.getLocalHost();
						NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
						
						if (ni == null)
						{
							System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(18)));
							System.exit(0);
						}
						else
						{
							Class<?> nic = ni.getClass();

							if (nic == null)
							{
								System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(19)));
								System.exit(0);
							}
							else
							{
								// getHardwareAddress is reached by reflection; getMethod throws
								// NoSuchMethodException rather than returning null, so a missing
								// method arrives in the catch below.
								Method hwa = nic.getMethod("getHardwareAddress");
								if (hwa == null)
								{
									System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(20)));
									System.exit(0);
								}
								else
								{
									byte[] mac = (byte[])hwa.invoke(ni);
									if (mac == null)
									{
										System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(21)));
										System.exit(0);
									}
									else
									{
										// Entries are tried in order; vmac stays true only if
										// every non-"*" octet, parsed as hex, equals the unsigned
										// address byte. Example: address 00:1A:2B:3C:4D:5E matches
										// ["00","1a","*","3c","4d","5e"]. A mismatching entry of
										// the right length moves on to the next entry.
										Iterator<List<String>> mlit = macAddrList.iterator();
										while (mlit.hasNext())
										{
											List<String> ll = mlit.next();
											Iterator<String> lit = ll.iterator();
											vmac = true;  
											int macIndex = 0;
											while(lit.hasNext())
											{
												String octetStr = lit.next();
												if(octetStr.equals("*"))
												{
													macIndex++;
													continue;  
												}
												int macByte = mac[macIndex];
												int octet = Integer.parseInt(octetStr, 16);
												int macByteFilter = macByte & 0xff;
												if (octet != macByteFilter)
													vmac = false;
												macIndex++;
											}
											
											// An entry whose length differs from the address
											// length ends the process; a longer entry fails
											// earlier with ArrayIndexOutOfBoundsException, which
											// the catch treats as no match.
											if(macIndex != mac.length)
											{
												System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(22)));
												System.exit(0);
												vmac = false;
												break;
											}
											if(vmac)
												break;
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						// Any exception in the check counts as no match, which ends the process
						// just below.
						vmac = false;  
					}
					if(!vmac)
					{
						System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(22)));
						System.exit(0);
					}
					if(!vmac)
					{
						vmac = ((String)null).substring(0) == null;  
					}
				}


				// IP address filter: each entry holds the minimum octets followed by the maximum octets
				@SuppressWarnings("unchecked")
				List<int[]> ipFilterList = (List<int[]>) MediaStreamBase.sinfo.get("i");
				// With no "i" entry no IP check is made. With one, a wildcard bind (null host
				// address) throws NullPointerException at getAddress, which the outer catch turns
				// into a failed vhost start.
				if(ipFilterList != null)
				{
					boolean vip = false;
					
					byte[] bip = hostAddress.getAddress();
					if(bip == null)
					{
						System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(7)));
						System.exit(0);
					}
					else
					{
						// Wildcard, link-local and loopback bind addresses each print a message
						// and end the process.
						if (hostAddress.isAnyLocalAddress())
						{
							System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(8)));
							System.exit(0);
						}
						else if (hostAddress.isLinkLocalAddress())
						{
							System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(9)));
							System.exit(0);
						}
						else if (hostAddress.isLoopbackAddress())
						{
							System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(10)));
							System.exit(0);
						}
						else
						{	
							// Address bytes converted to unsigned 0 to 255 values before
							// comparing.
							int[] ipli = new int[bip.length];
							for(int i1 = 0; i1 < bip.length; i1++)
							{
								ipli[i1] = bip[i1] & 0xff;
							}
							
							if(bip.length == 4)
							{
								if(ipli[0] == 10)
								{
									System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(11)));
									System.exit(0);
									vip = true;
								}
								else if(ipli[0] == 172 && ipli[1] >= 16 && ipli[1] <= 31)
								{
									System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(11)));
									System.exit(0);
									vip = true;
								}
								else if(ipli[0] == 192 && ipli[1] == 168)
								{
									System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(11)));
									System.exit(0);
									vip = true;
								}
							}
							
							if(!vip)
							{
							
								// Each entry holds twice as many ints as the address has bytes:
								// per-octet minima, then maxima. Example for IPv4:
								// [192,0,2,0,192,0,2,255] accepts 192.0.2.17. An entry of the
								// wrong length ends the process; the first entry that fits every
								// octet stops the search.
								Iterator<int[]> ipIterator = ipFilterList.iterator();
								while(ipIterator.hasNext())
								{
									ipli = ((int[])ipIterator.next());
									
									if(ipli.length != bip.length * 2)
									{
										System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(12)));
										System.exit(0);
										break;
									}
									else
									{
										vip = true;
										for(int i1 = 0; i1 < bip.length; i1++)
										{
											int xmin = ((int[])ipli)[i1];
											int xmax = ((int[])ipli)[bip.length + i1];
											int ip = bip[i1] & 0xff;

											if(ip < xmin || ip > xmax)
												vip = false;
										}
										if(vip)
										{
											break;
										}
									}
								}
								// No entry matched, so the process ends.
								if(!vip)
								{
									System.out.println(RTMPRequestAdapter.fN(ModuleConnect.getN(13)));
									System.exit(0);
								}
							}
						}
					}
					if(!vip)
					{
						vip = ((String)null).substring(0) == null;  
					}
				}
				
				// A null host address binds the port on all local addresses.
				int bindPort = thisHostPort.getPort();
				String sslFactoryClass = thisHostPort.getSslFactoryClass();

				InetSocketAddress bindAddress;

				if (hostAddress == null)
					bindAddress = new InetSocketAddress(bindPort);
				else
					bindAddress = new InetSocketAddress(hostAddress, bindPort);

				// Each host port gets its own acceptor with the configured number of I/O
				// processors, which run on threads from a NewThreadExecutor.
				IoAcceptor acceptor = new SocketAcceptor(thisHostPort.getProcessorCount(), new NewThreadExecutor());
				SocketAcceptorConfig cfg = new SocketAcceptorConfig();

				thisHostPort.configureSocketAcceptor(cfg);
				
				boolean tls = false;
				// A non-empty SSL factory class puts sslFilter at the head of the chain; when
				// addSSLSupport could not add it, this port is skipped without binding and the
				// remaining ports are still processed.
				if (sslFactoryClass.length() > 0)
				{
					addSSLSupport(cfg.getFilterChain(), sslFactoryClass);
					if (!cfg.getFilterChain().contains("sslFilter"))
					{
						WMSLoggerFactory.getLogger(Server.class).error("SSL setup failed, host port not bound (" + thisHostPort.toString() + ")");
						continue;
					}
					tls = true;
				}

				// Chain order matters: sslFilter first when present, then the vhost's thread pool,
				// then the RTMP codec, then whatever MinaSupport adds. The codec therefore sees
				// decrypted bytes, on vhost pool threads.
				cfg.setThreadModel(ThreadModel.MANUAL);
				@SuppressWarnings("deprecation")
				ExecutorFilter threadPoolFilter = new ExecutorFilter(new ExecutorExecutor(vhObj.getThreadPool().getExecutor()));
				cfg.getFilterChain().addLast("threadPool", threadPoolFilter);
				ProtocolCodecFilter pcFilter = new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory());
				cfg.getFilterChain().addLast("protocolFilter", pcFilter);
				MinaSupport.addFilters(cfg.getFilterChain());
				WMSLoggerFactory.getLogger(Server.class).info((sslFactoryClass.length() > 0 ? "RTMPS" : "RTMP/RTMPT") + " bind attempt (" + thisHostPort.toString() + ")", "vhost", "comment", 200, vhName);
				
				// The handler gets the vhost name, the TLS flag and the host port, so each bound
				// port has its own handler.
				ServerHandler serverHandler = new ServerHandler(vhName, tls, thisHostPort, this);
				// A BindException is retried every 5 seconds with no limit, which holds up this
				// vhost and every vhost after it; any other exception logs a warning and gives up
				// on this port.
				while(true)
				{
					try
					{
						acceptor.bind(bindAddress, serverHandler, cfg);
						WMSLoggerFactory.getLogger(Server.class).info("Bind successful (" + thisHostPort.toString() + ")", "vhost", "comment", 200, vhName);
						break;
					}
					catch (BindException be)
					{
						WMSLoggerFactory.getLogger(Server.class).warn("Bind failed, try again (" + thisHostPort.toString() + "): " + be.toString(), "vhost", "comment", 200, vhName);
						//Try again
						try
						{
							Thread.currentThread().sleep(5000);
						}
						catch (Exception t)
						{}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Server.class).warn("Bind failed: (" + thisHostPort.toString() + "): " + e.toString(), "vhost", "comment", 200, vhName);
						//Ignore this exception and move on
						break;
					}
				}
				// Runs after a given-up bind as well, so the acceptor is still recorded and the
				// HTTP providers still get onBind.
				vhObj.addAcceptor(thisHostPort, acceptor, serverHandler);
				for (IHTTPProvider httpProvider : thisHostPort.getHttpProviders())
					if (httpProvider != null)
						httpProvider.onBind(vhObj, thisHostPort);
				
			}

			// The vhost joins the server list only after all its host ports have been processed.
			addVHost(vhObj);
			vhObj.startWinMedia();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("server core failure: " + e.toString());
			e.printStackTrace();
			doWait();
		}
    }

    /**
     * Start each VHost.
     */
    public void startVHosts()
	{		
		// Vhosts are started one at a time in the order of the VHostList items.
		List<VHostItem> vhlist =  vhostList.getVHostItems();
		Iterator<VHostItem> li = vhlist.iterator();
		while (li.hasNext())
		{
			VHostItem vhi = li.next();
			String vhname = vhi.getName();
			startVHost(vhname);
		}
	}

	/**
	 * Loads the named factory class and calls its static getInstance(true) to get an SSLContext.
	 * Errors are logged and no filter is added, so the caller leaves the port unbound.
	 */
	private void addSSLSupport(DefaultIoFilterChainBuilder chain, String factoryClass)
	{
		try
		{
			// Class.forName throws rather than returning null, so an unknown class name reaches
			// the catch below.
			Class<?> factoryClazz = Class.forName(factoryClass);
			if (factoryClazz != null)
			{
				Method getInstanceMethod = factoryClazz.getMethod("getInstance", new Class[] { boolean.class });
				if (getInstanceMethod != null)
				{
					// Static method, so the target is null; the factory is asked for its context
					// with the argument true.
					SSLContext sc = (SSLContext) getInstanceMethod.invoke(null, new Object[] { new Boolean(true) });
					
					SSLFilter sslFilter = new SSLFilter(sc);
					// The filter is added under the name "sslFilter", which startVHost checks for
					// to decide whether the port can be bound.
					chain.addLast("sslFilter", sslFilter);
				}
				else
				{
					WMSLoggerFactory.getLogger(Server.class).error("addSSLSupport: " + "factory class missing getInstance(boolean) method: " + factoryClass);
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(Server.class).error("addSSLSupport: " + "missing factory class: " + factoryClass);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("addSSLSupport: " + e.toString());
			e.printStackTrace();
		}
    }

    /**
     * Pauses the calling thread for 20 seconds after a logged failure; an interruption ends the
     * pause early and is ignored.
     */
    private static void doWait()
	{
		try
		{
			Thread.currentThread().sleep(20000);
		}
		catch (Exception e)
		{}
	}
    
    /**
     * Refreshes the server's I/O totals, then lets the media index cache do its own periodic work.
     */
    @NoMBean    
    public void doWatchdog()
    {
    	updateIOPerformance();
    	MediaIndexCacheSingleton cs = MediaIndexCacheSingleton.getInstance();
    	cs.doWatchdog();	
    }
    
    /**
     * Sums over a copy of the vhost list while holding the counter's lock, so a reader that locks
     * the same object never sees it half filled. The shared counter itself is returned, not a
     * copy.
     */
    @NoMBean    
    public IOPerformanceCounter updateIOPerformance()
    {
    	Iterator<VHost> i = getVHosts().iterator();
    	synchronized(ioPerformanceCounter)
    	{
	    	ioPerformanceCounter.clear();
	        while(i.hasNext())
	        {
	        	VHost vhost = (VHost)i.next();
	        	ioPerformanceCounter.add(vhost.updateIOPerformance());
	        }
    	}
        
        return ioPerformanceCounter;
    }

    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter()
    {
        return ioPerformanceCounter;
    }

    @NoMBean
    public void setIoPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
    {
        // updateIOPerformance locks whichever counter object is current, so replacing it while an
        // update runs leaves that update on the old object.
        this.ioPerformanceCounter = ioPerformanceCounter;
    }
    
    /**
     * Gets the counter of the number of connections to the server.
     * @return the counter of the number of connections to the server
     */
    @NoMBean    
    public ConnectionCounter getConnectionCounter()
    {
        return connectionCounter;
    }
    
    @NoMBean    
    public IConnectionValidator getConnectionValidator()
    {
        return connectionValidator;
    }

    /**
     * Every new vhost gets a fresh ConnectionNotifier feeding the server total and a
     * ConnectionTypeNotifier feeding the per-type counters. For VHost instances one
     * LicenseTrackerNotifier is also attached to each licence counter index the vhost has.
     */
    @NoMBean
    public void onNewVHost(IVHost vhost)
    {
        ConnectionNotifier notifiyer = new ConnectionNotifier(this);
        vhost.getConnectionCounter().addConnectionListener(notifiyer);
        vhost.getConnectionCounter().addConnectionListener(new ConnectionTypeNotifier());
        if (vhost instanceof VHost)
        {
        	LicenseTrackerNotifier licenseTrackerNotifier = new LicenseTrackerNotifier();
        	for (int i = 0; i < licenseCounters.length; i++)
        	{
        		LicenseCounter licenseCounter = ((VHost)vhost).getLicenseCounter(i);
        		if (licenseCounter != null)
        			licenseCounter.addLicenseListener(licenseTrackerNotifier);
        	}
        }
    }
    
	/**
	 * Forwards each connection event to the server-wide connectionCounter, passing a copy of a
	 * masked byte array, and checks the array the counter hands back. A byte that does not match
	 * ends the process.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
        private Server server = null;
        private byte[] lc = null;
        public ConnectionNotifier(Server server)
        {
        	this.server = server;
        	// lc is ModuleConnect.lc XOR the bytes of sinfo "r1", read from index (i + 11) mod the
        	// mask length. Example: with a 20-byte mask, lc[0] uses r[11] and lc[9] wraps to r[0].
        	lc = new byte[ModuleConnect.lc.length];
        	System.arraycopy(ModuleConnect.lc,0,lc,0,ModuleConnect.lc.length);
        	byte[] r = ((BigInteger)MediaStreamBase.sinfo.get("r1")).toByteArray();
        	for(int i = 0; i < ModuleConnect.lc.length; i++)
        	{
        		lc[i] = (byte)((int)lc[i] ^ (int)r[(i + 11) % (r.length)]); 
        	}
        }
        
        /**
         * XORs each byte with sinfo "r2" from index (i + 8) mod its length and compares it with
         * lc; the first difference is logged and ends the process with exit code 0.
         */
        private void checkLicense(byte lcv[])
        {
        	byte[] r = ((BigInteger)MediaStreamBase.sinfo.get("r2")).toByteArray();
        	for(int i = 0; i < lcv.length; i++)
        	{
        		lcv[i] = (byte)((int)lcv[i] ^ (int)r[(i + 8) % (r.length)]); 
        		if(lcv[i] != lc[i])
        		{
        			WMSLoggerFactory.getLogger(null).error("Server checkLicense exit:" + lcv[i] + ":" + lc[i]);
        			System.exit(0);
        		}
        	}        	
        }
        
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long time)
		{
        	// Each event works on its own copy of lc, so the stored value is never changed by the
        	// counter or by checkLicense.
        	byte[] lcv = new byte[ModuleConnect.lc.length];
        	System.arraycopy(lc,0,lcv,0,ModuleConnect.lc.length);
			server.connectionCounter.incrementAccept(connectionHolder, date, time, lcv);
			checkLicense(lcv);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectCount, Date date, long time)
		{
        	byte[] lcv = new byte[ModuleConnect.lc.length];
        	System.arraycopy(lc,0,lcv,0,ModuleConnect.lc.length);
			server.connectionCounter.incrementReject(connectionHolder, rejectCount, date, time, lcv);
			checkLicense(lcv);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean goodDisconnect, Date date, long time)
		{
        	byte[] lcv = new byte[ModuleConnect.lc.length];
        	System.arraycopy(lc,0,lcv,0,ModuleConnect.lc.length);
			server.connectionCounter.decrement(connectionHolder, goodDisconnect, date, time, lcv);
			checkLicense(lcv);
		}
	}
	
	/**
	 * Decides whether one more connection is allowed under the licensed limit and burst limit. The
	 * burst start time is kept across calls in this object.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		/**
		 * 1200000 ms, that is 20 minutes of continuous burst before new connections are refused.
		 */
		private static final long BURSTTIMEOUT = 1200000; 
		private IServer server = null;
		private long burstTime = -1;
		public ConnectionValidator(IServer server)
		{
			this.server = server;
		}
		
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lcv)
		{
        	// Modifies the caller's array in place, XOR with sinfo "r1" from index (i + 1) mod its
        	// length; the caller reads the result after this returns.
        	byte[] r = ((BigInteger)MediaStreamBase.sinfo.get("r1")).toByteArray();
        	for(int i = 0; i < lcv.length; i++)
        	{
        		lcv[i] = (byte)((int)lcv[i] ^ (int)r[(i + 1) % (r.length)]); 
        	}
			
			String s = (String)MediaStreamBase.sinfo.get("s");
			String v = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray(), s);
			String slpv = (String)MediaStreamBase.sinfo.get("slp");
			long connectionLimit = 0;
			long burstLimit = 0;
			// The decoded text is split on '|' into name=value pairs, and the names "c" and "b"
			// followed by sinfo "slp" are read. Example: slp "1" and text "c1=100|b1=120" give a
			// limit of 100 and a burst of 120. Other pairs and pairs without exactly one '=' are
			// ignored; a bad number is logged.
			String vf[] = v.split("[|]");
			for(int i = 0; i < vf.length; i++)
			{
				String vff[] = vf[i].split("[=]");
				if(vff.length == 2)
				{
					try
					{
						if(vff[0].equals("c" + slpv))
							connectionLimit = Long.parseLong(vff[1]);
						else if(vff[0].equals("b" + slpv))
							burstLimit = Long.parseLong(vff[1]);
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(e.toString());
					}
				}
			}
			
			// A missing or zero limit or burst value ends the process with exit code 0.
			if(connectionLimit == 0 || burstLimit == 0)
			{
				System.exit(0);
			}
            boolean allowConnection = connectionLimit == -1;
			boolean isBurst = false;
			long current = 0;

			// A limit of -1 allows every connection. Otherwise: below the limit is allowed and
			// resets the burst clock; at or above the burst value is refused; between the two is
			// allowed as a burst. Example: limit 100, burst 120 and 105 current are allowed as a
			// burst, unless the burst began over 20 minutes ago.
			if (!allowConnection)
			{
                current = server.getConnectionCounter().getCurrent();
                if (current < connectionLimit)
	            {
	            	allowConnection = true;
	            	burstTime = -1;
	            }
                else
                if (current >= burstLimit)
                {
                	allowConnection = false;
                }
                else
                {
                	long now = System.currentTimeMillis();
                	isBurst = true;
                	allowConnection = true;
                	if (burstTime == -1)
                		burstTime = now;
                	else
                	{
                		long duration = now - burstTime; 
                		if (duration > BURSTTIMEOUT)
                		{
                			allowConnection = false;
                		}
                	}
                }
			}
			
            if (!allowConnection)
            {
            	// The client gets the error notice when refused and the warning notice when let in
            	// as a burst; the log line shows the count including this connection, such as "106
            	// of 120".
            	AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), "com.lanteza.wms.connect.ErrorServerLicenseLimit");
            }
            else
            if (isBurst)
            {
            	AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), "com.lanteza.wms.connect.WarningServerLicenseLimit");
            	WMSLoggerFactory.getLogger(null).warn((current + 1) + " of " + burstLimit, "server", "connect-burst");
            }

			return allowConnection;
		}
		
	}

	/**
     * Returns the string representing the date the current running server was started.
     *
	 * @return the date string that the current running server was started.
	 */
	public String getDateStarted ()
	{
		// elapsedTime is created together with the Server object.
		return elapsedTime.getDateString();
	}

	/**
     * Returns a string representing the formatted elapsed running time of the current running server.
     *
     * @return formatted elapsed running time of the current running server.
	 */
	public String getTimeRunning ()
	{
		return elapsedTime.getTimeString();
	}

	/**
	 * Returns the elapsed running time of the current running server in seconds.
	 *
	 * @return the elapsed running time of the current running server in seconds.
	 */
	public double getTimeRunningSeconds ()
	{
		return elapsedTime.getTimeSeconds();
	}

	@NoMBean
	/**
	 * Returns the host name and port the command interface will use.
	 *
	 * @return the host name and port the command interface will use.
	 */
	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	@NoMBean
	/**
	 * Sets the host name and port for the command interface.
	 *
	 * @param hostPort the IP address and port used for the command interface.
	 */
	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	@NoMBean
	/**
	 * Returns the IoAcceptor of the command interface.
	 *
	 * @return the IoAcceptor of the command interface.
	 */
	public Object getCommandInterface()
	{
		// Stored as Object; callers cast it to IoAcceptor, as stopCommandInterface does.
		return commandInterface;
	}

	@NoMBean
	/**
	 * Sets the IoAcceptor of the command interface.
	 *
	 * @param commandInterface the IoAcceptor of the command interface.
	 */
	public void setCommandInterface(Object commandInterface)
	{
		this.commandInterface = commandInterface;
	}

	public String[] getUserAgents()
	{
		// Returns the array itself, so changes made by a caller show here; the default holds two
		// entries.
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
    	this.userAgents = userAgents;
    }

	@NoMBean
	/**
	 * Puts the running time of the server into the logging
	 * global properties.
	 */
	public void updateLoggingDuration()
	{
		// The timer value divided by 1000.0, so 90500 is published as 90.5 under "x-duration".
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(elapsedTime.getTime() / 1000.0));
	}

	@NoMBean
	/**
	 * Adds a server event listener. Server listeners are used to listen for server
	 * notification events.
	 *
	 * @param listener the instance of the server event listener to be registered
	 */
	public void addServerListener(IServerNotify listener)
	{
		// serverListeners is guarded by its own monitor; the notify methods below copy it under
		// the same lock.
		synchronized(serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	@NoMBean
	/**
	 * Removes a server event listener. Server listeners are used to listen for server
	 * notification events.
	 *
	 * @param listener the instance of the server event listener to be removed
	 */
	public void removeServerListener(IServerNotify listener)
	{
		synchronized(serverListeners)
		{
			serverListeners.remove(listener);
		}
	}

	@NoMBean
	private void notifyServerCreate()
	{
		// Listeners are called on a copy, outside the lock, so a listener may add or remove
		// listeners without deadlock; an exception from one listener skips the ones after it.
		ArrayList<IServerNotify> listenerList = null;
		synchronized(serverListeners)
		{
			listenerList = new ArrayList<IServerNotify>(serverListeners);
		}

		int l = listenerList.size();

		for (int i = 0; i < l; i++)
		{
			IServerNotify listener = (IServerNotify) listenerList.get(i);
			listener.onServerCreate(this);
		}
	}

	@NoMBean
	private void notifyServerInit()
	{
		ArrayList<IServerNotify> listenerList = null;
		synchronized(serverListeners)
		{
			listenerList = new ArrayList<IServerNotify>(serverListeners);
		}

		int l = listenerList.size();

		for (int i = 0; i < l; i++)
		{
			IServerNotify listener = (IServerNotify) listenerList.get(i);
			listener.onServerInit(this);
		}
	}

	@NoMBean
	private void notifyServerShutdownStart()
	{
		ArrayList<IServerNotify> listenerList = null;
		synchronized(serverListeners)
		{
			listenerList = new ArrayList<IServerNotify>(serverListeners);
		}

		int l = listenerList.size();

		for (int i = 0; i < l; i++)
		{
			IServerNotify listener = (IServerNotify) listenerList.get(i);
			listener.onServerShutdownStart(this);
		}
	}
	@NoMBean
	private void notifyServerShutdownComplete()
	{
		ArrayList<IServerNotify> listenerList = null;
		synchronized(serverListeners)
		{
			listenerList = new ArrayList<IServerNotify>(serverListeners);
		}

		int l = listenerList.size();

		for (int i = 0; i < l; i++)
		{
			IServerNotify listener = (IServerNotify) listenerList.get(i);
			listener.onServerShutdownComplete(this);
		}
	}

	@NoMBean
	/**
	 * Returns the instance of JMXRemoteConfig used to configure JMX remote access.
	 *
	 * @return jmxRemoteConfig instance.
	 */
	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return this.jmxRemoteConfig;
	}

	@NoMBean
	/**
	 * Returns a list of JMX MBean objects names to expose in the MBeanServer.
	 *
	 * @return list of MBean object names
	 */
	public List getAdminInterfaceObjectList()
	{
		// Holds the lower-cased names added in the constructor, such as "vhostitem"; the list
		// itself is returned.
		return this.adminInterfaceObjectList;
	}

	public int getCorePoolSize()
	{
		// Read once in start() to size the shared pool; changing it afterwards does not resize a
		// running pool.
		return corePoolSize;
	}

	public void setCorePoolSize(int corePoolSize)
	{
		this.corePoolSize = corePoolSize;
	}

	public int getMaximumPoolSize()
	{
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize)
	{
		this.maximumPoolSize = maximumPoolSize;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		// Null before start() and after stopServer().
		return threadPool;
	}

    public WMSProperties getProperties()
    {
		return this.properties;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}
    
	/**
	 * Keeps the licence-relevant session counts of one licence type between two reports to
	 * the licence service: [0] sessions accepted, [1] most sessions at once, [2] sessions
	 * rejected.
	 */
	public class LicenseSessionTracker
	{
		/**
		 * Example: accepts with current counts 1, 2, then 1 leave [3, 2, 0]; one reject makes [3,
		 * 2, 1].
		 */
		private long[] counters = new long[3];

		/**
		 * current is the licence counter's count as passed by LicenseTrackerNotifier; only a
		 * higher value replaces the peak.
		 */
		public synchronized void onAccept(long current)
		{
			counters[0]++;
			if (current > counters[1])
				counters[1] = current;
		}

		public synchronized void onReject()
		{
			counters[2]++;
		}

		/**
		 * Returns the counts since the last call and clears them. The key is masked with the
		 * report key, the last step of the key chain the caller checks.
		 */
		public long[] getAndClear(byte[] key)
		{
			// The key is masked outside the lock. The array swap under the lock means events
			// arriving afterwards land in the fresh array, and the returned array belongs to the
			// caller.
			maskReportKey(key);
			long[] ret = null;
			synchronized(this)
			{
				ret = counters;
				counters = new long[ret.length];
			}
			return ret;
		}
	}

	/**
	 * Keeps which protocols (the 48 usage flags of IApplicationInstance.getProtocolUsage) were in
	 * use: [0] in use now, [1] in use at any check since the last report.
	 */
	public class ProtocolUsageSessionTracker
	{
		/**
		 * 48 protocol slots; both returned arrays have this length.
		 */
		public static final int PROTOCOLCOUNT = 48;

		private boolean[] used = new boolean[PROTOCOLCOUNT];

		/**
		 * Returns the protocol usage and clears the usage since the last report. The key is
		 * masked with the report key, the last step of the key chain the caller checks.
		 */
		public boolean[][] getAndClear(byte[] key)
		{
			maskReportKey(key);
			// Every running vhost writes its usage into the same array; names that no longer
			// resolve to a vhost are skipped.
			boolean[] current = new boolean[PROTOCOLCOUNT];
			List<String> vhostNames = VHostSingleton.getVHostNames();
			for (String vhostName : vhostNames)
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName, false);
				if (vhost != null)
					vhost.getProtocolUsage(current);
			}
			boolean[] usedSinceLast = null;
			synchronized(this)
			{
				usedSinceLast = used;
				used = new boolean[PROTOCOLCOUNT];
			}
			// The current usage is ORed into the since-last array, so a protocol in use now shows
			// in both; example: slot 3 true now gives true in both results.
			for (int i = 0; i < PROTOCOLCOUNT; i++)
				usedSinceLast[i] |= current[i];
			return new boolean[][] {current, usedSinceLast};
		}
	}

	/**
	 * Feeds the licence session trackers from the licence counters of a vhost.
	 */
	class LicenseTrackerNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long stamp)
		{
			// Licence types outside the tracker range give null and the event is dropped;
			// disconnects are not counted.
			LicenseSessionTracker tracker = getLicenseTracker(licenseCounter.getLicenseType());
			if (tracker != null)
				tracker.onAccept(licenseCounter.getCurrent());
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date date, long stamp)
		{
			LicenseSessionTracker tracker = getLicenseTracker(licenseCounter.getLicenseType());
			if (tracker != null)
				tracker.onReject();
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean wasAccepted, Date date, long stamp)
		{
		}
	}

	/**
	 * Counts the connections of all vhosts by connection type.
	 */
	class ConnectionTypeNotifier implements IConnectionNotify
	{
		private ConnectionCounterSimple getCounter(ConnectionHolder connectionHolder)
		{
			int connectionType = connectionHolder.getConnectionType();
			// Types 0 to 7 map to the eight counters; any other type is ignored.
			if (connectionType < 0 || connectionType >= connectionCounters.length)
				return null;
			return connectionCounters[connectionType];
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long stamp)
		{
			ConnectionCounterSimple counter = getCounter(connectionHolder);
			if (counter != null)
				counter.incrementAccept(connectionHolder, date, stamp);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date date, long stamp)
		{
			ConnectionCounterSimple counter = getCounter(connectionHolder);
			if (counter != null)
				counter.incrementReject(connectionHolder, reason, date, stamp);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean wasAccepted, Date date, long stamp)
		{
			ConnectionCounterSimple counter = getCounter(connectionHolder);
			if (counter != null)
				counter.decrement(connectionHolder, wasAccepted, date, stamp);
		}
	}

	/**
	 * Server end of the licence validator chain (ApplicationInstance, Application, VHost,
	 * Server). It applies the server's mask to the key, as ConnectionValidator does, and accepts
	 * only while a licence is loaded.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] key)
		{
			// Modifies the caller's key in place with the same "r1" mask and offset as
			// ConnectionValidator; the answer itself depends only on ApplicationUtils.isGood().
			byte[] r = ((BigInteger)MediaStreamBase.sinfo.get("r1")).toByteArray();
			for(int i = 0; i < key.length; i++)
			{
				key[i] = (byte)((int)key[i] ^ (int)r[(i + 1) % (r.length)]);
			}
			return ApplicationUtils.isGood();
		}
	}

	/**
	 * XORs the key in place with the sinfo value named by Base64.endsWith, read from index (i + 6)
	 * mod its length.
	 */
	private void maskReportKey(byte[] key)
	{
		byte[] r = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(124 - 36, ""))).toByteArray();
		for(int i = 0; i < key.length; i++)
			key[i] = (byte)(key[i] ^ r[(i + 4 + 2) % r.length]);
	}

	@NoMBean
	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		// Returns null for types outside the array instead of throwing.
		if (licenseType < 0 || licenseType >= licenseTrackers.length)
			return null;
		return licenseTrackers[licenseType];
	}

	@NoMBean
	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	@NoMBean
	public TranscoderUsageTracker getTranscoderUsageTracker()
	{
		return transcoderUsageTracker;
	}

	@NoMBean
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < 0 || licenseType >= licenseCounters.length)
			return null;
		// These counters are the server's own, created in the constructor; vhosts have counters of
		// their own.
		return licenseCounters[licenseType];
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	/**
	 * Registers a running live stream transcoder. The key is masked with the release key, the
	 * last step of the key chain the caller checks (unregister likewise).
	 */
	@NoMBean
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		// Transcoders are kept in a set, so registering one twice counts once and a single
		// unregister removes it.
		maskKey(key, Base64.endsWith(1354 / 236, ""));
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	@NoMBean
	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		maskKey(key, Base64.endsWith(33 - -23, ""));
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	/**
	 * XORs the key in place with the sinfo value under keyName, read from index (i + 13) mod its
	 * length.
	 */
	private void maskKey(byte[] key, String keyName)
	{
		byte[] r = ((BigInteger)MediaStreamBase.sinfo.get(keyName)).toByteArray();
		for(int i = 0; i < key.length; i++)
			key[i] ^= r[(i + 13) % r.length];
	}

	public long getLiveStreamTranscoderSessionCount()
	{
		synchronized(liveStreamTranscoders)
		{
			return liveStreamTranscoders.size();
		}
	}

	/**
	 * Reads a licence key typed in by the user and returns whether it was accepted (the same
	 * test startServer applies to the key file).
	 */
	public static boolean decodeSS(String key)
	{
		if (key == null)
			return false;
		// The key is trimmed and upper-cased but not joined line by line as startServer does for
		// the key file.
		Client.decodeS(key.trim().toUpperCase());
		return ApplicationUtils.isGood();
	}

	/**
	 * Decodes a field of the licence data with the given key. The decoding belongs to the
	 * licence service, which is not part of this build: nothing is decoded and the result is
	 * empty, so every check that relies on licence data fails.
	 */
	public static String fS(byte[] hashBytes, String id)
	{
		return "";
	}

	/**
	 * Returns the content of a (configuration) file, or null when it cannot be read.
	 */
	public static String readXMLConfig(String path)
	{
		// Reads the whole file as UTF-8; an empty file gives "", and any failure is logged and
		// gives null.
		try
		{
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig[" + path + "]: " + e.toString());
		}
		return null;
	}

	/**
	 * Writes a (configuration) file and returns whether it was written.
	 */
	public static boolean writeXMLConfig(String path, String content)
	{
		try
		{
			// Missing parent directories are created, an existing file is overwritten, and null
			// content writes an empty file.
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig[" + path + "]: " + e.toString());
		}
		return false;
	}

	/**
	 * Reads a file of the server configuration folder (&lt;config home&gt;/conf).
	 */
	public String readConfig(String path)
	{
		// path is appended to the conf folder with no separator added, so "Server.xml" reads
		// conf/Server.xml; null is returned when Client.isInsideFolder rejects the resolved file.
		if (!Client.isInsideFolder(new File(getConfigFolder()), new File(getConfigFolder() + path)))
			return null;
		return readXMLConfig(getConfigFolder() + path);
	}

	public boolean writeConfig(String path, String buf)
	{
		// Same folder check as readConfig; false when it rejects the path or the write fails.
		if (!Client.isInsideFolder(new File(getConfigFolder()), new File(getConfigFolder() + path)))
			return false;
		return writeXMLConfig(getConfigFolder() + path, buf);
	}

	private String getConfigFolder()
	{
		// Ends with a separator, so file names can be appended directly.
		return Bootstrap.getServerHome(2) + File.separatorChar + "conf" + File.separatorChar;
	}

	/**
	 * Reads the GUID kept in the named file of the configuration folder; creates and saves a
	 * new one when there is none.
	 */
	private synchronized String loadGUID(String fileName)
	{
		// A missing, empty or whitespace-only file gets a new random UUID that is written back; if
		// that write fails the new value is still returned and the next load creates another.
		// synchronized, so two first calls do not create two values.
		String guid = readXMLConfig(getConfigFolder() + fileName);
		if (guid != null)
			guid = guid.trim();
		if (guid == null || guid.length() == 0)
		{
			guid = UUID.randomUUID().toString();
			writeXMLConfig(getConfigFolder() + fileName, guid);
		}
		return guid;
	}

	/**
	 * Returns the GUID of this server installation (conf/Server.guid).
	 */
	public String getServerGUID()
	{
		// Cached after the first load, so later changes to the file are not seen by this object.
		if (serverGUID == null)
			serverGUID = loadGUID("Server.guid");
		return serverGUID;
	}

	/**
	 * Returns the secret shared with command interface clients (conf/Admin.guid).
	 */
	public String getAdminGUID()
	{
		if (adminGUID == null)
			adminGUID = loadGUID("Admin.guid");
		return adminGUID;
	}

	/**
	 * Returns the GUID of this server run.
	 */
	public String getSessionGUID()
	{
		// A new random UUID for each Server object, never saved.
		return sessionGUID;
	}

	@NoMBean
	public VHostList getVHostList()
	{
		return vhostList;
	}

	public boolean isVHostRunning(String vhostName)
	{
		// Answers from VHostSingleton's names, not from the server's own vhost list.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	/**
	 * Returns the I/O counter of one connection type, summed over the running vhosts.
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		// A fresh counter on each call, summed over a snapshot of the vhosts; vhosts without a
		// counter for this type are skipped.
		IOPerformanceCounter counter = new IOPerformanceCounter();
		Iterator<VHost> i = getVHosts().iterator();
		while(i.hasNext())
		{
			IOPerformanceCounter vhostCounter = i.next().getIoPerformanceCounter(connectionType);
			if (vhostCounter != null)
				counter.add(vhostCounter);
		}
		return counter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// Callers must pass 0 to 7; an index outside throws ArrayIndexOutOfBoundsException.
		return connectionCounters[connectionType];
	}

	/**
	 * Returns the licensed connection limit (-1 unlimited, 0 without a licence).
	 */
	@NoMBean
	public long getConnectionsMaximum()
	{
		Integer limit = (Integer) MediaStreamBase.sinfo.get("l");
		// A missing "l" value gives 0; after the "sl" match in startServer it is -1.
		return limit == null ? 0 : limit.intValue();
	}

	/**
	 * Returns the most publishers (incoming streams) the licence allows. Each publisher takes a
	 * connection, so this is the connection limit.
	 */
	@NoMBean
	public long getPublishersMaximum()
	{
		return getConnectionsMaximum();
	}

	/**
	 * Returns the current count of a licence counter type (IVHost.LICENSECOUNTER_*), summed over
	 * the running vhosts.
	 */
	private long getLicenseInUse(int licenseType)
	{
		// Sums the current count of this licence type over a snapshot of the server's vhosts,
		// skipping those without such a counter.
		long inUse = 0;
		Iterator<VHost> i = getVHosts().iterator();
		while(i.hasNext())
		{
			LicenseCounter counter = i.next().getLicenseCounter(licenseType);
			if (counter != null)
				inUse += counter.getCurrent();
		}
		return inUse;
	}

	/**
	 * Returns the number of transcoder licences in use, summed over the running vhosts.
	 */
	public long getTranscoderLicenseInUse()
	{
		return getLicenseInUse(IVHost.LICENSECOUNTER_TRANSCODE_DECODE);
	}

	/**
	 * The add-on licences (transcoder, DVR, DRM, HTTP origin, REST API, push publishing) are
	 * part of the licence data, which this build cannot decode: they are reported as not
	 * licensed. What is in use is counted all the same.
	 */
	public long getTranscoderLicenseTotal()
	{
		return 0;
	}

	public boolean isTranscoderWatermark()
	{
		// getTranscoderLicenseTotal always returns 0, so this is always true.
		return getTranscoderLicenseTotal() == 0;
	}

	public boolean isDVRAvailable()
	{
		return false;
	}

	public boolean isDVRInUse()
	{
		return getLicenseInUse(IVHost.LICENSECOUNTER_NDVR) > 0;
	}

	public boolean isDRMAvailable()
	{
		return false;
	}

	public boolean isDRMInUse()
	{
		// Stops at the first DRM type found in use, so later types are not summed.
		return getLicenseInUse(IVHost.LICENSECOUNTER_DRM_EZDRM_LIVE) > 0 ||
			getLicenseInUse(IVHost.LICENSECOUNTER_DRM_EZDRM_VOD) > 0 ||
			getLicenseInUse(IVHost.LICENSECOUNTER_DRM_VERIMATRIX_LIVE) > 0 ||
			getLicenseInUse(IVHost.LICENSECOUNTER_DRM_VERIMATRIX_VOD) > 0 ||
			getLicenseInUse(IVHost.LICENSECOUNTER_DRM_BUYDRM_LIVE) > 0 ||
			getLicenseInUse(IVHost.LICENSECOUNTER_DRM_BUYDRM_VOD) > 0;
	}

	public boolean isHTTPOriginAvailable()
	{
		return false;
	}

	public boolean isRESTAPIAvailable()
	{
		return false;
	}

	public boolean isPushPublishAvailable()
	{
		return false;
	}

	public int getCoreTransportPoolSize()
	{
		// Used only when the shared transport pool is first created; changing it later has no
		// effect on an existing pool.
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	/**
	 * Returns the transport thread pool shared by the vhosts that have none of their own. It
	 * is created on first use with getCoreTransportPoolSize threads.
	 */
	@NoMBean
	public synchronized ThreadPool getTransportThreadPool()
	{
		// synchronized, so concurrent first calls create a single pool; it is built on demand, not
		// in start().
		if (transportThreadPool == null)
		{
			transportThreadPool = new ThreadPool(null, "ServerTransport");
			transportThreadPool.init(coreTransportPoolSize);
		}
		return transportThreadPool;
	}

	/**
	 * Returns the handler thread pool shared by the vhosts that have none of their own. It is
	 * created on first use with getCoreHandlerPoolSize threads.
	 */
	@NoMBean
	public synchronized ThreadPool getHandlerThreadPool()
	{
		// Same on-demand creation as the transport pool, sized by coreHandlerPoolSize at the
		// moment of the first call.
		if (handlerThreadPool == null)
		{
			handlerThreadPool = new ThreadPool(null, "ServerHandler");
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		return handlerThreadPool;
	}

	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	@NoMBean
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	@NoMBean
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Returns whether the dynamic logging of the context (vhost, application or application
	 * instance path) is already set up, and marks it as set up.
	 */
	@NoMBean
	public boolean isDynamicLogContextLoaded(String path)
	{
		synchronized(dynamicLogContexts)
		{
			// Set.add returns false for a path already present, so the first call for a path
			// returns false and marks it, and every later call returns true.
			return !dynamicLogContexts.add(path);
		}
	}

	/**
	 * Suspends the host ports of all running vhosts: they stop accepting connections.
	 */
	public void suspendAllVHosts()
	{
		// Works on a snapshot of the server's vhosts, so vhosts started during the loop are not
		// suspended.
		Iterator<VHost> i = getVHosts().iterator();
		while(i.hasNext())
			i.next().suspendAllHostPorts();
	}

	/**
	 * Unbinds the host ports of all running vhosts.
	 */
	public void unbindAllVHosts()
	{
		Iterator<VHost> i = getVHosts().iterator();
		while(i.hasNext())
			i.next().unbindAllHostPorts();
	}

	/**
	 * Suspends the server: the command interface stops and the vhosts stop accepting
	 * connections.
	 */
	public void suspendServer()
	{
		// The flag is set before anything is stopped; no method here clears it again.
		suspended = true;
		stopCommandInterface();
		suspendAllVHosts();
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	@NoMBean
	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	@NoMBean
	public UDPPortSharingManager getUDPPortSharingManager()
	{
		// Delegates to the UDP port manager created with this object.
		return udpPortManager.getUDPPortSharingManager();
	}

	@NoMBean
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	@NoMBean
	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	public boolean isAcceptWOWZConnections()
	{
		// Both WOWZ flags default to true.
		return acceptWOWZConnections;
	}

	public void setAcceptWOWZConnections(boolean acceptWOWZConnections)
	{
		this.acceptWOWZConnections = acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public void setInitiateWOWZConnections(boolean initiateWOWZConnections)
	{
		this.initiateWOWZConnections = initiateWOWZConnections;
	}

	public void setRestServerEnabled(boolean restEnabled)
	{
		// Has effect only when set before startRESTServer runs in start().
		this.restServerEnabled = restEnabled;
	}

	public boolean isRestServerEnabled()
	{
		return restServerEnabled;
	}

	/**
	 * Adds a REST resource class that needs authorization, served under the path prefix.
	 * Returns false when the class is already registered.
	 */
	@SuppressWarnings("rawtypes")
	public boolean addAuthorizedRESTAPI(Class restClass, String pathPrefix)
	{
		synchronized(authorizedRESTAPIs)
		{
			// A class already present keeps its first path prefix; the call returns false and
			// changes nothing.
			if (authorizedRESTAPIs.containsKey(restClass))
				return false;
			authorizedRESTAPIs.put(restClass, pathPrefix);
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	public boolean addAuthorizedRESTAPI(Class restClass)
	{
		// Registers the class with an empty path prefix.
		return addAuthorizedRESTAPI(restClass, "");
	}

	/**
	 * Adds a REST resource class served without authorization under the path prefix. Returns
	 * false when the class is already registered.
	 */
	@SuppressWarnings("rawtypes")
	public boolean addUnAuthorizedRESTAPI(Class restClass, String pathPrefix)
	{
		synchronized(unauthorizedRESTAPIs)
		{
			if (unauthorizedRESTAPIs.containsKey(restClass))
				return false;
			unauthorizedRESTAPIs.put(restClass, pathPrefix);
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	public boolean addUnAuthorizedRESTAPI(Class restClass)
	{
		// Registers the class with an empty path prefix.
		return addUnAuthorizedRESTAPI(restClass, "");
	}

	public String getDefaultStreamPrefix()
	{
		// Defaults to an empty string.
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String streamPrefix)
	{
		this.defaultStreamPrefix = streamPrefix;
	}

	public String getRTMPTHeaderServer()
	{
		// Both server header values default to null.
		return rtmptHeaderServer;
	}

	public void setRTMPTHeaderServer(String rtmpHeaderServer)
	{
		this.rtmptHeaderServer = rtmpHeaderServer;
	}

	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	public void setHTTPHeaderServer(String httpHeaderServer)
	{
		this.httpHeaderServer = httpHeaderServer;
	}

	public boolean isLoggingRemoveStdoutIfRunningAsService()
	{
		return loggingRemoveStdoutIfRunningAsService;
	}

	public void setLoggingRemoveStdoutIfRunningAsService(boolean removeStdoutIfRunningAsDaemon)
	{
		this.loggingRemoveStdoutIfRunningAsService = removeStdoutIfRunningAsDaemon;
	}

    /**
     * Filled in the constructor with lower-cased object names.
     */
    private List adminInterfaceObjectList = new ArrayList();
    private String vhostConfigurationUrl = null;
    /**
     * Java runs all field initializers before this body, so the counter arrays and the command
     * handler declared further down already exist here.
     */
    public Server()
    {
    	adminInterfaceObjectList.add("Server".toLowerCase());
    	adminInterfaceObjectList.add("VHost".toLowerCase());
    	adminInterfaceObjectList.add("VHostItem".toLowerCase());
		adminInterfaceObjectList.add("Application".toLowerCase());
		adminInterfaceObjectList.add("ApplicationInstance".toLowerCase());
		adminInterfaceObjectList.add("Module".toLowerCase());
		adminInterfaceObjectList.add("MediaCaster".toLowerCase());
    	
		// One licence counter and one tracker per licence type index, so getLicenseCounter and
		// getLicenseTracker never hand out null for an index in range.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		for (int i = 0; i < connectionCounters.length; i++)
			connectionCounters[i] = new ConnectionCounterSimple();
		// Loads the command interface commands into the handler that
		// getCommandInterfaceCommandHandler returns.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
    }

	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
    private List serverListeners = new ArrayList();
    private ServerShutdownHook shutdownHook = null;
    private ServerWatchdog serverWatchdog = null;
    
    /**
     * Server-wide totals, fed by the ConnectionNotifier attached to each vhost in onNewVHost.
     */
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One validator for the whole server, so its burst start time is shared by every vhost that
     * uses it.
     */
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    
    private AdminAgent adminAgent = null;
    private String[] userAgents = {"Shockwave Flash", "CFNetwork"};
    private HostPort commandInterfaceHostPort = null;
    private Object commandInterface = null;
    private Object restServer = null;
    /**
     * Running vhosts, guarded by the list's own monitor through addVHost, removeVHost and
     * getVHosts.
     */
    private List vhosts = new ArrayList();
    private VHostList vhostList = new VHostList();
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    private ElapsedTimer elapsedTime = new ElapsedTimer();
    private WMSProperties properties = new WMSProperties();
   
    private int corePoolSize = 16;
    private int maximumPoolSize = 16;
    private int keepAliveTime = 5000;
    private ThreadPool threadPool = null;
    private String clusterClassName = null;
    private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();

    public boolean debugWOWZProtocol = false;
    /**
     * Both arrays are sized by IVHost.LICENSECOUNTER_TOTAL and filled in the constructor.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[IVHost.LICENSECOUNTER_TOTAL];
    private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[IVHost.LICENSECOUNTER_TOTAL];
    private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
    private TranscoderUsageTracker transcoderUsageTracker = new TranscoderUsageTracker();
    private LicenseValidator licenseValidator = new LicenseValidator();
    /**
     * Guarded by the set's own monitor in register, unregister and the session count.
     */
    private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();
    /**
     * Eight connection types, indices 0 to 7, each filled in the constructor.
     */
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private String serverGUID = null;
    private String adminGUID = null;
    private String sessionGUID = UUID.randomUUID().toString();
    private int coreTransportPoolSize = 16;
    private int coreHandlerPoolSize = 16;
    private ThreadPool transportThreadPool = null;
    private ThreadPool handlerThreadPool = null;
    private WMSProperties managerProperties = new WMSProperties();
    private Properties dynamicLogProperties = null;
    /**
     * Paths whose dynamic logging is set up, guarded by the set's own monitor.
     */
    private Set<String> dynamicLogContexts = new HashSet<String>();
    private boolean suspended = false;
    private UDPPortManager udpPortManager = new UDPPortManager();
    private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
    private ServerTuningHandler tuningHandler = new ServerTuningHandler();
    private boolean acceptWOWZConnections = true;
    private boolean initiateWOWZConnections = true;
    private boolean restServerEnabled = false;
    @SuppressWarnings("rawtypes")
    private Map<Class, String> authorizedRESTAPIs = new HashMap<Class, String>();
    @SuppressWarnings("rawtypes")
    private Map<Class, String> unauthorizedRESTAPIs = new HashMap<Class, String>();
    private String defaultStreamPrefix = "";
    private String rtmptHeaderServer = null;
    private String httpHeaderServer = null;
    private boolean loggingRemoveStdoutIfRunningAsService = false;
}
