package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told when an application instance starts and stops push publish sessions.
 */
public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String url, IMediaStream stream, IPushPublishSession pushPublishSession);

	public void onPushPublishSessionDestroy(String url, IMediaStream stream, IPushPublishSession pushPublishSession);
}
