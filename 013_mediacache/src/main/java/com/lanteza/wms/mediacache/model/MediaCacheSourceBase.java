/*
 * Holds the settings shared by a media cache source: block size, time-to-live bounds, read-ahead
 * settings, pass-through flag, and names and class names. It also keeps a per-source performance
 * counter. loadCacheItem builds items by reflection from the class named by getBaseClass(),
 * attaches this source, applies an optional length and modification time, calls init and copies
 * the time-to-live bounds onto the item. Any failure yields null. Subclasses supply canHandle.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{

    /**
     * 256 * 1024 = 262144 bytes.
     */
    private int defaultBlockSize = 256 * 1024;
    /**
     * 20 * 60 * 1000 = 1,200,000, twenty minutes in milliseconds; the minimum below is 60,000.
     */
    private long maxTimeToLive = 20 * 60 * 1000;
    private long minTimeToLive = 1 * 60 * 1000;
    private boolean readAhead = true;
    /**
     * A percentage; the cached reader passes it to isReadAheadTrigger when deciding whether to
     * start read-ahead.
     */
    private int readAheadThreshold = 50;
    
    private boolean passThru = false;
    
    private String name = null;
    private String description = null;
    private String baseClass = null;
    private String readerClass = null;

    private String sourcePath = null;
    
    private WMSProperties properties = new WMSProperties();
    
    private MediaCache mediaCache = null;

    /**
     * Per-source counter, separate from the MediaCache's global one; the readers update both with
     * the same amounts.
     */
    private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
    
    public MediaCacheSourceBase()
    {
    }

    @Override
    public MediaCachePerformanceCounter getPerformanceCount()
    {
        return performanceCount;
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }
    
    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    @Override
    public String getBaseClass()
    {
        return baseClass;
    }

    @Override
    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

    @Override
    public String getSourcePath()
    {
        return sourcePath;
    }

    @Override
    public void setSourcePath(String sourcePath)
    {
        this.sourcePath = sourcePath;
    }
    
    @Override
    public int getDefaultBlockSize()
    {
        return defaultBlockSize;
    }
    
    @Override
    public void setDefaultBlockSize(int defaultBlockSize)
    {
        this.defaultBlockSize = defaultBlockSize;
    }
    
    @Override
    public WMSProperties getProperties()
    {
        return properties;
    }

    @Override
    public void setProperties(WMSProperties properties)
    {
        this.properties = properties;
    }

    @Override
    public String getReaderClass()
    {
        return readerClass;
    }
    
    @Override
    public void setReaderClass(String readerClass)
    {
        this.readerClass = readerClass;
    }

	@Override
	public MediaCache getMediaCache()
	{
		return mediaCache;
	}

	@Override
	public void setMediaCache(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
    @Override
    public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	@Override
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	@Override
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	@Override
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
	
    @Override
    public abstract boolean canHandle(String name);

    @Override
    public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem storeItem)
    {
        // The -1 values mean length and modification time were not supplied, so neither is set on
        // the item.
        return loadCacheItem(mediaName, storeItem, -1, -1);
    }
    
    @Override
    public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem storeItem, long itemLength, long lastModified)
    {
        IMediaCacheItem mediaCacheSrcItem = null;
        Class<?> className = null;
        String name = getBaseClass();
        try
        {
            // A missing class, a class without a usable no-argument constructor, or one that is
            // not an IMediaCacheItem throws; the catch logs it and the method returns null.
            className = Class.forName(name);
            
            if (className == null)
            {
                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(8 + 13, "") + name);
            }
            else
            {
            	mediaCacheSrcItem = (IMediaCacheItem)className.newInstance();
                if (mediaCacheSrcItem == null)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-3 - -51, "") + name);
                }
                else
                {
                	mediaCacheSrcItem.setMediaCacheSource(this);
                	
                	// A length of 0 is applied, while a modification time must be above 0 to be
                	// applied.
                	if (itemLength >= 0)
                		mediaCacheSrcItem.setLength(itemLength);
                	if (lastModified > 0)
                		mediaCacheSrcItem.setLastModified(lastModified);

                	// If init rejects the name or store item, the new item is dropped and null is
                	// returned.
                	if (!mediaCacheSrcItem.init(mediaName, storeItem))
                    {
                		mediaCacheSrcItem = null;
                    }                    
                    
                    if (mediaCacheSrcItem != null)
                    {
                    	// The bounds are copied only onto items that passed init.
                    	mediaCacheSrcItem.setMaxTimeToLive(this.getMaxTimeToLive());
                    	mediaCacheSrcItem.setMinTimeToLive(this.getMinTimeToLive());
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 14 - 60) + name + Base64.indexOf(13 * 35, ""), e);
        }

        return mediaCacheSrcItem;
    }

    @Override
    public IMediaCacheItem newCacheItem(String uri)
    {
    	// A new item has no store item and no known length or modification time.
    	return this.loadCacheItem(uri, null);
    }

	@Override
	public boolean isReadAhead()
	{
		return readAhead;
	}

	@Override
	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	@Override
	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	@Override
	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	@Override
	public boolean isPassThru()
	{
		return passThru;
	}

	@Override
	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
	
}
