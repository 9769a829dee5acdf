package com.lanteza.wms.httpstreamer.model;

/**
 * Result of checking an HTTP streamer session: still active and validated.
 */
public class HTTPStreamerSessionValid
{
	public boolean isActive = false;
	/**
	 * Both flags start false until the check sets them.
	 */
	public boolean isValidated = false;
}
