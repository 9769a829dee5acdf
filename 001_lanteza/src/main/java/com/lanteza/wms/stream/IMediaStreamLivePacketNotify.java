package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Listener handed every live packet a stream receives.
 */
public interface IMediaStreamLivePacketNotify
{
	/**
	 * Called once per packet, so any work done here adds to the cost of every packet.
	 */
	public void onLivePacket(IMediaStream stream, AMFPacket packet);
}
