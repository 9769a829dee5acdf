package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told of the actions of a stream recorder (created, started, split, switched to another
 * stream, stopped) and of its file segments.
 */
public interface IStreamRecorderActionNotify
{
	public void onCreateRecorder(IStreamRecorder recorder);
	public void onStartRecorder(IStreamRecorder recorder);
	public void onSplitRecorder(IStreamRecorder recorder);
	/**
	 * newStream is the stream the recorder records from now on.
	 */
	public void onSwitchRecorder(IStreamRecorder recorder, IMediaStream newStream);
	public void onStopRecorder(IStreamRecorder recorder);
	/**
	 * Segment start and end come per file, apart from the recorder's own start and stop.
	 */
	public void onSegmentStart(IStreamRecorder recorder);
	public void onSegmentEnd(IStreamRecorder recorder);
}
