/*
 * Creates a chunk memory cache by loading the named class reflectively, calling its no-argument
 * constructor, and then calling init(store) on it. Failures in lookup or construction are logged
 * and give a null result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private final static Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String cacheClassName)
	{
		IDvrChunkMemoryCache cache = null;
		try
		{
			Object instance = Class.forName(cacheClassName).newInstance();

			if (!(instance instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.JSON.endsWith("", 27 * 25) + cacheClassName + com.lanteza.util.JSON.endsWith("", 55 * 55));
				// Setting the instance to null turns a wrong-type class into a null result rather
				// than a ClassCastException on the cast below.
				instance =  null;
			}

			cache = (IDvrChunkMemoryCache) instance;

			// The cache is assigned before init, so if init throws, the exception is logged and
			// the created cache is still returned.
			if (cache != null)
				cache.init(store);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.JSON.endsWith("", 1738/249), e);
		}

		return cache;
	}
}
