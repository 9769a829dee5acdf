package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream gets packetized.
 */
public interface ILiveStreamPacketizerControl
{
	/**
	 * Return false to keep this packetizer off this stream.
	 */
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream);
}
