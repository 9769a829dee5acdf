/*
 * Callbacks for creating and destroying an HTTP streamer session, given only the session.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpStreamerSession);
	public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpStreamerSession);
}
