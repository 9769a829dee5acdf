package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * What one pass of an HTTP push publisher sends: the media chunks, the chunk lists (one per rendition)
 * and the playlists.
 */
public class PushPublishHTTPOutputItem
{
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();
	/**
	 * One chunk list per rendition, fixed at construction.
	 */
	public String[] chunkLists = null;
	public String playlistStrA = null;
	public String playlistStrB = null;

	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
