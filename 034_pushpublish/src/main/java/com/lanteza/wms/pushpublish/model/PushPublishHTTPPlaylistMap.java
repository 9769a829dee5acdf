package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The playlists (by rendition index) of an HTTP push publisher. When playlists are kept across sessions
 * it stays in the PushPublishContext after its publisher is gone, until the playlist timeout passes
 * without an update.
 */
public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	/**
	 * Public and not synchronized. isSessionValid measures the timeout from it, so updaters must
	 * refresh it to keep the map alive.
	 */
	public long lastUpdate = System.currentTimeMillis();

	private PushPublishHTTPBase builder = null;
	/**
	 * 120000 ms is two minutes. Replaced by the builder's timeout whenever a non-null builder is
	 * set.
	 */
	private long playlistTimeout = 120000;

	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		setBuilder(builder);
	}

	public synchronized PushPublishHTTPBase getBuilder()
	{
		return builder;
	}

	public synchronized void setBuilder(PushPublishHTTPBase builder)
	{
		// Setting null keeps the last builder's timeout, which then decides how long the map
		// survives.
		this.builder = builder;
		if (builder != null)
			this.playlistTimeout = builder.getPlaylistTimeout();
	}

	/**
	 * Marks the next entry of every playlist as a discontinuity (a new publisher takes over).
	 */
	public synchronized void markAllAsDiscontinuity()
	{
		for (PushPublishHTTPPlaylistList list : map.values())
			list.markEntryAsDiscontinuity = true;
	}

	@Override
	public synchronized boolean isSessionValid()
	{
		// While a publisher owns the map it never expires.
		if (builder != null)
			return true;
		return (System.currentTimeMillis() - lastUpdate) < playlistTimeout;
	}
}
