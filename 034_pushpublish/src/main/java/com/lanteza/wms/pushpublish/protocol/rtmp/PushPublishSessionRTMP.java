package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * Push publish session of an RTMP push publisher (type 1).
 */
public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	public PushPublishSessionRTMP()
	{
		// Type 1 tells RTMP sessions apart from other push publish sessions; RTP sessions use 2.
		this.type = 1;
	}
}
