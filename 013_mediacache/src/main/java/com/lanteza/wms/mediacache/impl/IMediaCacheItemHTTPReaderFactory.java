/*
 * Adds to the generic pool factory a setter for each origin and connection setting, plus init and
 * createInstance for making pooled readers. The interface itself enforces no call order.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.IGenericPoolFactory;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * Makes the HTTP readers of one origin of a media cache HTTP item (configurable class).
 */
public interface IMediaCacheItemHTTPReaderFactory extends IGenericPoolFactory<IMediaCacheHTTPByteReader>
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String proxyHost, int proxyPort);

	public void setRequestFullURL(boolean requestFullURL);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	/**
	 * Named readRetries here, whereas the reader's own setter is setMaxRetries.
	 */
	public void setReadRetries(int readRetries);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	/**
	 * In MediaCacheItemHTTPReaderFactoryBase, a null argument is ignored and other entries are
	 * merged into the ones already held.
	 */
	public void addProperties(WMSProperties properties);

	public void init();

	public IMediaCacheHTTPByteReader createInstance();
}
