/*
 * Mutable holder that groups a PlayReady key info with its content id, media id, adaptive group,
 * timecode and stream-name map match. Every field starts null or -1 and changes only through its
 * setter or direct access.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheEntry
{
	/**
	 * Private, unlike the protected fields below, so subclasses reach it only through the getter
	 * and setter.
	 */
	private String adaptiveGroup = null;
	/**
	 * Stays -1 until setTimecode is called.
	 */
	protected long timecode = -1;
	protected BuyDRMStreamNameMapMatch match = null;

	/**
	 * Getters return the stored reference as is.
	 */
	protected PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;

	public long getTimecode()
	{
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public BuyDRMStreamNameMapMatch getMatch()
	{
		return match;
	}

	public void setMatch(BuyDRMStreamNameMapMatch match)
	{
		this.match = match;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
	
	public String getContentId()
	{
		return contentId;
	}
	
	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public String getAdaptiveGroup()
	{
		return adaptiveGroup;
	}

	public void setAdaptiveGroup(String adaptiveGroup)
	{
		this.adaptiveGroup = adaptiveGroup;
	}
}
