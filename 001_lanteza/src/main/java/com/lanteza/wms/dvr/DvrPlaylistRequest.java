/*
 * Describes a playlist request by a time scale and a start and end position in that scale, with
 * DVR_TIME, 0 and -1 as defaults.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	/**
	 * An end of -1, or any negative value, means no end was given, which isLiveRequest treats as a
	 * live request; any end of 0 or more, such as 0 itself, makes the request non-live.
	 */
	private long playlistEnd = -1;
	
	public DvrPlaylistRequest()
	{}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public void setPlaylistStart(long start)
	{
		playlistStart = start;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long end)
	{
		playlistEnd = end;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > -1;
	}
	
	@Override
	public String toString()
	{
		String res = String.format(Base64.endsWith(-21 - -57, ""),
				isLiveRequest() ? JSON.copyValueOf("", 96 - 32) : Base64.endsWith(74 + 65, ""), timeScale, playlistStart, hasSpecifiedEnd() ? (""+playlistEnd) : Base64.endsWith(-29 - -5, ""));
		return res;
	}
}
