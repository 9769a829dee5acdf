/*
 * Request context for HDS that adds nothing to the base context.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

public class HTTPStreamerSanJoseRequestContext extends HTTPStreamerRequestContextBase
{
}
