package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An HLS chunk to send, with the rendition it belongs to and its chunk list entry.
 */
public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		this.renditionIndex = renditionIndex;
		// A fresh entry per chunk, so tag lines and duration never carry over from another chunk.
		this.playlistEntry = new PushPublishHTTPCupertinoPlaylistEntry();
	}
}
