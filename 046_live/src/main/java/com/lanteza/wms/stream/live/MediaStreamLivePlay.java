package com.lanteza.wms.stream.live;

/**
 * Play stream that plays a live stream through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		// Each play stream gets its own LivePlayer bound to it.
		super();

		// The player is created here so it exists before init or any play call.
		this.player = new LivePlayer(this);
	}
}
