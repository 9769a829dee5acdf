/*
 * Creates a new HTTP byte reader for each createInstance call, copies the host, proxy, URL,
 * timeout, retry and buffer settings held by the base factory onto it, and then calls its init.
 */
package com.lanteza.wms.mediacache.impl;

public class MediaCacheItemHTTPReaderFactory extends MediaCacheItemHTTPReaderFactoryBase
{
	@Override
	public void init()
	{
	}
	
	@Override
	public IMediaCacheHTTPByteReader createInstance()
	{
		IMediaCacheHTTPByteReader baseReader;
		{
			baseReader = new MediaCacheHTTPByteReader();
		}

        baseReader.setDestinationAddress(host, port);
        baseReader.setProxyAddress(proxyHost, proxyPort);
        baseReader.setRequestFullURL(requestFullURL);
        baseReader.setReadTimeout(readTimeout);
        baseReader.setMaxRetries(readRetries);
        baseReader.setConnectionTimeout(connectionTimeout);
        baseReader.setSendBufferSize(sendBufferSize);
        baseReader.setReceiveBufferSize(receiveBufferSize);
        // addProperties is not on the interface, so the extra properties reach the reader only
        // through the concrete class.
        if (baseReader instanceof MediaCacheHTTPByteReader)
            ((MediaCacheHTTPByteReader)baseReader).addProperties(properties);
       	baseReader.init();
        return baseReader;
	}
}
