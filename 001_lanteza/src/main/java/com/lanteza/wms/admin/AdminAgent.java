/*
 * Publishes the server's JMX management beans and can also expose them through a remote RMI
 * connector. Each constructor stores the server and the virtual host list, then calls
 * registerMBeans. That method registers the server, its I/O and connection counters, its thread
 * pools and a notifier in the commons-modeler registry, and it adds virtual host listeners. start
 * passes a JMXRemoteConfig to startConnector, which creates an RMI registry and a JMX connector
 * server bound to that same MBean server. shutdown unregisters the beans by name and then stops
 * the connector and registry, while the static getters read single attributes and fall back to a
 * default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Holds at most one connector server and one RMI registry at a time. startConnector creates both
 * and stopConnector releases them, so a second start before shutdown replaces the stored
 * references.
 */
public class AdminAgent
{
    public final static String AGENT_DOMAINNAME = "";

    private JMXRemoteConfig remoteConfig = null;
    private IServer server = null;
    private VHostList vhostList = null;
    /**
     * Set by startConnector once the connector is created; stopConnector stops it and resets it to
     * null.
     */
    private JMXConnectorServer connectorServer = null;
    /**
     * Created by startConnector on the configured registry port and unexported by stopConnector.
     */
    private Registry registry = null;

    /**
     * Every bean name used in registration and shutdown starts with this prefix. It is recomputed
     * on each call rather than cached.
     */
    private final String getDomainPrefix()
    {
        return Base64.endsWith(5 + 2, "");
    }

    /**
     * Leaves server and vhostList null, so registerMBeans registers no beans and only adds the
     * global virtual host listener.
     */
    public AdminAgent()
    {
        registerMBeans();
    }

    /**
     * The field must be assigned before registerMBeans runs, because that method reads it to
     * decide whether to register anything.
     */
    public AdminAgent(IServer server)
    {
        this.server = server;
        registerMBeans();
    }

    /**
     * Both fields are set first because registerMBeans reads server for the beans and vhostList
     * for the item listener.
     */
    public AdminAgent(IServer server, VHostList vhostList)
    {
        this.server = server;
        this.vhostList = vhostList;
        registerMBeans();
    }

    /**
     * Every method here reaches the MBean server through the default commons-modeler registry from
     * getRegistry(null, null). Beans registered by an instance are therefore visible to the static
     * getters and to the remote connector.
     */
    public static MBeanServer getMBeanServer()
    {
        return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
    }

    /**
     * Returns the raw attribute, or null on any failure: a malformed name, a missing bean or
     * attribute, or a failing server call. Callers cannot tell a null attribute from a failure.
     */
    public static Object getMBeanValue(String name, String sattr)
    {
        Object ret = null;
        try
        {
            // A malformed name makes the ObjectName constructor throw, and the catch below turns
            // that into the fallback value.
            ObjectName sObjectName = new ObjectName(name);
            ret = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(sObjectName, sattr);
        }
        catch(Exception ex)
        {
            ret = null;
        }
        return ret;
    }

