package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract 
{

	public MediaStreamRTPPlay() 
	{
		super();
		
		// The player is created in the constructor so it exists before any init or play call.
		this.player = new RTPPlayer(this);
	}

}
