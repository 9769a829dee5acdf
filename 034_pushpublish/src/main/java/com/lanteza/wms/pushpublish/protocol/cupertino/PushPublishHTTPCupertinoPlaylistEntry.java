package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An HLS chunk list entry: the tag lines written before the media name, its duration and the chunk list header.
 */
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	/**
	 * Each field holds the text of one tag for this chunk; all start null and the duration at 0.
	 */
	public String playlistHeader = null;
	public String playlistChunkDescription = null;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
	public double playlistDuration = 0;
}
