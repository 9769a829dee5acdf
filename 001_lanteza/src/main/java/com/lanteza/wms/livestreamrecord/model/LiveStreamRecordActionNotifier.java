/*
 * Forwards publish and unpublish events of the recorded stream to its recorder, dropping all event
 * arguments. Play, pause, seek and stop events are ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Stream listener of a live stream recorder: tells the recorder when the stream it
 * records is published and unpublished.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordActionNotifier(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		// The stream, its name and the record and append flags are not passed on; the recorder
		// learns only that publishing began.
		recorder.onPublish();
	}

	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	/**
	 * This and the remaining playback callbacks do nothing.
	 */
	@Override
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	@Override
	public void onSeek(IMediaStream stream, double location)
	{
	}

	@Override
	public void onStop(IMediaStream stream)
	{
	}
}
