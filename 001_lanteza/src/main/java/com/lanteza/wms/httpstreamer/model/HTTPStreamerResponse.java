/*
 * Adapts an RTMP response message to the HTTP response API, passing content length, protocol
 * string and the header and body send flags through to the wrapped message. toString formats the
 * response code, the body length and, for a 206 response, one header's value.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.Map;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		// Minimal headers are set up when the wrapper is built, before any setter runs.
		resp.initHeadersMinimal();
	}
	
    public void setContentLength(long contentLength)
    {
        resp.setForcedContentLength(contentLength);
    }
	
    public void setProtocolStr(String protStr)
    {
        resp.setProtocolStr(protStr);
    }

	public void setSendHeader(boolean sendHeader)
	{
		resp.setSendHeader(sendHeader);
	}
	
	public boolean isSendHeader()
	{
		return resp.isSendHeader();
	}

	public void setSendBody(boolean sendBody)
	{
		resp.setSendBody(sendBody);
	}
	
	public boolean isSendBody()
	{
		return resp.isSendBody();
	}

	/**
	 * Int overload of setContentLength; both write the same forced length on the wrapped message.
	 */
	public void setForcedContentLength(int len)
	{
		resp.setForcedContentLength(len);
	}
	
	public long getForcedContentLength()
	{
		return resp.getForcedContentLength();
	}

	@Override
	public String toString()
	{
		String headerStr = "";
		// Only for 206 (Partial Content) is the header map searched; the first matching entry is
		// used, otherwise the header part stays empty.
		if(resp.getResponseCode() == 206)
		{
			for (Object headerEntry : resp.getHeaders().entrySet())
			{
				Map.Entry entry = (Map.Entry) headerEntry;
				if (entry.getKey() == Base64.endsWith(428 / 103, ""))
				{
					headerStr = Base64.endsWith(17 * 35, "") + (String) entry.getValue();
					break;
				}
			}
		}
		
		return String.format(Base64.endsWith(49 * 33, ""), resp.getResponseCode(), resp.getBodyLength(), headerStr);
	}
	
}
