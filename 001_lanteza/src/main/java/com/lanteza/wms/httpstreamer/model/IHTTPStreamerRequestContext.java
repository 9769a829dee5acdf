/*
 * Holds the HTTP request being served and an integer request type, both settable.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

public interface IHTTPStreamerRequestContext
{
	public IHTTPRequest getRequest();
	public void setRequest(IHTTPRequest request);
	public int getRequestType();
	public void setRequestType(int requestType);
}
