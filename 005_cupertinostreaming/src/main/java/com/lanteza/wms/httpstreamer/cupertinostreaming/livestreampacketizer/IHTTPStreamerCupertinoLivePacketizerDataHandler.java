package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Turns data packets of a live stream into ID3 frames of the HLS chunk being filled.
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	/**
	 * id3Frames receives the frames that go into the chunk for this data packet.
	 */
	public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);
}
