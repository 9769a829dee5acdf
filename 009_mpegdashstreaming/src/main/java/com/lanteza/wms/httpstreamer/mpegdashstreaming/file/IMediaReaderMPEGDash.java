/*
 * Declares a reader that indexes a media file into an index item and fills a DASH chunk described
 * by a chunk item.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

public interface IMediaReaderMPEGDash
{
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk);
	public void close();
}
