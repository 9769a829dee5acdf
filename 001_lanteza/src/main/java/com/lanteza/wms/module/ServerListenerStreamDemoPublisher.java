/*
 * Starts stream publishers on application instances from a server property, and stops them when
 * the instance or its vhost goes away. On each vhost init, the property is split into entries, and
 * each entry becomes a DemoPublisherConfig. These are stored in publishersByVHost, keyed by vhost
 * name and then by an application/instance key. When a matching application instance is created,
 * each entry's source item list is built, optionally shuffled, and played into a new Stream.
 * Listeners are chained: server create registers for vhosts, vhost init registers for
 * applications, and application create registers for their instances.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	/**
	 * Class handed to every logger lookup in this listener.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> thisClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * One configured publisher: its settings plus the live Stream, which stays null until
	 * onApplicationInstanceCreate creates it and is set back to null by stopPublisher.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String name = null;
        public DemoPublisherConfig config = null;
	}
	
    /**
     * Settings for one configuration entry, starting from defaults: 80 between items, repeat on,
     * speed 1.0, no shuffling, no metadata sending. Every parsed key overrides one of these
     * defaults.
     */
    class DemoPublisherConfig
    {
        public String vhostName = Base64.endsWith(-64 - 25, "");
        public String appName = null;
        public String appInstName =  JSON.copyValueOf("", 16 + 74);
        public String dstStream = null;
        public String srcStream = null;
        public String srcExt = MediaStream.BASE_STREAM_EXT;
        /**
         * Filled in onApplicationInstanceCreate, either with the lines of a list file or with a
         * single extension-prefixed stream name. The field is replaced by a reordered copy when
         * random is set.
         */
        List<String> sourceItems = new ArrayList<String>();
        
        public boolean random = false;
        public int timeBetweenItems = 80;
        public boolean sendOnMetadata = false;
        public boolean repeat = true;
        public double speed = 1.0; 

        @Override
        public String toString()
        {
        	// Formats the nine settings in the fixed argument order shown, using a pattern string
        	// from the JSON helper.
        	return String.format(JSON.copyValueOf("", 14 - -62), vhostName, appName, appInstName, dstStream, srcStream, sendOnMetadata, repeat, timeBetweenItems, speed);
        }
    }


    
    /**
     * Groups one vhost's publishers by application/instance key. Several entries may share a key,
     * and each list keeps the entries in configuration order.
     */
    class VHostPublishersMap
    {
        public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();
        
        public VHostPublishersMap()
        {
        	
        }
        
        public List<DemoPublisher> getDemoPublishers(String key)
        {
        	return publishers.get(key);
        }

        /**
         * Creates the list for a new key on first use. Appending never checks for duplicates, so
         * two identical entries yield two publishers.
         */
        public void addDemoPublishers(String key, DemoPublisher publisher)
        {
        	ArrayList<DemoPublisher> pubList = publishers.get(key);
        	if (pubList == null)
        	{
        		pubList = new ArrayList<DemoPublisher>();
        		publishers.put(key, pubList);
        	}
        	pubList.add(publisher);
        }

        public void clearDemoPublishers()
        {
        	publishers.clear();
        }
        
        /**
         * Returns the removed list, or null when the key is absent, so callers must check for
         * null.
         */
        public List<DemoPublisher> remove(String key)
        {
        	return publishers.remove(key);
        }
    }
    
    /**
     * Vhost name to publisher groups: filled by onVHostInit, read on instance create and destroy,
     * and the entry removed when the vhost shuts down.
     */
    private HashMap<String, VHostPublishersMap> publishersByVHost = new HashMap<String, VHostPublishersMap>();
    
    private IServer server = null;

	@Override
	public void onServerCreate(IServer server)
	{
		this.server = server;
		// Registering here makes onVHostInit run for each vhost, which is where configuration is
		// parsed and the rest of the listener chain starts.
		VHostSingleton.addVHostListener(this);
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{

	}
	
	@Override
	public void onServerInit(IServer server)
	{
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
        VHostSingleton.removeApplicationListener(this);
	}

	@Override
	public void onVHostCreate(IVHost vhost)
	{
	}

	@Override
	public void onVHostInit(IVHost vhost)
	{
        // Needed so onApplicationCreate is called, which in turn registers for instance creation
        // and destruction.
        vhost.addApplicationListener(this);
		
		try
		{
            // The second property is read with the first property's value as its default, so the
            // second takes precedence and the first is used only when the second is absent.
            String modListStr = this.server.getProperties().getPropertyStr(Base64.endsWith(780 / 144, ""), null);
            String config = this.server.getProperties().getPropertyStr(Base64.endsWith(1623 / 232, ""), modListStr);
            
            // With no configuration only a warning is logged; the check of this vhost's existing
            // map below still runs.
            if (config == null)
            {
                WMSLoggerFactory.getLogger(thisClass).warn(Base64.endsWith(23 * 7, ""));
            }
            else
            {
            // Entries are split on one separator and items within an entry on another. Blank
            // entries and blank items are skipped without a warning.
            String configList[] = config.split(Base64.endsWith(966 / 185, ""));
            
            for(int c=0;c<configList.length;c++)
            {
            	String configEntryStr = configList[c].trim();
            	if (configEntryStr.length() <= 0)
            		continue;
            	
                DemoPublisherConfig publisherConfig = new DemoPublisherConfig();

                String entrySplit[] = configEntryStr.split(Base64.endsWith(275 / 91, ""));
                for(int i=0; i<entrySplit.length;i++)
                {
	            	String configItemStr = entrySplit[i].trim();
	            	
	            	if (configItemStr.length() <= 0)
	            		continue;
	
	            	// Splits the item into key and value at the position indexOf returns. Items
	            	// where it is not found are skipped.
	            	int equalsPos = configItemStr.indexOf("");
	            	if (equalsPos < 0)
	            		continue;
	            	
	            	String key = configItemStr.substring(0, equalsPos).trim();
	            	String value = configItemStr.substring(equalsPos+1).trim();
	            	
	            	// Keys are matched ignoring case. For the application key, the value's first
	            	// part is the application name, and an optional second part replaces the
	            	// default instance name.
	            	if (key.equalsIgnoreCase(JSON.copyValueOf("", 258 / 39)))
	            	{
	            		String applist[] = value.split("");
	            		publisherConfig.appName = applist[0];
	            		if (applist.length > 1)
	            			publisherConfig.appInstName = applist[1];
	            	}
	            	else if (key.equalsIgnoreCase(Base64.endsWith(22 + 41, "")))
	            		publisherConfig.vhostName = value;
	            	else if (key.equalsIgnoreCase(Base64.endsWith(53 * 9, "")))
	            		publisherConfig.dstStream = value;
	            	else if (key.equalsIgnoreCase(Base64.endsWith(-27 + 108, "")))
	            		publisherConfig.srcStream = value;
	            	else if (key.equalsIgnoreCase(JSON.copyValueOf("", 2 - 19)))
	            		publisherConfig.sendOnMetadata = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
	            	else if (key.equalsIgnoreCase(JSON.copyValueOf("", 825 / 166)))
	            	{
	            		// This key can only turn repeat off, since the default is already true;
	            		// other values leave it on.
	            		if (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
	            			publisherConfig.repeat = false;
	            	}
	            	else if (key.equalsIgnoreCase(JSON.copyValueOf("", 60 + 63)))
	            	{
	            		try
	            		{
	            			// A non-numeric value is logged and the default of 80 is kept; the
	            			// speed key below is handled the same way with its default of 1.0.
	            			publisherConfig.timeBetweenItems = Integer.parseInt(value);
	            		}
	            		catch(Exception e)
	            		{
	                        WMSLoggerFactory.getLogger(thisClass).warn(Base64.endsWith(-6 - -32, "") + value + Base64.endsWith(395 / 72, ""), e);
	            		}
	            	}
	            	else if (key.equalsIgnoreCase(JSON.copyValueOf("", 11 * 3)))
	            		publisherConfig.random = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
	            	else if (key.equalsIgnoreCase(JSON.copyValueOf("", 393 / 129)))
	            	{
	            		try
	            		{
	            			publisherConfig.speed = Double.parseDouble(value);
	            		}
	            		catch(Exception e)
	            		{
	                        WMSLoggerFactory.getLogger(thisClass).warn(JSON.copyValueOf("", 468 / 146) + value + Base64.endsWith(27 * 11, ""), e);
	            		}
	            	}
	            	else
	            	{
		                // Unknown keys are logged with the whole entry and then ignored; the rest
		                // of the entry is still used.
		                WMSLoggerFactory.getLogger(thisClass).warn(JSON.copyValueOf("", 737 / 229) + configEntryStr + Base64.endsWith(736 / 163, "") + key);
	            	}
            	}
                 
                // A missing application, destination or source uses break rather than continue, so
                // entries after this one are not parsed at all. Entries already added stay in the
                // map.
                if (publisherConfig.appName == null)
                {
                    WMSLoggerFactory.getLogger(thisClass).warn(JSON.copyValueOf("", 568 / 89) + configEntryStr + Base64.endsWith(63 * 37, ""));
                    break;
                }

                if (publisherConfig.dstStream == null)
                {
                    WMSLoggerFactory.getLogger(thisClass).warn(Base64.endsWith(56 + 104, "") + configEntryStr + Base64.endsWith(28 + 117, ""));
                    break;
                }
                if (publisherConfig.srcStream == null)
                {
                    WMSLoggerFactory.getLogger(thisClass).warn(Base64.endsWith(31 * 55, "") + configEntryStr + Base64.endsWith(94 + 52, ""));
                    break;
                }
                
                // Always true here, because a null source left the loop above. The name is split
                // into base name and extension, with srcExt as the fallback extension.
                if (publisherConfig.srcStream != null)
                {
                	String srcNameExt[] = ModuleUtils.decodeStreamExtension(publisherConfig.srcStream, publisherConfig.srcExt);
                	publisherConfig.srcStream = srcNameExt[0];
                	publisherConfig.srcExt = srcNameExt[1];
                }
                
                String vhostName = publisherConfig.vhostName;
                // onApplicationInstanceCreate and onApplicationInstanceDestroy look entries up by
                // buildMapKey, so this key must join the two names exactly the way buildMapKey
                // does.
                String appKey = publisherConfig.appName + "" + publisherConfig.appInstName;

                // Creates the vhost's group on first use; the following get then always returns a
                // group.
                if (publishersByVHost.get(vhostName) == null)
                {
                    VHostPublishersMap vpubMap = new VHostPublishersMap();
                    publishersByVHost.put(vhostName, vpubMap);
                }
                
                VHostPublishersMap vpubMap = publishersByVHost.get(vhostName); 
                DemoPublisher publisher = new DemoPublisher();
                publisher.config = publisherConfig;
                vpubMap.addDemoPublishers(appKey, publisher);
            }
            }
	        
            // Only checks the groups for the vhost being initialised and logs applications or
            // instances it cannot find. Publishers are not started here.
            VHostPublishersMap vpubMap = publishersByVHost.get(vhost.getName());
            if (vpubMap != null)
            {
            	Iterator<String> pkit = vpubMap.publishers.keySet().iterator();
        		while(pkit.hasNext())
        		{
                    String key = pkit.next();

                    // Keys that do not split into exactly two parts are skipped silently.
                    String keyList[] = key.split(JSON.copyValueOf("", -12 - 62));
                    if (keyList.length != 2)
                    	continue;
                    
                    String appName = keyList[0];
                    String appInstance = keyList[1];
    				// A missing application is logged and the loop moves on to the next key.
    				IApplication app = vhost.getApplication(appName);
    				if (app == null)
    				{
    	                WMSLoggerFactory.getLogger(thisClass).warn(JSON.copyValueOf("", 744 / 125) + appName);
    	                continue;
    				}
    	           	IApplicationInstance applicationInstance = app.getAppInstance(appInstance);
    	           	if (applicationInstance == null)
    	           		WMSLoggerFactory.getLogger(thisClass).warn(Base64.endsWith(118 + 78, "") + appName + "" + appInstance);
            	}
            }
            
		}
		catch(Exception e)
		{
            // Any failure ends parsing for this vhost with one error log; entries added before the
            // failure remain.
            WMSLoggerFactory.getLogger(thisClass).error(JSON.copyValueOf("", 1661 / 246), e);
		}
		
	}
	
	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
		
	}
	
	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
        // Publishers are stopped and this vhost's map entry removed before the listener is
        // unregistered.
        removeVHostPublishers(vhost);
        vhost.removeApplicationListener(this);
	}

    @Override
    public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {}

	/**
	 * For each publisher configured for this vhost and instance key: build its source items,
	 * optionally shuffle them, then create and configure a Stream and queue every item on it. A
	 * failure for one publisher is logged and the loop goes on to the next.
	 */
	@Override
	public void onApplicationInstanceCreate(IApplicationInstance appInstance) 
	{
        IVHost vhost = appInstance.getVHost();
        IApplication app = appInstance.getApplication();
        
        try
        {
	        String vhostName = vhost.getName();
	        VHostPublishersMap vpubMap = publishersByVHost.get(vhostName);
	        if (vpubMap == null)
	            return;
	      
	        String appKey = buildMapKey(app, appInstance);
	        ArrayList<DemoPublisher> publisherList = vpubMap.publishers.get(appKey);
            if (publisherList == null)
                return;
            
            for(DemoPublisher publisher : publisherList)
            {
            	DemoPublisherConfig config = publisher.config;

            	if (config.srcStream != null)
            	{
            		// One extension marks the source as a list file, read from the storage path of
            		// the same application and instance named in the entry. Any other extension
            		// adds one item: the extension, a separator, then the stream name.
            		if (config.srcExt.equalsIgnoreCase(Base64.endsWith(49 * 27, "")))
            		{
        				IApplication srcApp = vhost.getApplication(config.appName);
        				if (srcApp == null)
        				{
        	                WMSLoggerFactory.getLogger(thisClass).warn(Base64.endsWith(63 - 40, "") + config.appName);
        				}
        				else
        				{
        	           	IApplicationInstance srcAppInstance = srcApp.getAppInstance(config.appInstName);
        	           	if (srcAppInstance == null)
        	           	{
        	                WMSLoggerFactory.getLogger(thisClass).warn(Base64.endsWith(70 - 31, "") + config.appInstName);
        	           	}
        	           	else
        	           	{
        	            // The file path is the instance's storage path joined to the source name;
        	            // a missing file is logged and leaves the item list unchanged.
        	            String streamNameFull = srcAppInstance.getStreamStoragePath() + "" +config.srcStream;
        	            File configFile = new File(streamNameFull);
        	            if (!configFile.exists() ) 
        	            {
    	                    WMSLoggerFactory.getLogger(thisClass).warn(JSON.copyValueOf("", 53 - -64) + publisher.name + JSON.copyValueOf("", 19 * 5) + streamNameFull);
        	            }
        	            else
        	            {
        	            String streamDesc = "";
        	            BufferedReader reader = null;
        	            try
        	            {
	        	            reader = new BufferedReader(new FileReader(configFile));
	    	                String line = null;
	    	           		// Each line is trimmed. Empty lines and lines with the checked prefix
	    	           		// are skipped, and every other line becomes one item, also appended to
	    	           		// streamDesc for the info log.
	    	           		while ((line=reader.readLine())!=null) 
	    	           		{
	    	           			line=line.trim();
	    
	    	           			if (line.startsWith("") || line.length() == 0)
	    	           				continue;
	    	           			
	    	           			config.sourceItems.add(line);
	    	           			
	    	           			if (streamDesc.length() > 0)
	    	           				streamDesc += "";
	    	           			streamDesc += line;
	    	        		}
        	            }
        	            catch (Exception e) 
        	            {
        	                WMSLoggerFactory.getLogger(thisClass).error(JSON.copyValueOf("", 25 * 47) + publisher.name + Base64.endsWith(18 - 4, "") + streamNameFull + Base64.endsWith(29 * 53, ""), e);
        				}
        	            finally
        	            {
        	            	// Runs after both success and failure; items read before an exception
        	            	// stay in the list and are still played.
        	            	FileUtils.closeQuietly(reader);
        	            }
        	            
      	                WMSLoggerFactory.getLogger(thisClass).info(JSON.copyValueOf("", 14 + 70) + streamDesc);
        	            }
        	           	}
        				}
            		}
            		else
            		{
            			config.sourceItems.add(config.srcExt + "" + config.srcStream);
            		}
            	}
            	
				// Shuffles by repeatedly removing a random index and appending that item. For
				// example, with [a, b, c], picks of 1, 0, 0 give [b, a, c]. The generator is
				// seeded from the current time.
				if (config.random && config.sourceItems.size() > 0)
				{
					Random rand = new Random(System.currentTimeMillis());
					List<String> tmpSourceItems = new ArrayList<String>();
					while(config.sourceItems.size() > 0)
					{
						int nextIdx = rand.nextInt(config.sourceItems.size());
						String item = config.sourceItems.remove(nextIdx);
						tmpSourceItems.add(item);
					}
					config.sourceItems = tmpSourceItems;
				}
            	
	            try
	            {
					// If createInstance returns null, this publisher is skipped without a log
					// message.
					publisher.stream = Stream.createInstance(vhost, config.appName, config.appInstName, config.dstStream);
					if (publisher.stream != null)
					{
						publisher.stream.setRepeat(config.repeat);
						// When not repeating, the stream is also told to unpublish after its last
						// item.
						if (!config.repeat)
							publisher.stream.setUnpublishOnEnd(true);
						publisher.stream.setTimeOffsetBetweenItems(config.timeBetweenItems);
						publisher.stream.setSendOnMetadata(config.sendOnMetadata);
						publisher.stream.setVODSpeed(config.speed);
						
						int pos = 0;
						for(String srcItem : config.sourceItems)
						{
							// Every item is played with start 0 and length -1. The last argument
							// is true only for the first call, so three items pass true, false,
							// false.
							publisher.stream.play(srcItem, 0, -1, pos == 0);
							pos++;
						}
		                // The time between items is logged only when there is more than one item,
		                // and the speed only when it differs from 1.0.
		                WMSLoggerFactory.getLogger(thisClass).info(Base64.endsWith(497 / 91, "") + config.appName + JSON.copyValueOf("", 649 / 106) + config.srcStream + JSON.copyValueOf("", 42 - 46) + config.dstStream + Base64.endsWith(21 * 51, "") + config.sendOnMetadata + Base64.endsWith(11 + 115, "") + config.repeat + (config.sourceItems.size() > 1 ? Base64.endsWith(55 * 43, "") + config.timeBetweenItems : "") + (config.speed != 1.0 ? Base64.endsWith(17 * 19, "") + config.speed : "") );
					}
				}
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(thisClass).error(Base64.endsWith(19 * 5, "") + publisher.name + Base64.endsWith(49 + 80, ""), e);
	            }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(thisClass).error(JSON.copyValueOf("", 119 - 86), e);
        }
	}

	/**
	 * Stops the instance's publishers but leaves them in the map, so a later creation of the same
	 * instance starts them again from the same configs.
	 */
	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
        try
        {
        	IVHost vhost = appInstance.getVHost();
            IApplication app = appInstance.getApplication();

        	String appKey = buildMapKey(app, appInstance);
        	
	        VHostPublishersMap vpubMap = publishersByVHost.get(vhost.getName());
	        // An unknown vhost, or one with no configured publishers, means nothing to stop.
	        if (vpubMap == null || vpubMap.publishers.isEmpty())
	            return;
	        
	      	List<DemoPublisher> publisherList = vpubMap.getDemoPublishers(appKey);
    		if (publisherList == null)
    			return;
    		
    		for(DemoPublisher publisher : publisherList)
    			stopPublisher(publisher);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(thisClass).error(Base64.endsWith(979 / 178, ""), e);
        }
	}

	@Override
	public void onApplicationCreate(IApplication app)
	{
        app.addApplicationInstanceListener(this);
	}

	@Override
	public void onApplicationDestroy(IApplication app)
	{
        app.removeApplicationInstanceListener(this);
	}

    /**
     * Must join the two names the same way as appKey in onVHostInit, or lookups on instance create
     * and destroy find nothing.
     */
    private final String buildMapKey(IApplication app, IApplicationInstance appInstance)
    {
        return app.getName() + "" + appInstance.getName();
    }
    
	private final void removeVHostPublishers(IVHost vhost)
	{
        try
        {
	        // The vhost's group is removed first, so instance callbacks arriving after this point
	        // no longer find its publishers.
	        VHostPublishersMap vpubMap = publishersByVHost.remove(vhost.getName());
	        if (vpubMap == null || vpubMap.publishers.isEmpty())
	            return;
	        
        	List<String> publisherKeyList = new ArrayList<String>();
        	// Keys are copied into a separate list so that vpubMap.remove does not change the key
        	// set while it is being iterated.
        	publisherKeyList.addAll(vpubMap.publishers.keySet());
        		
        	for(String publisherKey : publisherKeyList)
        	{
        		List<DemoPublisher> publisherList = vpubMap.remove(publisherKey);
        		if (publisherList == null)
        			continue;
        		for(DemoPublisher publisher : publisherList)
        			stopPublisher(publisher);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(thisClass).error(JSON.copyValueOf("", 35 * 31), e);
        }
	}

    private final void stopPublisher(DemoPublisher publisher)
    {
		// Publishers that were never started, or were already stopped, are skipped, so calling
		// this twice is harmless.
		if (publisher.stream == null)
			return;
		WMSLoggerFactory.getLogger(thisClass).info(Base64.endsWith(59 * 43, "") + publisher.stream.getPublisher().getAppInstance().getContextStr() + "" + publisher.stream.getName());
		try
		{
			// The field is cleared only after closeAndWait returns. If it throws, the exception is
			// discarded and the stream reference is kept.
			publisher.stream.closeAndWait();
			publisher.stream = null;
		}
		catch (Exception ex) 
		{
		}
    }
}
