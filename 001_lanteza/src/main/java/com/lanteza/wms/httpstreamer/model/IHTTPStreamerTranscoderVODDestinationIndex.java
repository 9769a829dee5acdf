package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * Index of one transcoder destination (rendition) of a VOD stream transcoded for an HTTP session.
 */
public interface IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * In HTTPStreamerTranscoderVODDestinationIndexBase this is null until its setter is called.
	 */
	public TranscoderVODDestination getTranscoderVODDestination();
}