    /**
     * If the attribute has another type, the cast throws ClassCastException, which is caught and
     * defaultValue is returned. A null attribute passes the cast and is returned as null, not as
     * the default.
     */
    public static String getMBeanValueStr(String name, String sattr, String defaultValue)
    {
        String ret = defaultValue;
        try
        {
            ObjectName sObjectName = new ObjectName(name);
            ret = (String)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(sObjectName, sattr);
        }
        catch(Exception ex)
        {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Reports only whether the registry yields a non-null MBean server. It does not check any
     * registered bean.
     */
    public static boolean isMBeanServerRunning()
    {
        try
        {
            MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();
            if (mbs != null)
                return true;
            else
                return false;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    /**
     * The cast to Long and the unboxing into long both sit inside the try. An Integer attribute
     * throws ClassCastException and a null attribute throws NullPointerException. In both cases
     * defaultValue comes back, for example 0 if the caller passed 0.
     */
    public static long getMBeanValueLong(String name, String sattr, long defaultValue)
    {
        long ret = defaultValue;
        try
        {
            ObjectName sObjectName = new ObjectName(name);
            ret = (Long)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(sObjectName, sattr);
        }
        catch(Exception ex)
        {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Follows the same fallback rules as getMBeanValueLong. The attribute must be exactly an
     * Integer, so a Long attribute holding 5 yields defaultValue rather than 5.
     */
    public static int getMBeanValueInteger(String name, String sattr, int defaultValue)
    {
        int ret = defaultValue;
        try
        {
            ObjectName sObjectName = new ObjectName(name);
            ret = (Integer)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(sObjectName, sattr);
        }
        catch(Exception ex)
        {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Requires a Double attribute; a Float value fails the cast and defaultValue is returned.
     */
    public static double getMBeanValueDouble(String name, String sattr, double defaultValue)
    {
        double ret = defaultValue;
        try
        {
            ObjectName sObjectName = new ObjectName(name);
            ret = (Double)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(sObjectName, sattr);
        }
        catch(Exception ex)
        {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Requires a Float attribute; a Double value fails the cast and defaultValue is returned.
     */
    public static float getMBeanValueFloat(String name, String sattr, float defaultValue)
    {
        float ret = defaultValue;
        try
        {
            ObjectName sObjectName = new ObjectName(name);
            ret = (Float)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(sObjectName, sattr);
        }
        catch(Exception ex)
        {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Registration runs only when a server is present, and one try block covers every
     * registration. The first failure therefore skips all later beans and the notifier, logs the
     * error and continues to the listener setup below.
     */
    private final void registerMBeans()
    {
        try
        {
			if(server != null)
			{
		    	String domainPrefix = getDomainPrefix();
		        // Each component is registered under the shared prefix plus its own name, with its
		        // implementation class name as the type. shutdown unregisters by name only, so a
		        // bean is removed there only if shutdown builds the identical name.
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domainPrefix + Base64.endsWith(40 + 13, ""), server.getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domainPrefix + JSON.copyValueOf("", 79 + 71), server.getIoPerformanceCounter().getClass().getName());
		        // Counters are fetched by index in the order 0, 1, 2, 4, 3, both here and for the
		        // connection counters. Each index is read twice, once for the object and once for
		        // its class name.
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domainPrefix + JSON.copyValueOf("", 767 / 166), server.getIoPerformanceCounter(0).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domainPrefix + Base64.endsWith(17 * 41, ""), server.getIoPerformanceCounter(1).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domainPrefix + Base64.endsWith(9 * 5, ""), server.getIoPerformanceCounter(2).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domainPrefix + Base64.endsWith(1384 / 243, ""), server.getIoPerformanceCounter(4).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domainPrefix + JSON.copyValueOf("", 16 - 44), server.getIoPerformanceCounter(3).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domainPrefix + JSON.copyValueOf("", -32 - 16), server.getConnectionCounter().getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domainPrefix + Base64.endsWith(1102 / 245, ""), server.getConnectionCounter(0).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domainPrefix + JSON.copyValueOf("", 91 + 56), server.getConnectionCounter(1).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domainPrefix + Base64.endsWith(-10 + 85, ""), server.getConnectionCounter(2).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domainPrefix + Base64.endsWith(360 / 58, ""), server.getConnectionCounter(4).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domainPrefix + Base64.endsWith(1086 / 193, ""), server.getConnectionCounter(3).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domainPrefix + Base64.endsWith(51 * 47, ""), server.getHandlerThreadPool().getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domainPrefix + Base64.endsWith(58 - -28, ""), server.getTransportThreadPool().getClass().getName());

                // The notifier singleton goes straight to the MBean server with an ObjectName
                // instead of through registerComponent. shutdown removes it the same way with
                // unregisterMBean.
                org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainPrefix() + Base64.endsWith(25 * 45, "")));
			}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.copyValueOf("", 33 * 39), e);
        }

        // Added outside the try, so the listener is attached even when bean registration fails or
        // no server is set.
        VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if(vhostList != null)
		{
			// Attached only when a virtual host list was passed to the constructor.
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
    }

    /**
     * A null config is stored and nothing else happens. A non-null one goes to startConnector,
     * which still returns early when remote JMX is disabled.
     */
    public void start(JMXRemoteConfig remoteConfig)
    {
        this.remoteConfig = remoteConfig;

        if (remoteConfig != null)
        {
            startConnector(remoteConfig);
        }
    }

    private final void startConnector(JMXRemoteConfig remoteConfig)
    {
        // All settings are read before the enabled check. When remote JMX is disabled nothing
        // below runs, and no registry or system property is set.
        boolean jmxRemoteEnabled = remoteConfig.isEnabled();
        int connectionPort = remoteConfig.getRmiConnectionPort();
        int registryPort = remoteConfig.getRmiRegistryPort();
        String ipAddress = remoteConfig.getIpAddress();
        String rmiServerHostName = remoteConfig.getRmiServerHostName();
        String passwordFile = remoteConfig.getPasswordFile();
        String accessFile = remoteConfig.getAccessFile();
        boolean useSSL = remoteConfig.isSSL();
        boolean enableAuthentication = remoteConfig.isAuthenticate();

        if(!jmxRemoteEnabled)
            return;

	    HashMap<String, Object> env = new HashMap<String,Object>();
        String connectorLogAddress = ipAddress;

        // System properties set here are visible to all code in the JVM, while the env entries
        // apply only to the connector created below.
        System.setProperty(JSON.copyValueOf("", 55 + 87), "");
        env.put(JSON.copyValueOf("", 18 + 54), "");
        System.setProperty(JSON.copyValueOf("", -41 - 33), "");
        env.put(JSON.copyValueOf("", -63 - 35), "");

        // A non-empty host name replaces ipAddress in the logged address and is also set as a
        // system property and env entry. A null or empty name leaves connectorLogAddress equal to
        // ipAddress.
        if(rmiServerHostName != null && rmiServerHostName.length() > 0)
        {
            System.setProperty(Base64.endsWith(64 + 32, ""), rmiServerHostName);
            env.put(JSON.copyValueOf("", 61 * 41), rmiServerHostName);
            connectorLogAddress = rmiServerHostName;
            WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.copyValueOf("", 63 - 10) + rmiServerHostName);
        }

        // The service URL joins fixed pieces with the bind address and the two ports. The ""
        // between address and port adds nothing, so the port digits follow the address text
        // directly; a connection port of 8084 appears as the text 8084.
        String vJMXServiceURL = Base64.endsWith(101 + 77, "") + ipAddress + "" + connectionPort + JSON.copyValueOf("", 54 + 38) + ipAddress + "" + registryPort + JSON.copyValueOf("", -35 - 9);
        // Built like the service URL but with connectorLogAddress. It feeds only the log line
        // below, while the connector binds using vJMXServiceURL.
        String vJMXConnectorAddr = Base64.endsWith(43 * 15, "") + connectorLogAddress + "" + connectionPort + Base64.endsWith(102 - 10, "") + connectorLogAddress + "" + registryPort + JSON.copyValueOf("", 291 / 44);

        WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.copyValueOf("", 435 / 106) + vJMXConnectorAddr);

        // A failure here, for example when the port is already bound, is only logged. The
        // connector is still created below, and registry keeps its previous value.
        try
        {
            registry = LocateRegistry.createRegistry(registryPort);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(421 / 85, ""), e);
        }

        try
        {
            // Both SSL socket factories are created with default settings and added to env under
            // their own keys, so the connector uses them for its RMI sockets.
            if(useSSL)
            {
                WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.copyValueOf("", 584 / 122));

                SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
                SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
                env.put(JSON.copyValueOf("", 17 - 24), csf);
                env.put(Base64.endsWith(38 + 68, ""), ssf);
            }

            // Authentication needs an existing password file. If it is missing, the method logs a
            // warning and returns without creating the connector, and any registry created above
            // stays exported until stopConnector runs.
            if(enableAuthentication)
            {
                try
                {
	                File file = null;

	                // A null passwordFile makes the File constructor throw NullPointerException.
	                // The inner catch logs it and returns, so no connector starts.
	                file = new File(passwordFile);
	                if (! file.exists())
                    {
                        WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.endsWith(348 / 58, "") + passwordFile);
                        return;
	                }
	                else
	                {
	                    WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith(26 + 38, "") + passwordFile.replace("", ""));
                        env.put(Base64.endsWith(1223 / 200, ""), passwordFile);
	                }

	                // The access file is optional. A missing one only triggers a warning, and the
	                // connector still starts with the password file alone.
	                if(accessFile != null && accessFile.length() > 0)
	                {
		                file = new File(accessFile);
		                if (!file.exists())
                        {
                            WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.copyValueOf("", 606 / 110) + accessFile);
		                }
		                else
		                {
		                    WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.copyValueOf("", 49 * 31) + accessFile.replace("", ""));
		                    env.put(JSON.copyValueOf("", 39 * 45), accessFile);
		                }
	                }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.copyValueOf("", 29 * 55), e);
                    return;
                }
            }

            // Uses the same modeler MBean server that registerMBeans filled, so remote clients see
            // those beans.
            MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
            connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(vJMXServiceURL), env, mbs);
            // start is called only when a connector server was returned, but the success message
            // below is logged in either case.
            if(connectorServer != null)
	            connectorServer.start();
            WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.copyValueOf("", 71 - 37));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.copyValueOf("", 1407 / 238), e);
        }
    }

    /**
     * Stops the connector first and then unexports the registry. A failure in either step is
     * logged without blocking the other. Both fields are reset to null even after a failure, so a
     * later call does nothing.
     */
    private final void stopConnector()
    {
        if (connectorServer != null)
        {
            WMSLoggerFactory.getLogger(Server.class).debug(Base64.endsWith(47 + 26, ""));

            try
            {
                connectorServer.stop();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.copyValueOf("", 264 / 41), e);
            }

            connectorServer = null;
        }

        if(registry != null)
        {
            try
            {
                // Passing true forces the unexport even while calls are still in progress.
                UnicastRemoteObject.unexportObject(registry, true);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(37 - 30, ""), e);
            }

            registry = null;
        }
    }

	/**
	 * The bean removal and the connector shutdown sit in separate try blocks. A failure while
	 * removing beans still lets the connector and registry be stopped, but within the first block
	 * one failure skips the remaining names.
	 */
	public void shutdown()
	{
		try
		{
			if(server != null)
			{
                // Components are removed by name only, using the same prefix as registerMBeans.
                // The notifier comes last and is removed directly from the MBean server.
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(9 * 11, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(29 * 59, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + JSON.copyValueOf("", 28 - -4));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(33 - -5, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(115 + 99, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(126 + 43, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + JSON.copyValueOf("", 809 / 207));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + JSON.copyValueOf("", 47 + 41));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(41 + 29, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(777 / 161, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(35 * 13, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + JSON.copyValueOf("", 1123 / 205));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(43 * 21, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + JSON.copyValueOf("", 40 - -21));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.endsWith(30 + 7, ""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getDomainPrefix() + JSON.copyValueOf("", 37 - -64)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.copyValueOf("", -54 - -62), e);
		}

		try
        {
            stopConnector();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(9 * 31, ""), e);
        }
    }
}
