/*
 * Builds a DVR file system from a class name. The class is loaded by reflection, constructed with
 * no arguments, checked against IDvrFileSystem and initialized with the application, access string
 * and index string. A load, type or initialization failure is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{

	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String accessString, String indexString)
	{
		IDvrFileSystem instance = null;
		try
		{
			Class<?> c = Class.forName(className);
			Object o = c.newInstance();
			if (!(o instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 45 * 45) + className + JSON.copyValueOf("", 28 - 30));
				o = null;
			}
			instance = (IDvrFileSystem) o;
			if (instance != null)
				instance.init(appInstance, accessString, indexString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 41 * 61), e);
		}

		return instance;
	}
}
