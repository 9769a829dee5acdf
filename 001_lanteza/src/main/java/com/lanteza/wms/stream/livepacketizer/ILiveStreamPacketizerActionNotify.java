/*
 * Create and init calls get the packetizer with its stream name; destroy gets only the packetizer,
 * so a listener needing the name must keep it from earlier.
 */
package com.lanteza.wms.stream.livepacketizer;

/**
 * Listener for the life of live stream packetizers.
 */
public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
