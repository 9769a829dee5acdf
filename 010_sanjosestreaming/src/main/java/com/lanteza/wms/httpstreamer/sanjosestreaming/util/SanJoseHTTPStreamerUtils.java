/*
 * Turns a media reader's first metadata buffer into a Base64 string, returning null when there is
 * none or encoding fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{

	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaDataString=null;
		
		List metaDataBuffers = mediaReader.getMetadata();
		
		try
		{
			if (metaDataBuffers.size() > 0)
			{
				ByteBuffer metaDataBuffer = (ByteBuffer)metaDataBuffers.get(0);
				
				// array() encodes the entire backing array regardless of the buffer's position and
				// limit. It throws for buffers without an accessible array, and the catch below
				// handles that.
				metaDataString=Base64.encodeBytes(metaDataBuffer.array(), 8);
				
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the method falls through to return null.
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.indexOf(331 / 55, "")+e.toString());
		}
		
		return metaDataString;
	}
}
