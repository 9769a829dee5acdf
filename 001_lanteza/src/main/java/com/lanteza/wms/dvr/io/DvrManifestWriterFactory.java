/*
 * Creates a DVR manifest persister from a class name at run time. The class must have a
 * no-argument constructor and implement IDvrManifestPersister. The new object is then initialized
 * with the application, the DVR file system passed as accessString, and the stream store. Wrong
 * types and any thrown exception are logged, and the method returns null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	
	
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem accessString, IDvrStreamStore dvrStreamInfo)
	{
		IDvrManifestPersister instance = null;
		try
		{
			Class<?> c = Class.forName(className);
			Object o = c.newInstance();
			if (!(o instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(45 - 26, "") + className + JSON.copyValueOf("", 797 / 131));
				o = null;
			}
			instance = (IDvrManifestPersister) o;
			if (instance != null)
				instance.init(appInstance, accessString, dvrStreamInfo);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(30 - -47, ""), e);
		}

		return instance;
	}

	
	
	
}
