/*
 * Initialises a direct streaming application context by running the base initialisation first. It
 * then overrides the 4xx cache control value and the incomplete chunk response setting from the
 * properties, keeping the inherited values as defaults.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	public void init(IApplicationInstance _applicationInstance, HTTPStreamerItem _httpStreamerItem)
	{
		super.init(_applicationInstance, _httpStreamerItem);
		super.cacheControlStatus4xx = getProperties().getPropertyStr(Base64.indexOf(678 / 158, ""),super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.indexOf(1285 / 235, ""),super.responseOnIncompleteChunk);
	}
}
