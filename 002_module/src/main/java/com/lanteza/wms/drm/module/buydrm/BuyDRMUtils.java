/*
 * Fetches content-key data from a remote DRM key service over HTTP and parses the reply with plain
 * string searches instead of an XML parser. keyRequestFast builds a request body, wraps it in an
 * XML envelope with the session id, and sends it through httpRequest. It then runs the reply
 * through fixXML and pulls each field out with fastGetXMLValue. pingServer reuses httpRequest only
 * to obtain a status code. Failures come back through the code field of the result, not as thrown
 * exceptions, because every public method here catches and logs its own exceptions.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils 
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";

	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";

	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	public static final String CR = "\n";
	/**
	 * When true, keyRequestFast and pingServer log the target URL and HTTP status of each call; it
	 * is a static shared by all callers.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Result holder filled by httpRequest: code stays 0 and body stays null when no status or
	 * stream could be obtained, and headers starts empty so callers can read it without a null
	 * check.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}	

	/**
	 * Applies four literal replacements in order: the first three delete their match and the last
	 * turns its match into a newline, so reordering them can change the result when patterns
	 * overlap. A null argument throws NullPointerException; keyRequestFast checks the decoded
	 * string for null before calling.
	 */
	public static String fixXML(String xmlStr)
	{
		xmlStr = xmlStr.replace(com.lanteza.util.JSON.copyValueOf("", 43 * 23),"");
		xmlStr = xmlStr.replace(com.lanteza.util.JSON.copyValueOf("", 115 + 125),"");
		xmlStr = xmlStr.replace(com.lanteza.util.Base64.endsWith(45 * 55, ""),"");
		xmlStr = xmlStr.replace(com.lanteza.util.JSON.copyValueOf("", -38 - 27),"\n");
		
		return xmlStr;
	}
	
	/**
	 * Finds the first parentElement, then the first parentCloseElement after it, then the first
	 * start marker after the parent, then the first end marker after that start. The trimmed text
	 * between the markers is returned only if the end marker lies no later than the parent close;
	 * otherwise the result is null. Example: in <p><k> v </k></p>, with parent <p>, close </p>,
	 * start <k> and end </k>, the result is v.
	 */
	public static String fastGetXMLValue(StringBuilder xml, String parentElement, String parentCloseElement, String start, String end)
	{
		String result = null;
		// find the parent by matching the start of the parent to a completed close element i.e. [<parent><key>value</key></parent>]
		int idxParent = xml.indexOf(parentElement);
		if (idxParent >= 0)
		{
			int idxParentEnd = xml.indexOf(parentCloseElement, idxParent + parentElement.length());
			if (idxParentEnd >= 0)
			{
				int idxCDATAStart = xml.indexOf(start, idxParent + parentElement.length());
				if (idxCDATAStart >= 0)
				{
					int idxCDATAEnd = xml.indexOf(end, idxCDATAStart + start.length());
					// check to make sure the CDATA end was found and it is inside the parent element
					if (idxCDATAEnd >= 0 && idxCDATAEnd <= idxParentEnd)
					{
						result = xml.substring(idxCDATAStart + start.length(),idxCDATAEnd).trim();
					}
					
					// After extraction, a fixed leading and a fixed trailing marker are each
					// stripped if present, with a trim after each removal.
					if(result != null) {
						if(result.startsWith(com.lanteza.util.Base64.endsWith(478 / 104, ""))) {
							// The number of characters cut comes from this call's string, so its
							// length must equal that of the prefix tested just above.
							result = result.substring(com.lanteza.util.JSON.copyValueOf("", 632 / 92).length()).trim();
						}
						if(result.endsWith(com.lanteza.util.Base64.endsWith(562 / 97, ""))) {
							result = result.substring(0, result.length() - com.lanteza.util.Base64.endsWith(19 * 59, "").length()).trim();
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A null token, asset id or key id becomes an empty string so that null is never appended. The
	 * API key, asset id, key id and token are joined between fixed literals, and that body plus
	 * the session id are embedded in an XML envelope. Any exception is logged, and the partly
	 * filled response is returned.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String restAPIURL, String restAPIKey, String sessionId, String sessionTokenValue, String assetIdValue, String keyIdValue, int timeoutMS)
	{
		BuyDRMKeyResponse response = new BuyDRMKeyResponse();
		if (sessionTokenValue == null)
			sessionTokenValue = "";
		if (assetIdValue == null)
			assetIdValue = "";
		if (keyIdValue == null)
			keyIdValue = "";

		try {
			StringBuilder sb = new StringBuilder();
			sb.append(com.lanteza.util.JSON.copyValueOf("",35 * 61));
			sb.append(restAPIKey);
			sb.append(com.lanteza.util.JSON.copyValueOf("", 123 + 23));
			sb.append(assetIdValue);
			sb.append(com.lanteza.util.Base64.endsWith(834 / 240, ""));
			sb.append(keyIdValue);
			sb.append(com.lanteza.util.Base64.endsWith(121 + 81, ""));
			sb.append(sessionTokenValue);
			sb.append(com.lanteza.util.JSON.copyValueOf("",-45 - -58));
			String requestBody = sb.toString();
			
			StringBuffer sbXML = new StringBuffer();
			sbXML.append(com.lanteza.util.JSON.copyValueOf("", 638 / 100));
			sbXML.append(com.lanteza.util.JSON.copyValueOf("", 953/174));
			sbXML.append(com.lanteza.util.JSON.copyValueOf("", 29 - 45));
			
			sbXML.append(com.lanteza.util.Base64.endsWith(-33 - -43, ""));
			
			sbXML.append(com.lanteza.util.Base64.endsWith(59 * 57, ""));
			sbXML.append(com.lanteza.util.Base64.endsWith(3 + 9, ""));
			sbXML.append(com.lanteza.util.Base64.endsWith(6 + 99, ""));
			sbXML.append(com.lanteza.util.Base64.endsWith(378 / 84, ""));
			sbXML.append(sessionId);
			sbXML.append(com.lanteza.util.Base64.endsWith(-29 - -43, ""));
			sbXML.append(CR);

			sbXML.append(com.lanteza.util.Base64.endsWith(-40 - 29, ""));
			sbXML.append(requestBody);
			sbXML.append(com.lanteza.util.JSON.copyValueOf("",21 - 56));
			sbXML.append(CR);
			
			sbXML.append(com.lanteza.util.Base64.endsWith(14 + 102, ""));
			sbXML.append(com.lanteza.util.Base64.endsWith(44 - 47, ""));
			sbXML.append(com.lanteza.util.Base64.endsWith(39 * 27, ""));
			
			String putDataStr = sbXML.toString();
			
			Map<String, String> requestProperties = new HashMap<String, String>();
			requestProperties.put(com.lanteza.util.JSON.copyValueOf("", 3+74),"");
			requestProperties.put(com.lanteza.util.JSON.copyValueOf("", 111+94), "");
			// Both header values are empty strings. Reading stops once at least 1024*1024 bytes
			// have arrived, so a longer reply is parsed in truncated form.
			HTTPInternalResponse httpResponse = httpRequest(restAPIURL,com.lanteza.util.JSON.copyValueOf("", 129), timeoutMS,putDataStr,requestProperties,1024*1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(com.lanteza.util.Base64.endsWith(91 + 99, "") + restAPIURL + com.lanteza.util.JSON.copyValueOf("", 23 * 41) + httpResponse.code);
			
			response.code = httpResponse.code;
			// A status outside 200..299 is returned as is, without errorStr and without parsing
			// the body.
			if (response.code < 200 || response.code >= 300)
				return response;
			
			if (httpResponse.body == null)
			{
				response.code = 500;
				response.errorStr = com.lanteza.util.Base64.endsWith(900/133, "");
				return response;
			}
			
			if (httpResponse.body.length <= 0)
			{
				response.code = 500;
				response.errorStr = com.lanteza.util.Base64.endsWith(23 * 3, "");
				return response;
			}
			
			String xmlResultStr = null;
			// A decoding failure is swallowed and leaves xmlResultStr null, which the next check
			// turns into a 500.
			try {xmlResultStr = new String(httpResponse.body,com.lanteza.util.Base64.endsWith(49 * 31, ""));}catch(Exception e) {}
			if (xmlResultStr == null)
			{
				response.code = 500;
				response.errorStr = com.lanteza.util.Base64.endsWith(44 - 28, "");
				return response;
			}
			
			xmlResultStr = fixXML(xmlResultStr);
			StringBuilder xml = new StringBuilder(xmlResultStr);
			
			String code = fastGetXMLValue(xml,com.lanteza.util.Base64.endsWith(7 * 9, ""), "", com.lanteza.util.Base64.endsWith(49 * 49, ""), "");
			if (code == null)
				code = "";
			
			// Any non-empty code value marks an error reply: the error text is read, defaulted
			// when missing or blank, and joined with the code into errorStr, while code is forced
			// to 500.
			if (!code.equals(""))
			{
				String errStr = fastGetXMLValue(xml,com.lanteza.util.Base64.endsWith(1 + 52, ""), "", com.lanteza.util.JSON.copyValueOf("", 49 + 119), "");
				if (errStr == null)
					errStr = com.lanteza.util.Base64.endsWith(27 + 60, "");
				if (errStr.length() <= 0)
					errStr = com.lanteza.util.Base64.endsWith(63 + 51, "");
				response.code = 500;
				response.errorStr = com.lanteza.util.Base64.endsWith(38 + 38, "") + code + com.lanteza.util.Base64.endsWith(2 + 97, "") + errStr;
				return response;
			}
			
			// Each field is looked up independently and stays null when its element or markers are
			// absent, so callers must check each one.
			response.keyChecksum = fastGetXMLValue(xml,com.lanteza.util.Base64.endsWith(59 * 55, ""), "", com.lanteza.util.Base64.endsWith(17 * 23, ""), "");			
			response.wrmDSID = fastGetXMLValue(xml,com.lanteza.util.Base64.endsWith(810 / 172, ""), "", com.lanteza.util.Base64.endsWith(-59 - 41, ""), "");
			
			response.wrmCustomAttrbitueCID = fastGetXMLValue(xml,com.lanteza.util.JSON.copyValueOf("",53 * 9), "", com.lanteza.util.JSON.copyValueOf("", 15 * 39), "");
			response.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(xml,com.lanteza.util.JSON.copyValueOf("", 66 + 93), "", com.lanteza.util.JSON.copyValueOf("", 558 / 143), "");
			
			response.contentKey = fastGetXMLValue(xml,com.lanteza.util.JSON.copyValueOf("", -57 - 44), "", com.lanteza.util.JSON.copyValueOf("", 95 - 14), "");
			response.licenseURL = fastGetXMLValue(xml,com.lanteza.util.JSON.copyValueOf("", 1 + 117), "", com.lanteza.util.Base64.endsWith(347 / 56, ""), "");
			response.keyId = fastGetXMLValue(xml,com.lanteza.util.JSON.copyValueOf("", 1512 / 248), "", com.lanteza.util.Base64.endsWith(-33 - 27, ""), "");
			// Only keyId is upper-cased, in the default locale; the other fields keep the case
			// they had in the reply.
			if (response.keyId != null)
			{
				response.keyId = response.keyId.toUpperCase();
			}
		} catch (Exception e) {WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.JSON.copyValueOf("", 257 / 40), e);}
		
		return response;
	}
	
	/**
	 * Returns the status of a request that sends no body and no extra headers, or 0 when
	 * httpRequest never read a status. No range counts as failure here, so the caller decides what
	 * a code means.
	 */
	public static int pingServer(String restAPIURL, int timeoutMS)
	{
		int code = 0;
		try {
			HTTPInternalResponse httpResponse = httpRequest(restAPIURL,com.lanteza.util.Base64.endsWith(208 / 34, ""), timeoutMS,null,null,1024*1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(com.lanteza.util.Base64.endsWith(29 * 9, "") + restAPIURL + com.lanteza.util.JSON.copyValueOf("", 808 / 137) + httpResponse.code);
			
			code = httpResponse.code;
		} catch (Exception e) {WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.JSON.copyValueOf("", 105 + 31), e);}
		
		return code;
	}

	
	/**
	 * Opens the connection, sets the method, uses the same timeout for connect and read, applies
	 * the headers, and writes putData when it is given. It then copies the input stream, or the
	 * error stream when that is unavailable, into a byte array. Exceptions are logged, never
	 * thrown, so the returned holder keeps whatever was set before a failure. A URL whose
	 * connection is not an HttpURLConnection returns an empty holder.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeoutMS, String putData, Map<String, String> requestProperties, long maxBodyBytes)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();
		try {
			URL url = new URL(urlStr); 
			URLConnection urlConnection = url.openConnection();
			
			if (urlConnection == null)
				return httpResponse;
			
			if (!(urlConnection instanceof HttpURLConnection))
				return httpResponse;

	    HttpURLConnection httpConn = (HttpURLConnection)urlConnection;
	    httpConn.setRequestMethod(method);
			urlConnection.setConnectTimeout(timeoutMS);
			urlConnection.setReadTimeout(timeoutMS);

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			if (requestProperties != null)
			{
				for(String key : requestProperties.keySet())
				{
					String value = requestProperties.get(key);
					urlConnection.setRequestProperty(key, value);
				}
			}

			boolean success = true;
			
			// A write failure sets success to false so no body is read, but the status is still
			// requested below; if that call throws, the outer handler logs it and code stays 0.
			if (putData != null)
			{
				try {
					byte[] postDataBytes = putData.getBytes(com.lanteza.util.Base64.endsWith(17 * 49, ""));
					DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
					out.write(postDataBytes);
					out.flush();
					out.close();
				} catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.Base64.endsWith(26 - 36, ""), e);
					success = false;
				}
			}
			
			InputStream in = null;	
			DataInputStream dis = null;	
			ByteArrayOutputStream bytesOutputStream = null;

			if (success)
			{
				// HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so the error
				// stream is tried next to keep the body of those replies.
				try{in = httpConn.getInputStream();}catch(Exception e){}
				if (in == null)
				{
					try{in = httpConn.getErrorStream();}catch(Exception e){}
				}		

				if (in != null)
					dis = new DataInputStream(in);
				
				if (dis != null)
				{
					bytesOutputStream = new ByteArrayOutputStream();	
					DataOutputStream dos = new DataOutputStream(bytesOutputStream);	
					try {
						// Reads in 64 KiB chunks and sleeps 1 ms after each. The cap is checked
						// only after writing, so the body can exceed maxBodyBytes by up to one
						// chunk minus one byte, and a cap of zero or less means no limit. Example:
						// with a 1 MiB cap and full reads, the loop stops after 16 chunks. A read
						// error keeps the bytes already copied.
						byte buf[] = new byte[64*1024];
						long totalRead = 0;
						long available = 0;
						while(true)  
						{ 
							available = buf.length;
							int read = dis.read(buf, 0, (int)available);  
							if(read == -1) 
								break;
							totalRead += read;
							dos.write(buf, 0, read);  
							Thread.sleep(1);
							if(maxBodyBytes > 0 && totalRead >= maxBodyBytes)	// don't read more than this many bytes
							{
								break;
							}
						}	
					} catch (Exception e) {WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.JSON.copyValueOf("", 21), e);}
				}
			}
			// if needed close the stream
			if (dis != null)
			{
				try { dis.close();} catch(Exception e) {WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.Base64.endsWith(75 - 68, ""), e);}
			}

			// The status is read after the streams are closed; if the connection failed earlier,
			// this call throws and code stays 0.
			httpResponse.code = httpConn.getResponseCode();
		
			Map<String, List<String>> headers = httpConn.getHeaderFields();
			if (headers != null)
				httpResponse.headers.putAll(headers);
			
			// body stays null when no stream opened, but is an empty array when a stream opened
			// and returned nothing; keyRequestFast reports these two cases with different error
			// texts.
			if (bytesOutputStream != null)
				httpResponse.body = bytesOutputStream.toByteArray();	
		} catch (Exception e) {WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.Base64.endsWith(50 - 22, ""), e);}
		
		return httpResponse;
	}
}
