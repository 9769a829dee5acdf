package com.lanteza.wms.pushpublish.model;

/**
 * One entry of a playlist that an HTTP push publisher keeps; entries marked for deletion are dropped
 * (and deleted on the server) after the playlist is sent.
 */
public class PushPublishHTTPPlaylistEntry
{
	public boolean delete = false;
	public long chunkListId = 0;
	public String playlistChunkMediaName = null;
}
