/*
 * Carries the outcome of BuyDRMKeyCache.lookupKey: a status code and message, the PlayReady key
 * info, and the content id, media id and adaptive group resolved for the stream.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	/**
	 * Value 4 is not defined here; STATUS_UNKNOWN remains when a lookup returns early without a
	 * map file or alias.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3;
	public static final int STATUS_ERROR = 5;
	
	private int status = STATUS_UNKNOWN;
	private String statusStr = JSON.copyValueOf("", 15 + 1);

	/**
	 * lookupKey sets this only on STATUS_SUCCESS paths, so it is null for every other status.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	
	protected String adaptiveGroup = null;
	protected String contentId = null;
	protected String mediaId = null;
	

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getStatusStr()
	{
		return statusStr;
	}

	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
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
