package com.lanteza.wms.util;

/**
 * Called on each turn of an idle worker thread.
 */
public interface IIdleNotify
{
	/**
	 * now is the time of this turn, as passed by the worker thread.
	 */
	public void onIdle(long now);
}
