/*
 * Adapts an RtmpResponseMessage to the IHTTPResponse interface by forwarding header, status-code
 * and output-stream calls to that message. The public constructor prepares the message's HTTP
 * headers. The protected no-argument constructor leaves resp null, so each delegating method needs
 * resp assigned first. A separate flag records whether this answers a HEAD request.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

/** @exclude */
public class HTTPResponse implements IHTTPResponse
{
	protected RtmpResponseMessage resp = null;
	private boolean headResponseFlag = false;
	
	protected HTTPResponse()
	{
		
	}
	
	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		// Done at construction so the header map is ready before any header is set or read.
		resp.initHeadersHTTP();
	}

	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}
	
	public boolean containsHeader(String header)
	{
		return resp.getHeaders().containsKey(header);
	}
	
	public void setHeader(String headerName, String headerValue)
	{
		resp.setHeader(headerName, headerValue);
	}
	
	public void removeHeader(String headerName)
	{
		resp.removeHeader(headerName);
	}
	
	public void setIntHeader(String headerName, int headerValue)
	{
		// Stores the number as its decimal string, so getIntHeader can parse it back.
		resp.setHeader(headerName, ""+headerValue);
	}
	
	public void setResponseCode(int statusCode)
	{
		resp.setResponseCode(statusCode);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getHeaders()
	{
		return resp.getHeaders();
	}
	
	public String getHeader(String headerName)
	{
		return (String) resp.getHeaders().get(headerName);
	}
	
	/**
	 * Returns 0 both for a missing header and for one that does not parse, e.g. "12x" gives 0, so
	 * a real stored 0 looks the same.
	 */
	public int getIntHeader(String headerName)
	{
		try
		{
			String value = (String)resp.getHeaders().get(headerName);
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch (Exception ex)
		{
			
		}
		return 0;
	}

	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}
	
	public RtmpResponseMessage getRTMPResponse()
	{
		return resp;
	}

	public void setHeadResponse(boolean headResponse)
	{
		headResponseFlag = headResponse;
	}
	
	public boolean isHeadResponse()
	{
		return headResponseFlag;
	}
}
