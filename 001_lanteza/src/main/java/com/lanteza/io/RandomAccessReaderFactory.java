/*
 * Creates readers and read optimizers by class name through reflection and their no-argument
 * constructors. A reader is initialised with the application instance, stream and three
 * parameters. When it also tracks I/O performance and a stream is given, it is wired to the
 * stream's counter, and to the client's total counter if the stream has a client. Any exception is
 * logged rather than thrown: a class that fails to load or cast yields null, while a reader whose
 * init throws is still returned.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
    public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String param1, String param2, String param3, IMediaStream aStream)
	{
		IRandomAccessReader reader = null;
		try
		{
			reader = (IRandomAccessReader)Class.forName(className).newInstance();
			if (reader != null)
			{
				reader.init(appInstance, aStream, param1, param2, param3);
				if (reader instanceof ITrackRandomAccessReaderPerformance)
				{
					if (aStream != null)
					{
						((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(aStream.getMediaIOPerformance());
						IClient client = aStream.getClient();
						if (client != null)
							((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.endsWith(535/132,""),e);
		}
		
		return reader;
	}
    
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer optimizer = null;
		try
		{
			optimizer = (IRandomAccessReadOptimizer)Class.forName(className).newInstance();
			if (optimizer != null)
			{
				optimizer.setReader(reader);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.endsWith(199/54,""),e);
		}
		
		return optimizer;
	}

}
