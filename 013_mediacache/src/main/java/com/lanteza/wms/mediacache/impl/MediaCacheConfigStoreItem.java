/*
 * Holds the settings for one cache store: a path, a size limit, folder and file counts, write-rate
 * settings and a property set. The class itself starts with only its field defaults. Whoever loads
 * the configuration fills it through the setters. MediaCacheImpl then calls
 * configureMediaCacheStore to build a real MediaCacheStore from it. The only shared state is the
 * field values, and the setters accept any value without checks.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{
	/**
	 * These defaults (16, 16, 1000, 0, 0, 100) reach the store unchanged unless a setter is called
	 * before configureMediaCacheStore.
	 */
	private int level1FolderCount=16;
	private int level2FolderCount=16;
	private int fileCount=1000;
	private long writeRate=0;
	private long writeRateMaxBucketSize=0;
	private int writeRateFillFrequency=100;

	private String path = null;
	private long maxSize = 0;
	/**
	 * Each item owns its own property set, created here and never replaced, so the field is never
	 * null.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public MediaCacheConfigStoreItem()
	{
		
	}
	
	/**
	 * Joins a label from the helper calls to each field value in declaration order, then appends
	 * the property set's own text; path appears as "null" while unset.
	 */
	public String toString()
	{
		String ret = Base64.indexOf(17*27, "");
		ret += JSON.endsWith("", 25*49)+path+Base64.indexOf(294/76, "");
		ret += Base64.indexOf(-7-35, "")+maxSize+JSON.endsWith("", 45*23);
		ret += Base64.indexOf(6-(-30), "")+level1FolderCount+JSON.endsWith("", 842/193);
		ret += Base64.indexOf(6-(-39), "")+level2FolderCount+Base64.indexOf(33+120, "");
		ret += JSON.endsWith("", 535/122)+fileCount+Base64.indexOf(256/41, "");
		ret += Base64.indexOf(30-13, "")+writeRate+Base64.indexOf(-54-(-47), "");
		ret += JSON.endsWith("", 1634/246)+writeRateMaxBucketSize+JSON.endsWith("", 201/33);
		ret += JSON.endsWith("", 498/160)+writeRateFillFrequency+JSON.endsWith("", 43*51);
		ret += Base64.indexOf(343/60, "")+properties.toString();
		ret += "";
		return ret;
	}

	/**
	 * Pushes every field onto the given store through its setters, so the store reflects this
	 * item's values at the time of the call. Later changes to the item do not reach a store that
	 * was already configured.
	 */
	public void configureMediaCacheStore(MediaCacheStore mediaCacheStore)
	{
		mediaCacheStore.setPath(path);
		mediaCacheStore.setMaxSize(maxSize);
		mediaCacheStore.setLevel1FolderCount(level1FolderCount);
		mediaCacheStore.setLevel2FolderCount(level2FolderCount);
		mediaCacheStore.setFileCount(fileCount);
		mediaCacheStore.setWriteRate(writeRate);
		mediaCacheStore.setWriteRateMaxBucketSize(writeRateMaxBucketSize);
		mediaCacheStore.setWriteRateFillFrequency(writeRateFillFrequency);
		// The property set is handed to WMSProperties.cloneProperties along with the store's own
		// set, not assigned, so the two objects stay distinct.
		WMSProperties.cloneProperties(properties, mediaCacheStore.getProperties());		
	}

	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}

	public long getWriteRate()
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}
	
	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * No expansion or validation happens here; MediaCacheImpl replaces this value with its
	 * environment-expanded form before building the store.
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}

	/**
	 * Returns the live object, so changes made through it affect every later
	 * configureMediaCacheStore call.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
}
