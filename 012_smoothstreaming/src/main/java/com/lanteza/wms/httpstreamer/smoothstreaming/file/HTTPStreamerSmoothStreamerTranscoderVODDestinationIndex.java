package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

/**
 * One transcoder destination (quality level) of a VOD stream played over Smooth Streaming.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	/**
	 * 0 until set, just as the flags start false and codecPrivateData null.
	 */
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = null;
}
