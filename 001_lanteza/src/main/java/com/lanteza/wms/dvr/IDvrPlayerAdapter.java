/*
 * Contract for the player side of DVR HTTP streaming. It builds a playlist request from the HTTP
 * context, one store or a list of stores, and the request headers. It checks whether the playlist
 * is ready, picks a stream version by name, computes a bitrate from a store, an int and a time,
 * and gives a session's multi-bitrate alignment.
 */
package com.lanteza.wms.dvr;

import java.util.List;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx,IDvrStreamStore dvrStore,Map<String,String> httpHeaders);
	public String determineStreamVersion(IDvrStreamManager sm, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore ss, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore ss, int bt, long now);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
	public boolean isPlaylistReady(List<IDvrStreamStore> storesList,DvrPlaylistRequest playlistRequest);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, List<IDvrStreamStore> stores, Map<String, String> httpHeaders);
}
