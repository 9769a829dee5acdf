package com.lanteza.wms.stream;

/**
 * Listener for the creation and destruction of media streams.
 */
public interface IMediaStreamNotify
{
	/**
	 * Paired with onMediaStreamDestroy for the same stream.
	 */
	public void onMediaStreamCreate(IMediaStream stream);
	public void onMediaStreamDestroy(IMediaStream stream);
}
