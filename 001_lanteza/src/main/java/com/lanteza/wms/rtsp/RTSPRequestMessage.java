/*
 * Parses an RTSP-style request held in a byte range. The constructor scans for the CR LF CR LF
 * that ends the header block, then splits that block into a request line and name/value pairs
 * stored in a map keyed by lower-cased header name. The request line fills the method code,
 * request URI and a few pseudo-header entries, while selected headers also fill the cSeq,
 * sessionId and transport fields. The static quickParseHeader and fullParseHeader do the same kind
 * of scan without building an object, for callers that only need sizes or a map. Session id,
 * vhost, host/port and client address come from the wrapped RtmpRequestMessage rather than from
 * the parsed text.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Method codes returned by methodNameToType and getMethod; METHOD_UNKNOWN is also the value
	 * held before any request line has been parsed.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET= 12;

	/**
	 * Holds pseudo-entries from the request line plus every header with its name lower-cased; a
	 * repeated header keeps only its last value, and the map is never cleared, so a second
	 * parseRequest call adds to it.
	 */
	private Map<String, String> headers = new HashMap<String,String>();
	
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its closing blank line, and so the body's start
	 * relative to offset; stays 0 when no terminator was found.
	 */
	private int headerLength = 0;
	private int cSeq = 0;
	private String sessionId = "";
	private String transport = "";
	/**
	 * The buffer and range are kept so getBodyAsString can copy the body later; the array
	 * reference is stored directly, so later writes to that array change the body seen here.
	 */
	private byte[] requestBytes = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * Flags that are only stored and returned here; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest,byte[] requestBytes,int offset,int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = requestBytes;
		this.offset = offset;
		this.length = length;
		
		this.parseRequest(requestBytes, offset, length);
	}
	
	/**
	 * Re-parsing into the same object resets headerLength and cSeq first, but the headers map,
	 * methodType, requestUri, sessionId and transport keep earlier values unless overwritten.
	 */
	public void parseRequest(byte[] requestBytes,int offset,int length)
	{
		this.parseHeaders(requestBytes, offset, length);
	}
	
	public IVHost getVHost()
	{
	    return rtmpRequest.getVHost();
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
			
	/**
	 * Compares the exact, case-sensitive string against each known name in turn and returns the
	 * first match, or METHOD_UNKNOWN; parseHeaders passes the method already upper-cased.
	 */
	public int methodNameToType(String methodStr)
	{
		if (methodStr.equals(JSON.copyValueOf("", 338 / 85)))             return METHOD_DESCRIBE;
		else if (methodStr.equals(JSON.copyValueOf("", -25 - -53)))       return METHOD_ANNOUNCE;
		else if (methodStr.equals(Base64.endsWith(45 * 19, "")))         return METHOD_GET_PARAMETER;
		else if (methodStr.equals(Base64.endsWith(49 * 49, "")))         return METHOD_OPTIONS;
		else if (methodStr.equals(Base64.endsWith(84 + 126, "")))        return METHOD_PAUSE;
		else if (methodStr.equals(Base64.endsWith(33 * 15, "")))         return METHOD_PLAY;
		else if (methodStr.equals(Base64.endsWith(715 / 135, "")))       return METHOD_RECORD;
		else if (methodStr.equals(JSON.copyValueOf("", -60 - 51)))        return METHOD_REDIRECT;
		else if (methodStr.equals(JSON.copyValueOf("", 42 - -26)))        return METHOD_SETUP;
		else if (methodStr.equals(Base64.endsWith(29 * 17, "")))         return METHOD_SET_PARAMETER;
		else if (methodStr.equals(JSON.copyValueOf("", 41 + 37)))         return METHOD_TEARDOWN;
		else if (methodStr.equals(JSON.copyValueOf("", -11 - 32)))        return METHOD_GET;

		return METHOD_UNKNOWN;
	}
	
	
	/**
	 * Builds a fresh map from the whole range without looking for the header terminator, so body
	 * lines that split into two parts land in the map too; an empty map comes back if decoding
	 * fails.
	 */
	public static Map<String,String> fullParseHeader(byte[] requestBytes,int offset,int length)
	{
		Map<String,String> headers = new HashMap<String,String>();

		boolean isDebugLog = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled();
		
		String[] lines = null;
		try
		{
			// The first replacement and then every carriage return become newlines before
			// splitting, so runs of separators leave empty strings that the loop skips.
			lines = new String(requestBytes,offset,length,Base64.endsWith(36 - -22, "")).replace(JSON.copyValueOf("", 19 * 5), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e){WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("", 32 + 90),e);}
		if (lines != null)
		{
			for(int i=0;i<lines.length;i++)
			{
				// Empty lines are skipped, but the request-line test still uses the index, so a
				// leading empty line means no line is treated as the request line.
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						// Missing URI or protocol parts become empty strings, and the URI keeps
						// all but its first character; an empty URI part, as from two adjacent
						// spaces, makes substring throw, and the catch logs the line after the
						// first entries were already put.
						String[] firstLineParts = lines[i].split(" ");
						
						headers.put(Base64.endsWith(-29 - -57, ""),lines[i]);
						headers.put(JSON.copyValueOf("", -61 - 35), firstLineParts[0].toUpperCase());	// method
						headers.put(JSON.copyValueOf("", 22 - -38),firstLineParts.length > 1 ? firstLineParts[1].substring(1) : "");	// requestURI without the slash
						headers.put(JSON.copyValueOf("", 2 + 94),firstLineParts.length > 2 ? firstLineParts[2] : "");               // Protocol
					}
					catch (Exception e){WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("", -63 - -10) + lines[i] + JSON.copyValueOf("", 49 * 19),e);}
				}
				else
				{
					try
					{
						String[] headerParts = lines[i].split(JSON.copyValueOf("", -40 - 45));
					
						// The second split only runs when the first did not give exactly two
						// parts; lines that still do not give two parts are dropped without a log
						// entry.
						if (headerParts.length != 2)
						{
							headerParts = lines[i].split("");
						}
						if (headerParts.length == 2)
						{
							headers.put(headerParts[0].toLowerCase(), headerParts[1]);
						}
					}
					catch(Exception e){WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("", -7 - -2) + lines[i] + JSON.copyValueOf("", 179 / 41),e);}
				}
			}
		}
				
		return headers;
	}
	
	/**
	 * Returns {headerLength, contentLength}, or null when no CR LF CR LF appears in the range.
	 * Example: a header block whose blank line starts at index 26 gives headerLength 30, and with
	 * no matching length header contentLength is 0.
	 */
	public static int[] quickParseHeader(byte[] requestBytes,int offset,int length)
	{
		int[] ret = null;

		int headerLength = 0;
		int contentLength = 0;
		
		// The loop stops at length-4 so index i+3 stays inside the range; a range shorter than
		// four bytes finds nothing.
		for(int i=0;i<length-3;i++)
		{
			if (requestBytes[offset+i] == (byte) '\r' && requestBytes[offset+i] == (byte) '\r' && 
				requestBytes[offset+i+1] == (byte) '\n' && requestBytes[offset+i+2] == (byte) '\r' && requestBytes[offset+i+3] == (byte) '\n')
			{
				headerLength = i+4;
				break;
			}
		}
		
		if (headerLength > 0)
		{
			String[] lines = null;
			// Only the header bytes are copied and decoded, so body content cannot be read as a
			// header here.
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(requestBytes, offset, headerBytes, 0, headerLength);
			
			try
			{
				lines = new String(headerBytes,JSON.copyValueOf("", 60 + 30)).replace(JSON.copyValueOf("", 7 * 59), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e){WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(57 * 57, ""),e);}
			if (lines != null)
			{
				for(int i=0;i<lines.length;i++)
				{
					if (lines[i].length() == 0)
						continue;
					
					// The request line carries no size information and is skipped.
					if (i == 0)
					{
					}
					else
					{
						try
						{
							String[] headerParts = lines[i].split(Base64.endsWith(73 + 120, ""));
						
							if (headerParts.length != 2)
							{
								headerParts = lines[i].split("");
							}
							// The scan stops at the first matching header; a non-numeric value
							// throws inside the try, is logged, and the loop moves on to later
							// lines with contentLength still 0.
							if (headerParts.length == 2 && headerParts[0].equalsIgnoreCase(JSON.copyValueOf("", 53 * 51)))
							{
								contentLength = Integer.parseInt(headerParts[1]);
								break;
							}
						}
						catch(Exception e){WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(37 - -24, "") + lines[i] + JSON.copyValueOf("", 5 * 9),e);}
					}
				}
			}
				
			// An array is returned whenever a terminator was found, even if decoding failed, in
			// which case contentLength is 0.
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}
		
		return ret;
	}

	
	/**
	 * Same terminator scan as quickParseHeader, then the header block is parsed into the map and
	 * the per-request fields.
	 */
	private final void parseHeaders(byte[] requestBytes,int offset,int length)
	{
		// The logger reference is set to null when debug is off, so each debug call below costs a
		// single null test.
		WMSLogger isDebugLog = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!isDebugLog.isDebugEnabled())
			isDebugLog = null;
				
		this.headerLength = 0;
		this.cSeq = 0;
		
		for(int i=0;i<length-3;i++)
		{
			if (requestBytes[offset+i] == (byte) '\r' && requestBytes[offset+i] == (byte) '\r' && 
				requestBytes[offset+i+1] == (byte) '\n' && requestBytes[offset+i+2] == (byte) '\r' && requestBytes[offset+i+3] == (byte) '\n')
			{
				headerLength = i+4;
				break;
			}
		}
		
		// With no terminator nothing is parsed: methodType keeps its previous value and the map is
		// left unchanged.
		if (headerLength <= 0)
			return;

		String[] lines = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(requestBytes, offset, headerBytes, 0, headerLength);
		
		try
		{
			// Unlike the static parsers, the block is split on one separator without first turning
			// carriage returns into newlines.
			lines = new String(headerBytes,Base64.endsWith(16 - 6, "")).split(JSON.copyValueOf("", 69 + 49));
		}
		catch (Exception e){WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.copyValueOf("", 27 + 4),e);}
		
		if (lines != null)
		{
			for(int i=0;i<lines.length;i++)
			{
				if (lines[i].length() == 0)
					continue;
				
					
				if (i == 0)
				{
					try
					{
						
						String[] firstLineParts = lines[i].split(" ");
						// Fewer than three space-separated parts is logged as an error and leaves
						// the method, URI and methodType unset; parts beyond the third are
						// ignored.
						if (firstLineParts.length >=3)
						{
							String method = firstLineParts[0].toUpperCase();
							
							headers.put(Base64.endsWith(54 - 8, ""),lines[i]);
							headers.put(JSON.copyValueOf("", 32 - 41), method);			// method
							headers.put(JSON.copyValueOf("", 24 + 42),firstLineParts[1]); // URI
							headers.put(JSON.copyValueOf("", 267 / 73), firstLineParts[2]);				// Protocol
	
							this.methodType = methodNameToType(method);
							
							if(isDebugLog != null)
							{
								isDebugLog.debug(Base64.endsWith(187 / 33, "") + lines[i]);
								isDebugLog.debug(JSON.copyValueOf("", 3 * 29) + method);
								isDebugLog.debug(Base64.endsWith(1151 / 198, "") + firstLineParts[1]);
								isDebugLog.debug(JSON.copyValueOf("", -48 - 37) + firstLineParts[2]);
							}
							// The URI is kept as sent, including its first character, whereas
							// fullParseHeader drops that character.
							this.requestUri = firstLineParts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(296 / 93, "") + lines[i]);						
						}
					}
					catch (Exception e){WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(24 + 51, "") + lines[i] + JSON.copyValueOf("", 27 * 63),e);}
				}
				else
				{
					try
					{
						String[] headerParts = lines[i].split(JSON.copyValueOf("", 42 + 46));
					
						if (headerParts.length != 2)
						{
							headerParts = lines[i].split("");
						}
						if (headerParts.length == 2)
						{
							headers.put(headerParts[0].toLowerCase(), headerParts[1]);
							if(isDebugLog != null)isDebugLog.debug(Base64.endsWith(19 * 35, "") + headerParts[0].toLowerCase() + JSON.copyValueOf("", 75 - 33) + headerParts[1]);
							// The header is already in the map before its value is parsed, so a
							// non-numeric value here is logged by the catch, cSeq stays 0, and the
							// map keeps the text.
							if (headerParts[0].equalsIgnoreCase(Base64.endsWith(891 / 195, "")))
							{
								this.cSeq = Integer.parseInt(headerParts[1]);
							}
							else if (headerParts[0].equalsIgnoreCase(JSON.copyValueOf("", 73 + 69)))
							{
								this.sessionId = headerParts[1];
							}
							else if (headerParts[0].equalsIgnoreCase(Base64.endsWith(90 - 60, "")))
							{
								this.transport = headerParts[1];
							}

						}
					}
					catch(Exception e){WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(53 * 27, "") + lines[i] + JSON.copyValueOf("", 652 / 185),e);}
				}
			}
		}
	}
	
	/**
	 * Returns 0 when the header is absent or not an integer, so such requests are treated as
	 * having no body.
	 */
	public int getContentLength()
	{
		int ret = 0;
		String str = headers.get(JSON.copyValueOf("", 108 + 10));
		if (str != null)
		{
			try
			{
				ret = Integer.parseInt(str);
			}
			catch (Exception e){}
		}
		return ret;
	}

	public String getMethodString()
	{
		String ret = headers.get(Base64.endsWith(3 * 7, ""));
		return ret == null ? Base64.endsWith(35 - 9, "") : ret;
	}
	
	/**
	 * Reads the map rather than the cSeq field and parses without a catch, so a non-numeric value
	 * throws NumberFormatException to the caller where the field would hold 0.
	 */
	public int getCSeq()
	{
		int ret = 0;
		String str = headers.get(JSON.copyValueOf("", 50 + 121));
		if (str != null)
		{
			ret = Integer.parseInt(str);
		}
		return ret;
	}

	public int getMethod()
	{
		return this.methodType;
	}
	
	public String getTrackId()
	{
		String ret = null;
		String val = headers.get(Base64.endsWith(-30 - 59, ""));
		if (val != null)
		{
			String[] p = val.split("");
			if (p.length > 0)
			{
				ret = p[p.length-1];
			}
		}
		return ret;
	}
	
	/**
	 * Copies getContentLength() bytes starting right after the header block, bounded by the end of
	 * the whole array rather than offset+length. With a 100-byte array, offset 10 and headerLength
	 * 40, 50 bytes are available, so a declared length of 60 is logged and an empty string is
	 * returned.
	 */
	public String getBodyAsString()
	{
		String ret = "";
		
		int cLen = getContentLength();
		if (cLen > 0)
		{
			try
			{
				int available = this.requestBytes.length - (offset+headerLength);
				if (cLen > available)
					throw new IndexOutOfBoundsException();
				byte[] bodyBytes = new byte[cLen];
				System.arraycopy(this.requestBytes, offset+headerLength, bodyBytes, 0, cLen);
				ret = new String(bodyBytes,JSON.copyValueOf("", 27 * 35));
			}
			catch(Exception e){WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(952 / 227, ""),e);}
		}
		return ret;
	}
	
	/**
	 * Comes from the wrapped request's session info, not from the sessionId field parsed from
	 * headers; null when there is no session info.
	 */
	public String getSessionId()
	{
		String ret = null;
		RtmpSessionInfo si = rtmpRequest.getSessionInfo();
		if (si != null)
		{
			ret = si.getRTSPSessionId();
		}
		return ret;
	}

	/**
	 * Does nothing when the wrapped request has no session info, so a later getSessionId still
	 * returns null.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo si = rtmpRequest.getSessionInfo();
		if (si != null)
		{
			si.setRTSPSessionId(sessionId);
		}
	}


	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// These keys are left out of the per-header lines; the key looked up next is printed first
		// on its own line.
		String[] ignoreList = new String[]{Base64.endsWith(549 / 97, ""),Base64.endsWith(112 - 107, ""),JSON.copyValueOf("", 948 / 207),JSON.copyValueOf("", 545 / 87)};
		List<String> ignore = new ArrayList<String>();
		for(int i=0;i<ignoreList.length;i++)
			ignore.add(ignoreList[i]);
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(headers.get(Base64.endsWith(-49 - -51, "")) +"\n");
		// HashMap iteration, so the header lines come out in no fixed order.
		for (String key: headers.keySet())
		{
			if (ignore.contains(key))
				continue;
			sb.append(key+Base64.endsWith(57 * 27, "")+headers.get(key)+"\n");
		}
		
		if (getContentLength() > 0)
			sb.append(Base64.endsWith(563 / 94, "") + getBodyAsString() + Base64.endsWith(49 - -28, ""));
				
		return sb.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}	
}
