/*
 * Reads a media file for VOD HLS: indexFile splits it into the index's chunks, fillChunk writes
 * one chunk's media for a given rendition, and close ends use of the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);
	/**
	 * Gets the chunk to fill, the bit rate to use, the ID3 frames and user ID3 frames to add, the
	 * encryptor, and whether this is the file's first chunk.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cp, CupertinoStreamingRendition streamingRendition, long calcBitRate, ID3Frames id3Frames, ID3Frames id3FramesUser, ICupertinoEncryptor encryptor, boolean isFirstChunkInFile);
	public void close();
}
