package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * Transcoded VOD stream played over Smooth Streaming: audio bitrate and largest video frame size.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int audioBitrate = 0;
	/**
	 * Largest frame size; both values stay 0 until set.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
}
