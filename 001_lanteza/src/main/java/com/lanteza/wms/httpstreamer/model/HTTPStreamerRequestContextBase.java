package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

/**
 * The HTTP request a streamer is answering and what kind of request it is
 * (playlist, chunk, key...), handed to the modules' onHTTP...StreamerRequest events.
 */
public class HTTPStreamerRequestContextBase implements IHTTPStreamerRequestContext
{
	protected IHTTPRequest request = null;
	/**
	 * Stays 0, and request stays null, until the setters are called; nothing here checks either.
	 */
	protected int requestType = 0;

	@Override
	public IHTTPRequest getRequest()
	{
		return request;
	}

	@Override
	public void setRequest(IHTTPRequest request)
	{
		this.request = request;
	}

	@Override
	public int getRequestType()
	{
		return requestType;
	}

	@Override
	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}
}
