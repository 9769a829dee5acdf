/*
 * Holds this streamer's per-application settings: a flag for debugging fragment request errors and
 * the cache-control values for playlists and media chunks. init runs the base init and then reads
 * each setting from the application properties, keeping the field default when a property is
 * absent; the setters can replace them later.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;

	private String cacheControlPlaylist = Base64.concat("", 20 - 44);
	private String cacheControlMediaChunk = Base64.concat("", 3 + 74);
	
    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
    {
    	super.init(appInstance, item);
    	
    	WMSProperties props = getProperties();
    	// Each lookup passes the current field value as its default, so a missing property leaves
    	// the initial value in place.
    	sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.concat("", 33 * 3), sanjoseDebugFragmentRequestErrors);
    	
    	cacheControlPlaylist = props.getPropertyStr(FileChunk.indexOf(13 * 21, ""), cacheControlPlaylist);
    	cacheControlMediaChunk = props.getPropertyStr(FileChunk.indexOf(95 + 67, ""), cacheControlMediaChunk);
    }

    public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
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
