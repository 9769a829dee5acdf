package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * Chooses the ids of live HLS chunks (class named in the packetizer settings).
 */
public interface IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler
{
	/**
	 * init gets the packetizer being served. onAssignChunkId returns the id for the chunk the
	 * context describes.
	 */
	public void init(LiveStreamPacketizerCupertino liveStreamPacketizer);
	public long onAssignChunkId(HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext context);
}
