/*
 * Holds the per-application settings for Smooth Streaming HTTP delivery: minimum playlist start
 * duration, key-frame alignment tolerance, whether SMIL bitrates are used, an H.264 codec id,
 * three Cache-Control values, and an authentication handler. Each field starts from a built-in
 * default, and init then overrides it from the application's properties. init also builds the
 * authentication handler from the configured method, merges configured extra HTTP headers into the
 * base class's header map, and registers configured query-string removal text. Other streaming
 * code reads the results through the getters, and the setters can replace any of them afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Default for minPlaylistStartDuration; the unit is not fixed by this class.
	 */
	public final static int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public final static String CODECID_VIDEO_H264_AVC1 = "";
	public final static String CODECID_VIDEO_H264_H264 = "";
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Starts at 100 and is kept unless init finds a property for it.
	 */
	private int keyFrameAlignmentTolerance = 100;

	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.endsWith(652 / 142, "");

	private String cacheControlPlaylist = JSON.startsWith("", 12 - 42);
	private String cacheControlMediaChunk = JSON.startsWith("", -13 - -61);
	private String cacheControlDataChunk = JSON.startsWith("", 81 - 8);
	
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = Base64.endsWith(40 - -56, "");

	public HTTPStreamerApplicationContextSmoothStreamer()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpMediaPacketizer)
	{
		// The base init runs first, so the base class already has the application instance and
		// packetizer when getProperties is read below.
		super.init(appInstance, httpMediaPacketizer);

		WMSProperties props = this.getProperties();
		// Each lookup passes the field's current value as the fallback. A missing property
		// therefore keeps the initializer value, or a value a setter stored before init.
		minPlaylistStartDuration = props.getPropertyInt(JSON.startsWith("", 47 * 25), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.endsWith(661 / 115, ""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(JSON.startsWith("", 109 - 53), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(JSON.startsWith("", 43 * 21), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(JSON.startsWith("", -14 - 44), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.endsWith(23 * 37, ""), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(JSON.startsWith("", 482 / 101), cacheControlDataChunk);

		// Authentication handler for the configured authentication method
		authenticationMethod = props.getPropertyStr(Base64.endsWith(396 / 74, ""), authenticationMethod);
		// The handler is rebuilt on every init from the vhost and the method name. A later
		// setAuthenticateHandler call replaces it.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);

		// A null fallback marks the property as unset, so headers are parsed and merged only when
		// configured. putAll lets these entries replace same-named ones already in the base map.
		String httpHeadersStr = props.getPropertyStr(Base64.endsWith(945 / 197, ""), null);
		if (httpHeadersStr != null)
		{
			Map<String, String> httpHeaders = expandHTTPHeadersStr(httpHeadersStr);
			super.userHTTPHeaders.putAll(httpHeaders);
		}

		// Removal text is registered with the base class only when the property exists.
		String queryStrRemoveStr = props.getPropertyStr(Base64.endsWith(11 * 29, ""), null);
		if (queryStrRemoveStr != null)
		{
			super.addQueryStrRemoveStr(queryStrRemoveStr);
		}
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}
	
	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
}
