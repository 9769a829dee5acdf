/*
 * Implements the setter half of the reader factory. Each setter stores its argument in a protected
 * field without checks. init and createInstance are left to subclasses, which can read these
 * fields because they are protected.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * Keeps the origin and connection settings a reader factory hands to the readers it makes.
 */
public abstract class MediaCacheItemHTTPReaderFactoryBase implements IMediaCacheItemHTTPReaderFactory
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	/**
	 * Origin and proxy ports both default to 80; host and proxyHost stay null until their setters
	 * are called.
	 */
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected boolean requestFullURL = false;
	/**
	 * Both timeouts default to 6000 and readRetries to 3. The setters accept any value, including
	 * zero or negative.
	 */
	protected int readTimeout = 6000;
	protected int connectionTimeout = 6000;
	protected int readRetries = 3;
	/**
	 * Buffer sizes default to 8000 for sending and 65000 for receiving.
	 */
	protected int sendBufferSize = 8000;
	protected int receiveBufferSize = 65000;
	/**
	 * Starts as an empty set so addProperties can merge into it at once.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadRetries(int readRetries)
	{
		this.readRetries = readRetries;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void addProperties(WMSProperties properties)
	{
		// putAll copies every entry, so a key given twice keeps the later value: adding {a=1} then
		// {a=2} leaves a=2.
		if (properties != null)
			this.properties.putAll(properties);
	}
}
