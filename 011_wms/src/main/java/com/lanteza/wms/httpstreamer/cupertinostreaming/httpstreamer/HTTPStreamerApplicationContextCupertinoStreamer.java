/*
 * Gives Cupertino streaming its own application context type, adding nothing to the shared base
 * context behaviour.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
	}
}
