package com.lanteza.wms.pushpublish.model;

/**
 * One media chunk of an output item: the packetizer's chunk object, the rendition it belongs to and the
 * playlist entry built for it.
 */
public class PushPublishHTTPOutputItemChunk
{
	public Object chunk = null;
	/**
	 * Rendition the chunk belongs to, counted from 0.
	 */
	public int renditionIndex = 0;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;
}
