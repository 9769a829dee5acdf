/*
 * Per-request context for Cupertino HTTP streaming that adds two boolean flags to the base request
 * context, read and written only through their getter and setter pairs.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

public class HTTPStreamerCupertinoRequestContext extends HTTPStreamerRequestContextBase
{
	/**
	 * Both flags start true, so a context whose setters are never called returns true from both
	 * getters.
	 */
	boolean relativePlaylistItems = true;
	boolean relativePlaylistPlaylists = true;
	
	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}
	
	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}
	
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}
	
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
}
