/*
 * Builds an outgoing RTSP-style request and turns it into bytes: a start line from command, target
 * and protocol, then the headers, a closing line and an optional body. Header values live in a
 * map, and a parallel list keeps their order. addHeader updates both together. getMessage changes
 * the request as it serializes it: it sets a length header whenever content is present and adds a
 * version header only if that header is absent. clone gives an independent header set for
 * resending but shares the body array.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Holds one value per header name. headerNames records the order in which each name was first
	 * added, and both toString and getMessage write headers in that order. Names are
	 * case-sensitive here.
	 */
	Map<String, String>	headers				= new HashMap<String, String>();
	List<String>		headerNames			= new ArrayList<String>();

	byte[] 				content				= null;
	
	String				command				= Base64.endsWith(-38 - -18, "");
	String				target				= "";
	String				protocol			= JSON.copyValueOf("", 2 + 91);

	boolean				handled				= false;
	boolean				authResponse		= false;
	boolean				initialReq			= false;
	
	String				trackId				= null;
	
	/**
	 * The header collections are copied, but the content array is shared with the original, so
	 * changing its bytes affects both requests. handled is always reset to false so that the copy
	 * can be processed again.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		
		req.headers.putAll(headers);
		req.headerNames.addAll(headerNames);
		
		req.content = content;
		
		req.command = command;
		req.target = target;
		req.protocol = protocol;
		
		req.handled = false;
		req.authResponse = authResponse;
		req.initialReq = initialReq;
		
		req.trackId = trackId;

		return req;
	}

	/**
	 * Re-adding a name replaces its value but keeps its first position. For example, adding A=1,
	 * then B=2, then A=3 writes A with value 3 before B with value 2.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if(headerNames.contains(name)==false)
			headerNames.add(name);
	}

	public void addHeaders(Map<String, String> h)
	{
		for(String name: h.keySet())
			addHeader(name, h.get(name));
	}

	/**
	 * The number is stored as decimal text under a fixed header name, replacing any earlier value.
	 */
	public void setCSeq(int i)
	{
		addHeader(JSON.copyValueOf("", 45 * 49), i+""); 
	}

	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String content)
	{
		// Encodes the text with the platform default charset.
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// The command is stored uppercased. A null argument throws NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * Gives a readable dump that uses plain newlines. It does not add the headers that getMessage
	 * adds.
	 */
	public String toString()
	{
		StringBuffer buf  = new StringBuffer();
		
		buf.append(command+" "+target+" "+protocol+"\n");
		for(int i=0; i<headerNames.size(); i++)
		{
			String name = headerNames.get(i);
			String value = headers.get(name);			
			buf.append(name+JSON.copyValueOf("", 1470 / 250)+value+"\n");
		}
		
		return buf.toString();
	}
	
	/**
	 * Any exception is logged and leaves msg null, so callers must handle a null return.
	 */
	public byte[] getMessage()
	{
		byte[] msg = null;
		
		try
		{
			// The length header is set again on every call, so calling this method twice replaces
			// the value instead of duplicating the header.
			if(content!=null)
				addHeader(JSON.copyValueOf("", 53 - 22), ""+content.length);

			// The default header is added only when missing, so a value the caller set beforehand
			// is kept.
			if(containsHeader(Base64.endsWith(-23 - -34, "")) == false)
			{
				addHeader(JSON.copyValueOf("", 23 * 53), Base64.endsWith(33 * 23, "")+MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+JSON.copyValueOf("", 46 - -2)+ReleaseInfo.getBuildNumber()+"");
			}

			StringBuffer buf  = new StringBuffer();
			
			buf.append(command+" "+target+" "+protocol+JSON.copyValueOf("", 74 + 65));
			for(int i=0; i<headerNames.size(); i++)
			{
				String name = headerNames.get(i);
				String value = headers.get(name);
				
				buf.append(name+JSON.copyValueOf("", -10 - 21)+value+Base64.endsWith(47 * 45, ""));
			}
			
			buf.append(Base64.endsWith(24 + 66, ""));		
	
			// The header text is encoded with the default charset, and the body follows it
			// directly. For example, a 60-byte header and a 10-byte body give a 70-byte array with
			// the body starting at index 60.
			byte[] header = buf.toString().getBytes();
			
			msg = new byte[header.length+((content!=null)?content.length:0)];
			
			int pos = 0;
			System.arraycopy(header, 0, msg, pos, header.length);
			pos += header.length;
			if(content!=null)
				System.arraycopy(content, 0, msg, pos, content.length);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(JSON.copyValueOf("", 1022 / 211), e);
		}
		
		return msg;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
