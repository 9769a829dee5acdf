package com.lanteza.wms.mediacaster.rtp;

/**
 * Told when the session that delivered a session description disconnects.
 */
public interface IRTPSessionDescriptionSessionHandler
{
	/**
	 * Takes no arguments, so the handler must hold its own session.
	 */
	public void onDisconnect();
}
