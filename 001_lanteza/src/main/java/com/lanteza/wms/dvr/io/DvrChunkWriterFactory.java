/*
 * Creates a DVR chunk writer from a run-time class name. The class is loaded, instantiated with
 * its no-argument constructor, rejected if it is not an IDvrChunkWriter, and initialized with the
 * application, stream, file system and file name. Any failure is logged and returns null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{


	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String fileName)
	{
		IDvrChunkWriter instance = null;
		try
		{
			Class<?> c = Class.forName(className);
			Object o = c.newInstance();
			if (!(o instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 5 - -3) + className + Base64.endsWith(43 * 5, ""));
				o = null;
			}
			instance = (IDvrChunkWriter) o;
			if (instance != null)
				instance.init(appInstance, stream, fileSystem, fileName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(-58 - 33, ""), e);
		}

		return instance;
	}

}
