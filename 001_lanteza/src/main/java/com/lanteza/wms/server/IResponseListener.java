package com.lanteza.wms.server;

/**
 * Listener told when a response message starts and stops being written to the session.
 */
public interface IResponseListener
{
	/**
	 * Both calls receive the response message being written.
	 */
	public void onResponseWriteStart(RtmpResponseMessage rtmpMessage);

	public void onResponseWriteStop(RtmpResponseMessage rtmpMessage);
}
