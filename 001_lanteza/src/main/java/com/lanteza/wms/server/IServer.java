/*
 * Declares the control surface of the server. It covers starting and stopping the command
 * interface and virtual hosts, connection and I/O counters for the whole server or per port, and
 * the thread pools. It also covers reading and writing configuration, listener registration, REST
 * API registration, and feature and licence queries. Some accessors carry the NoMBean annotation
 * and the rest do not.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostList;

import java.util.List;
import java.util.Properties;

public interface IServer
{
    public final static String SERVER_DEFAULT = "_defaultServer_";

    public void startCommandInterface();
    public void stopCommandInterface();

    public String getVersion();

    public void reloadVHostConfig();
    public void stopVHost(String vhostName);
    public void stopVHosts();
    public void startVHost(String vhostName);
    public void startVHosts();
    
    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter();
    
    /**
     * Per-port overload of the counter accessor above; the int argument selects the port.
     */
    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter(int port);

    @NoMBean
    public ConnectionCounter getConnectionCounter();
    
    @NoMBean
    public long getPublishersMaximum();
    
    @NoMBean
    public ConnectionCounterSimple getConnectionCounter(int port);

    public String getDateStarted();
    public String getTimeRunning();
    public double getTimeRunningSeconds();
    
    @NoMBean
    public HostPort getCommandInterfaceHostPort();
    
    @NoMBean
    public void setCommandInterfaceHostPort(HostPort commandInterfacePort);

    public String[] getUserAgents();
    public void setUserAgents(String[] userAgents);

    /**
     * Listeners are IServerNotify instances, and the add and remove methods take the same type.
     */
    public void addServerListener(IServerNotify server);
    public void removeServerListener(IServerNotify server);
    
    public List getAdminInterfaceObjectList();
    
    public int getCoreTransportPoolSize();
    public void setCoreTransportPoolSize(int coreTransportPoolSize);
    
    public int getCoreHandlerPoolSize();
    public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
    
    @NoMBean
    public ThreadPool getThreadPool();
    
    @NoMBean
    public ThreadPool getTransportThreadPool();
    
    @NoMBean
    public ThreadPool getHandlerThreadPool();
    
    public WMSProperties getProperties();
    public WMSProperties getManagerProperties();
    public RandomIdGenerator getClientIdGenerator();
    
    public Properties getDynamicLogProperties();
    public void setDynamicLogProperties(Properties dynamicLogProperties);
    public boolean isDynamicLogContextLoaded(String path);
	
	public VHostList getVHostList();
	
    public void suspendAllVHosts();    
    public void unbindAllVHosts();
    public void suspendServer();

    public boolean isSuspended();

    public void stopAdminAgent();
    
    public UDPPortManager getUDPPortManager();
    
	public UDPPortSharingManager getUDPPortSharingManager();
	
	/**
	 * Configuration text passes as a String keyed by a path, and writeConfig returns a boolean
	 * result.
	 */
	public String readConfig(String path);
	public boolean writeConfig(String path,String buf);
	
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	
	public boolean isAcceptWOWZConnections();
	public void setAcceptWOWZConnections(boolean acceptWOWZConnections);

	public boolean isInitiateWOWZConnections();
	public void setInitiateWOWZConnections(boolean initiateWOWZConnections);

	public long getLiveStreamTranscoderSessionCount();
	
	public ServerTuningHandler getTuningHandler();
	
	public long getTranscoderLicenseInUse();

	public long getTranscoderLicenseTotal();

	public boolean isTranscoderWatermark();

	public boolean isDVRAvailable();

	public boolean isDVRInUse();

	public boolean isDRMAvailable();

	public boolean isDRMInUse();

	public boolean isHTTPOriginAvailable();
	
	public boolean isRESTAPIAvailable();
	
	public boolean isPushPublishAvailable();
	
	public void setRestServerEnabled(boolean restEnabled);
	public boolean isRestServerEnabled();
	
	/**
	 * REST registration comes in authorised and unauthorised forms, each with an overload that
	 * also takes a path prefix; every form returns a boolean.
	 */
	public boolean addAuthorizedRESTAPI(Class restClass);
	public boolean addUnAuthorizedRESTAPI(Class restClass,String pathPrefix);
	
	public boolean addUnAuthorizedRESTAPI(Class restClass);
	public boolean addAuthorizedRESTAPI(Class restClass,String pathPrefix);
	
	public long getConnectionsMaximum();
	
	public String getDefaultStreamPrefix();
	public void setDefaultStreamPrefix(String streamPrefix);
	
	public String getRTMPTHeaderServer();
	public void setRTMPTHeaderServer(String rtmpHeaderServer);

	public String getHTTPHeaderServer();
	public void setHTTPHeaderServer(String httpHeaderServer);
	
	public boolean isLoggingRemoveStdoutIfRunningAsService();
	public void setLoggingRemoveStdoutIfRunningAsService(boolean removeStdoutIfRunningAsDaemon);	
}
