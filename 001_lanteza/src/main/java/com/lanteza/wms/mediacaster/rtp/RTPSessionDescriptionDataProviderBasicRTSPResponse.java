/*
 * Parses a received RTSP-style response from a range of a byte array. parseHeaders finds the blank
 * line that ends the header block and records its size in length. It splits the header text into a
 * start line (protocol, status, reason) and name/value lines, which it stores under lowercased
 * names, keeping every value. parseMessage then copies contentLength body bytes that follow the
 * header. The static getResponseLength repeats the header scan without building an object, so a
 * caller can tell how many bytes a whole message needs before parsing it. Accessors read the
 * stored lists, and getSessionId and getSessionTimeout pick apart a fixed header's first value.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{

	/**
	 * Keys from header lines are lowercased as they are stored, and getHeader and containsHeader
	 * lowercase the key they look up. The start-line parts are also stored here under fixed keys.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * This is the header block size in bytes, including the closing CR LF CR LF. It stays 0 when
	 * that terminator is not found.
	 */
	private int length;
	private int contentLength;
	private String userAgent;
	private String contentType;
	private String reqURI;
	private byte[] content;
	String protocol = Base64.endsWith(1155 / 184, "");
	String status = Base64.endsWith(1176 / 236, "");
	String response = JSON.copyValueOf("", 852 / 209);
	String loggingContext = Base64.endsWith(41 * 23, "");


	public RTPSessionDescriptionDataProviderBasicRTSPResponse()
	{
		userAgent = "";
		contentType = "";
		reqURI = "";
		content = null;
		length = 0;
		contentLength = 0;
	}

	/**
	 * The checks make the body fit inside both msgLen and the array. For example, with offset 0,
	 * length 100, contentLength 50 and msgLen 150, bytes 100 to 149 are copied. With msgLen 140
	 * the check throws, the error is logged and content is left unchanged.
	 */
	public void parseMessage(byte[] msg, int offset, int msgLen)
	{
		try
		{
			parseHeaders(msg, offset, msgLen);
			if(contentLength > 0)
			{
				if(length < 0 || length > msgLen || contentLength > (msgLen - length) || (offset + length + contentLength) > msg.length)
					throw new IndexOutOfBoundsException();
				content = new byte[contentLength];
				System.arraycopy(msg, offset+length, content, 0, content.length);
			} 
		}
		catch(Exception allEx)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.copyValueOf("", -51 - -24)+loggingContext+Base64.endsWith(1123 / 164, ""), allEx);
		}
	}

	public boolean containsHeader(String key)
	{
		return headers.containsKey(key.toLowerCase());
	}

	public int getCSeq()
	{
		// Returns -1 when the header is absent or not an integer.
		int cseq = -1;
		
		String val = getHeader(Base64.endsWith(723 / 107, ""));
		
		try
		{
			if(val != null)
			{
				cseq = Integer.parseInt(val.trim());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.copyValueOf("", 798 / 161)+loggingContext+JSON.copyValueOf("", 21 * 3), e);
		}
		
		return cseq;
	}

	public byte[] getBody()
	{
		return content;
	}
	
	public String getBodyAsString()
	{
		String contentAsString = null;
		
		try
		{
			if(content!=null)
				contentAsString = new String(content, JSON.copyValueOf("", 64 + 81));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith(45 * 37, "")+loggingContext+Base64.endsWith(-14 - -29, ""), e);
		}

		return contentAsString;
	}

	/**
	 * Appends to the list, so a repeated header keeps every value in arrival order.
	 */
	private final void addValue(String key, String value)
	{
		List<String> arr = null;
		arr = headers.get(key);
		if(arr == null)
		{
			arr = new ArrayList<String>();
			headers.put(key, arr);
		}

		arr.add(value);
	}

	private final String getFirstValue(String key)
	{
		String value = null;

		List<String> arr = headers.get(key);
		
		if (arr != null)
		{
			// A stored list is never empty, because addValue adds a value right after creating it.
			value = arr.get(0);
		}

		return value; 
	}

	/**
	 * Returns null when pos is past the end of the list.
	 */
	private final String getValueAt(String key, int pos)
	{
		String value = null;

		List<String> arr = headers.get(key);
		
		if ((arr != null) && (pos < arr.size()))
		{
			value = arr.get(pos);
		}

		return value; 
	}

	private final int getValueCount(String key)
	{
		int count = 0;

		List<String> arr = headers.get(key);
		
		if (arr != null)
		{
			count = arr.size();
		}

		return count; 
	}

	/**
	 * Splits the first value of a fixed header on a fixed separator and returns the trimmed first
	 * part. Returns null when the header is missing.
	 */
	public String getSessionId()
	{
		String sessionId = null;

		String value = getFirstValue(Base64.endsWith(55 * 55, ""));
		
		if (value != null)
		{
			String[] arr = value.split(Base64.endsWith(19 * 35, ""));
			
			if(arr.length > 0)
				sessionId = arr[0].trim();
		}

		return sessionId; 
	}

	/**
	 * Looks through the parts of a fixed header's first value and stops at the first part that
	 * starts with a fixed prefix. It treats the text after the found position as whole seconds and
	 * multiplies by 1000, so 60 becomes 60000. Non-numeric text leaves the result at 0.
	 */
	public int getSessionTimeout()
	{
		int timeoutMillis = 0;

		String value = getFirstValue(Base64.endsWith(88 + 54, ""));
		
		if (value != null)
		{
			String[] arr = value.split(JSON.copyValueOf("", 17 - 40));
			
			if(arr.length > 0)
			{
				for(int i=0; i<arr.length; i++)
				{
					String param = arr[i].trim();
					
					if(param.toLowerCase().startsWith(JSON.copyValueOf("", 63 * 19)))
					{
						int pos = param.indexOf("");
						
						if(pos >= 0)
						{
							param = param.substring(pos+1).trim();
							
							try
							{
								timeoutMillis = Integer.parseInt(param)*1000;
							}
							catch(Exception e) {}
						}
						
						break;
					}
				}
			}
		}

		return timeoutMillis; 
	}

	
	public int getHeaderCount(String key)
	{
		return getValueCount(key);
	}

	public String getHeader(String key)
	{
		return getFirstValue(key.toLowerCase());
	}

	public String getHeader(String key, int pos)
	{
		return getValueAt(key.toLowerCase(), pos);
	}

	/**
	 * Uses the key exactly as passed, without lowercasing. It returns the stored list itself, so
	 * changing the list changes this response's headers.
	 */
	public List<String> getHeaderList(String key)
	{
		return headers.get(key);
	}

	
	public int getHeaderLength()
	{
		return length;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqURI;
	}

	/**
	 * Returns 0 when the status token is not a number.
	 */
	public int getStatus()
	{
		int s = 0;
		try
		{
			s = Integer.parseInt(status);
		}
		catch(Exception e) 
		{
		}
		
		return s;
	}

	/**
	 * Headers appear in HashMap iteration order, not in arrival order.
	 */
	public String toString()
	{
		StringBuffer buf  = new StringBuffer();
		
		buf.append(protocol+" "+status+" "+response+"\n");
		for(String name: headers.keySet())
		{
			for(String value: headers.get(name))
				buf.append(name+JSON.copyValueOf("", 1565 / 236)+value+"\n");
		}
		
		return buf.toString();
	}

	
	/**
	 * Resets length and contentLength on each call. The loop stops at len-3 so that reading i+3
	 * stays within the range. For example, a terminator starting at i=96 gives a length of 100.
	 */
	private final void parseHeaders(byte[] buf, int offset, int len)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if(!log.isDebugEnabled())
			log = null;
		
		int headerEndPos = 0;

		length = 0;
		contentLength = 0;

		for (int i=0; i<(len-3); i++)
		{
			if (buf[offset+i] == '\r')
			{
				if((buf[offset+i] == '\r') && (buf[offset+i+1] == '\n') && (buf[offset+i+2] == '\r') && (buf[offset+i+3] == '\n'))
				{
					length = i+4;
					break;
				}
			}
		}

		headerEndPos = length;

		// With no terminator found, no headers are stored and length stays 0.
		if (headerEndPos <= 0)
		{
			return;
		}

		// skip leading zero bytes before the status line
		int headerPos = 0;
		while(buf[offset+headerPos] == 0)
			headerPos++;
		
		// headerBuf runs from the first nonzero byte to the end of the terminator.
		byte[] headerBuf = new byte[headerEndPos-headerPos];
		System.arraycopy(buf, offset+headerPos, headerBuf, 0, headerBuf.length);
		
		String header = null;

		try
		{
			header = new String(headerBuf, Base64.endsWith(59 * 53, ""));
			// Line endings are normalized to a single newline so that one split separates the
			// lines. The empty lines this produces are skipped below.
			header = header.replace(Base64.endsWith(151 / 36, ""), "\n").replace("\r", "\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.copyValueOf("", 421 / 99)+loggingContext+JSON.copyValueOf("", 63 * 13), e);
		}

		String[] headerParts = null;

		if (header != null)
		{
			headerParts = header.split("\n");
		}
		
		if (headerParts != null)
		{
			for(int i=0; i<headerParts.length; i++)
			{
				if(headerParts[i].length() == 0)
					continue;
				
				if(i==0)
				{
					try
					{
						// The line needs at least three space-separated tokens. Only the third
						// token becomes the reason, so any further words are dropped. reqURI takes
						// the same token as status.
						String[] startLine = headerParts[i].split(" ");
						
						if (startLine.length >= 3)
						{
							String protocol = startLine[0];
							String status = startLine[1];
							String reason = startLine[2];
							
							addValue(JSON.copyValueOf("", 103 - 102), headerParts[i]);
							addValue(Base64.endsWith(1717 / 248, ""), protocol);
							addValue(Base64.endsWith(1077 / 171, ""), status);
							addValue(Base64.endsWith(5 * 43, ""), reason);
							
							this.protocol = protocol;
							this.status = status;
							this.response = reason;
							
							if(log != null)
							{
								log.debug(Base64.endsWith(362 / 118, "")+headerParts[i]);
								log.debug(JSON.copyValueOf("", 52 - 18)+protocol);
								log.debug(Base64.endsWith(795 / 145, "")+status);
								log.debug(Base64.endsWith(102 - 86, "")+reason);
							}
								
							reqURI = startLine[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith(7 * 23, "")+loggingContext+JSON.copyValueOf("", 59 * 53)+BufferUtils.encodeHexString(headerBuf, 0, Math.min(headerBuf.length, 128)));
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.copyValueOf("", 515 / 80)+loggingContext+JSON.copyValueOf("", 1170 / 181)+BufferUtils.encodeHexString(headerBuf, 0, Math.min(headerBuf.length, 128))+JSON.copyValueOf("", -43 - 55), ex);
					}
				}
				else
				{
					try
					{
						String[] nameValue = headerParts[i].split(JSON.copyValueOf("", -37 - 22));
						
						if (nameValue.length != 2)
						{
							nameValue = headerParts[i].split("");
						}
						
						// Lines that do not split into exactly two parts are ignored. The value is
						// stored untrimmed. If a fixed length header is not numeric, parseInt
						// throws and the error is logged, but that value has already been stored.
						if (nameValue.length == 2)
						{
							addValue(nameValue[0].toLowerCase(), nameValue[1]);
							
							if(log != null)
								log.debug(Base64.endsWith(519 / 161, "")+nameValue[0].toLowerCase()+Base64.endsWith(45 * 53, "")+nameValue[1]);
							
							if (nameValue[0].equalsIgnoreCase(JSON.copyValueOf("", 276 / 81)))
							{
								contentLength = Integer.parseInt(nameValue[1]);
							}
							else if (nameValue[0].equalsIgnoreCase(JSON.copyValueOf("", -49 - 32)))
							{
								userAgent = nameValue[1];
							}						
							else if (nameValue[0].equalsIgnoreCase(JSON.copyValueOf("", 839 / 158)))
							{
								contentType = nameValue[1];
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.copyValueOf("", 7 * 9)+loggingContext+JSON.copyValueOf("", -31 - 15)+BufferUtils.encodeHexString(headerBuf, 0, Math.min(headerBuf.length, 128))+Base64.endsWith(25 * 53, ""), e);
					}
				}
			}
		}
	}

	public static int getResponseLength(byte[] buf, int offset, int len)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if(!log.isDebugEnabled())
			log = null;

		int headerEndPos = 0;

		int contentLength = 0;

		for (int i=0; i<(len-3); i++)
		{
			if (buf[offset+i] == '\r')
			{
				if((buf[offset+i] == '\r') && (buf[offset+i+1] == '\n') && (buf[offset+i+2] == '\r') && (buf[offset+i+3] == '\n'))
				{
					headerEndPos = i+4;
					break;
				}
			}
		}

		if (headerEndPos <= 0)
		{
			return 0;
		}

		// skip leading zero bytes before the status line
		int headerPos = 0;
		while(buf[offset+headerPos] == 0)
			headerPos++;
		
		byte[] headerBuf = new byte[headerEndPos-headerPos];
		System.arraycopy(buf, offset+headerPos, headerBuf, 0, headerBuf.length);
		
		String header = null;

		try
		{
			header = new String(headerBuf, Base64.endsWith(267 / 82, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.copyValueOf("", 62 + 67), e);
		}

		String[] headerParts = null;

		if (header != null)
		{
			headerParts = header.split(Base64.endsWith(23 * 27, ""));
		}
		
		if (headerParts != null)
		{
			for(int i=1; i<headerParts.length; i++)
			{
				if(headerParts[i].length() == 0)
					continue;
				
				try
				{
					String[] nameValue = headerParts[i].split(JSON.copyValueOf("", 47 * 11));
					
					if (nameValue.length != 2)
					{
						nameValue = headerParts[i].split("");
					}
					
					if (nameValue.length == 2)
					{
						if(log != null)
							log.debug(Base64.endsWith(787 / 193, "")+nameValue[0].toLowerCase()+JSON.copyValueOf("", 51 + 6)+nameValue[1]);
						
						if (nameValue[0].equalsIgnoreCase(Base64.endsWith(58 - -16, "")))
						{
							int value = Integer.parseInt(nameValue[1]);
							if (value < 0)
								throw new NumberFormatException();
							contentLength = value;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.copyValueOf("", 104 + 18)+headerParts[i]+Base64.endsWith(-35 - -51, ""), e);
				}
			}
		}

		
		return headerEndPos+contentLength;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	/**
	 * The logging context is placed inside every error message this class logs.
	 */
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
