/*
 * Creates a chunk interceptor delegate by reflection from a class name and returns it already
 * initialized with the given stream store. It returns null when the class cannot be loaded or
 * instantiated, or does not implement the delegate interface, and it logs the cause instead of
 * throwing.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory {
	
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class; 
	
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore dvrStreamStore, String appClassName) {
		IDvrChunkInterceptorDelegate appInstance = null;
		
		try 
		{
			Object obj = Class.forName(appClassName).newInstance();
			
			if (!(obj instanceof IDvrChunkInterceptorDelegate)) 
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 7 * 21)+appClassName+Base64.indexOf(-59 - 24, ""));
				// Clearing obj makes the cast below yield null instead of throwing
				// ClassCastException, and it also skips init.
				obj=null;
			}
		
			appInstance = (IDvrChunkInterceptorDelegate)obj;
			if (appInstance != null) {
				// If init throws, the exception is logged, but the instance assigned just above is
				// still returned.
				appInstance.init(dvrStreamStore);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(17 * 53, ""),e);
		}
		
		return appInstance;
	}


}
