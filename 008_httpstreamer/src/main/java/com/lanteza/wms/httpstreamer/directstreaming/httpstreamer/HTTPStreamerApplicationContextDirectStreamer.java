/*
 * Sets up the per-application settings for direct streaming. After the base class is initialised,
 * two inherited settings are reread from the properties, each falling back to the value the base
 * class left in place.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		super.cacheControlStatus4xx = getProperties().getPropertyStr(JSON.copyValueOf("", 6 - -28), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.endsWith(45 - 32, ""), super.responseOnIncompleteChunk);
	}
	
}
