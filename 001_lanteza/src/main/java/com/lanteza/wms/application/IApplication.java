package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * An application of a virtual host. It holds the application instances, which are created on
 * first use by name.
 */
public interface IApplication
{
	public String getName();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isRunning();

	/**
	 * Returns the named application instance, creating it when it is not loaded
	 */
	public IApplicationInstance getAppInstance(String appInstanceName);
	/**
	 * Checks without loading, unlike getAppInstance, which creates a missing instance.
	 */
	public boolean isAppInstanceLoaded(String appInstanceName);
	public List<String> getAppInstanceNames();
	public void shutdownAppInstance(String appInstanceName);
	public void removeAppInstance(IApplicationInstance appInstance);
	public void shutdown(boolean emergencyStop);

	/**
	 * Listeners are told when instances of this application are created and destroyed.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);

	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType);

	/**
	 * Sets the flags of the protocols the clients of this application use
	 */
	public void getProtocolUsage(boolean[] protocols);

	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
}
