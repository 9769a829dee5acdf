package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Told of each data packet of a live Smooth Streaming stream.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	/**
	 * Called with each data packet while a chunk is being filled.
	 */
	public void onFillChunkDataPacket(AMFPacket packet);
}
