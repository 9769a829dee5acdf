package com.lanteza.wms.stream.live;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Live record stream that always records the data packets, whatever the stream properties say.
 */
public class MediaStreamLiveRecordWithData extends MediaStreamLiveRecord
{
	public MediaStreamLiveRecordWithData()
	{
		super();
	}

	public void init(MediaStreamMap streamMap, int src, WMSProperties properties)
	{
		super.init(streamMap, src, properties);
		// Set after super.init, so it overrides whatever init set from the properties.
		recordDataPackets = true;
	}
}
