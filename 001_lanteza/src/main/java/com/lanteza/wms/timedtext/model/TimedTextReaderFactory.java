/*
 * Builds timed-text readers from a media reader definition. loadReader creates an instance of the
 * class the definition names and gives it merged properties. getInstance then binds that reader to
 * a newly named disconnected stream before calling its init. The four-argument overload looks the
 * definition up on the application's virtual host by readConfigName and hands off to the
 * five-argument one, so both paths end in the same setup. A missing application, virtual host or
 * reader definition yields null rather than an exception.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> loggerClass = TimedTextReaderFactory.class;

	/**
	 * Returns null when appInstance or readerItem is null or the reader cannot be loaded;
	 * otherwise the returned reader has already been initialized.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem readerItem, String strFileName, String streamName, String readConfigName)
	{
		ITimedTextReader reader = null;
		
		// Both are required: loadReader needs the definition's base class and properties, and init
		// needs the application.
		if(appInstance == null || readerItem == null)
			return reader;
				
		reader = loadReader(appInstance, readerItem);
		if (reader != null)
		{
			MediaStreamMap streams = appInstance.getStreams();
			// The reader gets its own disconnected stream, set up against the application's stream
			// map with index 0 and empty properties. The stream is initialized and named before
			// reader.init receives it.
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, readConfigName, null, 0.0, -1.0, 1);
			reader.init(appInstance, stream, readConfigName, strFileName, streamName);
		}
		
		return reader;
	}	
		
	
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String strFileName, String streamName, String readConfigName)
	{
		if(appInstance == null)
			return null;
		
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;

		// A readConfigName with no definition gives a null item, which the delegate turns into a
		// null reader.
		MediaReaderItem readerItem = vhost.getMediaReaders().getMediaReaderDef(readConfigName);
						
		return getInstance(appInstance, readerItem, strFileName, streamName, readConfigName);
	}
	
	private static ITimedTextReader loadReader(IApplicationInstance appInstance, MediaReaderItem readerItem)
	{
		ITimedTextReader reader = null;
		
		try
		{
			if (readerItem == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 37 * 49) + readerItem);
				return reader;
			}
			
			// The class is loaded by name and built through its no-argument constructor. If the
			// lookup, the construction or the cast fails, the exception is caught below with
			// reader still null, so the caller gets null.
			Class<?> c = Class.forName(readerItem.getBaseClass());
			reader = (ITimedTextReader) c.newInstance();
			if (reader != null)
			{
				if (!(reader instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(113 + 91, "") + c + JSON.copyValueOf("", 9 * 17));
					return null;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 105 + 103) + c + JSON.copyValueOf("", 15 * 37));
				return null;
			}
			
			// The definition's properties are copied into a fresh object first, then the
			// application's media reader properties. The reader therefore holds its own merged
			// object, not either source.
			WMSProperties props = new WMSProperties();
			WMSProperties.cloneProperties(readerItem.getProperties(), props);
			WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
			reader.setMediaReaderItem(readerItem);
			reader.setProperties(props);

		}
		catch (Exception e)
		{
			// Each exception is logged with its stack trace rather than thrown.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(3 - -13, ""), e);
		}
		return reader;
	}	
	
}
