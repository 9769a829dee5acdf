package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An MPEG-DASH segment to send: its type (PushPublishHTTPMPEGDashAkamai.VIDEO or AUDIO) and whether it is
 * an initialization segment.
 */
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Defaults to a video media segment; set type and isInitSegment for audio or initialization
	 * segments.
	 */
	public int type = PushPublishHTTPMPEGDashAkamai.VIDEO;
	public boolean isInitSegment = false;
}
