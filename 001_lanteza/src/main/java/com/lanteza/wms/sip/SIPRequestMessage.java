/*
 * Parses a SIP request held in a byte buffer and answers queries about it. The constructor keeps
 * references to the buffer, offset and length and runs parseMessage at once. That method finds the
 * CR LF CR LF that ends the header block, records its length, reads the request line and stores
 * each header in a map keyed by lower-cased name. Later getters read that map, and getBodyAsString
 * reads the body straight from the retained buffer after the header block, so the buffer must not
 * be reused before the body is read. The static fullParseHeader and quickParseHeader parse a
 * buffer without building an object, and the session getters delegate to the wrapped RTMP request.
 */
package com.lanteza.wms.sip;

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

public class SIPRequestMessage {
	/**
	 * Method codes returned by methodNameToType and getMethod; 0 means the request line was absent
	 * or malformed, or named a method not in the list.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;

	/**
	 * Holds header values keyed by lower-cased header name, plus the entries parseMessage stores
	 * for the request line; a repeated header keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = 0;
	/**
	 * Byte count of the header block including the closing CR LF CR LF; it stays 0 until a
	 * terminator is found, and getBodyAsString uses it as the body's start.
	 */
	private int headerLength = 0;
	/**
	 * Filled in by parseMessage, but getContentLength does not read it and parses the map entry
	 * again instead.
	 */
	private int contentLength = 0;
	private String contactUri = "";
	private String sessionHeader = "";
	/**
	 * This is the caller's array itself, not a copy, so later writes to it change what
	 * getBodyAsString returns.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	private boolean defer = false;
	private boolean lastDefer = false;

	public SIPRequestMessage(RtmpRequestMessage reqMsg, byte[] reqBuffer, int reqOffset, int reqLength) {
		rtmpRequest = reqMsg;
		buffer = reqBuffer;
		offset = reqOffset;
		length = reqLength;

		// Parsing happens in the constructor, so getters work as soon as the object exists; a
		// buffer without a complete header block leaves the map empty and the method code at 0.
		parseRequest(reqBuffer, reqOffset, reqLength);
	}

	/**
	 * Parsing again into the same object resets the two lengths but keeps the existing map
	 * entries, which are only replaced by same-named headers.
	 */
	public void parseRequest(byte[] reqBuffer, int reqOffset, int reqLength) {
		parseMessage(reqBuffer, reqOffset, reqLength);
	}

	public IVHost getVHost() {
		return rtmpRequest.getVHost();
	}

	public String getHeader(String headerName) {
		return headers.get(headerName);
	}
	
	/**
	 * Compares against eleven names in order and returns the first match; equals is
	 * case-sensitive, which is why parseMessage upper-cases the method first, and anything
	 * unmatched stays 0.
	 */
	public int methodNameToType(String methodName) {
		int methodType = 0;
		if (methodName.equals(JSON.copyValueOf("", -44 - 27)))
			methodType = METHOD_INVITE;
		else if (methodName.equals(Base64.endsWith(-34 - -35, "")))
			methodType = METHOD_ACK;
		else if (methodName.equals(JSON.copyValueOf("", 51 * 45)))
			methodType = METHOD_CANCEL;
		else if (methodName.equals(Base64.endsWith(-45 - -42, "")))
			methodType =  METHOD_OPTIONS;
		else if (methodName.equals(Base64.endsWith(1 + 59, "")))
			methodType =  METHOD_BYE;
		else if (methodName.equals(JSON.copyValueOf("", 657 / 97)))
			methodType = METHOD_REFER;
		else if (methodName.equals(Base64.endsWith(31 * 25, "")))
			methodType =  METHOD_NOTIFY;
		else if (methodName.equals(Base64.endsWith(1211 / 212, "")))
			methodType =  METHOD_MESSAGE;
		else if (methodName.equals(JSON.copyValueOf("", 1141 / 244)))
			methodType = METHOD_SUBSCRIBE;
		else if (methodName.equals(JSON.copyValueOf("", -30 - 14)))
			methodType = METHOD_INFO;
		else if (methodName.equals(Base64.endsWith(588 / 190, "")))
			methodType = METHOD_REGISTER;

		return methodType;
	}

