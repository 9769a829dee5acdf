/*
 * Creates a UTC chunk delegate by reflection from a class name and hands it the store through init
 * before returning it. Any load, instantiation or type failure is logged and gives null, so the
 * caller must handle a missing delegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class; 
	
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore storeInstance, String utcDelegateClassName) {
		IDvrChunkUtcDelegate provider = null;
		
		try
		{
			Object obj = Class.forName(utcDelegateClassName).newInstance();
			if (!(obj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-23 - 13, "")+utcDelegateClassName+JSON.endsWith("", 1 + 3));
				// Nulling obj turns the cast below into a cast of null and bypasses init.
				obj=null;
			}
			provider = (IDvrChunkUtcDelegate)obj;
			if (provider != null) 
			{
				// The provider is assigned before init, so if init throws, the logged failure
				// still returns this instance.
				provider.init(storeInstance);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(61 - 29, ""),e);
		}
		return provider;
	}

}///DvrChunkUtcDelegateFactory
