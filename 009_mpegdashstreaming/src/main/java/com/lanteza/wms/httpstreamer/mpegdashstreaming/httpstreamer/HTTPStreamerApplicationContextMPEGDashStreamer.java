/*
 * Holds the MPEG-DASH streamer's per-application settings: playlist host domain and protocol,
 * cache-control values for playlists, media chunks and 4xx responses, and the inherited HTTP
 * session and header options. The init method first runs the base initialisation and then lets
 * each configured property replace the value the field already holds. Extra HTTP headers and a
 * query-string removal rule are added only when their properties are set. The getters and setters
 * expose the playlist and cache-control values after init, and a setter call replaces whatever
 * init stored.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected final static Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected final static String CLASSNAME = "";

	public final static String DEFAULT_CACHECONTROLPLAYLIST = "";
	public final static String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	/**
	 * Starts as null, so the playlist host domain stays unset unless a property or the setter
	 * supplies one.
	 */
	private String playlistHostDomain = null;
	/**
	 * The protocol and the two cache-control fields get their starting values from helper calls,
	 * and those values serve as fallbacks when init finds no matching property.
	 */
	private String playlistHostProtocol = Base64.endsWith(222 / 61, "");
	private String cacheControlPlaylist = Base64.endsWith(603 / 125, "");
	private String cacheControlMediaChunk = Base64.endsWith(-40 - -44, "");

	/**
	 * Calls the base init first so that getProperties and the inherited fields are ready before
	 * any setting is overridden.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
	{
		super.init(appInstance, httpItem);
		WMSProperties props = getProperties();

		// Each read passes the field's current value as the fallback, so an absent property leaves
		// that setting as it was before init.
		maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.copyValueOf("", 26 - 56), maxHTTPSessionsPerTCPSession);

		playlistHostDomain = props.getPropertyStr(Base64.endsWith(-1 - 12, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(JSON.copyValueOf("", 48 - 29), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(JSON.copyValueOf("", 67 - 49), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.copyValueOf("", 13 * 19), cacheControlMediaChunk);
		cacheControlStatus4xx = props.getPropertyStr(JSON.copyValueOf("", 20 - -47), cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(JSON.copyValueOf("", 69 + 5), responseOnIncompleteChunk);

		// A null fallback lets the code tell an absent property apart from a set one and skip
		// header parsing.
		String httpHeadersStr = props.getPropertyStr(Base64.endsWith(25 * 17, ""), null);
		if (httpHeadersStr != null)
		{
			Map<String, String> httpHeaders = expandHTTPHeadersStr(httpHeadersStr);
			// putAll replaces any existing user header that has the same key with the configured
			// value and keeps headers whose keys are not in the configured string.
			userHTTPHeaders.putAll(httpHeaders);
		}

		// The removal rule is registered only when the property exists, so by default no
		// query-string parameters are stripped.
		String queryStrRemoveStr = props.getPropertyStr(Base64.endsWith(9 * 3, ""), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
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

}
