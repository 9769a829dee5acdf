/*
 * Codec configuration for a track whose entries are named data types: each distinct type added
 * sets the parent's item count to the number of types held, and parsing only checks a fixed
 * 16-byte header.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterTrackCodecConfigData)
		{
			QTWriterTrackCodecConfigData qtWriterTrackCodecConfigData = (QTWriterTrackCodecConfigData) obj;
			return (dataTypes.equals(qtWriterTrackCodecConfigData.dataTypes) && super.equals(obj));
		}

		return false;
	}

	/**
	 * Duplicates are ignored, so adding the same type twice leaves the list and item count
	 * unchanged, while two distinct types set the count to 2.
	 */
	public void addDataType(String dataType)
	{
		if (!dataTypes.contains(dataType))
		{
			dataTypes.add(dataType);
			super.setItemCount(dataTypes.size());
		}
	}

	public List<String> getDataTypes()
	{
		List<String> l = new ArrayList<String>();
		l.addAll(dataTypes);
		return l;
	}
	
	@Override
	public int parse(byte[] buffer)
    {
    	int offset = 0;
    	
    	int size = BufferUtils.byteArrayToInt(buffer, offset, 4);
    	// The method returns 16 only when the first four bytes hold 16 and the buffer is at least
    	// that long. Any other size returns 0, so callers can tell the header was rejected.
    	if (size > buffer.length || size != 16)
    		return 0;
    	
    	//not parsing the data types
    	
    	offset=16;
    	return offset;
    }
}
