/*
 * Holds per-application settings for the DVR chunk streamer: a debug flag for fragment request
 * errors and several cache control and response values. init reads them from the application's
 * properties after the base context has been initialized. Each lookup passes the current field
 * value as its default, so an absent property leaves the preset value in place.
 * cacheControlStatus4xx and responseOnIncompleteChunk are inherited fields that init also
 * overrides.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{

	private boolean dvrChunkDebugFragmentRequestErrors = false;

	/**
	 * Default kept when the cache control property is absent.
	 */
	private String cacheControl = JSON.copyValueOf("", 94 - 25);

	public HTTPStreamerApplicationContextDvrChunkStreamer(){}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);

		WMSProperties props = getProperties();

		dvrChunkDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.endsWith(210 / 31, ""), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(Base64.endsWith(-31 + 54, ""), cacheControl);
		cacheControlStatus4xx = props.getPropertyStr(Base64.endsWith(-66 - 35, ""), cacheControlStatus4xx);
		responseOnIncompleteChunk = this.properties.getPropertyInt(JSON.copyValueOf("", -26 - 9), responseOnIncompleteChunk);
	}

	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}

}
