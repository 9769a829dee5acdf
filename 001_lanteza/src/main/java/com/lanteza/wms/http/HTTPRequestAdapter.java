/*
 * Dispatches one request to the HTTP providers registered on the request's host port. It builds
 * the request and response wrappers once, then offers the same pair to each provider in list order
 * until one handles it.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	
	/**
	 * Does nothing when the message has no host port or that host port has no provider list.
	 */
	public static void service(RtmpRequestMessage reqMessage, RtmpResponseMessage resMessage)
	{		
		HostPort hostPort = reqMessage.getHostPort();
		List<IHTTPProvider> httpProviders = hostPort==null?null:hostPort.getHttpProviders();
		if(httpProviders == null)
			return;
		
		HTTPRequest httpRequest = new HTTPRequest(reqMessage);
		HTTPResponse httpResponse = new HTTPResponse(resMessage);
		
		String path = reqMessage.getPath();
		// the first provider that accepts the path handles the request
		for(IHTTPProvider provider: httpProviders)
		{
			try
			{
				if(provider == null)
					continue;
				
				// Providers that do not implement IHTTPProvider2 are tried whatever the path.
				if(provider instanceof IHTTPProvider2)
				{
					if(!((IHTTPProvider2)provider).canHandle(path))
						continue;
				}
				
				// If this call throws, the error is logged and the next provider gets the same
				// request and response objects, which may already hold partial output.
				provider.onHTTPRequest(reqMessage.getVHost(), httpRequest, httpResponse);
				break;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.copyValueOf("", 49 + 47), e);
			}
		}
	}
	
}
