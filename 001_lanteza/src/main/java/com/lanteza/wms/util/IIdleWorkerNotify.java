package com.lanteza.wms.util;

/**
 * Told when idle worker threads are made and ended.
 */
public interface IIdleWorkerNotify
{
	/**
	 * Both calls pass the IdleWorkerUtil of the worker thread being made or ended.
	 */
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorkerUtil);

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorkerUtil);
}
