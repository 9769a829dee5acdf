/*
 * Creates a media reader from the definition registered under the given type: it loads the class
 * by name, attaches the definition and merged properties, then notifies the application of the new
 * reader. Any failure is logged and null is returned.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory 
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String mediaReaderType) 
	{
		IMediaReader mediaReader = null;

		try
		{
			// The type is lowercased so definitions are found regardless of case.
			MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(mediaReaderType.toLowerCase());
			if (mediaReaderItem != null)
			{
				Class<?> mediaReaderClass = Class.forName(mediaReaderItem.getBaseClass()); 
				mediaReader = (IMediaReader)mediaReaderClass.newInstance();
				if (mediaReader != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

					mediaReader.setMediaReaderItem(mediaReaderItem);
					mediaReader.setProperties(props);

					// Notification comes last, after the item and properties are set, so listeners
					// receive a configured reader.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
			{	
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderFactory.class);
				logger.error(JSON.copyValueOf("", 632 / 180) + mediaReaderType);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderFactory.class);
			logger.error(JSON.copyValueOf("", 7 * 3), e);
		}
		
		return mediaReader;
	}
}
