/*
 * Tracks DVR purge times for the store given at init: the last purge and the current DVR time.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void setDvrTimePurgeOccurred(long dvrTime);
	public long getLastPurgeTime();
	public void setCurrentDvrTime(long currentDvrTime);
	public long getCurrentTime();
	public void init(IDvrStreamStore store);
}
