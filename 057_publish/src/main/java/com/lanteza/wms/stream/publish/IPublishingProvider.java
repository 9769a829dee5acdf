package com.lanteza.wms.stream.publish;

/**
 * Source of the packets a server-side Stream publishes for one playlist item (a live stream or a media file).
 */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	/**
	 * Same signature as the setter in PublishingProviderBase, so a provider extending it already
	 * has this method.
	 */
	public void setSendOnMetadata(boolean sendOnMetadata);
	public void close();
}
