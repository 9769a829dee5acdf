package com.lanteza.wms.livestreamrecord.model;

/**
 * Runs on the vhost thread pool when a recorder's segment schedule fires: starts the next segment.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	/**
	 * Must not be null; run calls it unchecked each time the schedule fires.
	 */
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordCronEventWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void run()
	{
		recorder.splitRecordingNow();
	}
}
