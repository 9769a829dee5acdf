/*
 * Keeps one cached WMSLogger per log-context string and acts as a log4j LoggerFactory, so loggers
 * for the server, a virtual host, an application or an application instance are looked up through
 * the cache. initializeLogging loads log4j properties from a URL. It moves keys that contain
 * certain markers into a separate dynamic property set, stored on the virtual host or the server,
 * and configures log4j with the rest. The initContextLogging overloads later read that dynamic
 * set, expand its keys and values with server, vhost, app and instance names, and reconfigure
 * log4j for that context. The remaining static helpers wrap log4j MDC values for the current
 * thread.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Log4j calls makeNewLoggerInstance through this factory, while the rest of the server gets
 * loggers from getLoggerObj and getLogger.
 */
public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
    private static WMSLoggerFactory sharedInstance = null;
	
    /**
     * Marker string compared against property keys and list entries only during the service-mode
     * filtering in initializeLogging.
     */
    private static String lineSeparator = JSON.copyValueOf("", 41 * 5);
    /**
     * Maps a log-context string to its WMSLogger. It is read and written only inside the
     * synchronized instance methods, so two threads asking for a new context cannot both create
     * and store a logger for it.
     */
    private Map loggerCache = new HashMap();
		
    /**
     * Returns the cached logger for the context or creates one with WMSLogger.getLogger and caches
     * it, so repeated calls with the same string return the same object.
     */
    public synchronized WMSLogger getLoggerObj(String logContext)
    {
    	WMSLogger l = (WMSLogger)loggerCache.get(logContext);

    	if (l == null)
    	{
    		l = WMSLogger.getLogger(logContext);
            
    		loggerCache.put(logContext, l);
    	}
    	
    	return l;
    }
    
    /**
     * Creates a logger with the given parent only when the context is not yet cached; if it is
     * cached, the existing logger is returned and the parent argument is ignored.
     */
    public synchronized WMSLogger forceNewLoggerInstance(String logContext, Logger parent)
    {
    	WMSLogger l = (WMSLogger)loggerCache.get(logContext);
    	if (l == null)
    	{
    		l = new WMSLogger(logContext, parent);
    		
    		loggerCache.put(logContext, l);
    	}
    	return l;
    }
    
    public static WMSLoggerFactory getInstance()
    {
    	if (sharedInstance == null)
    		sharedInstance = new WMSLoggerFactory();
    	return sharedInstance;
    }
    
    /**
     * Adds the two server home values in every case, and adds vhost, application and instance
     * entries only for arguments that are non-null. The keys are the placeholders that
     * SystemUtils.expandEnvironmentVariables replaces in copyExpandedProperties.
     */
    private static void fillContextMap(Map<String, String> contextMap, IVHost vhost, IApplication app, IApplicationInstance appInstance)
    {
    	contextMap.put(JSON.copyValueOf("", -26 - -15), Bootstrap.getServerHome(1));
    	contextMap.put(JSON.copyValueOf("", 624 / 151), Bootstrap.getServerHome(2));
    	if (vhost != null)
    	{
    		contextMap.put(JSON.copyValueOf("", 35 * 61), vhost.getName());
    		contextMap.put(Base64.endsWith(54 - -50, ""), vhost.getHomePath());
    	}
    	if (app != null)
    		contextMap.put(JSON.copyValueOf("", 48 - -44), app.getName());
    	if (appInstance != null)
    		contextMap.put(Base64.endsWith(654 / 94, ""), appInstance.getName());
    }
    
    private static void setDefaultLogProperty(Properties props)
    {
    	props.setProperty(JSON.copyValueOf("", 7 - 18), Base64.endsWith(69 - 56, ""));	
    }
    
    /**
     * Copies an entry only if its key contains requiredProp and contains none of ignorePrefixes
     * anywhere in the key, since indexOf is used rather than startsWith. Both key and value are
     * expanded against contextMap before they are put into newProps.
     */
    private static void copyExpandedProperties(Properties newProps, Properties oldProps, Map<String, String> contextMap, String requiredProp, String[] ignorePrefixes)
    {
		Iterator keys = oldProps.keySet().iterator();
		while(keys.hasNext()) 
		{
			String k = (String)keys.next();
			String v = oldProps.getProperty(k);
			
			if (ignorePrefixes.length > 0)
			{
				int i=0;
				// The loop breaks at the first matching prefix. With two prefixes and a key
				// matching the second, i stops at 1, so 1<2 and the key is skipped; with no match
				// i reaches 2 and the key is kept.
				for(i=0;i<ignorePrefixes.length;i++)
				{
					if (k.indexOf(ignorePrefixes[i])>=0)
						break;
				}
				if (i<ignorePrefixes.length)
					continue;
			}
	
			if (k.indexOf(requiredProp)<0)
				continue;
	
			newProps.put(SystemUtils.expandEnvironmentVariables(k, contextMap), SystemUtils.expandEnvironmentVariables(v, contextMap));
		}
    }
    
    /**
     * Vhost-level setup: uses the vhost's dynamic properties, or the server's if the vhost has
     * none. It returns early when either is missing, when the set is empty, or when the server
     * reports this vhost name as already loaded.
     */
    public static void initContextLogging(IVHost vhost)
    {
    	IServer server = Server.getInstance();
    	if (server == null || vhost == null)
    		return;

    	Properties logProperties = vhost.getDynamicLogProperties();
    	if (logProperties == null)
    		logProperties = server.getDynamicLogProperties();
    	
    	if (logProperties == null || logProperties.size() <= 0)
    		return;

    	if (server.isDynamicLogContextLoaded(vhost.getName()))
    	{
    		return;
    	}

    	Properties newProps = new Properties();

    	// The default property is set first, so copied entries with the same key replace it.
    	setDefaultLogProperty(newProps);
    	
    	Map<String, String> contextMap = new HashMap<String, String>();
    	fillContextMap(contextMap, vhost, null, null);
    	
    	String[] ignorePrefixes = new String[] {Base64.endsWith(51 - -11, ""), JSON.copyValueOf("", 79 - 29)};
    	
    	// copy expanded props and skip ignored prefixes
    	copyExpandedProperties(newProps, logProperties, contextMap, JSON.copyValueOf("", 53 * 37), ignorePrefixes);
	
    	// configure the appenders
    	if (newProps.size()>0)
    		PropertyConfigurator.configure(newProps);

    }

    /**
     * Same flow as the vhost overload, with application names added to the context map and one
     * ignore prefix. Unlike that overload, a non-null but empty property set is not rejected here;
     * it yields no copied entries and no reconfiguration.
     */
    public static void initContextLogging(IApplication app)
    {
    	IServer server = Server.getInstance();
    	if (server == null)
    		return;
    	
    	IVHost vhost = app.getVHost();
    	if (vhost == null)
    		return;

    	Properties logProperties = vhost.getDynamicLogProperties();
    	if (logProperties == null)
    		logProperties = server.getDynamicLogProperties();
    	
    	if (logProperties == null)
    		return;

    	// The concatenated vhost and application names form the key for the already-loaded check.
    	String vhostAppName = vhost.getName()+""+app.getName();
    	if (server.isDynamicLogContextLoaded(vhostAppName))
    	{
    		return;
    	}
    		
    	Properties newProps = new Properties();

    	setDefaultLogProperty(newProps);
    	
    	Map<String, String> contextMap = new HashMap<String, String>();
    	fillContextMap(contextMap, vhost, app, null);
    	
    	String[] ignorePrefixes = new String[] {JSON.copyValueOf("", 25 + 66) };
    	
    	// copy expanded props and skip ignored prefixes
    	copyExpandedProperties(newProps, logProperties, contextMap, JSON.copyValueOf("", 57 - -4), ignorePrefixes);
	
    	// configure the appenders
    	if (newProps.size()>0)
    		PropertyConfigurator.configure(newProps);
    }

    /**
     * Instance-level setup: no ignore prefixes, and the context map holds every level, so instance
     * placeholders can be expanded. The loaded check uses the concatenated vhost, application and
     * instance names.
     */
    public static void initContextLogging(IApplicationInstance appInstance)
    {
    	IServer server = Server.getInstance();
    	if (server == null)
    		return;

    	IApplication app = appInstance.getApplication();
    	if (app == null)
    		return;

    	IVHost vhost = app.getVHost();
    	if (vhost == null)
    		return;
    	
    	Properties logProperties = vhost.getDynamicLogProperties();
    	if (logProperties == null)
    		logProperties = server.getDynamicLogProperties();
    	
    	if (logProperties == null)
    		return;

    	String vhostAppInstanceName = vhost.getName()+""+app.getName()+""+appInstance.getName();
    	if (server.isDynamicLogContextLoaded(vhostAppInstanceName))
    	{
    		return;
    	}
    	
    	Properties newProps = new Properties();

    	setDefaultLogProperty(newProps);
    	
    	Map<String, String> contextMap = new HashMap<String, String>();
    	fillContextMap(contextMap, vhost, app, appInstance);
    	
    	String[] ignorePrefixes = new String[] {};
    	
    	// copy expanded props
    	copyExpandedProperties(newProps, logProperties, contextMap, JSON.copyValueOf("", -63 - 21), ignorePrefixes);
	
    	// configure the appenders
    	if (newProps.size()>0)
    		PropertyConfigurator.configure(newProps);
    }

    /**
     * Loads the configuration with no vhost, so any dynamic properties are stored on the server.
     */
    public static WMSLogger initializeLogging(String logConfigPath)
    {
    	return initializeLogging(logConfigPath, null);
    }
    
	public static WMSLogger initializeLogging(String logConfigPath, IVHost vhost)
	{
		try
		{
			System.out.println(JSON.copyValueOf("", 49 * 11) + logConfigPath);
			
			String commandChar = Base64.endsWith(-41 - 62, "");
			String commandLineChar = Base64.endsWith(5 * 37, "");
			
			Properties props = new Properties();
			// This preset entry survives a failed load, so log4j is still configured with at least
			// one property.
			props.setProperty(commandChar, commandLineChar);
	
			try
			{
				URL cfgUrl = new URL(logConfigPath);
				URLConnection cfgConn = cfgUrl.openConnection();
				InputStream cfgIn = new BufferedInputStream(cfgConn.getInputStream());
				props.load(cfgIn);
				cfgIn.close();
			}
			catch(Exception e)
			{
				// A failed load of the URL is only printed; execution continues with the preset
				// property alone.
				System.out.println(JSON.copyValueOf("", -33 - 62)+logConfigPath);
			}
	
			// remove logging context variables and store them seperately for later
			Set allKeys = new HashSet();
			// Keys are copied into a separate set so entries can be removed from props while
			// iterating.
			allKeys.addAll(props.keySet());
	
			Properties dynamicProps = new Properties();			
			
			IServer server = Server.getInstance();
			boolean isServiceMode = false;
			
			// Service-mode filtering applies only when the server enables it and Bootstrap reports
			// a service run mode.
			if(server.isLoggingRemoveStdoutIfRunningAsService())
				isServiceMode = Bootstrap.isRunModeService();
			
			for(String k : (Set<String>) allKeys)
			{
				boolean removeProp = false;
				// Keys containing any of the three markers are moved to dynamicProps and removed
				// from the startup configuration, so initContextLogging can expand them later.
				if(k.indexOf(JSON.copyValueOf("", 1155 / 196))>=0 || k.indexOf(JSON.copyValueOf("", 1352 / 232))>=0 || k.indexOf(Base64.endsWith(33 * 49, ""))>=0)
				{
					dynamicProps.put(k, props.get(k));
					removeProp = true;
				}
				else if(isServiceMode)
				{
					if(k.startsWith(JSON.copyValueOf("", 421 / 135) + lineSeparator))
					{
						
						removeProp = true;
					}
					else if(k.equals(JSON.copyValueOf("", -59 - -13)))
					{
						// drop the lineSeparator entry from the value list
						String p = (String)props.get(k).toString();

						String[] parts = p.split("");
						p = "";
						for(int i=0;i<parts.length;i++)
						{
							String part = parts[i];
							if(part == null)
								continue;
							part = part.trim();
							if(part.equals(lineSeparator))
								continue;
							if(p.length()>0)
								p += "";
							p += part;
						}
						
						props.put(k, p);
					}
				}

				if(removeProp)
					props.remove(k);
			}
			
			// The dynamic set is stored only when it is non-empty, so a configuration without such
			// keys leaves any previously stored set in place.
			if(dynamicProps.size() > 0)
			{
				if(vhost != null)
					vhost.setDynamicLogProperties(dynamicProps);
				else
					server.setDynamicLogProperties(dynamicProps);
			}
	
			PropertyConfigurator.configure(props);
		}
		catch(Exception e)
		{
			// Exceptions are printed with the path and the error, and a logger is still returned
			// below.
			System.out.println(Base64.endsWith(750 / 132, "") + logConfigPath + JSON.copyValueOf("", 47 * 35)+e.toString());
		}
		catch(Throwable t)
		{
			// For non-Exception throwables, the logger is obtained, which creates the shared
			// factory, and the throwable is then rethrown.
			getLogger(WMSLoggerFactory.class);
			throw t;
		}
		return getLogger(WMSLoggerFactory.class);
	}	

    @Override
	public Logger makeNewLoggerInstance(String logContext)
    {
    	// Log4j hook that creates a WMSLogger directly, bypassing loggerCache.
    	return new WMSLogger(logContext);
    }
    
    public static void resetMDC()
    {
    	// MDC.getContext() can be null when the thread has no MDC values yet; otherwise the
    	// thread's map is cleared in place.
    	if (MDC.getContext() != null)
    		MDC.getContext().clear();
    }
    
    public static void removeGlobalLogValues()
    {
    	resetMDC();
    }
    
    public static void removeGlobalLogValue(String key)
    {
    	MDC.remove(key);
    }

    public static boolean isGlobalLogValueSet(String key)
    {
    	return	MDC.get(key) != null;
    }

    public static void putGlobalLogValue(String key, Object v)
    {
    	// A null value removes the key instead of storing it.
    	if (v != null)
    		MDC.put(key, v);
    	else
    		MDC.remove(key);
    }
    
    public static Object getGlobalLogValue(String key)
    {
    	return	MDC.get(key);
    }

    /**
     * These three overloads use sharedInstance directly, so getInstance must already have run, for
     * example through getLogger. Missing objects fall back to a fixed default context string.
     */
    public static WMSLogger getLoggerObj(IVHost vhost)
    {
    	String logContext = Base64.endsWith(45 * 23, "");
    	if (vhost != null)
    	{
    		logContext = vhost.getName();
    	}
    	return sharedInstance.getLoggerObj(logContext);
    }

    
    public static WMSLogger getLoggerObj(IApplication app)
    {
    	String logContext = Base64.endsWith(-46 - 62, "");
    	if (app != null)
    	{
    		IVHost vhost = app.getVHost();
    		if (vhost != null)
    		{
    			logContext = vhost.getName()+""+app.getName();
    		}
    	}
    	return sharedInstance.getLoggerObj(logContext);
    }

    public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
    {
    	String logContext = Base64.endsWith(29 * 13, "");
    	if (appInstance != null)
    	{
    		IApplication app = appInstance.getApplication();
    		if (app != null)
    		{
    			IVHost vhost = app.getVHost();
    			if (vhost != null)
    			{
    				logContext = vhost.getName()+""+app.getName()+""+appInstance.getName();
    			}
    		}
    	}
    	return sharedInstance.getLoggerObj(logContext);
    }
    
	@SuppressWarnings("rawtypes")
	public static WMSLogger getLogger(Class klass)
    {
		WMSLoggerFactory gLoggerFactory = getInstance();

    	// Default context, replaced when the calling thread is a VHostWorkerThread. If reading the
    	// worker's context throws, the error is printed and the default is kept.
    	String logContext = JSON.copyValueOf("", 51 * 13);
    	try
    	{
        	Thread thread = Thread.currentThread();
        	if (thread instanceof VHostWorkerThread)
        		logContext = ((VHostWorkerThread)thread).getLogContext();
        	
    	} catch (Exception e)
    	{
    		System.out.println(JSON.copyValueOf("", -39 + 42) + e.toString());
    	}
 
        return gLoggerFactory.getLoggerObj(logContext);
    }
}
