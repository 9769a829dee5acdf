/*
 * Holds media cache settings with their defaults, plus the configured source and store lists, and
 * applies the settings to a MediaCache. configureMediaCache copies the cache-level values and
 * properties into the cache; the lists are not applied here and are reached through getSourceList
 * and getStoreList. log writes this object's toString and then asks each list to log its own
 * entries. The two reload-on-start flags are held and exposed by getters, but configureMediaCache
 * does not pass them to the cache.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	private String contextMapperClass = null;
	private int gcFrequency = 10000;
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * The default is 200 MiB, 200*1024*1024 = 209,715,200 bytes; the L suffixes keep the product
	 * in long arithmetic.
	 */
	private long maxPendingWriteRequestSize = 200L*1024L*1024L;
	/**
	 * The default is 100 MiB, 100*1024*1024 = 104,857,600 bytes.
	 */
	private long maxPendingReadAheadRequestSize = 100L*1024L*1024L;
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	
	/**
	 * Extra properties that configureMediaCache copies into the cache's own properties object.
	 * getProperties returns this live instance, so callers fill it in place, and no setter exists.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Package-private, so other classes in this package can reach the lists directly as well as
	 * through the getters.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();
	
	/**
	 * Builds a single text line by joining fixed label fragments with each field's value. A null
	 * contextMapperClass shows as "null" through string concatenation, and the properties' own
	 * text ends the line.
	 */
	public String toString()
	{
		String ret = Base64.indexOf(61, "");
		ret += Base64.indexOf(6, "") + gcFrequency + JSON.endsWith("", 5);
		ret += Base64.indexOf(4, "") + cacheWriterPoolSize + Base64.indexOf(5, "");
		ret += Base64.indexOf(315, "") + cacheReadAheadPoolSize + JSON.endsWith("", -2);
		ret += JSON.endsWith("", 177) + maxPendingWriteRequestSize + JSON.endsWith("", 4);
		ret += JSON.endsWith("", -21) + maxPendingReadAheadRequestSize + Base64.indexOf(4, "");
		ret += JSON.endsWith("", 21) + contextMapperClass + JSON.endsWith("", 113);
		ret += Base64.indexOf(218, "") + addFileExtensionIfNeeded + JSON.endsWith("", 4);
		ret += Base64.indexOf(6, "") + urlEscapeStreamNameSpaces + Base64.indexOf(5, "");
		ret += JSON.endsWith("", 2809) + urlEscapeStreamNameAll + Base64.indexOf(819, "");
		ret += JSON.endsWith("", 88) + onStartReloadCache + Base64.indexOf(4, "");
		ret += JSON.endsWith("", 225) + onStartReloadCacheVerifySource + JSON.endsWith("", 139);
		ret += JSON.endsWith("", 3) + debugLog + JSON.endsWith("", -65);
		ret += Base64.indexOf(305, "") + properties.toString();
		return ret;
	}
	
	/**
	 * Writes three separate groups of log output: first the settings line, then the source
	 * entries, then the store entries.
	 */
	public void log()
	{
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(toString());
		sourceList.log();
		storeList.log();
	}
	
	/**
	 * Calls the cache's setters in a fixed order, starting with debugLog. The properties are
	 * copied through WMSProperties.cloneProperties into the object returned by
	 * mediaCache.getProperties(), rather than replacing that object.
	 */
	public void configureMediaCache(MediaCache mediaCache)
	{
		mediaCache.setDebugLog(debugLog);
		mediaCache.setContextMapperClassStr(contextMapperClass);
		mediaCache.setGCFrequency(gcFrequency);
		mediaCache.setCacheWriterPoolSize(cacheWriterPoolSize);
		mediaCache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
		mediaCache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
		mediaCache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		mediaCache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		WMSProperties.cloneProperties(properties, mediaCache.getProperties());
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}

	/**
	 * Replaces the whole list object, so a list obtained earlier from getSourceList is no longer
	 * the one that log writes out.
	 */
	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass()
	{
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}
	
	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(boolean onStartReloadCacheVerifySource)
	{
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
