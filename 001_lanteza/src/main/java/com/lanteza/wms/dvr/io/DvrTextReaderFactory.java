/*
 * Builds a DVR text reader from a run-time class name using reflection and a no-argument
 * constructor. An object that is not an IDvrTextReader is logged and discarded. Otherwise it is
 * initialized with the application, stream, file system and index string. The stream is the last
 * parameter of createInstance but is passed second to init. Any exception is logged and null is
 * returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{

	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem accessString, String indexString, IMediaStream stream)
	{
		IDvrTextReader instance = null;
		try
		{
			Class<?> c = Class.forName(className);
			Object o = c.newInstance();
			if (!(o instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 47 * 45) + className + Base64.endsWith(49 * 49, ""));
				o = null;
			}
			instance = (IDvrTextReader) o;
			if (instance != null)
				instance.init(appInstance, stream, accessString, indexString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(999 / 157, ""), e);
		}

		return instance;
	}

}
