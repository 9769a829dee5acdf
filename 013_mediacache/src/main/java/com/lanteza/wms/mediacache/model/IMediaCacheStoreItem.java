package com.lanteza.wms.mediacache.model;

import java.util.Properties;

/**
 * The files of one cached item in a store: media, properties and block mask.
 */
public interface IMediaCacheStoreItem
{
	public MediaCacheStore getStore();

	public long length();

	public void setLength(long length);

	public String getMediaPath();

	public String getPropertiesPath();

	public String getBlockPath();

	public Properties getProperties();

	public void setProperties(Properties props);

	public byte[] getBlockMask();

	public void setBlockMask(byte[] mask);

	public void updateBlockMask(byte[] mask, long offset, long length);

	public void initMedia(long length);
}
