package com.lanteza.wms.livestreamrecord.model;

/**
 * Told when a live stream recorder starts and ends a file segment.
 */
public interface ILiveStreamRecordNotify
{
	/**
	 * Receives the recorder whose segment starts; its current file names the new segment.
	 */
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);
	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
