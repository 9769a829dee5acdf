package com.lanteza.wms.mediacache.impl;

/**
 * An HTTP connection a media cache HTTP item reads ranges of its origin through (pooled per
 * origin).
 */
public interface IMediaCacheHTTPByteReader
{
	public void init();

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String host, int port);

	public void setRequestFullURL(boolean requestFullURL);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	public void setMaxRetries(int maxRetries);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	public MediaCacheHTTPByteReaderResult head(String requestPath);

	/**
	 * The content range actually returned is in roffset and rlen of the result.
	 */
	public MediaCacheHTTPByteReaderResult read(String requestPath, long readOffset, int readLen);

	public void close();
}
