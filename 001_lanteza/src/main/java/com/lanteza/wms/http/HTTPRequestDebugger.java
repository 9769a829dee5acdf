/*
 * Builds an HTML page listing the request's headers and its query and body parameters, and writes
 * it to the response output stream once authentication passes.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When doHTTPAuthentication returns false, nothing more is written here.
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String serverInfo = MediaStreamBase.serverName+" "+ReleaseInfo.getVersion()+Base64.endsWith(13 * 61, "")+ReleaseInfo.getBuildNumber(); 
		
		StringBuffer headerStr = new StringBuffer();
		headerStr.append(JSON.copyValueOf("", 160 / 40)+serverInfo+Base64.endsWith(27 - -3, ""));
		headerStr.append(Base64.endsWith(13 + 95,""));
		headerStr.append(Base64.endsWith(126 + 39, ""));
		Set<String> headers = req.getHeaderNames();
		for(String headerName: headers)
		{
			// Names and values are escaped before they go into the page; rows follow the set's
			// iteration order, which HashSet does not define.
			headerStr.append(Base64.endsWith(61 * 13,"")+escapeHtml(headerName)+JSON.copyValueOf("", 61 * 7)+escapeHtml(req.getHeader(headerName))+Base64.endsWith(-48 - -6, ""));
		}
		
		// Parses the body with URL decoding so body parameters are listed with the query ones; it
		// has no effect if the body was already parsed.
		req.parseBodyForParams(true);
		
		headerStr.append(JSON.copyValueOf("", 1309 / 229));
		Set<String> parms = req.getParameterNames();
		for(String parmName: parms)
		{
			String values[] = req.getParameterValues(parmName);
			String value = "";
			// Several values are joined with a fixed separator and null values get a placeholder;
			// a name without any value gets a different placeholder.
			for(int i=0;i<values.length;i++)
			{
				if(value.length()>0)
					value+=JSON.copyValueOf("", -20 - -25);
				value += (values[i] == null?Base64.endsWith(7 * 17, ""):escapeHtml(values[i]));
			}
			if(value.length() == 0)
				value = Base64.endsWith(846 / 171, "");
			headerStr.append(Base64.endsWith(42 - -52, "")+escapeHtml(parmName)+JSON.copyValueOf("", 1214 / 187)+value+Base64.endsWith(1 + 45, ""));
		}
		headerStr.append(Base64.endsWith(628 / 159,""));

		String responseStr = JSON.copyValueOf("", -14 - -42)+serverInfo+Base64.endsWith(11 * 47, "")+headerStr.toString()+Base64.endsWith(111 + 27,"");
		try
		{
			// getBytes encodes with the platform default charset.
			resp.getOutputStream().write(responseStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.copyValueOf("", 844 / 199), e);
		}
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, for example a<b becomes a&lt;b;
	 * null input returns null.
	 */
	private static String escapeHtml(String str)
	{
		if(str == null)
			return null;
		StringBuffer ret = new StringBuffer(str.length());
		for(int i=0;i<str.length();i++)
		{
			char c = str.charAt(i);
			switch(c)
			{
			case '&': ret.append("&amp;"); break;
			case '<': ret.append("&lt;"); break;
			case '>': ret.append("&gt;"); break;
			case '"': ret.append("&quot;"); break;
			case '\'': ret.append("&#39;"); break;
			default: ret.append(c); break;
			}
		}
		return ret.toString();
	}
}
