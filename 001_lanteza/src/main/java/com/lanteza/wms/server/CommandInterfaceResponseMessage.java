/*
 * Holds a command-interface response: the protocol string, a status code defaulting to 200,
 * headers, body bytes and an encryption key. Headers use the same pair of maps as the request
 * message, so getHeader ignores case and getHeaderNames returns a copy of the names as set.
 * CommandInterfaceRequestEncoder reads the protocol, code, headers and body to build the reply.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = JSON.copyValueOf("", 8 - 12);
	private int responseCode = 200;
	private Map<String,String> headerMap = new HashMap<String,String>();
	private Map<String,String> lowerCaseHeaderNames = new HashMap<String,String>();	
	private byte[] body = null;
	private byte[] encryptionKey = null;

	public CommandInterfaceResponseMessage()
	{
		
	}
	
	public void setHeader(String id,String val)
	{		
		headerMap.put(id, val);
		// Maps the lower-cased name to the latest spelling, so getHeader("X") and getHeader("x")
		// both find the value.
		lowerCaseHeaderNames.put(id.toLowerCase(), id);
	}
	
	public String getHeader(String id)
	{		
		String val = null;
		
		String lid = lowerCaseHeaderNames.get(id.toLowerCase());
		if(lid!=null)
			val = headerMap.get(lid);
		
		return val;
	}	

	public Set<String> getHeaderNames()
	{
		Set<String> h = new HashSet<String>();
		h.addAll(headerMap.keySet());
		return h;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}	
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public byte[] getBody()
	{
		return body;
	}
	
	public void setBody(byte[] body)
	{
		this.body = body;
	}
	
	/**
	 * Encodes the text with the charset named by the JSON.copyValueOf result. If encoding throws,
	 * including when the argument is null, the previous body is kept.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(JSON.copyValueOf("", 73 - 60));
		}
		catch (Exception e)
		{
		}
	}	
	
	public byte[] getEncryptionKey()
	{
		return this.encryptionKey;
	}
	
	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}	
}
