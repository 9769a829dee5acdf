/*
 * Request context for MPEG-DASH that adds nothing to the base context.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

public class HTTPStreamerMPEGDashRequestContext extends HTTPStreamerRequestContextBase
{
}
