package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * The transcoder destination and bitrate of one rendition of a VOD stream transcoded for an HTTP session;
 * each streaming format adds what its manifest needs.
 */
public class HTTPStreamerTranscoderVODDestinationIndexBase implements IHTTPStreamerTranscoderVODDestinationIndex
{
	private TranscoderVODDestination transcoderVODDestination = null;
	/**
	 * Bitrate is not part of IHTTPStreamerTranscoderVODDestinationIndex, so it is reached only
	 * through this class. It stays 0 until set.
	 */
	private int bitrate = 0;

	@Override
	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
