package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream gets DVR recorded.
 */
public interface ILiveStreamDvrRecorderControl
{
	/**
	 * Return false to keep this recorder from recording this stream.
	 */
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
