package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

/**
 * One transcoder destination of a VOD stream played over HLS: its codec and
 * resolution strings for the master playlist and which rendition query parameter it gets.
 */
public class HTTPStreamerCupertinoTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	/**
	 * Empty strings rather than null until filled.
	 */
	public String codecStr = "";
	public String resolutionStr = "";
	/**
	 * All three flags start false, so no rendition parameter is added by default.
	 */
	public boolean addAudioOnlyParam = false;
	public boolean addVideoOnlyParam = false;
	public boolean addKeyFrameOnlyParam = false;
}
