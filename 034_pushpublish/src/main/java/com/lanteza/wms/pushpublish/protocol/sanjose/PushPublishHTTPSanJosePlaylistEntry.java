/*
 * Extends the generic playlist entry with the packetizer chunk it describes.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An HDS fragment entry with its chunk.
 */
public class PushPublishHTTPSanJosePlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	/**
	 * Stays null until a fragment's chunk is assigned, so readers must check it first.
	 */
	public LiveStreamPacketizerSanJoseChunk chunk = null;
}
