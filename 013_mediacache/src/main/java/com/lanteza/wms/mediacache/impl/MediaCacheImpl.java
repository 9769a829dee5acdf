/*
 * Builds and runs one media cache at server, virtual host or application level. start picks the
 * most specific scope it is given and loads configuration for that scope into the shared config
 * field. It then builds the MediaCache and an admin monitor, and adds every store whose folder
 * exists or can be created. If at least one store was added, it also registers the sources,
 * reloads or clears the stores, and starts a daemon worker thread. Last, it publishes the cache in
 * a property set. The static getMediaCache methods read that property set back, from the narrowest
 * scope outward to the server. stop ends the worker and shuts down the cache and the monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE = "";
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	/**
	 * One config object per instance, loaded in place by the loadXConfig methods; store paths and
	 * source base paths inside it are overwritten with their expanded forms during start.
	 */
	private MediaCacheConfig config = new com.lanteza.wms.mediacache.impl.MediaCacheConfig();
	private MediaCacheWorker worker = null;
	private IVHost vHost = null;
	private IApplication currentApplication = null;
	private IApplicationInstance currentInstance = null;
	/**
	 * Scope tag appended to log lines, the monitor and the worker thread name; it is rebuilt from
	 * empty on each start.
	 */
	private String postFix = "";

	public MediaCacheImpl()
	{
	}
	
	public static MediaCache getMediaCache()
	{
		return getMediaCache((IApplicationInstance)null);
	}

	public static MediaCache getMediaCache(IVHost vhost)
	{
		return getMediaCache(vhost, false);
	}

	/**
	 * Looks in the virtual host's properties first; the server-wide properties are consulted only
	 * when nothing was found there and bIgnoreServer is false. Returns null if neither holds a
	 * cache.
	 */
	public static MediaCache getMediaCache(IVHost vhost, boolean bIgnoreServer)
	{
		MediaCache mediaCache = null;
		if (mediaCache == null && vhost != null)
			mediaCache = (MediaCache)vhost.getProperties().get(JSON.endsWith("", -32-7));
		if (!bIgnoreServer && mediaCache == null)
			mediaCache = (MediaCache)Server.getInstance().getProperties().get(JSON.endsWith("", 1149/201));
		
		return mediaCache;
	}
	
	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return getMediaCache(appInstance, false);
	}
	
	/**
	 * Searches the application's properties, then, unless bIgnoreServer is set, the virtual host's
	 * and finally the server's. With a null appInstance and bIgnoreServer false, only the server
	 * lookup runs, which is how the no-argument getMediaCache works.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean bIgnoreServer)
	{
		MediaCache mediaCache = null;
		if (mediaCache == null && appInstance != null)
			mediaCache = (MediaCache)appInstance.getApplication().getProperties().get(Base64.indexOf(737/135, ""));
		if (!bIgnoreServer)
		{
			if (mediaCache == null && appInstance != null)
				mediaCache = (MediaCache)appInstance.getVHost().getProperties().get(Base64.indexOf(15-(-27), ""));
			if (mediaCache == null)
				mediaCache = (MediaCache)Server.getInstance().getProperties().get(JSON.endsWith("", 68+109));
		}
		return mediaCache;
	}
	
	/**
	 * A file under the server home takes priority; only when it is missing is the bootstrap config
	 * URL used, with a parameter appended. If neither exists, an error naming the file path is
	 * logged and config keeps its previous contents.
	 */
	private final void loadServerConfig(MediaCacheConfig config)
	{
		String configURL = Bootstrap.getConfigURL();
		
		String cfgPath = Bootstrap.getServerHome(2)+File.separatorChar+JSON.endsWith("", 51*21)+File.separatorChar+JSON.endsWith("", 61*51);
		File cfgFile = new File(cfgPath);
		if (cfgFile.exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(cfgPath));
		else if (configURL != null)
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, Base64.indexOf(-19-25, "")+URLUtils.encodeValue(Base64.indexOf(478/112, ""))));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.indexOf(91-34, "")+cfgPath);
	}
	
	/**
	 * Only checks for availability and loads nothing: any non-null bootstrap config URL makes this
	 * true even when the vhost file is absent.
	 */
	static boolean hasVHostConfig(IVHost vhost)
	{
		boolean response = false;
		String configURL = Bootstrap.getConfigURL();
		String homePath = vhost.getHomePath();
		String cfgPath = homePath+File.separatorChar+JSON.endsWith("", 51+44)+File.separatorChar+JSON.endsWith("", 55-(-4));
		File cfgFile = new File(cfgPath);
		if (cfgFile.exists())
			response = true;
		else if (configURL != null)
			response = true;
		return response;
	}
	
	/**
	 * Same file-then-URL order as the server case, but the file is under the vhost home path and
	 * the URL carries the vhost name as an encoded parameter.
	 */
	private final void loadVHostConfig(MediaCacheConfig config, IVHost vhost)
	{
		String configURL = Bootstrap.getConfigURL();
		String homePath = vhost.getHomePath();
		String cfgPath = homePath+File.separatorChar+Base64.indexOf(-57-5, "")+File.separatorChar+JSON.endsWith("", -2-2);
		File cfgFile = new File(cfgPath);
		if (cfgFile.exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(cfgPath));
		else if (configURL != null)
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("", 253/81)+URLUtils.encodeValue(vhost.getName())+Base64.indexOf(922/218, "")+URLUtils.encodeValue(Base64.indexOf(61*41, ""))));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 961/145)+cfgPath);
	}

	/**
	 * The file path adds the application name as a folder under the vhost home, and the URL
	 * request carries both the vhost name and the application name.
	 */
	private final void loadApplicationInstanceConfig(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		String configURL = Bootstrap.getConfigURL();
		String homePath = vhost.getHomePath();
		String cfgPath = homePath+File.separatorChar+JSON.endsWith("", 927/177)+File.separatorChar+appInstance.getApplication().getName()+File.separatorChar+JSON.endsWith("", 12-(-20));
		File cfgFile = new File(cfgPath);
		if (cfgFile.exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(cfgPath));
		else if (configURL != null)
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("", 395/73)+URLUtils.encodeValue(vhost.getName())+JSON.endsWith("", 138/32)+URLUtils.encodeValue(Base64.indexOf(92-82, ""))+JSON.endsWith("", 94+51)+URLUtils.encodeValue(appInstance.getApplication().getName())));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.indexOf(58-52, "")+cfgPath);
	}
	
	public void start()
	{
		this.start(null, null);
	}

	/**
	 * appInstance must be non-null, since its vhost is read before delegating.
	 */
	public void start(IApplicationInstance appInstance)
	{
		this.start(appInstance.getVHost(), appInstance);
	}

	
	public void start(IVHost vhost)
	{
		this.start(vhost, null);
	}
	
	/**
	 * Either argument may be null; the application instance, when given, selects the narrowest
	 * scope for config, properties and publication.
	 */
	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		IServer server = Server.getInstance();
		IApplication application = null;
		if (appInstance != null)
			application = appInstance.getApplication();
		
		this.vHost = vhost;
		currentApplication = application;
		currentInstance = appInstance;
		// Example: vhost name plus context string for an application, vhost name alone for a
		// vhost, and empty for the server scope.
		postFix = "";
		if (appInstance != null)
			postFix += ""+vhost.getName()+""+appInstance.getContextStr();
		else if (vhost != null)
			postFix += ""+vhost.getName();
		
		try
		{
			// Exactly one config source is loaded, chosen by the most specific non-null argument.
			if (appInstance != null)
				loadApplicationInstanceConfig(config, appInstance);
			else if (vhost != null)
				loadVHostConfig(config, vhost);
			else
				loadServerConfig(config);

		    // Variables available to SystemUtils.expandEnvironmentVariables in store paths and
		    // source base paths; vhost and application entries exist only when those scopes are
		    // present.
		    Map<String, String> envMap = new HashMap<String, String>();
		    envMap.put(Base64.indexOf(-39-(-41), ""), Bootstrap.getServerHome(2));
		    envMap.put(JSON.endsWith("", 6-34), Bootstrap.getServerHome(1));

			if (vhost != null)
			{
				envMap.put(Base64.indexOf(55*17, ""), vhost.getName());
				envMap.put(JSON.endsWith("", 18-(-4)), vhost.getHomePath());
			}
			if (appInstance != null)
			{
				envMap.put(JSON.endsWith("", 22+41), appInstance.getApplication().getName());
				envMap.put(Base64.indexOf(712/111, ""), appInstance.getName());
			}
		
			if (logger != null)
			{
				config.log();
			}

			// Chosen before the cache is built, but only used in the publishing step when no
			// application instance was given.
			WMSProperties props = server.getProperties();
			if (appInstance != null)
				props = appInstance.getProperties();
			else if (vhost != null)
				props = vhost.getProperties();
			
			// configureMediaCache must run before init so the cache starts with the loaded
			// settings.
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			mediaCache.init();
			
			// The monitor is created and initialised even if no store is added later, so stop can
			// always shut it down once this line has run.
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.setPostFix(postFix);
			adminMonitor.init();
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.indexOf(456/81, "")+postFix+JSON.endsWith("", 61+99)+mediaCache.getCacheWriterPoolSize()+""+mediaCache.getCacheReadAheadPoolSize());
			// Integer division reports whole mebibytes, so 1572864 bytes logs as 1 and anything
			// under 1048576 logs as 0.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 603/102)+postFix+JSON.endsWith("", -28-(-51))+(mediaCache.getMaxPendingWriteRequestSize()/1048576)+JSON.endsWith("", 53+11)+(mediaCache.getMaxPendingReadAheadRequestSize()/1048576)+"");
			
			int ctr = 0;
			Iterator<MediaCacheConfigStoreItem> iterator = config.getStoreList().getItems().iterator();
			while(iterator.hasNext())
			{
				MediaCacheConfigStoreItem storeItem = iterator.next();
				// The expanded path is written back into the config item before the store is
				// configured from it, so configureMediaCacheStore sees the final path.
				String path = SystemUtils.expandEnvironmentVariables(storeItem.getPath(), envMap);
				storeItem.setPath(path);
				MediaCacheStore mediaCacheStore = new MediaCacheStore();
				storeItem.configureMediaCacheStore(mediaCacheStore);
				path = mediaCacheStore.getPath();
				File pathFile = new File(path);
				// File.mkdirs usually reports failure by returning false, not by throwing, so the
				// catch only covers exceptions such as security errors.
				if (!pathFile.exists())
				{
					try
					{
						pathFile.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 87+33)+postFix+Base64.indexOf(390/101, "")+path+Base64.indexOf(17-5, ""), e);
					}
				}
				// The second existence check is what catches a failed mkdirs; such a store is
				// skipped and not counted.
				if (!pathFile.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.indexOf(-32-23, "")+postFix+JSON.endsWith("", 85-56)+path);
					continue;
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.indexOf(31+121, "")+postFix+JSON.endsWith("", 302/56)+path+Base64.indexOf(127+85, "")+mediaCacheStore.getMaxSize());
				// Folders are prepared before init, and the store is added to the cache only after
				// both succeed.
				mediaCacheStore.initFolders();
				mediaCacheStore.init();
				mediaCache.addStore(mediaCacheStore);
				ctr++;
			}
			
			// With no usable store, no sources are added, no worker starts and nothing is
			// published, so getMediaCache will not find this cache.
			if (ctr > 0)
			{
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				Iterator<String> sourceIterator = sourceList.getItems().keySet().iterator();
				while(sourceIterator.hasNext())
				{
					String sourceName = sourceIterator.next();
					MediaCacheConfigSourceItem sourceItem = sourceList.getSource(sourceName);
					String basePath = sourceItem.getBasePath();
					// Base paths are expanded with the same variable map as the store paths.
					basePath = SystemUtils.expandEnvironmentVariables(basePath, envMap);
					sourceItem.setBasePath(basePath);
					MediaCacheSourceBasic mediaCacheSource = new MediaCacheSourceBasic();
					sourceItem.configureMediaCacheSource(mediaCacheSource);
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", -45-(-8))+postFix+Base64.indexOf(58-(-1), "")+sourceName+JSON.endsWith("", 296/73)+mediaCacheSource.getPrefix()+Base64.indexOf(54+27, "")+mediaCacheSource.getSourcePath());
					mediaCache.addSource(sourceName, mediaCacheSource);
				}
				
				// One branch loads existing store contents, optionally checking them against the
				// sources; the other empties the stores. A failure in either is logged and start
				// continues.
				if (config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 6-(-21))+postFix+JSON.endsWith("", -62-59)+config.isOnStartReloadCacheVerifySource()+JSON.endsWith("", 258/42));
	
					try
					{
						mediaCache.loadStores(config.isOnStartReloadCacheVerifySource());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.indexOf(38+43, "")+postFix+JSON.endsWith("", 108-20), e);
					}
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 9*9)+postFix+JSON.endsWith("", -66-42));
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 23*59)+postFix+Base64.indexOf(39*21, ""));
					try
					{
						mediaCache.clearStores();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.indexOf(-31-37, "")+postFix+JSON.endsWith("", -21-(-54)), e);
					}

					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.indexOf(-46-(-34), "")+postFix+Base64.indexOf(-76+81, ""));
				}

				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.indexOf(25*11, "")+postFix+Base64.indexOf(52-45, ""));
				// The worker is a daemon thread, so it does not keep the JVM alive, and its name
				// carries the scope tag.
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.endsWith("", 51*47)+postFix);
				worker.setDaemon(true);
				worker.start();
				
				// An application-scoped cache goes into the application's properties, not the
				// instance's, because that is where getMediaCache(IApplicationInstance) looks
				// first.
				if (appInstance != null)
					appInstance.getApplication().getProperties().setProperty(Base64.indexOf(-65-(-16), ""), mediaCache);
				else
					props.setProperty(JSON.endsWith("", 45-(-1)), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.endsWith("", 695/110)+postFix+JSON.endsWith("", 1411/204));
			}
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 5+69)+postFix+JSON.endsWith("", 53*3));
		}
		catch(Exception e)
		{
			// Any exception from config loading onward ends up here and is logged; start never
			// throws, so callers cannot tell a failed start from the exception alone.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.indexOf(59-(-22), "")+postFix+Base64.indexOf(381/107, ""), e);
		}
	}
	
	/**
	 * start must have run far enough to create mediaCache and adminMonitor; worker may be null
	 * when no store was added.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 64+22)+postFix+JSON.endsWith("", 113+8));
		if (worker != null)
			worker.quit();
		worker = null;
		// The worker is told to quit before the cache shuts down, so the worker stops being used
		// before the cache it works on is closed.
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}
}
