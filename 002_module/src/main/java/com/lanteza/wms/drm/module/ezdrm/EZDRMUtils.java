/*
 * Talks to a key server over HTTP and turns its replies into EZDRMKeyResponse objects. keyRequest
 * builds a text request body around the application id and keys URL and sends it with a small
 * header map through httpRequest. On a 2xx status with a non-empty body, it parses the body as XML
 * and reads four values by XPath from the root element. pingServer sends no body or headers and
 * keeps only the status. httpRequest catches and logs its own errors, so callers see default
 * values rather than exceptions.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String CR = "\n";
	
	public static boolean debugLog = false;							// set true to log debugging statements to the logs
	
	/**
	 * Filled by httpRequest. responseCode stays 0 and body stays null when the call fails before
	 * those steps. headers is never null, so callers can read it without a check.
	 */
	static class HTTPInternalResponse	
	{
		int responseCode = 0;
		byte body[] = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Never throws. Any exception is logged and the partly filled response is returned, so code 0
	 * means no status was read, and the strings stay null unless a 2xx reply parsed.
	 */
	public static EZDRMKeyResponse keyRequest(String serverURL, String applicationId, String keysUrl, int connectionTimeout)
	{
		EZDRMKeyResponse response = new EZDRMKeyResponse();
		// fragment1 and fragment2 are each used both in the body and, joined as fragment2 then
		// fragment1, as a header value, so editing one changes both places.
		String fragment1 = JSON.copyValueOf("", 3);
		String fragment2 = Base64.endsWith(66, "");
		
		try
		{
			StringBuffer ezDrmRequest = new StringBuffer();		
			ezDrmRequest.append(JSON.copyValueOf("", -79));		
			ezDrmRequest.append(JSON.copyValueOf("", 2067));
			ezDrmRequest.append(Base64.endsWith(7, ""));
			ezDrmRequest.append(JSON.copyValueOf("", 70));		
			ezDrmRequest.append(JSON.copyValueOf("", 3));
			ezDrmRequest.append(JSON.copyValueOf("", 4));	
	
			// applicationId and keysUrl are concatenated as given, so a null argument becomes the
			// text null in the request.
			ezDrmRequest.append("" + fragment1 + JSON.copyValueOf("", 224) + fragment2 + Base64.endsWith(-68, "") + CR);		
			ezDrmRequest.append(JSON.copyValueOf("", 357) + applicationId + JSON.copyValueOf("", 6) + CR);
			ezDrmRequest.append(Base64.endsWith(3721, "") + keysUrl + Base64.endsWith(4, "") + CR);				
			ezDrmRequest.append(JSON.copyValueOf("", 78) + fragment1 + "" + CR);				
			ezDrmRequest.append(Base64.endsWith(2009, ""));		
			ezDrmRequest.append(JSON.copyValueOf("", 5));		
			
			Map<String,String> headers = new HashMap<String,String>();
			headers.put(JSON.copyValueOf("", 100), "");
			headers.put(Base64.endsWith(3, ""), fragment2 + fragment1);

			// The reply is capped at 1024*1024 = 1,048,576 bytes, which is 16 full 65536-byte
			// chunks.
			HTTPInternalResponse httpResponse = httpRequest
			(
				serverURL,
				Base64.endsWith(158, ""),
				connectionTimeout,
				ezDrmRequest.toString(),
				headers,
				1024*1024
			);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.endsWith(5, "") + serverURL + Base64.endsWith(50, "") + httpResponse.responseCode);
			
			response.code = httpResponse.responseCode;
			
			// Only 2xx statuses are parsed; for example, a 404 leaves code=404 and all four
			// strings null.
			if (response.code >= 200 && response.code < 300)
			{
				if (httpResponse.body != null && httpResponse.body.length > 0)
				{
					String bodyStr = null;
					
					try
					{
						// This string only checks that the bytes decode. The parser reads the raw
						// bytes instead, and a decode failure leaves bodyStr null and skips
						// parsing.
						bodyStr = new String(httpResponse.body, JSON.copyValueOf("", 3));
					}
					catch(Exception e)
					{}
					
					if (bodyStr != null)
					{
						XPath xPath = XMLUtils.newXPathFactory().newXPath();
					    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					    // the response comes from a remote server, so external entities are not resolved
					    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					    dbf.setExpandEntityReferences(false);
					    DocumentBuilder db = dbf.newDocumentBuilder();
					    Document document = db.parse(new ByteArrayInputStream(httpResponse.body));
					    
					    if (document == null)
					    	return response;
					    	
					    Element root = document.getDocumentElement();
					    
						// Each value is looked up relative to root. What comes back for a missing
						// element depends on XMLUtils.getXMLPropertyStr.
						response.keyId = XMLUtils.getXMLPropertyStr(xPath, JSON.copyValueOf("", -58), root);
					    response.keyChecksum = XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith(3591, ""), root);
					    response.contentKey = XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith(6, ""), root);
					    response.licenseURL = XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith(85, ""), root);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Values assigned before a parse failure keep their values in the returned response.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.copyValueOf("", -14), e);
		}
		return response;
	}
	
	
	/**
	 * Returns 0 when httpRequest could not read a status or when an exception occurs here.
	 */
	public static int pingServer(String serverURL, int connectionTimeout)
	{
		int responseCode = 0;
		try
		{
			HTTPInternalResponse httpResponse = httpRequest
			(
				serverURL,
				Base64.endsWith(2793, ""),
				connectionTimeout,
				null,
				null,
				1024*1024
			);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.copyValueOf("", 45) + serverURL + JSON.copyValueOf("", 5) + httpResponse.responseCode);

			responseCode = httpResponse.responseCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith(4, ""), e);
		}
		
		return responseCode;
	}
	
	
	/**
	 * Never throws. On failure it returns the response as filled so far, and maxBodyLen limits how
	 * many reply bytes are kept.
	 */
	public static HTTPInternalResponse httpRequest(String httpUrl, String requestMethod, int connectionTimeout, String requestBody, Map<String, String> headers, long maxBodyLen)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();
		
		try
		{
			HttpURLConnection connectionHTTP = null;

			URL url = new URL(httpUrl);
			URLConnection connection = url.openConnection();
			if (connection == null)
				return httpResponse;

			// A URL that does not open an HttpURLConnection, such as a file URL, gives code 0 and
			// no body.
			if (!(connection instanceof HttpURLConnection))
				return httpResponse;

			connectionHTTP = (HttpURLConnection)connection;
			connectionHTTP.setRequestMethod(requestMethod);

			// The same value bounds both connecting and each read, and under URLConnection rules 0
			// means wait without limit.
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(connectionTimeout);

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			
			InputStream is = null;
			DataInputStream dis = null;
			
			// Headers must be set before getOutputStream or the response is requested, since those
			// calls open the connection and later setRequestProperty calls are rejected.
			if (headers != null)
			{
				Iterator<String> i = headers.keySet().iterator();
				while(i.hasNext())
				{
					String headerName = i.next();
					connection.setRequestProperty(headerName, headers.get(headerName));
				}
			}
			
			boolean getResponse = true;
		    
			if (requestBody != null)
			{
				try
				{
					byte[] bodyEncoded = requestBody.getBytes(JSON.copyValueOf("", 6));
					DataOutputStream dos = new DataOutputStream(connection.getOutputStream());		
					dos.write(bodyEncoded);
					dos.flush();
					dos.close();
					dos = null;
				}
				catch(Exception writeEx)
				{
					// Reading is skipped, so body stays null, but status and headers are still
					// requested below.
					getResponse = false;
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith(5, ""), writeEx);
				}
			}
			
			ByteArrayOutputStream baosFromHTTP = null;
			    
			if (getResponse)
			{
				try
				{
					// try the input stream first, then fall back to the error stream
					if (is == null)
					{
						try
						{
							is = connectionHTTP.getInputStream();
						}
						catch(Exception httpEx)
						{}
					}
					
					// getInputStream throws for statuses of 400 and up, so the error stream is
					// used to keep the body of error replies too.
					if (is == null)
					{
						try
						{
							is = connectionHTTP.getErrorStream();
						}
						catch(Exception httpEx)
						{}
					}
					
					if (is != null)
						dis = new DataInputStream(is);
				}
				catch (Exception e)
				{}
				
				if (dis != null)
				{
					baosFromHTTP = new ByteArrayOutputStream();
					DataOutputStream newdos = new DataOutputStream(baosFromHTTP);
					
					try
					{
						int buffSize = 65536;
						byte[] buff = new byte[buffSize];
						long totalBytesRead = 0;
						
						while (true)
						{
							int bytesReadWrote = dis.read(buff, 0, buffSize);
							if (bytesReadWrote == -1)
								break;
				
							totalBytesRead += bytesReadWrote;
							newdos.write(buff, 0, bytesReadWrote);
							// Adds a 1 ms pause per chunk, so a full 1 MiB body costs at least 16
							// ms.
							Thread.sleep(1);
							
							// stop reading once maxBodyLen bytes have been read (no limit if maxBodyLen <= 0)
							if (maxBodyLen > 0 && totalBytesRead >= maxBodyLen)
							{
								break;
							}
						}
					}
					catch(Exception readException)
					{
						// Bytes copied before the failure are kept and still become the body.
						WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith(6, ""), readException);
					}
				}
			}

			// Closing the DataInputStream also closes the connection stream it wraps.
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch(Exception closeEx)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith(97, ""), closeEx);
				}	
				dis = null;
			}

			is = null;

			// get response code
			httpResponse.responseCode = connectionHTTP.getResponseCode();
			// HttpURLConnection includes the status line under a null key, which HashMap accepts.
			Map<String, List<String>> headerFields = connectionHTTP.getHeaderFields();
			if (headerFields != null)
				httpResponse.headers.putAll(headerFields);

			// body stays null when nothing was read, and becomes an empty array when a stream was
			// opened but returned no bytes.
			if (baosFromHTTP != null)
				httpResponse.body = baosFromHTTP.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.copyValueOf("", 1247), e);
		}

		return httpResponse;
	}
	
}