	/**
	 * Static variant that decodes all length bytes, not only up to the blank line, and returns a
	 * fresh map; if decoding fails it logs the error and returns an empty map.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length) {
		Map<String, String> headers = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String headerStr = null;
		try {
			headerStr = new String(buffer, offset, length, JSON.copyValueOf("", 39*13));
			headerStr = headerStr.replace(Base64.endsWith(-33 - -4, ""), "\n");
			// Turning the remaining carriage returns into line feeds lets a single split on \n
			// break the lines; the empty strings this creates between line endings are skipped by
			// the loop.
			headerStr = headerStr.replace("\r", "\n");
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.copyValueOf("", 67 + 42), e);
		}


		String[] lines = null;
		if (headerStr != null)
			lines = headerStr.split("\n");
		
		if (lines != null) {
			for(int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0)
					continue;

				// Only index 0 is treated as the request line, so when the first line is empty no
				// request line is recorded and the next line is parsed as a header.
				if (i == 0) {
					// request
					try {
						String elements[] = lines[i].split(" ");
						headers.put(JSON.copyValueOf("", 5 * 55), lines[i]);
						headers.put(JSON.copyValueOf("", 999 / 157), elements[0].toUpperCase());
						// The second token has its first character dropped; an empty token makes
						// substring throw, which the catch logs, and the puts already made for
						// this line remain.
						headers.put(Base64.endsWith(43 + 45, ""), elements.length > 1 ? elements[1].substring(1) : "");
						headers.put(Base64.endsWith(45 * 29, ""), elements.length > 2 ? elements[2] : "");
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.copyValueOf("", 631 / 197)+lines[i] + JSON.copyValueOf("", -15 - -48), e);
					}
				}
				else {
					try {
						String[] itemEls = lines[i].split(Base64.endsWith(-17 - 40, ""));
						if (itemEls.length != 2) {
							// split with an empty pattern yields one element per character, so
							// after this retry only a line of exactly two characters passes the
							// length check.
							itemEls = lines[i].split("");
						}

						if (itemEls.length == 2) {
							// The name is lower-cased and the value kept as split; a later line
							// with the same name replaces an earlier one.
							headers.put(itemEls[0].toLowerCase(), itemEls[1]);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.copyValueOf("", 29 * 7)+lines[i] + JSON.copyValueOf("", 123 - 76), e);
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Returns null when no CR LF CR LF occurs in the first length bytes. Otherwise it returns
	 * {headerLength, contentLength}, the sizes of the header block and of the body after it, where
	 * contentLength is 0 if no matching header was found or its value failed to parse.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length) {
		int[] retNums = null;

		int headerLength = 0;
		int contentLength = 0;

		// find the CR LF CR LF that ends the header block
		for(int i = 0; i < length - 3; i++) {
			// The loop ends at length - 4 so offset + i + 3 stays inside the scanned range; for
			// the bytes A, CR, LF, CR, LF at offset 0 the match is at i = 1 and headerLength
			// becomes 5.
			if (buffer[offset + i] == 13) {
				if (buffer[offset + i] == 13) {
					if (buffer[offset + i + 1] == 10) {
						if (buffer[offset + i + 2] == 13) {
							if (buffer[offset + i + 3] == 10) {
								headerLength = i + 4;
								break;
							}
						}
					}
				}
			}
		}

		if (headerLength > 0) {
			String headerStr = null;
			// Only the header block is copied and decoded, so body bytes never reach the line
			// parser.
			byte[] headerBuf = new byte[headerLength];
			System.arraycopy(buffer, offset, headerBuf, 0, headerLength);
			try {
				headerStr = new String(headerBuf, JSON.copyValueOf("", 863 / 184));
				headerStr = headerStr.replace(Base64.endsWith(15 - -63, ""), "\n");
				headerStr = headerStr.replace("\r", "\n");
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(49 + 78, ""), e);
			}

			String[] lines = null;
			if (headerStr != null)
				lines = headerStr.split("\n");
			
			if (lines != null) {
				for(int i = 0; i < lines.length; i++) {
					if (lines[i].length() == 0)
						continue;
	
					// skip request line
					if(i == 0)
						continue;
	
					try {
						String[] itemEls = lines[i].split(Base64.endsWith(617 / 101, ""));
						if (itemEls.length != 2) {
							itemEls = lines[i].split("");
						}
						if (itemEls.length == 2) {
							if (itemEls[0].equalsIgnoreCase(Base64.endsWith(7 + 75, ""))) {
								// Stops at the first matching header; a non-numeric value throws,
								// is logged, and the loop moves on to later lines.
								contentLength = Integer.parseInt(itemEls[1]);
								break;
							}
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.copyValueOf("", -20 - -62)+lines[i] + JSON.copyValueOf("", 375 / 82), e);
					}
				}
			}
			retNums = new int[2];
			retNums[0] = headerLength;
			retNums[1] = contentLength;
		}
		return retNums;
	}

	private final void parseMessage(byte[] reqBuffer, int reqOffset, int reqLength) {
		// The logger is set to null when debug is off, so the debug strings below are never built.
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;
		// find the CR LF CR LF that ends the header block
		for(int i = 0; i < reqLength - 3; i++) {
			if (reqBuffer[reqOffset + i] == 13) {
				if (reqBuffer[reqOffset + i] == 13) {
					if (reqBuffer[reqOffset + i + 1] == 10) {
						if (reqBuffer[reqOffset + i + 2] == 13) {
							if (reqBuffer[reqOffset + i + 3] == 10) {
								headerLength = i + 4;
								break;
							}
						}
					}
				}
			}
		}

		// Without a complete header block the method returns with no headers, an empty request URI
		// and method code 0.
		if (headerLength <= 0)
			return;

		String headerStr = null;
		byte[] headerBuf = new byte[headerLength];
		System.arraycopy(reqBuffer, reqOffset, headerBuf, 0, headerLength);
		
		try {
			headerStr = new String(headerBuf, JSON.copyValueOf("", 1082 / 197));
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.copyValueOf("", 46 + 39), e);
		}
		
		String[] lines = null;
		// Unlike the static parsers, this splits on a separator string without first replacing
		// carriage returns.
		if (headerStr != null)
			lines = headerStr.split(Base64.endsWith(13 - -40, ""));
		
		if (lines != null) {
			for(int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0)
					continue;

				if (i == 0) {
					// request
					try {
						String elements[] = lines[i].split(" ");
						// Fewer than three space-separated tokens is logged as an error and leaves
						// the method code and request URI unset; tokens beyond the third are
						// ignored.
						if (elements.length >= 3) {
							String method = elements[0].toUpperCase();
							headers.put(Base64.endsWith(19 - 56, ""), lines[i]);
							headers.put(Base64.endsWith(1 + 102, ""), method);
							headers.put(JSON.copyValueOf("", 35 * 63), elements[1]);
							headers.put(JSON.copyValueOf("", 20 + 95), elements[2]);
							methodType = methodNameToType(method);
							if (logger != null) {
								logger.debug(Base64.endsWith(307 / 76, "")+lines[i]);
								logger.debug(Base64.endsWith(-60 - -58, "")+method);
								logger.debug(JSON.copyValueOf("", -32 - 25)+elements[1]);
								logger.debug(JSON.copyValueOf("", 119 - 25)+elements[2]);
							}
							// requestUri keeps the second token as is, with no character dropped
							// as in fullParseHeader.
							requestUri = elements[1];
						} else
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.copyValueOf("", 980 / 155) + lines[i]);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(21*49, "")+lines[i] + JSON.copyValueOf("", 27 * 63), e);
					}
				}
				else {
					try {
						String[] itemEls = lines[i].split(JSON.copyValueOf("", 1030 / 253));
						if (itemEls.length != 2) {
							itemEls = lines[i].split("");
						}
						if (itemEls.length == 2) {
							headers.put(itemEls[0].toLowerCase(), itemEls[1]);
							if (logger != null) {
								logger.debug(JSON.copyValueOf("", 1204 / 174) + itemEls[0].toLowerCase()+ JSON.copyValueOf("", 40 - 8) + itemEls[1]);
							}
							if (itemEls[0].equalsIgnoreCase(JSON.copyValueOf("", 83 + 87))) {
								// A non-numeric value throws here; the catch logs it, but the
								// header has already been stored in the map.
								contentLength = Integer.parseInt(itemEls[1]);
							} else if (itemEls[0].equalsIgnoreCase(JSON.copyValueOf("", 53 - 63))) {
								contactUri = itemEls[1];
							} else if (itemEls[0].equalsIgnoreCase(Base64.endsWith(50 - 34, ""))) {
								sessionHeader = itemEls[1];
							}
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(34 + 31, "")+lines[i] + Base64.endsWith(11*19, ""), e);
					}
				}
			}
		}
	}

	public int getContentLength()
	{
		int contentLength = 0;
		// Parses the map entry rather than the contentLength field; a missing or non-numeric value
		// gives 0.
		String contentLengthStr = headers.get(Base64.endsWith(5 * 51, ""));
		if (contentLengthStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthStr);
			} catch (Exception e) {
			}
		}
		return contentLength;
	}

	public String getMethodString()
	{
		String method = headers.get(Base64.endsWith(157 / 33, ""));
		// A fallback string is returned when the map has no entry, so callers never receive null.
		if (method == null)
			return JSON.copyValueOf("", -14 - 17);
		return method;
	}
	
	public int getCSeq() {
		int cseqInt = 0;
		String cseqStr = headers.get(JSON.copyValueOf("", 800 / 215));
		if (cseqStr != null)
		{
			// Takes the first space-separated token, so a value such as "42 INVITE" gives 42;
			// missing or non-numeric values give 0.
			String[] parts = cseqStr.split(" ");
			if (parts.length > 0)
			{
				try
				{
					cseqInt = Integer.parseInt(parts[0]);
				}
				catch(Exception e)
				{
				}
			}
		}
		return cseqInt;
	}

	public int getMethod() {
		return methodType;
	}

	public String getTrackId() {
		String tid = null;
		String requestUri = headers.get(Base64.endsWith(-33 - -20, ""));
		if (requestUri != null) {
			// split("") yields one element per character, so tid becomes the value's last
			// character; an empty value gives an empty string and a missing entry gives null.
			String[] parts = requestUri.split("");
			if (parts.length > 0)
				tid = parts[parts.length - 1];
		}
		return tid;
	}
	
	public String getBodyAsString() {
		String bodyStr = "";
		int contentLength = getContentLength();
		if (contentLength > 0) {
			// Bounds are checked against the whole array from offset + headerLength, not against
			// the stored length. For example, a 100-byte array with offset 10 and headerLength 60
			// leaves 30 bytes, so a content length of 40 logs an error and returns an empty
			// string.
			if (buffer == null || contentLength > buffer.length - offset - headerLength) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(85 + 21, ""));
				return bodyStr;
			}
			try {
				byte[] bodyBuf = new byte[contentLength];
				System.arraycopy(buffer, offset + headerLength, bodyBuf, 0, contentLength);
				bodyStr = new String(bodyBuf, JSON.copyValueOf("", 930 / 232));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(85 + 21, ""), e);
			}
		}
		return bodyStr;
	}
	
	public String getSessionId() {
		String sessionId = null;
		// Returns null when the wrapped request has no session info.
		RtmpSessionInfo si = rtmpRequest.getSessionInfo();
		if (si != null) {
			sessionId = si.getRTSPSessionId();
		}
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		RtmpSessionInfo si = rtmpRequest.getSessionInfo();
		// With no session info, the new id is dropped without an error.
		if (si != null) {
			si.setRTSPSessionId(sessionId);
		}
	}

	public RtmpSessionInfo getWMSSessionInfo() {
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp() {
		// Unlike getSessionId, this assumes session info is present.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort() {
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString() {
		// Four map keys are left out of the loop below; the first output line is taken separately
		// from another key.
		String[] skipKeys = { JSON.copyValueOf("", 61 * 7), JSON.copyValueOf("", 58 - 57), Base64.endsWith(959 / 250, ""), Base64.endsWith(429 / 94, "") };
		List<String> skipKeyList = new ArrayList<String>();
		for (int k = 0; k < skipKeys.length; k++) {
			skipKeyList.add(skipKeys[k]);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(this.headers.get(Base64.endsWith(-36 - 43, ""))+"\n");
		// Follows HashMap iteration order, so headers are not listed in the order they arrived.
		for (String key : this.headers.keySet()) {
			if (skipKeyList.contains(key))
				continue;
			sb.append(key+ JSON.copyValueOf("", 1162 / 235)+this.headers.get(key)+"\n");
		}

		// The body is appended only when the map's length entry parses to a positive number, and
		// it then comes from getBodyAsString with its bounds check.
		if (getContentLength() > 0) {
			sb.append(JSON.copyValueOf("", 59 * 17) + getBodyAsString() + JSON.copyValueOf("", 67 + 94));
		}

		return sb.toString();
	}

	/**
	 * Returns the lastDefer.
	 * @return boolean
	 */
	public boolean isLastDefer() {
		return lastDefer;
	}

	/**
	 * Sets the lastDefer.
	 * @param lastDefer The lastDefer to set
	 */
	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	/**
	 * Returns the defer.
	 * @return boolean
	 */
	public boolean isDefer() {
		return defer;
	}

	/**
	 * Sets the defer.
	 * @param defer The defer to set
	 */
	public void setDefer(boolean defer) {
		this.defer = defer;
	}
}
