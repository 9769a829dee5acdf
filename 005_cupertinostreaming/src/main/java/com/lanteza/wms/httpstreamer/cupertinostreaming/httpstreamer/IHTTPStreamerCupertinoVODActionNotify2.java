package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Also told of each data packet of a VOD chunk, to turn it into ID3 frames.
 */
public interface IHTTPStreamerCupertinoVODActionNotify2 extends IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * Gets each AMF data packet of the chunk together with an ID3Frames for the frames made from
	 * it.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, AMFPacket dataPacket, ID3Frames id3Frames);
}
