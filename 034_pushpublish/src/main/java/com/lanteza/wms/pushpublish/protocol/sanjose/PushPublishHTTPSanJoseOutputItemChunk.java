/*
 * Wraps an HDS fragment to send as an output chunk with its own fragment entry.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An HDS fragment to send.
 */
public class PushPublishHTTPSanJoseOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPSanJoseOutputItemChunk()
	{
		// Because the entry is created here, playlistEntry is never null once the object is
		// constructed.
		this.playlistEntry = new PushPublishHTTPSanJosePlaylistEntry();
	}
}
