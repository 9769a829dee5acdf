/*
 * Callbacks for a DVR store's recording life cycle: start, pause, resume, reset and stop, plus a
 * time reset with its time map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore ownerStore, long systemTime, long diffTime, TimeMapRecord tmRecord);
}
