/*
 * Live playback driven by an RTPPlayer made in the constructor; the packet-sequence setters
 * forward target audio and video sequence numbers to it through getInternalPlayer.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract 
{

	public MediaStreamRTPPlay() 
	{
		super();
		
		this.player = new RTPPlayer(this);
	}

	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer)this.player;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		getInternalPlayer().setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		getInternalPlayer().setRTPTargetVideoPacketSeq(seq);
	}
}
