/*
 * Wraps a request message from the server as an HTTP request. The constructor copies the message
 * buffer into separate header and body byte arrays, parses the header text into a map, splits the
 * request target into a URL and a query string, and turns the query string into a parameter map
 * that can hold several values per name. Body parameters join the same map only when
 * parseBodyForParams is called, and only the first such call parses anything. The getters read
 * these fields or ask the wrapped message for connection details such as port, remote address and
 * SSL.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

@SuppressWarnings("unused")
public class HTTPRequest implements IHTTPRequest
{
    /**
     * Prefix added to every error message this class logs.
     */
    protected String CLASSNAME = JSON.copyValueOf("", 54 + 108);
	protected RtmpRequestMessage req = null;
	/**
	 * Holds the request-line parts under fixed keys plus each two-part header line with its name
	 * lower-cased; a repeated header name overwrites the earlier value.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order; a name given without a value maps to an empty
	 * list, so it is listed by getParameterNames while getParameter returns null for it.
	 */
	private Map<String, List<String>> parameterMap = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Set on the first body parse so the body is parsed at most once.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPRequest(RtmpRequestMessage reqMessage)
	{
		this.req = reqMessage;
		parseMessage(reqMessage);
	}
	
	private final void parseMessage(RtmpRequestMessage reqMessage)
	{
		ByteBuffer dataBuffer = reqMessage.getBody();
		int reqHeaderLen = reqMessage.getHeaderLength();
		int reqContentLen = reqMessage.getContentLength(); 
		this.headerBytes = new byte[reqHeaderLen];
		this.bodyBytes = new byte[reqContentLen];
		// Rewinds so the header is read from the start of the buffer whatever was read before; the
		// header bytes must come directly before the body bytes.
		dataBuffer.position(0);
		dataBuffer.get(this.headerBytes);
		dataBuffer.get(this.bodyBytes);
		parseHeaders(this.headerBytes);
		// When this value is absent or empty, the URL and query string keep their empty defaults
		// and no query parameters are parsed.
		String pathStr = this.headerMap.get(JSON.copyValueOf("", 9 * 21));
		if(pathStr == null || pathStr.length() == 0)
			return;
		int qmIdx = pathStr.indexOf("");
		if(qmIdx < 0)
			this.requestURL = pathStr;
		else
		{
			this.queryString = pathStr.substring(qmIdx+1);
			this.requestURL = pathStr.substring(0,qmIdx);
		}
		// Query parameters are always URL-decoded; body parameters are decoded only if the caller
		// asks.
		parseParameters(this.queryString,true);
	}
	
	/**
	 * The flag is set before the empty checks, so an empty or failing body still counts as parsed
	 * and later calls do nothing, whatever flag they pass; a decode error is logged and keeps any
	 * parameters already added.
	 */
	private final void parseBody(boolean allowParameters)
	{
		if(this.bodyParsed)
			return;
		this.bodyParsed = true;
		
		if(this.bodyBytes == null)
			return;
		if(this.bodyBytes.length == 0)
			return;
		
		try
		{
			parseParameters(new String(this.bodyBytes, JSON.copyValueOf("", 33 * 3)),allowParameters);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.copyValueOf("", 119 - 1), e);
		}
	}
	
	/**
	 * The flag only chooses URL decoding for the body; it does not force a second parse.
	 */
	public void parseBodyForParams(boolean forceParse)
	{
		parseBody(forceParse);
	}
	
	/**
	 * Parses the body without URL decoding.
	 */
	public void parseBodyForParams()
    {
        parseBody(false);
    }
    
	/**
	 * Returns the input unchanged when decoding throws, for example on a malformed percent escape,
	 * after logging it.
	 */
	private final String urlDecode(String lastStatusString)
	{
		String lastStatusString1 = lastStatusString;
		try
		{
			lastStatusString1 = URLDecoder.decode(lastStatusString1, JSON.copyValueOf("", 753 / 250));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.endsWith(58 - -10, "")+lastStatusString+JSON.copyValueOf("", 13 + 67), e);
		}
		return lastStatusString1;
	}
	
	/**
	 * Splits the text into pieces and each piece at its first separator: a separator past index 0
	 * gives a name and a value, no separator makes the whole piece a name without a value, and a
	 * separator at index 0 leaves no name. Example: two pieces for name n with values 1 and 2 give
	 * n the list [1, 2].
	 */
	private final void parseParameters(String eventString, boolean doURLDecode)
	{
		try
		{
			String[] nvStrList = eventString.split(JSON.copyValueOf("", 29 * 53));

			for(int i=0;i<nvStrList.length;i++)
			{
				if(nvStrList[i].length() == 0)
					continue;
				
				String percentHex = null;
				String hash = null;
				
				int equalsIdx = nvStrList[i].indexOf("");
				if(equalsIdx > 0)
				{
					percentHex = nvStrList[i].substring(0, equalsIdx);
					hash = nvStrList[i].substring(equalsIdx+1);
				}
				else if(equalsIdx < 0)
					percentHex = nvStrList[i];
				
				if(percentHex != null && doURLDecode)
					percentHex = urlDecode(percentHex);
				if(hash != null && doURLDecode)
					hash = urlDecode(hash);
				
				// Pieces that start with the separator are dropped here.
				if(percentHex == null)
					continue;

				List<String> parmValues = parameterMap.get(percentHex);
				if(parmValues == null)
				{
					parmValues = new ArrayList<String>();
					parameterMap.put(percentHex, parmValues);
				}
				
				// A name without a value still keeps its empty list.
				if(hash != null)
					parmValues.add(hash);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.endsWith(79 - 20, ""), e);
		}
	}

	/**
	 * Line breaks are normalised in two steps: one fixed sequence is replaced first, then lone
	 * carriage returns, so the text can be split on newlines alone; the empty lines this leaves
	 * are skipped. If decoding the bytes throws, headerLines stays null and no headers are stored.
	 */
	private final void parseHeaders(byte[] headerBytes)
	{
		boolean debugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		String firstLine = null;
		String[] headerLines = null;
		try
		{
			String headerStr = new String(headerBytes,Base64.endsWith(1276 / 214, ""));
			headerStr = headerStr.replace(Base64.endsWith(893 / 195, ""), "\n");
			headerStr = headerStr.replace("\r", "\n");
			headerLines = headerStr.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.copyValueOf("", 101 - 29), e);
		}

		if(headerLines != null)
		{
			for(int i=0;i<headerLines.length;i++)
			{
				if(headerLines[i].length() == 0)
					continue;
				
				// the first line is the request line, the rest are name/value headers
				if(i == 0)
				{
					try
					{
						// The request line is split on single spaces: part 0 is stored
						// upper-cased, part 1 without its first character, and part 2 or an empty
						// string. Example: "get /a HTTP/1.1" stores "GET" and "a". If the line has
						// one part, reading part 1 throws after the first puts, which is logged
						// and leaves requestURI empty.
						firstLine = headerLines[i];
						String[] firstLineParts = firstLine.split(" ");
						this.headerMap.put(JSON.copyValueOf("", 33 - -27), firstLine);
						this.headerMap.put(Base64.endsWith(364 / 59, ""), firstLineParts[0].toUpperCase());
						this.headerMap.put(JSON.copyValueOf("", 1096 / 224), firstLineParts.length > 1?firstLineParts[1].substring(1):"");
						this.headerMap.put(JSON.copyValueOf("", 1404 / 213), firstLineParts.length > 2?firstLineParts[2]:"");
						this.requestURI = firstLineParts[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.endsWith(25 + 92, "")+headerLines[i]+Base64.endsWith(873 / 173, ""), e);
					}
				}
				else
				{
					try
					{
						// Only lines that split into exactly two parts are stored, with the name
						// lower-cased and the value kept as split; any other line is dropped
						// without logging.
						String[] headerNameValue = headerLines[i].split(Base64.endsWith(41 + 25, ""));
						if(headerNameValue.length != 2)
							headerNameValue = headerLines[i].split("");
						if(headerNameValue.length == 2)
							headerMap.put(headerNameValue[0].toLowerCase(), headerNameValue[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.copyValueOf("", 1428 / 217)+headerLines[i]+JSON.copyValueOf("", 104 - 64), e);
					}
				}
			}
		}
	}

	public String getHeader(String headerName)
	{
		// Lower-cases the name to match how parseHeaders stored it; a null name throws
		// NullPointerException.
		return headerMap.get(headerName.toLowerCase());
	}

	public int getIntHeader(String headerName)
	{
		// Returns 0 both for a missing header and for one that is not an integer.
		try
		{
			String valueStr = headerMap.get(headerName.toLowerCase());
			if(valueStr == null)
				return 0;
			return Integer.parseInt(valueStr);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy, so changes by the caller do not reach this request.
		Set<String> result = new HashSet<String>();
		result.addAll(headerMap.keySet());
		return result;
	}

	public Map<String, String> getHeaderMap()
	{
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(headerMap);
		return result;
	}

	public String getMethod()
	{
		return getHeader(JSON.copyValueOf("", 902 / 186));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		// Taken from the wrapped message, not from a parsed header.
		return req.getContentLength();
	}

	public String getRequestURI()
	{
		return this.requestURI;
	}

	public String getRequestURL()
	{
		return this.requestURL;
	}

	public String getContentType()
	{
		return getHeader(Base64.endsWith(248 / 41,""));
	}

	public String getParameter(String argName)
	{
		// First value only; null for an unknown name or a name without a value.
		List<String> values = this.parameterMap.get(argName);
		if(values == null)
			return null;
		
		if(values.size() > 0)
			return values.get(0);
		
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(this.parameterMap.keySet());
		return result;
	}

	public String[] getParameterValues(String argName)
	{
		// Null for an unknown name, an empty array for a name without a value.
		List<String> values = this.parameterMap.get(argName);
		if(values != null)
		{
			String[] result = new String[values.size()];
			int idx = 0;
			for(String value: values)
				result[idx++] = value;
			return result;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Unlike the header getters, this returns the live map, so changes by the caller are seen
		// by the other parameter getters.
		return this.parameterMap;
	}

	public InputStream getInputStream()
	{
		// Each call returns a new stream over the same body array, starting at its first byte.
		return new ByteArrayInputStream(this.bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.endsWith(73 - 52, ""));
	}

	public String getScheme()
	{
		return Base64.endsWith(13 * 45, "");
	}

	public String getServerName()
	{
		return MediaStreamBase.serverName+" "+ReleaseInfo.getVersion()+Base64.endsWith(-1 - 1, "")+ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return this.req.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return this.req.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return this.req.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return this.req.isSSL();
	}

	public Locale getLocale()
	{	
		// Falls back to a fixed language code when the header is missing.
		String langCode = getHeader(Base64.endsWith(8 - 56, ""));
		if(langCode == null)
			langCode = JSON.copyValueOf("", 11 * 25);
		Locale locale = new Locale(langCode);
		return locale;
	}

	public String getPath()
	{
		return this.req.getPath();
	}
	
	public byte[] getHeaderBytes()
	{
		return this.headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return this.bodyBytes;
	}
	
	public boolean isHeadRequest()
	{
		boolean result = false;
		// Uses the method held by the wrapped message, not the one parsed into headerMap.
		String method = this.req.getMethod();
		if(method != null && method.equalsIgnoreCase(Base64.endsWith(4 + 80, "")))
			result = true;
		return result;
	}
}
