/*
 * Callbacks when an HTTP streamer session is created or destroyed, given the application instance
 * it belongs to.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface IHTTPSessionNotify
{
	public void notifyHTTPSessionDestroy(IApplicationInstance httpAppInstance, IHTTPStreamerSession httpSession);
	public void notifyHTTPSessionCreate(IApplicationInstance httpAppInstance, IHTTPStreamerSession httpSession);
}
