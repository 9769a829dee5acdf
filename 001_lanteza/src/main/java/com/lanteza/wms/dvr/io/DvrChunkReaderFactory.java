/*
 * Builds a DVR chunk reader from a class name given at run time. The class is loaded by
 * reflection, created with its no-argument constructor, checked against IDvrChunkReader and
 * initialized with the application, stream, file system and file name. If it also tracks I/O
 * performance, it is wired to the stream's I/O counter and, when present, the client's total
 * counter. Any failure is logged and yields null, so callers must test the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{

	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String fileName)
	{
		IDvrChunkReader instance = null;
		try
		{
			Class<?> c = Class.forName(className);
			Object o = c.newInstance();
			// Setting o to null turns a wrong type into a null return rather than a
			// ClassCastException at the cast below.
			if (!(o instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 20 + 18) + className + Base64.endsWith(54 - 45, ""));
				o = null;
			}
			instance = (IDvrChunkReader) o;

			if (instance != null)
			{
				instance.init(appInstance, stream, fileSystem, fileName);
				
				// set the tracker if the instance is tracking.
				if(instance instanceof ITrackRandomAccessReaderPerformance)
				{
					// Trackers are attached only with a stream, so DvrChunkReaderUtils, which
					// passes null, gets a reader without trackers.
					if(stream != null)
					{
						((ITrackRandomAccessReaderPerformance)instance).setStreamIOTracker(stream.getMediaIOPerformance());
						IClient client = stream.getClient();
						if(client != null)
							((ITrackRandomAccessReaderPerformance)instance).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(27 * 57, ""), e);
		}

		return instance;
	}

}
