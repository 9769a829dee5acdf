/*
 * Mutable holder that pairs a BuyDRMStreamNameMapMatch with a stream name, media ID and key ID;
 * the setters store values without any checks.
 */
package com.lanteza.wms.drm.module.buydrm;

public class BuyDRMStreamNameMapEntry
{
	/**
	 * Every field starts null, so a getter returns null for any value that was never set.
	 */
	private BuyDRMStreamNameMapMatch match = null;
	private String streamName = null;
	private String mediaId = null;
	private String keyId = null;

	public BuyDRMStreamNameMapMatch getMatch()
	{
		return match;
	}

	public void setMatch(BuyDRMStreamNameMapMatch match)
	{
		this.match = match;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
}
