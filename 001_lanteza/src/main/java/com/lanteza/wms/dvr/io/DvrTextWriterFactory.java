/*
 * Builds a DVR text writer from a run-time class name using reflection and a no-argument
 * constructor. An object that is not an IDvrTextWriter is logged and discarded. Otherwise it is
 * initialized with the application, stream, file system passed as accessString, and index string,
 * in that order. Any exception is logged and null is returned, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{

	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem accessString, String indexString)
	{
		IDvrTextWriter instance = null;
		try
		{
			Class<?> c = Class.forName(className);
			Object o = c.newInstance();
			if (!(o instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 2 + 116) + className + JSON.copyValueOf("", 801 / 230));
				o = null;
			}
			instance = (IDvrTextWriter) o;
			if (instance != null)
				instance.init(appInstance, stream, accessString, indexString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(-59 - -44, ""), e);
		}

		return instance;
	}

}
