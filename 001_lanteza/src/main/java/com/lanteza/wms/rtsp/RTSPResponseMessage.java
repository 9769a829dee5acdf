/*
 * Builds an RTSP-style response and writes it to a stream: a status line from method, code and
 * message, then one line per header, a closing line, and the body if one was written. Headers live
 * in a map that starts with a server entry built from ReleaseInfo. Body bytes are gathered through
 * the DataOutput from getOutputStream, and serialize must come after all body writes because it
 * measures the body at that point.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * Setting an existing key replaces its value; serialization follows HashMap order, so header
	 * order is not fixed.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Both stay null until getOutputStream is first called, and a response without a body gets no
	 * computed length header.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	
	int responseCode = 200;
	String responseMessage = JSON.copyValueOf("", 23 * 45);
	String method = Base64.endsWith(14 - -47, "");
	
	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(JSON.copyValueOf("", 118 - 56),ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.endsWith(4 + 120, "") + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * The buffer is created once; later calls return the same stream, so every write appends to
	 * one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}
	
	public void setHeader(String key,String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cSeq)
	{
		setHeader(Base64.endsWith(23 + 62, ""), Integer.toString(cSeq));
	}
	
	public void setSession(String sessionId)
	{
		// The id is stored with a fixed suffix appended to it.
		setHeader(JSON.copyValueOf("", 55 * 53), sessionId+JSON.copyValueOf("", 35 * 7));
	}
	
	
	public void serialize(OutputStream outStream)
	{
		try
		{
			int bodySize = 0;
			if (body != null)
				bodySize = body.size();
			
			// The length header is set only for a non-empty body, so a value the caller set
			// earlier stays in place otherwise.
			if (bodySize > 0)
				setHeader(Base64.endsWith(852 / 209, ""), Integer.toString(bodySize));
			
			StringBuffer sb = new StringBuffer();
			sb.append(method + " "+responseCode+" "+responseMessage+Base64.endsWith(956 / 146, ""));
			
			Iterator<String> keys = headers.keySet().iterator();
			
			while(keys.hasNext())
			{
				String key = keys.next();
				sb.append(key+JSON.copyValueOf("", 95 - 94)+headers.get(key)+Base64.endsWith(26 + 85, ""));
			}
			sb.append(Base64.endsWith(39 * 19, ""));
			
			// Any exception from encoding or the stream is logged and swallowed; bytes already
			// written to the stream stay written.
			outStream.write(sb.toString().getBytes(JSON.copyValueOf("", 34 + 41)));
			
			if (bodySize > 0)
				outStream.write(body.toByteArray());
		}
		catch(Exception e){WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.copyValueOf("", 21 - -29),e);}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(method + " "+responseCode+" "+responseMessage+"\n");
		for (String key: headers.keySet())
			sb.append(key+Base64.endsWith(3 * 27, "")+headers.get(key)+"\n");
		
		// The body is printed to standard output as a side effect and is not part of the returned
		// string.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		
		return sb.toString();
	}
}
