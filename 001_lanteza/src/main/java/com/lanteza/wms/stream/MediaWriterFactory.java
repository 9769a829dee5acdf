/*
 * Builds media writers on request: it looks up a writer definition by type in the supplied list,
 * creates an instance of the definition's base class by reflection, then hands the writer its
 * definition and the owning stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String type, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		try
		{
			// The type is lowercased before lookup. A null type or list throws inside the try, so
			// every failure path logs and returns null rather than throwing.
			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(type.toLowerCase());
			if (mediaWriterDef != null)
			{
				mediaWriter = (IMediaWriter)Class.forName(mediaWriterDef.getBaseClass()).newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					mediaWriter.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.endsWith(526/95, "") + type);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.copyValueOf("", 7 * 41), e);
		}

		return mediaWriter;
	}

}
