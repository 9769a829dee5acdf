package com.lanteza.wms.stream.publish;

/**
 * Settings shared by the publishing providers: whether the provider sends the onMetaData of its
 * source to the publisher.
 */
public class PublishingProviderBase
{
	/**
	 * Defaults to true, so onMetaData is sent unless a caller turns it off.
	 */
	protected boolean sendOnMetadata = true;

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
