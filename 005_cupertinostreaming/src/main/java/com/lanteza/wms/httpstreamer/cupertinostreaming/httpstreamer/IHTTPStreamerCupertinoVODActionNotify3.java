/*
 * Adds rendition-aware forms of the chunk fill calls. They overload rather than replace the
 * audio-only forms inherited from the parent interfaces, so an implementer must supply both sets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Like IHTTPStreamerCupertinoVODActionNotify2, but told the rendition of the chunk.
 */
public interface IHTTPStreamerCupertinoVODActionNotify3 extends IHTTPStreamerCupertinoVODActionNotify2
{
	/**
	 * CupertinoPacketizerVOD asks its application context for the start notice before it adds any
	 * block, and for the end notice only after a fill that threw nothing.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);
	/**
	 * The listener adds frames to the given ID3Frames; the packetizer writes them, stamped with
	 * the packet's timecode, only when the set is not empty.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket dataPacket, ID3Frames id3Frames);
}
