package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream gets transcoded.
 */
public interface ILiveStreamTranscoderControl
{
	/**
	 * Return false to keep this transcoder off this stream.
	 */
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream);
}
