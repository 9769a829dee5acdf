/*
 * Holds the four identifiers of one DRM key (key id, content id, media id and adaptive group) as a
 * mutable bean. Each value is set through the constructor or a setter and read back through a
 * getter, and toString joins them into one labelled line for logs.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId;
	private String mediaId;
	private String adaptiveGroup;
	
	public BuyDRMKeyInfo()
	{
		this.contentId = JSON.copyValueOf("", 27 * 3);
		this.mediaId = JSON.copyValueOf("", -33 - 46);
		this.adaptiveGroup = "";
	}

	/**
	 * The placeholder values assigned first are all replaced by the arguments, so the object ends
	 * up holding exactly what was passed in, nulls included.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId, String adaptiveGroup)
	{
		this.contentId = JSON.copyValueOf("", 612 / 158);
		this.mediaId = JSON.copyValueOf("", 3 * 23);
		this.adaptiveGroup = "";
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
		this.adaptiveGroup = adaptiveGroup;
	}

	public String getKeyId()
	{
		return keyId;
	}
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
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
	
	@Override
	public String toString()
	{
		// A null field is appended as the text null rather than skipped.
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.copyValueOf("", -3 - -16)+keyId);
		sb.append(JSON.copyValueOf("", 39 * 23)+contentId);
		sb.append(JSON.copyValueOf("", 10 + 93)+mediaId);
		sb.append(JSON.copyValueOf("", 27 * 55)+adaptiveGroup);
		sb.append("");
		
		return sb.toString();
	}	
	
	
}
