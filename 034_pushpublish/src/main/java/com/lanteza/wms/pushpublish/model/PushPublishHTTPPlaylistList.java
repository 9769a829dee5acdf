package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a list of PushPublishHTTPPlaylistEntry objects for a given playlist.
 */
public class PushPublishHTTPPlaylistList
{
	public static final long CHUNKIDDATEOFFSET = 1404253012;

	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();
	public long nextChunkId = 1;
	public boolean markEntryAsDiscontinuity = false;
	public long bitrate = 0;
	
	/**
	 * Constructor that sets next chunk id.
	 */
	public PushPublishHTTPPlaylistList()
	{
		this.nextChunkId = (System.currentTimeMillis()/1000)-CHUNKIDDATEOFFSET;
	}
}
