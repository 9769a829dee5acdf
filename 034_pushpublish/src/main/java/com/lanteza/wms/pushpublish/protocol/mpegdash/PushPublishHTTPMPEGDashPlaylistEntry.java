package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An MPEG-DASH segment entry (chunk list id -1 for initialization segments) with its segment.
 */
public class PushPublishHTTPMPEGDashPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	/**
	 * The segment this entry refers to; null until one is assigned.
	 */
	public MPEGDashDashChunk chunk = null;
}
