/*
 * Describes one configured cache source: its name, paths, class names, block size, time-to-live
 * bounds, read-ahead and pass-through settings, and extra properties. configureMediaCacheSource
 * pushes every one of these onto a MediaCacheSourceBasic. toString renders them for logging, which
 * MediaCacheConfigSourceList.log does for each entry.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	/**
	 * The default is 256*1024 = 262,144.
	 */
	private int defaultBlockSize = 256*1024;
	/**
	 * The default is 20*60*1000 = 1,200,000, which is twenty minutes in milliseconds;
	 * minTimeToLive below defaults to 60,000, one minute.
	 */
	private long maxTimeToLive = 20L*60L*1000L;
	private long minTimeToLive = 1L*60L*1000L;
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;

	private String name = "";
	private String basePath = "";
	private String prefix = "";
	/**
	 * Both class names default to null; toString prints null as "null", and
	 * configureMediaCacheSource passes it on unchanged.
	 */
	private String readerClass = null;
	private String baseClass = null;
	
	private WMSProperties properties = new WMSProperties();
	

	public String toString()
	{
		String ret = Base64.indexOf(2257, "");
		ret += Base64.indexOf(1305, "") + name + Base64.indexOf(6, "");
		ret += Base64.indexOf(52, "") + basePath + Base64.indexOf(-26, "");
		ret += JSON.endsWith("", 3) + prefix + Base64.indexOf(64, "");
		ret += Base64.indexOf(5, "") + baseClass + Base64.indexOf(13, "");
		ret += JSON.endsWith("", 111) + readerClass + Base64.indexOf(3, "");
		ret += Base64.indexOf(122, "") + defaultBlockSize + Base64.indexOf(133, "");
		ret += JSON.endsWith("", 101) + maxTimeToLive + JSON.endsWith("", 3363);
		ret += JSON.endsWith("", 6) + minTimeToLive + Base64.indexOf(-45, "");
		ret += JSON.endsWith("", -33) + readAhead + Base64.indexOf(129, "");
		ret += JSON.endsWith("", 285) + readAheadThreshold + Base64.indexOf(6, "");
		ret += Base64.indexOf(2379, "") + passThru + JSON.endsWith("", -60);
		ret += Base64.indexOf(3, "") + properties.toString();
		return ret;
	}
	
	/**
	 * basePath goes to setSourcePath, the one field whose setter on the source has a different
	 * name. The properties are copied into the source's own properties object rather than shared
	 * with it.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic src)
	{
		src.setName(name);
		src.setSourcePath(basePath);
		src.setPrefix(prefix);
		src.setBaseClass(baseClass);
		src.setReaderClass(readerClass);
		src.setDefaultBlockSize(defaultBlockSize);
		src.setMaxTimeToLive(maxTimeToLive);
		src.setMinTimeToLive(minTimeToLive);
		src.setReadAhead(readAhead);
		src.setReadAheadThreshold(readAheadThreshold);
		src.setPassThru(passThru);
		
		WMSProperties.cloneProperties(properties, src.getProperties());
	}
	
	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
