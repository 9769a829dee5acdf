package com.lanteza.wms.mediacaster;

/**
 * Media caster listener that also hears of connects and stream starts and stops.
 */
public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	/**
	 * Extends IMediaCasterNotify, so implementations must also supply the create, destroy, player
	 * and source stream calls.
	 */
	public void onConnectStart(IMediaCaster mediaCaster);
	public void onConnectSuccess(IMediaCaster mediaCaster);
	public void onConnectFailure(IMediaCaster mediaCaster);
	public void onStreamStart(IMediaCaster mediaCaster);
	public void onStreamStop(IMediaCaster mediaCaster);
}
