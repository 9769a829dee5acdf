package com.lanteza.wms.stream.livedvr;

/**
 * Listener for the life of live DVR recorders.
 */
public interface ILiveStreamDvrRecorderActionNotify
{
	/**
	 * Create and init are given the stream name; destroy is given only the recorder.
	 */
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder);
}
