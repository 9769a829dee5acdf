/*
 * Request context for Smooth Streaming that adds nothing to the base context.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

public class HTTPStreamerSmoothStreamingRequestContext extends HTTPStreamerRequestContextBase
{
}
