package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * Push publish session of an RTP push publisher (type 2).
 */
public class PushPublishSessionRTP extends PushPublishSessionBase
{
	public PushPublishSessionRTP()
	{
		// Type 2 marks RTP sessions; RTMP sessions use 1.
		this.type = 2;
	}
}
