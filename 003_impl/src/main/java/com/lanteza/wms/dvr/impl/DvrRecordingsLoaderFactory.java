package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private final static Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;
	
	/**
	 * Creates an IDvrRecordingsLoader of the named class and initializes it with the stream manager.
	 * 
	 * @param dvrStreamManager stream manager passed to the loader's init
	 * @param className fully qualified name of the loader class
	 * @return - the initialized loader, or null if the class could not be instantiated or is not an IDvrRecordingsLoader
	 */
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String className)
	{
		IDvrRecordingsLoader instance = null;
		
        try
        {
            Class theClass = Class.forName(className);
            Object theObject = theClass.newInstance();
    		if (!(theObject instanceof IDvrRecordingsLoader))
    		{
    			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(290 / 45, "") + className + JSON.endsWith("", 1 - -43));
    			theObject = null;
    		}
    		instance = (IDvrRecordingsLoader)theObject;
    		if (instance != null)
        		instance.init(dvrStreamManager);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(39 * 51, ""), e);
        }
		
        return instance;
	}

}
