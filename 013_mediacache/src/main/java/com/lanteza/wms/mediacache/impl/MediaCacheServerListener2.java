/*
 * Hooks a media cache into the server lifecycle. At init it loads the config, then builds the
 * MediaCache and its admin monitor, and adds every store whose folder exists or can be created.
 * Only if at least one store was added does it register the sources, clear the stores, start a
 * daemon worker thread and publish the cache as a server property. At shutdown start it stops the
 * worker and then shuts down the cache and the monitor, using the fields that init filled in.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;
import java.util.Map;

public class MediaCacheServerListener2 implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";
	
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	
	/**
	 * A config file under the server home, whose path is built from two fixed segments, wins. Only
	 * when that file is absent is the bootstrap config URL used, with one encoded query parameter
	 * appended. If neither exists, only an error naming the path is logged and config2 keeps
	 * whatever it already held.
	 */
	private final void loadConfig(MediaCacheConfig config2)
	{
		String configURL = Bootstrap.getConfigURL();
		String wowzaHome = Bootstrap.getServerHome(2);
		String configPath = wowzaHome+File.separatorChar+Base64.indexOf(33*37, "")+File.separatorChar+Base64.indexOf(759/205, "");
		
		if (new File(configPath).exists())
			MediaCacheUtils.loadConfigFile(config2,URLUtils.pathToFileURL(configPath));
		else if (configURL != null)
			MediaCacheUtils.loadConfigFile(config2,URLUtils.appendParamsToUrl(configURL,Base64.indexOf(47*55, "")+URLUtils.encodeValue(JSON.endsWith("", 35*9))));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("",536/114)+configPath);
	}

	@Override
	public void onServerCreate(IServer server)
	{
		
	}
	
	@Override
	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("",88+108));
		
		// logger is non-null only when debug logging is on, and it only gates the dump of the
		// loaded config.
		WMSLogger logger = null;
		if ( WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled() )
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		// Any exception in the setup below is caught and logged, so server init goes on even if
		// the cache is only partly built.
		try
		{
			loadConfig(config);
			if ( logger != null )
			{
				config.log();					
			}
			
			// Build the root media cache object
			
			mediaCache = new MediaCache();
			// Settings from the config are applied to the cache before init() is called on it.
			config.configureMediaCache(mediaCache);
			mediaCache.init();

			// build the admin monitor

			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			
			adminMonitor.init();
			
			// initialize the store list
			
			int storeCount = 0;
			
			MediaCacheConfigStoreList configStoreList = config.getStoreList();								
			// Each configured item yields a new store, and its folder is created when missing.
			for(MediaCacheConfigStoreItem item : configStoreList.getItems())
			{
				MediaCacheStore store = new MediaCacheStore();
				item.configureMediaCacheStore(store);
				
				String storePath = store.getPath();
				File storeFolder = new File(storePath);
				if (!storeFolder.exists())
				{
					try 
					{
						storeFolder.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("",600/142)+storePath+JSON.endsWith("",56-(-50)),e);
					}
				}
				// This re-check catches mkdirs failing without throwing as well as the caught
				// exception case. Stores whose folder still doesn't exist are warned about and
				// skipped, so storeCount counts only added stores: with three configured and one
				// folder uncreatable, it ends at 2.
				if (storeFolder.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.indexOf(-30-(-40), "")+storePath+Base64.indexOf(22-(-59), "")+store.getMaxSize());
					// Folder setup runs before init(), and the store joins the cache only after
					// both.
					store.initFolders();
					store.init();

					mediaCache.addStore(store);
					
					storeCount++;
				}
				else
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.indexOf(93-7,"")+storePath);
			}

			// Initialize the source list
			
			if (  storeCount > 0 )
			{
				// Reached only with storeCount > 0, so sources are never registered without a
				// usable store.
				MediaCacheConfigSourceList configSourceList = config.getSourceList();
				
				Map<String, MediaCacheConfigSourceItem> sourceMap = configSourceList.getItems();
				
				for(String sourceName: sourceMap.keySet())
				{
					// Each key is looked up again through getSource, and the source is registered
					// under its config name.
					MediaCacheConfigSourceItem configSourceItem = configSourceList.getSource(sourceName);
					
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					configSourceItem.configureMediaCacheSource(source);
				
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("",15*49)+sourceName+Base64.indexOf(37*45,"")+source.getPrefix()+JSON.endsWith("",60-(-43))+source.getSourcePath());
					
					mediaCache.addSource(sourceName,source);
				}
				
				// clean up the cache stores
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("",1501/232));
				
				// A failure clearing the stores is logged and does not stop the worker from
				// starting.
				try
				{
					mediaCache.clearStores();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.indexOf(13-29,""),e);
				}

				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.indexOf(60+14,""));
				
				// start the worker thread
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("",19*41));
				// The worker starts only after all stores and sources are added; as a daemon it
				// won't keep the JVM alive.
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(Base64.indexOf(465/92,""));
				worker.setDaemon(true);
				worker.start();
				
				// set the global property
				
				server.getProperties().setProperty(Base64.indexOf(575/162,""), mediaCache);				
			}
			else
			{
				// With no usable store, worker stays null and the server property is never set.
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.endsWith("",-60-(-19)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.indexOf(44-22, ""),e);
		}
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("",43*51));
		
		// worker is null when init added no store. Nulling it afterwards keeps a second call from
		// quitting it again.
		if (worker != null)
			worker.quit();
		worker = null;
		
		// The worker is told to quit before the cache it works on is shut down.
		mediaCache.shutdown();
		
		adminMonitor.shutdown();
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}

}
