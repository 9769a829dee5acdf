package com.lanteza.wms.mediacaster.shoutcast;

/**
 * A SHOUTcast source that listeners can subscribe to for its headers and metadata.
 */
public interface IShoutCastMetaDataListener
{
	/**
	 * Listeners get their calls through IShoutCastMetaDataNotify.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
